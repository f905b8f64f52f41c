/*
 * Feeds synthetic touch and key events to the GLView and compares the engine calls recorded in
 * ENGINE with the expected sequence, including a cancelled two-finger gesture. A third test shows
 * what happens to work queued while the view caches commands. That work is held until the main
 * looper runs, then replayed in order, with work queued after caching ended running behind it.
 */
package com.norvera.kworld.androiddrv;

import static com.norvera.kworld.androiddrv.EngineShadows.ENGINE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.List;

import org.junit.Test;

public class InputTest extends EngineTestBase {
    /**
     * Builds a MotionEvent with one pointer for each {x, y} row of points. Pointer ids start at 7,
     * so the expected output can tell a pointer id (7, 8) from its index (0, 1).
     */
    private static MotionEvent event(int action, float[][] points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i + 7;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        long now = SystemClock.uptimeMillis();
        // Precisions of 1, plus zero meta state, buttons, device, edge flags, source and flags,
        // leave the coordinates exactly as given.
        return MotionEvent.obtain(now, now, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void twoFingerTouchAndKeysReachTheEngine() {
        GLView glView = mActivity.getGLView();
        float[][] one = {{10, 20}};
        float[][] two = {{10, 20}, {100, 200}};
        glView.onTouchEvent(event(MotionEvent.ACTION_DOWN, one));
        // Shifting 1 into the pointer-index field marks the second pointer as the one going down.
        // Only that pointer shows up for this event, as "touch 0 8 100,200".
        glView.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), two));
        glView.onTouchEvent(event(MotionEvent.ACTION_MOVE, new float[][]{{12, 22}, {102, 202}}));
        glView.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), two));
        glView.onTouchEvent(event(MotionEvent.ACTION_UP, one));
        glView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        glView.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        // Each touch entry holds the engine's action code, the pointer id and x,y. The back key,
        // code 4, appears once down and once up.
        assertEquals(List.of("touch 0 7 10,20", "touch 0 8 100,200", "touch 1 7 12,22", "touch 1 8 102,202",
                "touch 3 8 100,200", "touch 3 7 10,20", "key 0 4", "key 1 4"), ENGINE);
    }

    @Test
    public void aCancelledGestureReleasesEveryPointer() {
        GLView glView = mActivity.getGLView();
        float[][] two = {{10, 20}, {100, 200}};
        glView.onTouchEvent(event(MotionEvent.ACTION_DOWN, new float[][]{{10, 20}}));
        glView.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), two));
        // A cancel ends both pointers, and each is reported with the coordinates it had at the
        // cancel.
        glView.onTouchEvent(event(MotionEvent.ACTION_CANCEL, two));
        assertEquals(List.of("touch 0 7 10,20", "touch 0 8 100,200", "touch 3 7 10,20", "touch 3 8 100,200"), ENGINE);
    }

    @Test
    public void callsMadeWhileCachingRunAfterTheReplayInOrder() {
        GLView glView = mActivity.getGLView();
        glView.beginCacheCommands();
        glView.queueEvent(() -> ENGINE.add("first"));
        glView.setRenderMode(GLView.RENDERMODE_WHEN_DIRTY);
        glView.endCacheCommands();
        glView.queueEvent(() -> ENGINE.add("second"));
        // Sleeping 200 ms of real time shows that nothing runs until the main looper is idled, not
        // even work queued after endCacheCommands.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        assertTrue(ENGINE.isEmpty());

        // Idling the main looper replays the cached calls. "second" then follows "first", and the
        // cached render mode takes effect.
        shadowOf(Looper.getMainLooper()).idle();
        engineWaitsFor("second");
        assertEquals(List.of("first", "second"), ENGINE);
        assertEquals(GLView.RENDERMODE_WHEN_DIRTY, glView.getRenderMode());
    }
}
