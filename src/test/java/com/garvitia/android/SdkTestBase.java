package com.garvitia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.elsavex.indonesiamyth.GameActivity;
import com.elsavex.indonesiamyth.GameStart;
import com.facebook.login.LoginManager;
import com.garvitia.android.manager.AccountManager;
import com.garvitia.android.manager.LogManager;
import com.garvitia.android.manager.SharedPreferencesManager;
import com.garvitia.android.manager.net.RequestFactory;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

/**
 * Starts the game as the host does, against the stand-in account server, with the SDK's singletons
 * and the sign-in and billing stand-ins cleared, and offers the user's part: clicking, typing and
 * delivering a started activity's result.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * One server for the whole run, created when the class loads.
     */
    protected static StandInServer sServer;
    private static int sUnique;

    protected GameActivity mActivity;

    static {
        // A failed server start fails class initialization, so every test of a subclass reports
        // it.
        try {
            sServer = new StandInServer();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        // Set in the static block, before any test launches the game.
        System.setProperty("garvitia.baseUrl", sServer.url());
        System.setProperty("kworld.payOrderUrl", sServer.url() + StandInServer.PAY_ORDER_PATH);
    }

    @Before
    public void startGame() throws Exception {
        mActivity = launchGame(null);
    }

    /** Clears the SDK's singletons and the stand-ins, then starts the game for this intent. */
    protected GameActivity launchGame(Intent intent) throws Exception {
        // Clearing each mSingletonInstance makes the next getInstance build a fresh object, so no
        // state carries between tests or relaunches. A renamed field fails here with
        // NoSuchFieldException.
        for (Class<?> singleton : new Class<?>[]{Garvitia.class, SharedPreferencesManager.class,
                RequestFactory.class, AccountManager.class, LogManager.class}) {
            Field instance = singleton.getDeclaredField("mSingletonInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        LoginManager.setIdentity(null, null, null, null);
        GoogleSignIn.setIdentity(null, null, null, null);
        BillingClient.setPurchase(null, null, null, 0);
        return GameStart.launch(intent);
    }

    protected static String unique(String prefix) {
        // Counter plus time keeps values apart within and across runs, e.g. prefix "user", counter
        // 3 and time remainder 41527 give "user3x41527".
        return prefix + (++sUnique) + "x" + System.nanoTime() % 100000;
    }

    protected static void waitUntil(BooleanSupplier condition) {
        GameStart.waitUntil(condition);
    }

    /** The shown view with this id (hidden screens below the top one keep theirs). */
    protected <T extends View> T view(int id) {
        T view = shown(mActivity.getWindow().getDecorView(), id);
        assertNotNull("no view shown with id " + id, view);
        return view;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T shown(View view, int id) {
        // A view with the id that is not shown is passed over, so screens kept below the top one
        // are not returned.
        if (view.getId() == id && view.isShown()) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are searched last to first, so the topmost of overlapping screens wins.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                T found = shown(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected boolean isShown(int id) {
        return shown(mActivity.getWindow().getDecorView(), id) != null;
    }

    protected void click(int id) {
        View view = view(id);
        view.performClick();
        GameStart.waitUntil(() -> true);
    }

    protected void type(int id, String text) {
        EditText field = view(id);
        field.setText(text);
    }

    /** Waits for the status popup and returns its text. */
    protected String popupText() {
        // The popup may appear only after a request completes, so wait instead of asserting at
        // once.
        waitUntil(() -> isShown(R.id.popup_text));
        return ((TextView) view(R.id.popup_text)).getText().toString();
    }

    /** Closes the status popup with its close button. */
    protected void closePopup() {
        View popup = view(R.id.popup_frame);
        // x_button is looked up inside the popup because other screens, such as the web page, use
        // the same id.
        popup.findViewById(R.id.x_button).performClick();
        GameStart.waitUntil(() -> true);
    }

    /** The host's part: the sign-in screen that was started for a result finishes. */
    protected void finishStartedSignIn() {
        // Fails when nothing was started for a result. The started intent comes back with
        // RESULT_OK and no data.
        ShadowActivity.IntentForResult started = shadowOf((Activity) mActivity).getNextStartedActivityForResult();
        assertNotNull("no sign-in started", started);
        shadowOf((Activity) mActivity).receiveResult(started.intent, Activity.RESULT_OK, null);
    }

    protected void assertPopup(String expected) {
        assertEquals(expected, popupText());
    }
}
