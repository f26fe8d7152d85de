/*
 * Shows a full-screen image from the app's assets over an activity's window for DURATION
 * milliseconds, then runs the caller's continuation. maybeShow either runs next at once (the image
 * was already shown since the last resetForLaunch, or it could not be read) or adds the cover and
 * posts end on the main looper. end removes the cover, then runs next. The static cover, timer and
 * end are shared across calls: isBlocking is true while a cover is up, and destroy drops the cover
 * without running next.
 */
package com.zalnero.activation;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.InputStream;

/** The app's startup image: covers the first screen of a launch for a few seconds. */
final class StartupMedia {
    static final String IMAGE = "startup.png";
    static final long DURATION = 3000L;
    /**
     * Set before the cover is added, so a second maybeShow in the same launch goes straight to
     * next.
     */
    private static boolean shown;
    private static ImageView cover;
    private static Handler timer;
    private static Runnable end;

    private StartupMedia() { }

    static void resetForLaunch() { shown = false; }

    static boolean isBlocking() { return cover != null; }

    static void maybeShow(Activity activity, final Runnable next) {
        // Decoding is skipped once shown, so the asset is read at most once per launch.
        Bitmap image = shown ? null : image(activity);
        if (image == null) {
            next.run();
            return;
        }
        shown = true;
        cover = new ImageView(activity);
        cover.setImageBitmap(image);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackgroundColor(Color.BLACK);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(cover,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        end = new Runnable() {
            @Override
            public void run() {
                remove();
                next.run();
            }
        };
        timer = new Handler(Looper.getMainLooper());
        timer.postDelayed(end, DURATION);
    }

    static void destroy(Activity activity) {
        // Only the activity the cover was made for matches; remove cancels end, so next never runs
        // for a screen that closed under the image.
        if (cover != null && cover.getContext() == activity) remove();
    }

    private static Bitmap image(Activity activity) {
        try (InputStream stream = activity.getAssets().open(IMAGE)) {
            return BitmapFactory.decodeStream(stream);
        } catch (Exception missing) {
            return null;
        }
    }

    private static void remove() {
        // Cancelling first matters when destroy calls this before the delay ends; when end itself
        // is running, the removal is harmless.
        timer.removeCallbacks(end);
        ViewGroup parent = (ViewGroup) cover.getParent();
        if (parent != null) parent.removeView(cover);
        cover = null;
        timer = null;
        end = null;
    }
}
