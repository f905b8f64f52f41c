/*
 * Drives the SDK's screens through the Garvitia singleton on a Robolectric game activity whose SDK
 * state SdkTestBase clears before each test, and checks what the user sees and what reaches
 * sServer. The web-page test compares the web view's last loaded URL with paths under
 * sServer.url(). The floating-button and popup tests send raw touches, clicks and back presses,
 * and advance the paused main looper so animations finish. The logging test polls sServer's
 * recorded requests until the expected one arrives, then reads its fields.
 */
package com.garvitia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garvitia.android.controller.RoundedWebView;
import com.garvitia.android.manager.SharedPreferencesManager;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SdkServicesTest extends SdkTestBase {
    /**
     * view fails the test when no web view is shown, so this returns only the URL of the visible
     * one, read from Robolectric's shadow.
     */
    private String loadedUrl() {
        RoundedWebView webView = view(R.id.web_view);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void webPagesLoadTheirUrls() {
        Garvitia.getInstance(mActivity).openEvent(mActivity);
        assertEquals(sServer.url() + "url/event", loadedUrl());
        click(R.id.x_button);

        // The support page URL ends with the game id string resource, unlike the event page.
        Garvitia.getInstance(mActivity).openCS(mActivity);
        assertEquals(sServer.url() + "url/cs/" + mActivity.getString(R.string.game_id), loadedUrl());
        click(R.id.x_button);
        assertFalse(isShown(R.id.web_view));

        // The no-op callback is enough because only navigation is checked; login, register, then
        // the EULA link loads url/eula, and back returns to the create-account frame instead of
        // closing the SDK.
        Garvitia.getInstance(mActivity).login(mActivity, (code, account) -> { });
        click(R.id.garvitia_login_button);
        click(R.id.register_button);
        click(R.id.eula_button);
        assertEquals(sServer.url() + "url/eula", loadedUrl());
        assertTrue(Garvitia.getInstance(mActivity).onBackPressed());
        assertTrue(isShown(R.id.create_garvitia_frame));
    }

    /**
     * Down time and event time are the same instant and meta state is 0; coordinates are in the
     * view's own space.
     */
    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Idling the paused main looper for one second advances its clock, so posted animations and
     * delayed steps run to the end.
     */
    private void animate() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void floatingActionButtonFansOutClosesOnBackAndHidesOnTheTrash() {
        Garvitia garvitia = Garvitia.getInstance(mActivity);
        garvitia.showFloatingAction(mActivity);
        animate();
        View mainAction = view(R.id.main_action);
        View bind = mActivity.findViewById(R.id.action_bind);
        // After the show animation the main button rests at x = 0.
        assertEquals(0f, mainAction.getX(), 0f);

        // A down and up at the same point is a tap, which fans the actions out; the bind action
        // then sits one main-button width to the right, within half a pixel.
        touch(mainAction, MotionEvent.ACTION_DOWN, 10, 10);
        touch(mainAction, MotionEvent.ACTION_UP, 10, 10);
        animate();
        assertTrue(bind.isShown());
        assertEquals(mainAction.getWidth(), bind.getX(), 0.5f);

        // The first back folds the fan and is consumed; the second finds nothing open and returns
        // false.
        assertTrue(garvitia.onBackPressed());
        animate();
        assertEquals(View.GONE, bind.getVisibility());
        assertFalse(garvitia.onBackPressed());

        // The trash is taken as the last child of the main button's grandparent layer.
        ViewGroup actionLayer = (ViewGroup) mainAction.getParent().getParent();
        View trash = actionLayer.getChildAt(actionLayer.getChildCount() - 1);
        touch(mainAction, MotionEvent.ACTION_DOWN, 10, 10);
        // Moving 50 pixels on each axis turns the touch into a drag, which shows the trash;
        // releasing over the trash hides both the button and the trash.
        touch(mainAction, MotionEvent.ACTION_MOVE, 60, 60);
        animate();
        assertTrue(trash.isShown());
        touch(mainAction, MotionEvent.ACTION_MOVE, trash.getLeft() + 10, trash.getTop() + 10);
        touch(mainAction, MotionEvent.ACTION_UP, trash.getLeft() + 10, trash.getTop() + 10);
        animate();
        assertEquals(View.GONE, mainAction.getVisibility());
        assertEquals(View.GONE, trash.getVisibility());
    }

    @Test
    public void statusPopupRunsItsCallbackOnCloseAndBackClosesItFirst() {
        Garvitia garvitia = Garvitia.getInstance(mActivity);
        // A one-slot array lets the lambda count calls, since a captured local must be effectively
        // final.
        int[] calls = new int[1];
        garvitia.showStatusPopup(mActivity, "Maintenance tonight", () -> calls[0]++);
        assertPopup("Maintenance tonight");
        closePopup();
        assertEquals(1, calls[0]);
        assertFalse(isShown(R.id.popup_frame));

        garvitia.login(mActivity, (code, account) -> { });
        click(R.id.garvitia_login_button);
        // Submitting the login form with an empty username raises the status popup over it.
        click(R.id.login_button);
        assertPopup("Username must be filled");
        // Back unwinds one layer per press: popup, login form, channel chooser, then nothing, when
        // it returns false.
        assertTrue(garvitia.onBackPressed());
        assertFalse(isShown(R.id.popup_frame));
        assertTrue(isShown(R.id.garvitia_login_channel_frame));
        assertTrue(garvitia.onBackPressed());
        assertTrue(isShown(R.id.choose_login_channel_frame));
        assertTrue(garvitia.onBackPressed());
        assertFalse(isShown(R.id.choose_login_channel_frame));
        assertFalse(garvitia.onBackPressed());
    }

    @Test
    public void transactionAndPushOpenLogsReachTheServer() throws Exception {
        // The stored last user id is what the transaction log sends as its i field.
        SharedPreferencesManager.getInstance(mActivity).setLastUserId("user-9");
        Garvitia.getInstance(mActivity).logTransaction(mActivity, "2026-12-12 10:00", "googleplay", "IDR",
                "s1", "Arjuna", "order-5", "15000");
        // Polls until the newest transaction/log request carries this order id, since the log is
        // sent asynchronously.
        waitUntil(() -> lastOrNull("transaction/log", "oi", "order-5"));
        Map<String, String> transaction = last("transaction/log");
        assertEquals("user-9", transaction.get("i"));
        assertEquals("15000", transaction.get("ta"));
        assertEquals("Arjuna", transaction.get("ig"));

        // Relaunching with these extras logs an ads/tracking request in which the intent's im
        // value arrives as ia and its ia value arrives as im.
        Intent pushOpen = new Intent(Intent.ACTION_MAIN).putExtra("im", "ad-7").putExtra("ia", "http://img/7.png");
        mActivity = launchGame(pushOpen);
        waitUntil(() -> lastOrNull("ads/tracking", "ia", "ad-7"));
        assertEquals("http://img/7.png", last("ads/tracking").get("im"));
    }

    /**
     * Throws IndexOutOfBoundsException when there are no requests, so it is called only after
     * waitUntil has seen one.
     */
    private Map<String, String> last(String path) {
        List<Map<String, String>> requests = sServer.requests(path);
        return requests.get(requests.size() - 1);
    }

    /**
     * Checks only the newest request for the path; the isEmpty test guards the index size() - 1 on
     * an empty list.
     */
    private boolean lastOrNull(String path, String key, String value) {
        List<Map<String, String>> requests = sServer.requests(path);
        return !requests.isEmpty() && value.equals(requests.get(requests.size() - 1).get(key));
    }
}
