/*
 * Replaces the game's native methods with shadows that either log a readable string into ENGINE or
 * return whatever a test stored in the static answer fields. A test arranges the answers, acts on
 * the Java side, then looks for the expected strings in ENGINE. reset puts every field back to its
 * starting value. Each recorded string is a fixed word followed by the call's arguments, and tests
 * search for those words.
 */
package com.norvera.kworld.androiddrv;

import com.elsavex.indonesiamyth.GameActivity;
import com.norvera.kworld.gamechannel.GameChannel;
import com.norvera.kworld.gamechannel.GameChannelGooglePlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The engine's side in tests: shadows of the natives that record, in ENGINE, what the Java side
 * hands to the engine, and answer the engine's getters with the values a test sets. Robolectric
 * makes an object's shadow from its own class, so the subclasses the game creates are shadowed too.
 */
public class EngineShadows {
    /**
     * A synchronized list, so adds from the GL and other threads do not race with the test
     * thread's reads; iterating over it still needs the list's lock.
     */
    public static final List<String> ENGINE = Collections.synchronizedList(new ArrayList<String>());

    /** What the engine answers: fire time of a notification, the product of a payment. */
    public static int[] sFireTime = {0, 0, 0, 0, 0, 0, -1, 0};
    /**
     * The four payment answers stay null or 0 until a test sets them.
     */
    public static String sProductID;
    public static int sProductPrice;
    public static String sServerID;
    public static String sCharacterID;
    /** Runs as the engine's preinit, on the GL thread. */
    public static Runnable sPreinit;

    /**
     * Restores exactly the starting values above, including -1 at index 6, with a fresh array
     * rather than refilling the old one.
     */
    public static void reset() {
        ENGINE.clear();
        sFireTime = new int[]{0, 0, 0, 0, 0, 0, -1, 0};
        sProductID = null;
        sProductPrice = 0;
        sServerID = null;
        sCharacterID = null;
        sPreinit = null;
    }

    /**
     * Every recording shadow goes through this helper.
     */
    static void record(String call) {
        ENGINE.add(call);
    }

    @Implements(ActivityKernel.class)
    public static class ShadowActivityKernel extends ShadowActivity {
        /**
         * This is the entry that tests wait for after beginExit.
         */
        @Implementation public void nativeRequestExit() { record("requestExit"); }
    }

    @Implements(GameActivity.class)
    public static class ShadowGameActivity extends ShadowActivityKernel {
    }

    @Implements(GameChannel.class)
    public static class ShadowGameChannel {
        @Implementation protected void nativeSetLogoned(boolean isLogoned) { record("logoned " + isLogoned); }
        @Implementation protected void nativeSetUserID(String userID) { record("user " + userID); }
        @Implementation protected void nativeSetSessionID(String sessionID) { record("session " + sessionID); }
        @Implementation protected void nativeSetGuestLogon(int isGuestLogon) { record("guest " + isGuestLogon); }
        @Implementation protected void nativePostLogon() { record("postLogon"); }
        @Implementation protected void nativeSetPaid(boolean isPaid) { record("paid " + isPaid); }
        @Implementation protected void nativePostPay() { record("postPay"); }
        /**
         * Always reports the back press as handled.
         */
        @Implementation protected boolean nativeClickBackBtn() { record("back"); return true; }
        @Implementation protected void nativeSetShowChannelLogoDone(boolean isDone) { record("channelLogoDone " + isDone); }
        @Implementation protected void nativeAsyncDownloadSuccess(String url) { record("downloaded " + url); }
        /**
         * Only the URL is recorded and the error text is dropped, so tests match on the URL alone.
         */
        @Implementation protected void nativeAsyncDownloadFailed(String url, String error) { record("downloadFailed " + url); }
        /**
         * These getters answer from the static fields at call time, so a test must set them before
         * the Java side asks.
         */
        @Implementation protected String nativeGetProductID() { return sProductID; }
        @Implementation protected int nativeGetProductPrice() { return sProductPrice; }
        @Implementation protected String nativeGetServerID() { return sServerID; }
        @Implementation protected String nativeGetCharacterID() { return sCharacterID; }
    }

    @Implements(GameChannelGooglePlay.class)
    public static class ShadowGameChannelGooglePlay extends ShadowGameChannel {
    }

    @Implements(GLView.class)
    public static class ShadowGLView extends ShadowGLSurfaceView {
        /**
         * Records the action, then the pointer id, then x,y; the timestamp is left out.
         */
        @Implementation protected void nativeOnTouch(int actionId, int x, int y, int id, long time) {
            record("touch " + actionId + " " + id + " " + x + "," + y);
        }
        @Implementation protected void nativeOnKey(int actionId, int keyCode) { record("key " + actionId + " " + keyCode); }
        /**
         * The timestamp is dropped and the floats print in Java's default form, for example 1.5f
         * as 1.5.
         */
        @Implementation protected void nativeOnSensorChanged(float x, float y, float z, long timestamp) {
            record("sensor " + x + " " + y + " " + z);
        }
    }

    @Implements(GLViewRenderer.class)
    public static class ShadowGLViewRenderer {
        /**
         * Does nothing unless a test has set sPreinit, which then runs on whichever thread calls
         * nativePreinit.
         */
        @Implementation protected void nativePreinit() {
            if (sPreinit != null) {
                sPreinit.run();
            }
        }
    }

    @Implements(ImeWindow.class)
    public static class ShadowImeWindow extends ShadowViewGroup {
        @Implementation protected void nativeDeleteBackward() { record("deleteBackward"); }
        @Implementation protected void nativeReceiveIMEText(String text) { record("insert " + text); }
    }

    @Implements(HttpRequest.class)
    public static class ShadowHttpRequest {
        /**
         * The order is user data, then body, so a test can find a reply by its user data.
         */
        @Implementation protected void nativeResponse(String response, String userData) {
            record("response " + userData + " " + response);
        }
    }

    @Implements(AudioDevice.class)
    public static class ShadowAudioDevice {
        @Implementation protected void nativePostBeginPlayAudio(int streamID) { record("beginPlay " + streamID); }
        @Implementation protected void nativeNotifyMusicComplete(int streamID) { record("musicComplete " + streamID); }
    }

    @Implements(AppNotification.class)
    public static class ShadowAppNotification {
        /**
         * Static, matching the static natives; each reads one slot of sFireTime when called.
         */
        @Implementation protected static int nativeGetFireYear() { return sFireTime[0]; }
        @Implementation protected static int nativeGetFireMonth() { return sFireTime[1]; }
        @Implementation protected static int nativeGetFireDay() { return sFireTime[2]; }
        @Implementation protected static int nativeGetFireHour() { return sFireTime[3]; }
        @Implementation protected static int nativeGetFireMinute() { return sFireTime[4]; }
        @Implementation protected static int nativeGetFireSecond() { return sFireTime[5]; }
        @Implementation protected static int nativeGetFireSeconds() { return sFireTime[6]; }
        @Implementation protected static int nativeGetRepeatType() { return sFireTime[7]; }
    }
}
