package com.zalnero.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.haxapps.smartersprolive.activity.DashboardTVActivity;
import com.haxapps.smartersprolive.activity.LoginActivity;
import com.rebrand.tulatino.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    /** Presses the hidden retry button and gives the status line that the answer leaves. */
    static String retry(InlineLoginActivity.Controller controller) throws Exception {
        // Clicking the hidden view starts a request; once busy is false, the answer has been
        // written to status.
        controller.retry.performClick();
        Host.await(() -> !controller.busy);
        return controller.status.getText().toString();
    }

    /**
     * Types into the host's own username and password fields and presses its login button, so the
     * controller's manual-login path runs as a user would drive it.
     */
    static String login(InlineLoginActivity.Controller controller, LoginActivity screen,
            String user, String password) throws Exception {
        ((TextView) screen.findViewById(R.id.et_username)).setText(user);
        ((TextView) screen.findViewById(R.id.et_password)).setText(password);
        screen.findViewById(R.id.cl_login_button).performClick();
        Host.await(() -> !controller.busy);
        return controller.status.getText().toString();
    }

    @Test
    public void statusLineNamesEachAnswer() throws Exception {
        Host.login();
        InlineLoginActivity.Controller controller = Host.controller();
        assertEquals("No activado", controller.status.getText().toString());
        // The first check must carry this device's id and the controller's app id.
        JSONObject asked = Host.activation.received("activation.php").get(0);
        assertEquals(controller.device, asked.getString("device_id"));
        assertEquals(InlineLoginActivity.Controller.APP, asked.getString("app_id"));
        Host.activation.marks.put(controller.device, "BLOCKED");
        assertEquals("Bloqueado", retry(controller));
        Host.activation.marks.put(controller.device, "EXPIRED");
        assertEquals("Expirado", retry(controller));
        // A stopped server makes the request fail. The finally restarts it, and JsonServer.start
        // reuses the same port, so later tests still reach the address they were given.
        Host.activation.stop();
        try {
            assertEquals("Sin conexión con activación", retry(controller));
        } finally {
            Host.activation.start();
        }
    }

    @Test
    public void promoUrlIsDrawnAsQrAndKeptForLater() throws Exception {
        Host.login();
        InlineLoginActivity.Controller controller = Host.controller();
        assertEquals(View.GONE, controller.qr.getVisibility());
        Host.activation.promo = "https://promo.example/tv";
        retry(controller);
        assertEquals(View.VISIBLE, controller.qr.getVisibility());
        assertNotNull(controller.qr.getDrawable());
        // The next answer has no promo_url, yet the QR code stays visible: the last promo is kept.
        Host.activation.promo = null;
        retry(controller);
        assertEquals(View.VISIBLE, controller.qr.getVisibility());
    }

    @Test
    public void manualLoginRegistersTheFirstPortalThatAccepts() throws Exception {
        LoginActivity screen = Host.login().get();
        InlineLoginActivity.Controller controller = Host.controller();
        // Blank credentials leave the status as it was, and no catalog request goes out.
        assertEquals("No activado", login(controller, screen, "", ""));
        assertTrue(Host.activation.received("catalog.php").isEmpty());
        // zoe exists on neither portal. The second portal got exactly one sign-in, and
        // registration was never tried because no portal accepted.
        assertEquals("Credenciales no válidas", login(controller, screen, "zoe", "x"));
        assertEquals(1, Host.second.received("player_api.php").size());
        assertTrue(Host.activation.received("register-device.php").isEmpty());
        // bea is accepted by the second portal, id 2 in catalog order, so one registration is
        // sent. The status still reads as a refusal because register-device.php never succeeds.
        assertEquals("Credenciales no válidas", login(controller, screen, "bea", "dos"));
        List<JSONObject> sent = Host.activation.received("register-device.php");
        assertEquals(1, sent.size());
        assertEquals(controller.device, sent.get(0).getString("device_id"));
        assertEquals("bea", sent.get(0).getString("username"));
        assertEquals(2, sent.get(0).getInt("dns_id"));
        // The portal's exp_date in seconds is sent as yyyy-MM-dd HH:mm:ss. SimpleDateFormat uses
        // the default time zone, so the test and the controller must format it the same way.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(Host.EXPIRES * 1000L)), sent.get(0).getString("expires_at"));
        assertEquals("Límite de dispositivos", login(controller, screen, "full", "tres"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void dashboardWithoutHandoffIsSentBackToLogin() throws Exception {
        Host.launch();
        Host.pass(StartupMedia.DURATION);
        // The launcher's own intents are cleared, so the next started activity can only come from
        // the dashboard's redirect.
        shadowOf(Host.app()).clearNextStartedActivities();
        ActivityController<DashboardTVActivity> dashboard =
                Robolectric.buildActivity(DashboardTVActivity.class).setup();
        // A dashboard opened with no handoff is finished and sent to login, and an activation
        // check was made.
        Host.await(() -> dashboard.get().isFinishing());
        Intent next = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(Host.activation.received("activation.php").isEmpty());
    }
}
