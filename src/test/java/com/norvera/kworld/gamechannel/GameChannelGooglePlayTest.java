package com.norvera.kworld.gamechannel;

import static com.norvera.kworld.androiddrv.EngineShadows.ENGINE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.garvitia.android.R;
import com.garvitia.android.SdkTestBase;
import com.garvitia.android.manager.SharedPreferencesManager;
import com.norvera.kworld.androiddrv.EngineShadows;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/**
 * The engine's side of the channel is EngineShadows: it records what the Java side hands on and
 * answers the engine's getters for a payment.
 */
@Config(shadows = {EngineShadows.ShadowGameChannel.class, EngineShadows.ShadowGameChannelGooglePlay.class})
public class GameChannelGooglePlayTest extends SdkTestBase {
    private GameChannel mChannel;

    @Before
    public void clearEngine() {
        EngineShadows.reset();
        EngineShadows.sProductID = "gems_100";
        EngineShadows.sProductPrice = 15000;
        EngineShadows.sServerID = "s1";
        EngineShadows.sCharacterID = "c42";
        // The channel is taken fresh after the reset so no test sees another test's recorded
        // calls.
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
        // "logoned true" must be the entry directly before postLogon, so the logged-on flag is the
        // last value handed over before the post.
        assertEquals("logoned true", ENGINE.get(ENGINE.indexOf("postLogon") - 1));
        waitUntil(() -> isShown(R.id.main_action));
    }

    @Test
    public void closingTheLoginReachesTheEngineAsNotLoggedOn() {
        mActivity.runOnGLThread(() -> mChannel.beginLogon());
        waitUntil(() -> isShown(R.id.choose_login_channel_frame));
        click(R.id.x_button);
        engineWaitsFor("postLogon");
        // Closing the login sends only the flag and the post, with no user, session or guest
        // entries.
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
        // The order is posted to the server after the engine is told, so the test waits for the
        // server's answer before reading the request.
        waitUntil(() -> !sServer.answers(StandInServer.PAY_ORDER_PATH).isEmpty());

        List<Map<String, String>> orders = sServer.requests(StandInServer.PAY_ORDER_PATH);
        Map<String, String> order = orders.get(orders.size() - 1);
        assertEquals("GPA.1234", order.get("orderid"));
        // "15000" comes from sProductPrice, set before each test. It is not taken from the
        // purchase, which carries no price.
        assertEquals("15000", order.get("amount"));
        assertEquals("purchase-token", order.get("token"));
        assertEquals("1765500000000", order.get("purchase_date"));
        // The app order embeds the product id and the server id "s1" from the setup. Only the
        // prefix before the bar is checked.
        assertTrue(order.get("app_order").startsWith("0-0-gems_100-0-s1|"));
        List<String> answers = sServer.answers(StandInServer.PAY_ORDER_PATH);
        assertEquals("success", answers.get(answers.size() - 1));
    }

    @Test
    public void backClosesAnOpenSdkScreenFirstAndOtherwiseReachesTheEngine() {
        mActivity.runOnGLThread(() -> mChannel.beginLogon());
        waitUntil(() -> isShown(R.id.choose_login_channel_frame));
        // The first back only closes the open login screen and isn't passed on. The second back,
        // with nothing open, reaches the engine.
        mActivity.onBackPressed();
        assertFalse(isShown(R.id.choose_login_channel_frame));
        assertFalse(ENGINE.contains("back"));

        mActivity.onBackPressed();
        engineWaitsFor("back");
    }
}
