package com.norvera.kworld.androiddrv;

import com.elsavex.indonesiamyth.GameActivity;
import com.elsavex.indonesiamyth.GameStart;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the game as the host does, with the engine's side observed through EngineShadows. A test
 * makes the engine's calls itself; a blocking one runs on engineThread(), which stands for the GL
 * thread, while the test runs the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineShadows.ShadowActivityKernel.class, EngineShadows.ShadowGameActivity.class,
        EngineShadows.ShadowGameChannel.class, EngineShadows.ShadowGameChannelGooglePlay.class,
        EngineShadows.ShadowGLView.class, EngineShadows.ShadowGLViewRenderer.class,
        EngineShadows.ShadowImeWindow.class, EngineShadows.ShadowHttpRequest.class,
        EngineShadows.ShadowAudioDevice.class, EngineShadows.ShadowAppNotification.class})
public abstract class EngineTestBase {
    protected GameActivity mActivity;

    @Before
    public void startGame() {
        // Recorded engine state is cleared before launching, so calls left by an earlier test
        // cannot match this test's waits.
        EngineShadows.reset();
        mActivity = GameStart.launch();
    }

    protected static void waitUntil(BooleanSupplier condition) {
        GameStart.waitUntil(condition);
    }

    protected static void engineWaitsFor(String call) {
        waitUntil(() -> EngineShadows.ENGINE.contains(call));
    }

    /** Runs a blocking engine call on a thread of its own, standing for the GL thread. */
    protected static EngineCall engineThread(Runnable call) {
        EngineCall engineCall = new EngineCall(call);
        // A daemon thread, so a call that never returns cannot keep the test JVM from exiting.
        engineCall.setDaemon(true);
        engineCall.start();
        return engineCall;
    }

    protected static class EngineCall extends Thread {
        private final Runnable mCall;
        /**
         * Written on the call's own thread and polled from the test thread through finish() and
         * isDone().
         */
        private volatile boolean mDone;

        EngineCall(Runnable call) {
            mCall = call;
        }

        @Override
        public void run() {
            mCall.run();
            // Reached only when the call returns normally; if it throws, isDone() stays false.
            mDone = true;
        }

        public boolean isDone() {
            return mDone;
        }

        /** Waits, running the main looper, until the call has returned. */
        public void finish() {
            waitUntil(() -> mDone);
        }
    }
}
