/*
 * Shows the Garvitia login screen inside a NavigationController, checks the typed username and
 * password, and hands them to AccountManager, which answers through onLoginComplete because this
 * class is its LoginListener. The register and forgot-password buttons push new controllers onto
 * the same navigation stack. The register screen is given this screen's AuthenticationListener so
 * that a new account reaches the same caller. The frame's height is fitted to the screen once
 * after inflation in init and again on each configuration change.
 */
package com.garvitia.android.controller;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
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
import com.garvitia.android.model.Account;

/**
 * Login with a Garvitia username and password. It also leads to registering a new Garvitia account
 * and to the forgot-password screen, and reports to the same AuthenticationListener as the screen
 * that pushed it.
 */
public class GarvitiaLoginChannelViewController extends ViewController implements LoginListener {
    private final String TAG = "Indo.GLCVC";

    private AuthenticationListener mListener;

    public GarvitiaLoginChannelViewController(Activity aActivity) {
        super(aActivity);
    }

    public AuthenticationListener getAuthenticationListener() {
        return this.mListener;
    }

    public void setAuthenticationListener(AuthenticationListener aListener) {
        this.mListener = aListener;
    }

    /**
     * Must run before the controller is pushed, because it creates mView, which pushViewController
     * adds to the container. Each button hides the keyboard first so it does not stay over the
     * next screen or popup.
     */
    @Override
    public void init() {
        mView = (FrameLayout) LayoutInflater.from(this.mActivity)
                .inflate(R.layout.garvitia_login_channel_layout, null);

        ImageButton lXButton = this.mView.findViewById(R.id.x_button);
        lXButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                hideKeyboard();
                // Pops only this screen, and NavigationController dismisses the whole stack if
                // this was the last one; this handler sends no result to mListener.
                mNavigation.popViewController();
            }
        });

        ImageButton lLoginButton = this.mView.findViewById(R.id.login_button);
        lLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                hideKeyboard();
                doGarvitiaLogin();
            }
        });

        ImageButton lRegisterButton = this.mView.findViewById(R.id.register_button);
        lRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                hideKeyboard();
                CreateGarvitiaViewController lVC = new CreateGarvitiaViewController(mActivity);
                // The listener is set before init and push so the register screen can report its
                // account to the same caller; the forgot-password screen below is given none.
                lVC.setAuthenticationListener(mListener);
                lVC.init();

                mNavigation.pushViewController(lVC);
            }
        });

        ImageButton lForgotPasswordButton = this.mView.findViewById(R.id.forgot_password_button);
        lForgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                hideKeyboard();
                ForgotPasswordViewController lVC = new ForgotPasswordViewController(mActivity);
                lVC.init();

                mNavigation.pushViewController(lVC);
            }
        });

        this.resize();
    }

    /**
     * The username is checked before the password, so with both empty only the username message
     * shows. An empty field shows a popup and sends no request, while a filled pair shows the
     * loading overlay that onLoginComplete closes.
     */
    private void doGarvitiaLogin() {
        EditText lUsernameTextField = this.mView.findViewById(R.id.username_textfield);
        EditText lPasswordTextField = this.mView.findViewById(R.id.password_textfield);

        String username = lUsernameTextField.getText().toString();
        String password = lPasswordTextField.getText().toString();

        if (username.isEmpty()) {
            this.mNavigation.showStatusPopup("Username must be filled", null);
        } else if (password.isEmpty()) {
            this.mNavigation.showStatusPopup("Password must be filled", null);
        } else {
            this.mNavigation.showLoading();
            AccountManager.getInstance().doGarvitiaLogin(mActivity, username, password, this);
        }
    }

    @Override
    public void onLoginComplete(int aErrorCode, String aMessage, final Account aAccount) {
        // Loading is closed first on every outcome, so the overlay does not outlive the request.
        this.mNavigation.closeLoading();

        if (aErrorCode == Constants.ECSuccess) {
            // An account whose is_secured value is 0 is reported only after the user closes the
            // warning popup, because closeStatusPopup runs this listener; any other value
            // dismisses the stack and reports at once.
            if (aAccount.getIsSecured() == 0) {
                this.mNavigation.showStatusPopup("Your account isn't secure, \n please bind your account!", new PopupViewListener() {
                    @Override
                    public void onCallback() {
                        mNavigation.dismissView();
                        if (mListener != null) {
                            mListener.onAuthenticated(Constants.ECSuccess, aAccount);
                        }
                    }
                });
            } else {
                this.mNavigation.dismissView();
                if (this.mListener != null) {
                    this.mListener.onAuthenticated(Constants.ECSuccess, aAccount);
                }
            }
        } else {
            // On failure the message from AccountManager is shown and this screen stays open, so
            // the user can try again.
            this.mNavigation.showStatusPopup(aMessage, null);
        }
    }

    /**
     * Caps the frame height at the screen height minus one fab_margin above and one below. With a
     * 600 px design height, a 700 px screen and a 60 px margin, tHeight is 580 and the frame gets
     * 580; on a 900 px screen it keeps 600.
     */
    private void resize() {
        DisplayMetrics lMetrics = this.mActivity.getResources().getDisplayMetrics();

        FrameLayout lFrame = this.mView.findViewById(R.id.garvitia_login_channel_frame);
        FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) lFrame.getLayoutParams();

        int vHeight = Math.round(this.mActivity.getResources().getDimension(R.dimen.garvitia_login_channel_frame_height));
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
        this.resize();
    }
}
