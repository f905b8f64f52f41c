/*
 * Shows a panel with a close button and three bind buttons for Garvitia, Facebook and Google. Each
 * bind button first reads a stored per-provider flag from SharedPreferencesManager, and if the
 * last user is already bound it only shows a status popup. Otherwise, Garvitia pushes a
 * CreateGarvitiaViewController in bind mode, while Facebook and Google show the loading overlay
 * and call AccountManager with this object as the RequestListener. onRequestComplete then closes
 * that overlay and shows either the error message or a success popup that dismisses the view. init
 * must run before resize or onConfigurationChanged, because both read mView.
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
import com.garvitia.android.controller.listener.PopupViewListener;
import com.garvitia.android.manager.AccountManager;
import com.garvitia.android.manager.SharedPreferencesManager;
import com.garvitia.android.manager.listener.RequestListener;

/**
 * Screen that lets the signed-in user bind their account to an Garvitia, Facebook or Google login.
 * It receives the Facebook and Google bind results itself through onRequestComplete.
 */
public class ChooseBindAccountViewController extends ViewController implements RequestListener {
    /**
     * Used only to tag the height log written by resize.
     */
    private final String TAG = "Indo.BAVC";

    public ChooseBindAccountViewController(Activity aActivity) {
        super(aActivity);
    }

    @Override
    public void init() {
        // The cast requires the root of choose_bind_account_layout to be a FrameLayout, and every
        // later findViewById and resize call searches this view.
        mView = (FrameLayout) LayoutInflater.from(this.mActivity)
                .inflate(R.layout.choose_bind_account_layout, null);

        ImageButton lXButton = this.mView.findViewById(R.id.x_button);
        lXButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                // If no navigation controller is attached, the click does nothing.
                if (mNavigation != null)
                    mNavigation.popViewController();
            }
        });

        ImageButton lGarvitiaBindButton = this.mView.findViewById(R.id.garvitia_bind_button);
        lGarvitiaBindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                // The bound flag is read on each click rather than cached at init.
                if (!SharedPreferencesManager.getInstance(mActivity).isLastUserBoundWithGarvitia()) {
                    CreateGarvitiaViewController lVC = new CreateGarvitiaViewController(mActivity);
                    // Bind mode makes the create form call doBindWithGarvitia instead of
                    // registering a new account. It must be set before the submit button is
                    // clicked.
                    lVC.setIsBindAccountMode(true);
                    lVC.init();

                    // The pushed form sits above this one, so popping it returns here.
                    mNavigation.pushViewController(lVC);
                } else {
                    mNavigation.showStatusPopup("Your account has been bound to Garvitia", null);
                }
            }
        });

        ImageButton lFacebookBindButton = this.mView.findViewById(R.id.facebook_bind_button);
        lFacebookBindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                if (!SharedPreferencesManager.getInstance(mActivity).isLastUserBoundWithFacebook()) {
                    // The overlay stays up until onRequestComplete closes it.
                    mNavigation.showLoading();
                    // Passing this object routes the asynchronous bind result to onRequestComplete
                    // below.
                    AccountManager.getInstance().doBindWithFacebook(mActivity, ChooseBindAccountViewController.this);
                } else {
                    mNavigation.showStatusPopup("Your account has been bound to Facebook", null);
                }
            }
        });

        ImageButton lGoogleBindButton = this.mView.findViewById(R.id.google_bind_button);
        lGoogleBindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                if (!SharedPreferencesManager.getInstance(mActivity).isLastUserBoundWithGoogle()) {
                    mNavigation.showLoading();
                    // Uses the same listener as the Facebook path, so both providers share one
                    // completion handler.
                    AccountManager.getInstance().doBindWithGoogle(mActivity, ChooseBindAccountViewController.this);
                } else {
                    mNavigation.showStatusPopup("Your account has been bound to Google", null);
                }
            }
        });

        this.resize();
    }

    @Override
    public void onRequestComplete(int aErrorCode, String aMessage) {
        // The overlay is closed first, whether the request succeeded or failed.
        this.mNavigation.closeLoading();

        if (aErrorCode == Constants.ECSuccess) {
            this.mNavigation.showStatusPopup("Binding account successful", new PopupViewListener() {
                @Override
                public void onCallback() {
                    // Runs only after the user acknowledges the success popup.
                    mNavigation.dismissView();
                }
            });
        } else {
            // The message from AccountManager is shown as it comes, and the view stays open so the
            // user can pick another provider.
            this.mNavigation.showStatusPopup(aMessage, null);
        }
    }

    /**
     * Caps the frame at the screen height less one fab_margin above and below. Example: a 400 px
     * frame height on a 360 px screen with a 16 px margin gives tHeight 360 - 32 = 328, so the
     * frame gets 328; on a 1000 px screen it keeps 400.
     */
    private void resize() {
        DisplayMetrics lMetrics = this.mActivity.getResources().getDisplayMetrics();

        FrameLayout lFrame = this.mView.findViewById(R.id.choose_login_channel_frame);
        // The params object is changed in place, and the cast assumes the frame's parent is a
        // FrameLayout.
        FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) lFrame.getLayoutParams();

        int vHeight = Math.round(this.mActivity.getResources().getDimension(R.dimen.choose_bind_account_frame_height));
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
        // The height must be recomputed after rotation because heightPixels changes.
        this.resize();
    }
}
