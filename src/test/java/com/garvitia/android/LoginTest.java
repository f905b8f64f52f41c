/*
 * Tests each login channel of the Garvitia SDK end to end: play-now, username and password,
 * Facebook, Google, a sign-in without an identity, and closing the screen. Each openLogin call
 * starts a login whose callback appends to mResults and mAccounts. The tests then check the
 * callback, the frames shown, the cached last account in SharedPreferencesManager and the fields
 * of the requests recorded by sServer. Accounts that must exist beforehand are created directly
 * through AccountManager rather than through the screens.
 */
package com.garvitia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.login.LoginManager;
import com.garvitia.android.manager.AccountManager;
import com.garvitia.android.manager.SharedPreferencesManager;
import com.garvitia.android.model.Account;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LoginTest extends SdkTestBase {
    private final List<Integer> mResults = new ArrayList<Integer>();
    private final List<Account> mAccounts = new ArrayList<Account>();

    private void openLogin() {
        Garvitia.getInstance(mActivity).login(mActivity, (code, account) -> {
            mResults.add(code);
            mAccounts.add(account);
        });
    }

    @Test
    public void playNowWarnsOfTheUnsecuredAccountThenLogsInAndReusesItNextTime() {
        openLogin();
        click(R.id.playnow_login_button);
        assertPopup("Your account isn't secure, \n please bind your account!");
        // Nothing is reported until the warning popup closes.
        assertTrue(mResults.isEmpty());
        closePopup();
        assertEquals(1, (int) mResults.get(0));
        Account first = mAccounts.get(0);
        assertEquals(1, first.getIsPlayNow());
        assertFalse(isShown(R.id.choose_login_channel_frame));
        assertEquals(first.getId(), SharedPreferencesManager.getInstance(mActivity).getLastPlayNowUserId());
        Account cached = SharedPreferencesManager.getInstance(mActivity).getLastAccount();
        assertEquals(first.getToken(), cached.getToken());
        assertEquals(1, cached.getIsPlayNow());

        // Counting auth requests before the second play-now shows that the cached account is
        // reused: the count stays the same and the id matches.
        int registrations = sServer.requests("auth").size();
        openLogin();
        click(R.id.playnow_login_button);
        popupText();
        closePopup();
        assertEquals(first.getId(), mAccounts.get(1).getId());
        assertEquals(registrations, sServer.requests("auth").size());
    }

    @Test
    public void usernameAndPasswordLogInAndCacheTheLastAccount() {
        String username = unique("hero");
        registerOnServer(username, "secret1");

        openLogin();
        click(R.id.garvitia_login_button);
        type(R.id.username_textfield, username);
        click(R.id.login_button);
        // The two failures give different popups, one for the empty field and one for the wrong
        // password.
        assertPopup("Password must be filled");
        closePopup();
        type(R.id.password_textfield, "wrong");
        click(R.id.login_button);
        assertPopup("Wrong username or password");
        closePopup();
        type(R.id.password_textfield, "secret1");
        click(R.id.login_button);
        waitUntil(() -> !mResults.isEmpty());

        assertEquals(1, (int) mResults.get(0));
        assertEquals(username, mAccounts.get(0).getUsername());
        assertFalse(isShown(R.id.garvitia_login_channel_frame));
        Account cached = SharedPreferencesManager.getInstance(mActivity).getLastAccount();
        assertEquals(username, cached.getUsername());
        // The cache may keep the username and token, but never the password value.
        assertFalse(mActivity.getSharedPreferences("shared.preferences.garvitia", 0).getAll().containsValue("secret1"));
        assertEquals(mAccounts.get(0).getToken(), cached.getToken());
        assertEquals(1, cached.getIsBoundToGarvitia());
    }

    @Test
    public void facebookAndGoogleLogInWithTheSignedInIdentity() {
        String facebookId = unique("fb");
        LoginManager.setIdentity(facebookId, "fb-token", "Dewi", "dewi@example.com");
        openLogin();
        click(R.id.facebook_login_button);
        finishStartedSignIn();
        waitUntil(() -> !mResults.isEmpty());
        assertEquals(1, (int) mResults.get(0));
        assertEquals("Dewi", mAccounts.get(0).getName());
        assertEquals(1, mAccounts.get(0).getIsBoundToFacebook());
        // The auth request carries the Facebook id in ai and the email in e.
        assertEquals(facebookId, last("auth").get("ai"));
        assertEquals("dewi@example.com", last("auth").get("e"));

        String googleId = unique("gg");
        GoogleSignIn.setIdentity(googleId, "gg-token", "Budi", "budi@example.com");
        openLogin();
        click(R.id.google_login_button);
        finishStartedSignIn();
        // Both logins share the same lists, so the Google result is the second entry.
        waitUntil(() -> mResults.size() == 2);
        assertEquals(1, (int) mResults.get(1));
        assertEquals(1, mAccounts.get(1).getIsBoundToGoogle());
        assertEquals("gg-token", last("auth").get("t"));
    }

    @Test
    public void aSignInWithoutIdentityIsCancelledAndTheScreenStays() {
        openLogin();
        click(R.id.facebook_login_button);
        // No identity was set, so the sign-in is cancelled: a popup appears, no callback runs, and
        // the channel choice stays shown.
        finishStartedSignIn();
        assertPopup("Sign-in cancelled");
        closePopup();
        assertTrue(mResults.isEmpty());
        assertTrue(isShown(R.id.choose_login_channel_frame));
    }

    @Test
    public void closingTheLoginScreenReportsCancel() {
        openLogin();
        click(R.id.x_button);
        // Closing gives -2 with a null account, and afterwards the SDK no longer takes the back
        // key.
        assertEquals(-2, (int) mResults.get(0));
        assertNull(mAccounts.get(0));
        assertFalse(isShown(R.id.choose_login_channel_frame));
        assertFalse(Garvitia.getInstance(mActivity).onBackPressed());
    }

    /**
     * Returns the latest request recorded for a path; an empty list makes get throw.
     */
    private java.util.Map<String, String> last(String path) {
        List<java.util.Map<String, String>> requests = sServer.requests(path);
        return requests.get(requests.size() - 1);
    }

    private void registerOnServer(String username, String password) {
        List<Integer> done = new ArrayList<Integer>();
        // Registers directly through AccountManager, skipping the screens. The test requires code
        // 1 and a cached user id afterwards.
        AccountManager.getInstance().doRegisterGarvitia(mActivity, username, password, username + "@example.com",
                (code, message, account) -> done.add(code));
        waitUntil(() -> !done.isEmpty());
        assertEquals(1, (int) done.get(0));
        assertNotNull(SharedPreferencesManager.getInstance(mActivity).getLastUserId());
    }
}
