package com.zalnero.activation;

import android.view.View;
import android.view.ViewGroup;

import com.haxapps.smartersprolive.activity.LoginActivity;
import com.rebrand.tulatino.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (mvn -q test -Dtest=StartExample): Robolectric hosts the app, the server
 * stand-ins run on loopback, and the login screen's activation panel is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        LoginActivity login = Host.login().get();
        ViewGroup slider = login.findViewById(R.id.cl_slider_container);
        ViewGroup panel = (ViewGroup) slider.getChildAt(0);
        InlineLoginActivity.Controller controller = Host.controller();
        System.out.println("Login screen, activation panel:");
        System.out.println("  " + Host.text(panel, 2));
        System.out.println("  " + Host.text(panel, 3));
        System.out.println("  status: " + controller.status.getText());
        System.out.println("  QR: " + (controller.qr.getVisibility() == View.VISIBLE
                ? "shown" : "hidden"));
    }
}
