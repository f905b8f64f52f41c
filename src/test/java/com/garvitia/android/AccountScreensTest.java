/*
 * Drives the account screens of the Garvitia SDK in tests. Each test starts a login or profile
 * flow, clicks and types into the views, and then checks the popups, the frames shown, the shared
 * preferences and the requests recorded by sServer. mResults and mAccounts record every login
 * callback in order, so a test reads the first or the last entry depending on how many logins it
 * started. Helpers cover the common paths: opening the username login, filling the register form,
 * registering and logging in as play-now. Names come from unique so that accounts made by
 * different tests do not collide on the server.
 */
package com.garvitia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.facebook.login.LoginManager;
import com.garvitia.android.manager.SharedPreferencesManager;
import com.garvitia.android.model.Account;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class AccountScreensTest extends SdkTestBase {
    /**
     * Result codes in callback order, one entry per finished login.
     */
    private final List<Integer> mResults = new ArrayList<Integer>();
    /**
     * The accounts of the same callbacks, index for index with mResults.
     */
    private final List<Account> mAccounts = new ArrayList<Account>();

    private void openGarvitiaLogin() {
        // Each call adds a new listener, and earlier entries stay in the lists.
        Garvitia.getInstance(mActivity).login(mActivity, (code, account) -> {
            mResults.add(code);
            mAccounts.add(account);
        });
        // Moves from the channel choice to the username login screen, where register and
        // forgot-password start.
        click(R.id.garvitia_login_button);
    }

    /**
     * Types the same password into both password fields and ticks the EULA box, so the form passes
     * every check that a test does not break on purpose.
     */
    private void fillRegisterForm(String username, String password, String email) {
        type(R.id.username_textfield, username);
        type(R.id.password_textfield, password);
        type(R.id.password_confirm_textfield, password);
        type(R.id.email_textfield, email);
        ((CheckBox) view(R.id.check_eula_button)).setChecked(true);
    }

    /** Registers through the screens and returns the new, logged-in account. */
    private Account register(String username, String password, String email) {
        openGarvitiaLogin();
        click(R.id.register_button);
        fillRegisterForm(username, password, email);
        click(R.id.submit_button);
        // Waits for the login callback that a successful registration triggers. It returns the
        // last account because earlier calls may already have added entries.
        waitUntil(() -> !mResults.isEmpty());
        return mAccounts.get(mAccounts.size() - 1);
    }

    private void playNow() {
        Garvitia.getInstance(mActivity).login(mActivity, (code, account) -> mResults.add(code));
        click(R.id.playnow_login_button);
        // Play-now shows a warning popup first; reading it and then closing it lets the login
        // finish.
        popupText();
        closePopup();
    }

    @Test
    public void registerChecksTheFormThenCreatesAndLogsInTheAccount() {
        String username = unique("reg");
        openGarvitiaLogin();
        click(R.id.register_button);
        // The passwords match here, so the popup can only come from the malformed email.
        fillRegisterForm(username, "pw1", "not-an-email");
        click(R.id.submit_button);
        assertPopup("Email format is not valid");
        closePopup();
        // The email is still malformed, so getting the mismatch popup here shows that the password
        // match is checked before the email format.
        type(R.id.password_confirm_textfield, "pw2");
        click(R.id.submit_button);
        assertPopup("Confirm password does not match");
        closePopup();
        // Neither rejected form reached the server: no auth request carries this username in its u
        // field.
        assertTrue(sServer.requests("auth").stream().noneMatch(p -> username.equals(p.get("u"))));

        fillRegisterForm(username, "pw1", username + "@example.com");
        ((CheckBox) view(R.id.check_eula_button)).setChecked(false);
        // All fields are now valid and the box is cleared, so only the EULA check can fail.
        click(R.id.submit_button);
        assertPopup("EULA is not checked");
        closePopup();
        ((CheckBox) view(R.id.check_eula_button)).setChecked(true);
        click(R.id.submit_button);
        waitUntil(() -> !mResults.isEmpty());

        // Registration logs in at once: the callback gets code 1 and a secured account, and the
        // username is cached as the last one.
        assertEquals(1, (int) mResults.get(0));
        assertEquals(1, mAccounts.get(0).getIsSecured());
        assertEquals(username, SharedPreferencesManager.getInstance(mActivity).getLastUsername());
        assertFalse(isShown(R.id.create_garvitia_frame));
    }

    @Test
    public void forgotPasswordIsSentForAKnownEmailOnly() {
        String username = unique("fp");
        // A registered account is needed so that its email is known to the server.
        register(username, "pw", username + "@example.com");
        openGarvitiaLogin();
        click(R.id.forgot_password_button);
        click(R.id.send_button);
        assertPopup("Email must be filled");
        closePopup();
        type(R.id.email_textfield, "nobody" + username + "@example.com");
        click(R.id.send_button);
        assertPopup("Email is not registered");
        closePopup();
        type(R.id.email_textfield, username + "@example.com");
        click(R.id.send_button);
        assertPopup("Your forgot password request has been sent to your email.");
        closePopup();
        // After a successful send, the forgot-password screen stays open.
        assertTrue(isShown(R.id.forgot_password_frame));
    }

    @Test
    public void bindAPlayNowAccountToGarvitiaAndFacebook() {
        // Binding starts from a logged-in play-now account.
        playNow();
        String username = unique("bind");
        Garvitia.getInstance(mActivity).bindAccount(mActivity);
        click(R.id.garvitia_bind_button);
        fillRegisterForm(username, "pw", username + "@example.com");
        click(R.id.submit_button);
        assertPopup("Binding account successful");
        closePopup();
        assertFalse(isShown(R.id.create_garvitia_frame));
        SharedPreferencesManager preferences = SharedPreferencesManager.getInstance(mActivity);
        // After binding, the cached last user is marked as bound, is no longer play-now, and takes
        // the new username.
        assertTrue(preferences.isLastUserBoundWithGarvitia());
        assertFalse(preferences.isLastUserPlayNow());
        assertEquals(username, preferences.getLastUsername());

        // A second Garvitia bind on the same account is refused with a popup.
        Garvitia.getInstance(mActivity).bindAccount(mActivity);
        click(R.id.garvitia_bind_button);
        assertPopup("Your account has been bound to Garvitia");
        closePopup();

        // Sets the identity that the Facebook sign-in returns in this test; finishStartedSignIn
        // then completes that sign-in.
        LoginManager.setIdentity(unique("fbb"), "fb-token", "Sari", "sari@example.com");
        click(R.id.facebook_bind_button);
        finishStartedSignIn();
        assertPopup("Binding account successful");
        closePopup();
        assertTrue(preferences.isLastUserBoundWithFacebook());
        // The latest bind request must carry the cached user id in i and the cached token in tk.
        Map<String, String> bind = sServer.requests("user/bind").get(sServer.requests("user/bind").size() - 1);
        assertEquals(preferences.getLastUserId(), bind.get("i"));
        assertEquals(preferences.getLastToken(), bind.get("tk"));
    }

    @Test
    public void profileLoadsUpdatesAndChangesThePassword() {
        String username = unique("prof");
        register(username, "old-pw", username + "@example.com");
        Garvitia.getInstance(mActivity).openProfile(mActivity);
        EditText usernameField = view(R.id.username_textfield);
        // The fields fill in only after the profile loads, so the test waits for the username
        // instead of reading it at once.
        waitUntil(() -> usernameField.getText().toString().equals(username));
        assertEquals(username + "@example.com", ((EditText) view(R.id.email_textfield)).getText().toString());

        type(R.id.fullname_textfield, "Putri Ayu");
        type(R.id.city_textfield, "Bandung");
        ((RadioButton) view(R.id.female)).setChecked(true);
        click(R.id.submit_button);
        assertPopup("Your profile successfully changed");
        closePopup();
        Map<String, String> update = sServer.requests("user/update_profile").get(sServer.requests("user/update_profile").size() - 1);
        assertEquals("Putri Ayu", update.get("n"));
        assertEquals("Bandung", update.get("ct"));
        assertEquals("F", update.get("gd"));
        // With no secret question chosen, the update sends neither q nor qa.
        assertFalse(update.containsKey("q") || update.containsKey("qa"));
        ((Spinner) view(R.id.secret_question_spinner)).setSelection(1);
        type(R.id.answer_textfield, "Kucing");
        click(R.id.submit_button);
        assertPopup("Your profile successfully changed");
        closePopup();
        update = sServer.requests("user/update_profile").get(sServer.requests("user/update_profile").size() - 1);
        // Spinner position 1 is sent as q "2", one more than the index.
        assertEquals("2", update.get("q"));
        assertEquals("Kucing", update.get("qa"));

        click(R.id.password_button);
        type(R.id.old_password_textfield, "not-it");
        type(R.id.new_password_textfield, "new-pw");
        type(R.id.password_confirm_textfield, "new-pw");
        click(R.id.submit_password_button);
        // A wrong current password is refused, and the same form is then submitted again with the
        // right one.
        assertPopup("Current password is wrong");
        closePopup();
        type(R.id.old_password_textfield, "old-pw");
        click(R.id.submit_password_button);
        assertPopup("Your password successfully changed");
        closePopup();
        // The new password must not appear among the stored preference values.
        assertFalse(mActivity.getSharedPreferences("shared.preferences.garvitia", 0).getAll().containsValue("new-pw"));
    }

    @Test
    public void profileOfAPlayNowAccountAsksToBindFirstAndCloses() {
        playNow();
        Garvitia.getInstance(mActivity).openProfile(mActivity);
        assertPopup("Your account haven't been secured. \n Please secure your account by binding before changing your profile");
        // The stack is the popup's grandparent. None of its children may be a FrameLayout whose
        // first child is a ProgressBar, so the loading overlay must be gone while the popup shows.
        ViewGroup stack = (ViewGroup) view(R.id.popup_frame).getParent().getParent();
        for (int i = 0; i < stack.getChildCount(); i++) {
            assertFalse("the loading overlay stays", stack.getChildAt(i) instanceof FrameLayout
                    && ((FrameLayout) stack.getChildAt(i)).getChildAt(0) instanceof ProgressBar);
        }
        closePopup();
        // Closing the popup closes the profile screen too.
        assertFalse(isShown(R.id.profile_frame));
    }
}
