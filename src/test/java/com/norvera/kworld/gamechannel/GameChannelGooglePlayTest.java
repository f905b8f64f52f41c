package com.norvera.kworld.gamechannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.garvitia.android.R;
import com.garvitia.android.SdkTestBase;
import com.garvitia.android.manager.SharedPreferencesManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.StandInServer;

/**
 * The engine's side of the channel is this shadow of GameChannel's natives: it records what the
 * Java side hands on and answers the engine's getters for a payment.
 */
@Config(shadows = {GameChannelGooglePlayTest.ShadowGameChannel.class,
        GameChannelGooglePlayTest.ShadowGameChannelGooglePlay.class})
public class GameChannelGooglePlayTest extends SdkTestBase {
    static final List<String> ENGINE = Collections.synchronizedList(new ArrayList<String>());

    @Implements(GameChannel.class)
    public static class ShadowGameChannel {
        @Implementation protected void nativeSetLogoned(boolean isLogoned) { ENGINE.add("logoned " + isLogoned); }
        @Implementation protected void nativeSetUserID(String userID) { ENGINE.add("user " + userID); }
        @Implementation protected void nativeSetSessionID(String sessionID) { ENGINE.add("session " + sessionID); }
        @Implementation protected void nativeSetGuestLogon(int isGuestLogon) { ENGINE.add("guest " + isGuestLogon); }
        @Implementation protected void nativePostLogon() { ENGINE.add("postLogon"); }
        @Implementation protected void nativeSetPaid(boolean isPaid) { ENGINE.add("paid " + isPaid); }
        @Implementation protected void nativePostPay() { ENGINE.add("postPay"); }
        @Implementation protected boolean nativeClickBackBtn() { ENGINE.add("back"); return true; }
        @Implementation protected String nativeGetProductID() { return "gems_100"; }
        @Implementation protected int nativeGetProductPrice() { return 15000; }
        @Implementation protected String nativeGetServerID() { return "s1"; }
        @Implementation protected String nativeGetCharacterID() { return "c42"; }
    }

    /**
     * Robolectric makes an object's shadow from its own class; an earlier test of the same sandbox
     * may have cached "no shadow" for this subclass, so it is shadowed too.
     */
    @Implements(GameChannelGooglePlay.class)
    public static class ShadowGameChannelGooglePlay extends ShadowGameChannel {
    }

    private GameChannel mChannel;

    @Before
    public void clearEngine() {
        ENGINE.clear();
        mChannel = mActivity.getGameChannel();
    }

    private void engineWaitsFor(String call) {
        waitUntil(() -> ENGINE.contains(call));
    }

    @Test
    public void playNowLogonReachesTheEngineAndShowsTheFloatingButton() {
        mActivity.runOnGLThread(() -> mChannel.beginLogon());
        waitUntil(() -> isShown(R.id.choose_login_channel_frame));
        click(R.id.playnow_login_button);
        popupText();
        closePopup();
        engineWaitsFor("postLogon");

        SharedPreferencesManager preferences = SharedPreferencesManager.getInstance(mActivity);
        assertTrue(ENGINE.contains("user " + preferences.getLastUserId()));
        assertTrue(ENGINE.contains("session " + preferences.getLastPlayNowToken()));
        assertTrue(ENGINE.contains("guest 1"));
        assertEquals("logoned true", ENGINE.get(ENGINE.indexOf("postLogon") - 1));
        waitUntil(() -> isShown(R.id.main_action));
    }

    @Test
    public void closingTheLoginReachesTheEngineAsNotLoggedOn() {
        mActivity.runOnGLThread(() -> mChannel.beginLogon());
        waitUntil(() -> isShown(R.id.choose_login_channel_frame));
        click(R.id.x_button);
        engineWaitsFor("postLogon");
        assertEquals(List.of("logoned false", "postLogon"), ENGINE);
        assertFalse(isShown(R.id.main_action));
    }

    @Test
    public void anUnpaidPurchaseReportsNotPaid() {
        mActivity.runOnGLThread(() -> mChannel.paying());
        engineWaitsFor("postPay");
        assertEquals(List.of("paid false", "postPay"), ENGINE);
    }

    @Test
    public void aPurchasePostsTheSignedOrderToThePayOrderServer() {
        BillingClient.setPurchase("GPA.1234", "gems_100", "purchase-token", 1765500000000L);
        mActivity.runOnGLThread(() -> mChannel.paying());
        engineWaitsFor("postPay");
        assertEquals(List.of("paid true", "postPay"), ENGINE);
        waitUntil(() -> !sServer.answers(StandInServer.PAY_ORDER_PATH).isEmpty());

        List<Map<String, String>> orders = sServer.requests(StandInServer.PAY_ORDER_PATH);
        Map<String, String> order = orders.get(orders.size() - 1);
        assertEquals("GPA.1234", order.get("orderid"));
        assertEquals("15000", order.get("amount"));
        assertEquals("purchase-token", order.get("token"));
        assertEquals("1765500000000", order.get("purchase_date"));
        assertTrue(order.get("app_order").startsWith("0-0-gems_100-0-s1|"));
        List<String> answers = sServer.answers(StandInServer.PAY_ORDER_PATH);
        assertEquals("success", answers.get(answers.size() - 1));
    }

    @Test
    public void backClosesAnOpenSdkScreenFirstAndOtherwiseReachesTheEngine() {
        mActivity.runOnGLThread(() -> mChannel.beginLogon());
        waitUntil(() -> isShown(R.id.choose_login_channel_frame));
        mActivity.onBackPressed();
        assertFalse(isShown(R.id.choose_login_channel_frame));
        assertFalse(ENGINE.contains("back"));

        mActivity.onBackPressed();
        engineWaitsFor("back");
    }
}
