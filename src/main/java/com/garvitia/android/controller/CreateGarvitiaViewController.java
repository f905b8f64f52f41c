/*
 * Collects a username, password, confirmation and email, validates them in a fixed order, and
 * sends them to AccountManager. mIsBindAccountMode is read at submit time and chooses the path.
 * Registration reports through a LoginListener and, on success, dismisses the view and hands the
 * account to mListener, first warning when the account is unsecured. Binding reports through a
 * RequestListener and, on success, dismisses the view after a popup without touching mListener.
 * Every button hides the keyboard first, and the EULA button pushes a WebViewViewController for
 * RequestFactory.EULA_URL.
 */
package com.garvitia.android.controller;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.garvitia.android.R;
import com.garvitia.android.common.Constants;
import com.garvitia.android.common.ILog;
import com.garvitia.android.controller.listener.AuthenticationListener;
import com.garvitia.android.controller.listener.PopupViewListener;
import com.garvitia.android.manager.AccountManager;
import com.garvitia.android.manager.listener.LoginListener;
import com.garvitia.android.manager.listener.RequestListener;
import com.garvitia.android.manager.net.RequestFactory;
import com.garvitia.android.model.Account;

/**
 * Form that either registers a new Garvitia account or, in bind mode, binds Garvitia credentials to
 * the current account. The mode is chosen by setIsBindAccountMode before submit.
 */
public class CreateGarvitiaViewController extends ViewController {
    private final String TAG = "Indo.CIVC";

    /**
     * False by default, so the form registers unless bind mode is set.
     */
    private boolean mIsBindAccountMode = false;
    /**
     * May be null; only the registration path uses it, and it is checked before each call.
     */
    private AuthenticationListener mListener;

    public CreateGarvitiaViewController(Activity aActivity) {
        super(aActivity);
    }

    public void setIsBindAccountMode(boolean aMode) {
        this.mIsBindAccountMode = aMode;
    }

    public AuthenticationListener getAuthenticationListener() {
        return this.mListener;
    }

    public void setAuthenticationListener(AuthenticationListener aListener) {
        this.mListener = aListener;
    }

