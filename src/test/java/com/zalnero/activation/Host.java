package com.zalnero.activation;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.haxapps.smartersprolive.activity.LoginActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ActivationServer;
import stubs.PortalServer;

/**
 * Plays the host's part: the server stand-ins, and starting each activity the app asks for.
 * The controller reads BASE once: a test goes through Host before it touches the controller.
 */
final class Host {
    static final long EXPIRES = 1893456000L;
    static final PortalServer first = new PortalServer().account("ana", "uno", EXPIRES);
    static final PortalServer second = new PortalServer().account("bea", "dos", EXPIRES)
            .account("full", "tres", EXPIRES);
    static final ActivationServer activation;

    static {
        try {
            first.start();
            second.start();
            activation = new ActivationServer(Arrays.asList(first.url(), second.url()));
            activation.devices.put("full", Arrays.asList("A", "B", "C", "D", "E"));
            System.setProperty("activation.base", activation.start());
        } catch (Exception error) {
            throw new ExceptionInInitializerError(error);
        }
    }

    private Host() { }

    /** A new process: the stand-ins forget the last run, the launcher registers anew. */
    static ActivityController<InlineLoginActivity> launch() throws Exception {
        activation.marks.clear();
        activation.promo = null;
        activation.received.clear();
        first.received.clear();
        second.received.clear();
        Field installed = InlineLoginActivity.class.getDeclaredField("installed");
        installed.setAccessible(true);
        installed.set(null, false);
        return Robolectric.buildActivity(InlineLoginActivity.class).setup();
    }

    /** Launches the app, past the startup image and the host's start screen, to its login screen. */
    static ActivityController<LoginActivity> loginScreen() throws Exception {
        launch();
        pass(StartupMedia.DURATION);
        start();
        return start();
    }

    /** The login screen after its panel's first activation answer. */
    static ActivityController<LoginActivity> login() throws Exception {
        ActivityController<LoginActivity> login = loginScreen();
        pass(400);
        InlineLoginActivity.Controller controller = controller();
        await(() -> !"Verificando...".contentEquals(controller.status.getText()));
        return login;
    }

    /** Starts the next activity that the app asked for. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> start() throws Exception {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static InlineLoginActivity.Controller controller() throws Exception {
        Field field = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
        field.setAccessible(true);
        for (Object callback : (List<?>) field.get(app()))
            if (callback instanceof InlineLoginActivity.Controller)
                return (InlineLoginActivity.Controller) callback;
        throw new AssertionError("no controller registered");
    }

    /** The startup image over the activity, or null. */
    static ImageView cover(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        Object top = decor.getChildAt(decor.getChildCount() - 1);
        return top instanceof ImageView ? (ImageView) top : null;
    }

    static String text(ViewGroup group, int index) {
        return ((TextView) group.getChildAt(index)).getText().toString();
    }

    static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
