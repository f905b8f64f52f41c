package com.elsavex.indonesiamyth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.norvera.kworld.androiddrv.GLView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn -B test -Dtest=GameStart`. Robolectric is the host; this does the host's part
 * only: the user grants the permissions, the system creates and shows GameActivity, and the window
 * is saved to target/screen.png once the engine's preinit has shown the GL view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStart {
    /**
     * Granted before the activity is built, so its first checks already find them held.
     */
    static final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
    };

    /** The host's handle on the last game started, to pause and resume it as the system does. */
    public static ActivityController<GameActivity> controller;

    /** Starts the game as the host does, with the four permissions granted. */
    public static GameActivity launch() {
        return launch(null);
    }

    /** Starts the game as the host does for this intent (null: the launcher's). */
    public static GameActivity launch(Intent intent) {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(PERMISSIONS);
        // Steps in the system's order; visible attaches the window so the views get a size for
        // saveScreen.
        controller = Robolectric.buildActivity(GameActivity.class, intent).create().start().resume().visible();
        GameActivity activity = controller.get();
        // The engine shows the GL view later through posted messages, so the main looper must run
        // until then.
        waitUntil(() -> activity.getGLView().getVisibility() == View.VISIBLE);
        return activity;
    }

    /** Runs the main looper, as the system does, until the condition holds (at most 10 s). */
    public static void waitUntil(java.util.function.BooleanSupplier condition) {
        // Wall-clock deadline of 10000 ms; a condition that already holds returns at once, without
        // idling.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Robolectric's main looper runs only when idled; the sleep gives other threads time
            // to post more work.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Draws the activity's window into target/&lt;name&gt;.png. */
    public static File saveScreen(GameActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the window must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; Maven runs tests from the project root, where target
        // exists.
        File file = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void start() throws Exception {
        GameActivity activity = launch();
        GLView glView = activity.getGLView();
        File screen = saveScreen(activity, "screen");
        System.out.println("GameStart: " + activity.getClass().getSimpleName() + " started; main window "
                + activity.getMainWindow().getWidth() + "x" + activity.getMainWindow().getHeight()
                + " with the GL view shown after the engine's preinit (visible=" + glView.isShown()
                + ") under the launcher window; screen saved to " + screen.getPath());
    }
}
