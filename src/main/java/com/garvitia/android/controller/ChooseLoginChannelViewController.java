/*
 * Builds the login panel and turns each sign-in path into an outcome for mListener. Play-now,
 * Facebook and Google call AccountManager with this object as the LoginListener, so their results
 * arrive in onLoginComplete. The Garvitia button instead pushes
 * GarvitiaLoginChannelViewController, which carries the same listener. On success, onLoginComplete
 * dismisses the view, first warning when the account is unsecured, and only then reports ECSuccess
 * with the account. Closing with the x button pops the view and reports ECCancel with a null
 * account.
 */
package com.garvitia.android.controller;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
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
 * Login screen offering play-now, Garvitia, Facebook and Google sign-in. It reports the outcome to
 * the AuthenticationListener that is set on it.
 */
public class ChooseLoginChannelViewController extends ViewController implements LoginListener {
    private final String TAG = "Indo.CLCVC";

    /**
     * This may be null, and every call site checks for that. It is also handed on to the Garvitia
     * login screen, so both screens report to the same listener.
     */
    private AuthenticationListener mListener;

    public ChooseLoginChannelViewController(Activity aActivity) {
        super(aActivity);
    }

    public AuthenticationListener getAuthenticationListener() {
        return this.mListener;
    }

    /**
     * The field is read when a button is clicked, not in init, so it can be set any time before
     * the user acts.
     */
    public void setAuthenticationListener(AuthenticationListener aListener) {
        this.mListener = aListener;
    }

    @Override
    public void init() {
        mView = (FrameLayout) LayoutInflater.from(this.mActivity)
                .inflate(R.layout.choose_login_channel_layout, null);

        ImageButton lXButton = this.mView.findViewById(R.id.x_button);
        lXButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                if (mNavigation != null) {
                    // The view is popped before the listener hears of the cancel, and no cancel is
                    // reported if there is no navigation controller.
                    mNavigation.popViewController();
                    if (mListener != null) {
                        // Listeners must accept a null account on cancel.
                        mListener.onAuthenticated(Constants.ECCancel, null);
                    }
                }
            }
        });

        ImageButton lPlayNowButton = this.mView.findViewById(R.id.playnow_login_button);
        lPlayNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                // The overlay stays up until onLoginComplete closes it.
                mNavigation.showLoading();
                AccountManager.getInstance().doPlayNowLogin(mActivity, ChooseLoginChannelViewController.this);
            }
        });

        ImageButton lGarvitiaButton = this.mView.findViewById(R.id.garvitia_login_button);
        lGarvitiaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                // A new Garvitia login screen is built on each click.
                GarvitiaLoginChannelViewController lVC = new GarvitiaLoginChannelViewController(mActivity);
                // Passing mListener lets the nested screen report its result straight to the same
                // listener.
                lVC.setAuthenticationListener(mListener);
                lVC.init();

                mNavigation.pushViewController(lVC);
            }
        });

        ImageButton lFacebookButton = this.mView.findViewById(R.id.facebook_login_button);
        lFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                mNavigation.showLoading();
                AccountManager.getInstance().doFacebookLogin(mActivity, ChooseLoginChannelViewController.this);
            }
        });

        ImageButton lGoogleButton = this.mView.findViewById(R.id.google_login_button);
        lGoogleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                // Its result comes back to onLoginComplete like the other providers.
                AccountManager.getInstance().doGoogleLogin(mActivity, ChooseLoginChannelViewController.this);
            }
        });

        this.resize();
    }

    @Override
    public void onLoginComplete(int aErrorCode, String aMessage, final Account aAccount) {
        // The overlay is closed first for both outcomes.
        this.mNavigation.closeLoading();

        if (aErrorCode == Constants.ECSuccess) {
            // Only an isSecured value of 0 counts as unsecured; any other value takes the direct
            // path.
            if (aAccount.getIsSecured() == 0) {
                this.mNavigation.showStatusPopup("Your account isn't secure, \n please bind your account!", new PopupViewListener() {
                    @Override
                    public void onCallback() {
                        // The view is dismissed before the listener is told, and only after the
                        // user taps the warning popup.
                        mNavigation.dismissView();
                        if (mListener != null) {
                            mListener.onAuthenticated(Constants.ECSuccess, aAccount);
                        }
                    }
                });
            } else {
                // A secured account is dismissed and reported at once, with no popup.
                this.mNavigation.dismissView();
                if (this.mListener != null) {
                    this.mListener.onAuthenticated(Constants.ECSuccess, aAccount);
                }
            }
        } else {
            // On failure the listener is not called, and the screen stays open with the returned
            // message.
            this.mNavigation.showStatusPopup(aMessage, null);
        }
    }

    /**
     * Uses the same height cap as the other screens. Example: a 500 px frame height on a 420 px
     * screen with a 20 px margin gives tHeight 420 - 40 = 380, so the frame is set to 380.
     */
    private void resize() {
        DisplayMetrics lMetrics = this.mActivity.getResources().getDisplayMetrics();

        FrameLayout lFrame = this.mView.findViewById(R.id.choose_login_channel_frame);
        FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) lFrame.getLayoutParams();

        int vHeight = Math.round(this.mActivity.getResources().getDimension(R.dimen.choose_login_channel_frame_height));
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
        // Reruns the cap because the screen height differs after rotation.
        this.resize();
    }
}