    @Override
    public void init() {
        mView = (FrameLayout) LayoutInflater.from(this.mActivity)
                .inflate(R.layout.create_garvitia_layout, null);

        ImageButton lXButton = this.mView.findViewById(R.id.x_button);
        lXButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                // The keyboard is hidden before the view is popped.
                hideKeyboard();
                mNavigation.popViewController();
            }
        });

        ImageButton lEULAButton = this.mView.findViewById(R.id.eula_button);
        lEULAButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                hideKeyboard();
                // A new web view is built on each click, and its URL and navigation controller are
                // set before its init.
                WebViewViewController lVC = new WebViewViewController(mActivity);
                lVC.setNavigationController(mNavigation);
                lVC.setUrl(RequestFactory.EULA_URL);
                lVC.init();

                mNavigation.pushViewController(lVC);
            }
        });

        ImageButton lSubmitButton = this.mView.findViewById(R.id.submit_button);
        lSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                hideKeyboard();
                // Validation and the request both happen in doCreateGarvitia, after the keyboard
                // is gone.
                doCreateGarvitia();
            }
        });

        this.resize();
    }

    /**
     * Checks stop at the first failure, so one click shows at most one popup. Example: an empty
     * username together with mismatched passwords shows only "Username must be filled". Fields are
     * not trimmed, so a single space counts as filled.
     */
    private void doCreateGarvitia() {
        EditText lUsernameTextField = this.mView.findViewById(R.id.username_textfield);
        EditText lPasswordTextField = this.mView.findViewById(R.id.password_textfield);
        EditText lConfirmPasswordTextField = this.mView.findViewById(R.id.password_confirm_textfield);
        EditText lEmailTextField = this.mView.findViewById(R.id.email_textfield);
        CheckBox lEULACheckBox = this.mView.findViewById(R.id.check_eula_button);

        String username = lUsernameTextField.getText().toString();
        String password = lPasswordTextField.getText().toString();
        String confirmPassword = lConfirmPasswordTextField.getText().toString();
        String email = lEmailTextField.getText().toString();

        if (username.isEmpty()) {
            this.mNavigation.showStatusPopup("Username must be filled", null);
        } else if (password.isEmpty()) {
            this.mNavigation.showStatusPopup("Password must be filled", null);
        } else if (confirmPassword.isEmpty()) {
            this.mNavigation.showStatusPopup("Confirm password must be filled", null);
        } else if (!(password.equals(confirmPassword))) {
            this.mNavigation.showStatusPopup("Confirm password does not match", null);
        } else if (email.isEmpty()) {
            this.mNavigation.showStatusPopup("Email must be filled", null);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            this.mNavigation.showStatusPopup("Email format is not valid", null);
        } else if (!lEULACheckBox.isChecked()) {
            this.mNavigation.showStatusPopup("EULA is not checked", null);
        } else {
            // One overlay covers either request, and each callback closes it.
            this.mNavigation.showLoading();
            // The mode is read here at submit, so it only has to be set before the user clicks
            // submit.
            if (!this.mIsBindAccountMode) {
                AccountManager.getInstance().doRegisterGarvitia(mActivity, username, password, email, new LoginListener() {
                    @Override
                    public void onLoginComplete(int aErrorCode, String aMessage, final Account aAccount) {
                        mNavigation.closeLoading();

                        if (aErrorCode == Constants.ECSuccess) {
                            // Uses the same rule as the login screen: only 0 counts as unsecured
                            // and triggers the warning before dismissal.
                            if (aAccount.getIsSecured() == 0) {
                                mNavigation.showStatusPopup("Your account isn't secure, \n please bind your account!", new PopupViewListener() {
                                    @Override
                                    public void onCallback() {
                                        mNavigation.dismissView();
                                        // The listener hears of the new account only after the
                                        // user taps the popup and the view is dismissed.
                                        if (mListener != null) {
                                            mListener.onAuthenticated(Constants.ECSuccess, aAccount);
                                        }
                                    }
                                });
                            } else {
                                mNavigation.dismissView();
                                if (mListener != null) {
                                    mListener.onAuthenticated(Constants.ECSuccess, aAccount);
                                }
                            }
                        } else {
                            mNavigation.showStatusPopup(aMessage, null);
                        }
                    }
                });
            } else {
                // Binding sends the same three fields but reports no account, so mListener is not
                // notified on this path.
                AccountManager.getInstance().doBindWithGarvitia(mActivity, username, password, email, new RequestListener() {
                    @Override
                    public void onRequestComplete(int aErrorCode, String aMessage) {
                        mNavigation.closeLoading();

                        if (aErrorCode == Constants.ECSuccess) {
                            mNavigation.showStatusPopup("Binding account successful", new PopupViewListener() {
                                @Override
                                public void onCallback() {
                                    // Runs only after the user acknowledges the success popup.
                                    mNavigation.dismissView();
                                }
                            });
                        } else {
                            // Nothing clears the fields on failure, so the user can correct them
                            // and submit again.
                            mNavigation.showStatusPopup(aMessage, null);
                        }
                    }
                });
            }

        }
    }

    /**
     * Caps the form frame to the screen. Example: a 600 px frame height on a 480 px screen with a
     * 16 px margin gives tHeight 480 - 32 = 448, so the frame is set to 448; a 400 px frame keeps
     * 400.
     */
    private void resize() {
        DisplayMetrics lMetrics = this.mActivity.getResources().getDisplayMetrics();

        FrameLayout lFrame = this.mView.findViewById(R.id.create_garvitia_frame);
        FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) lFrame.getLayoutParams();

        int vHeight = Math.round(this.mActivity.getResources().getDimension(R.dimen.create_garvitia_frame_height));
        int mtb = Math.round(this.mActivity.getResources().getDimension(R.dimen.fab_margin));
        int tHeight = lMetrics.heightPixels - (mtb * 2);

        ILog.d(TAG, "vHeight: " + vHeight + ", tHeight: " + tHeight);

        if (vHeight > tHeight) {
            lParams.height = tHeight;
        } else {
            lParams.height = vHeight;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration aNewConfig) {
        super.onConfigurationChanged(aNewConfig);
        // The height is recomputed after rotation because heightPixels changes.
        this.resize();
    }
}
