/*
 * Tests StartupMedia as the launcher and the login screen use it. The image covers the launcher
 * for exactly DURATION before the host start screen opens. It covers the login screen again on
 * return from background, holding off the activation check until it is gone. A launcher destroyed
 * under the image never continues.
 */
package com.zalnero.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.andyhax.haxlogin.MainActivity;
import com.haxapps.smartersprolive.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartupMediaTest {
    @Test
    public void launchShowsTheImageThenOpensTheHostStartScreen() throws Exception {
        InlineLoginActivity launcher = Host.launch().get();
        ImageView cover = Host.cover(launcher);
        assertNotNull(cover);
        assertNotNull(cover.getDrawable());
        assertTrue(StartupMedia.isBlocking());
        // 100 ms short of DURATION, nothing has started yet; the last 100 ms fire end.
        Host.pass(StartupMedia.DURATION - 100);
        assertNull(shadowOf(Host.app()).peekNextStartedActivity());
        Host.pass(100);
        assertNull(Host.cover(launcher));
        assertTrue(launcher.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(Host.app()).peekNextStartedActivity().getComponent().getClassName());
        Host.start();
        LoginActivity login = Host.<LoginActivity>start().get();
        assertNull(Host.cover(login));
        assertFalse(StartupMedia.isBlocking());
    }

    @Test
    public void returnAfterBackgroundShowsTheImageBeforeTheScreenGoesOn() throws Exception {
        ActivityController<LoginActivity> login = Host.login();
        InlineLoginActivity.Controller controller = Host.controller();
        int asked = Host.activation.received("activation.php").size();
        login.pause();
        Host.pass(800);
        // Back after 800 ms in the background, the screen is covered again.
        login.resume();
        assertNotNull(Host.cover(login.get()));
        Host.pass(1000);
        // While the image is up, the status is not rechecked.
        assertEquals("No activado", controller.status.getText().toString());
        Host.pass(StartupMedia.DURATION);
        assertNull(Host.cover(login.get()));
        // Only after the cover is gone is a new activation request sent.
        Host.await(() -> Host.activation.received("activation.php").size() > asked);
    }

    @Test
    public void aScreenClosedUnderTheImageIsNotContinued() throws Exception {
        // destroy removes the cover and cancels end, so no start screen follows.
        Host.launch().pause().stop().destroy();
        assertFalse(StartupMedia.isBlocking());
        Host.pass(StartupMedia.DURATION);
        assertNull(shadowOf(Host.app()).peekNextStartedActivity());
    }
}
