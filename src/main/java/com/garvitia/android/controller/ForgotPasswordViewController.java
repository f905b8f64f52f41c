/*
 * Takes one email address, checks that it is filled and matches Patterns.EMAIL_ADDRESS, and asks
 * AccountManager to send a password-reset request. The loading overlay is shown before the request
 * and closed in its callback. A popup then reports either a fixed confirmation or the returned
 * message, and the screen stays open in both cases. resize caps the frame height to the screen,
 * and onConfigurationChanged reruns it.
 */
package com.garvitia.android.controller;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.garvitia.android.R;
import com.garvitia.android.common.Constants;
import com.garvitia.android.common.ILog;
import com.garvitia.android.manager.AccountManager;
import com.garvitia.android.manager.listener.RequestListener;

/**
 * Has no listener of its own, so results reach the user only as popups.
 */
public class ForgotPasswordViewController extends ViewController {
    private final String TAG = "Indo.FPVC";

    public ForgotPasswordViewController(Activity aActivity) {
        super(aActivity);
    }

    @Override
    public void init() {
        mView = (FrameLayout) LayoutInflater.from(this.mActivity)
                .inflate(R.layout.forgot_password_layout, null);

        ImageButton lXButton = this.mView.findViewById(R.id.x_button);
        lXButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                // Popping returns to whichever screen pushed this one.
                mNavigation.popViewController();
            }
        });

        ImageButton lSendButton = this.mView.findViewById(R.id.send_button);
        lSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                doForgotPassword();
            }
        });

        this.resize();
    }

    /**
     * The empty check runs before the pattern check, so a blank field gets the "must be filled"
     * message. The text is not trimmed, so surrounding spaces fail the pattern.
     */
    private void doForgotPassword() {
        EditText lEmailTextField = this.mView.findViewById(R.id.email_textfield);

        String email = lEmailTextField.getText().toString();
        if (email.isEmpty()) {
            this.mNavigation.showStatusPopup("Email must be filled", null);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            this.mNavigation.showStatusPopup("Email format is not valid", null);
        } else {
            // The overlay stays up until the callback below closes it.
            this.mNavigation.showLoading();

            // The anonymous listener captures mNavigation, so the popup appears on this screen's
            // navigation controller.
            AccountManager.getInstance().doForgotPassword(mActivity, email, new RequestListener() {
                @Override
                public void onRequestComplete(int aErrorCode, String aMessage) {
                    mNavigation.closeLoading();

                    if (aErrorCode == Constants.ECSuccess) {
                        // Success does not pop the view, so the user closes it with the x button.
                        mNavigation.showStatusPopup("Your forgot password request has been sent to your email.", null);
                    } else {
                        // The returned message is shown as it comes, and the email stays in the
                        // field for another try.
                        mNavigation.showStatusPopup(aMessage, null);
                    }
                }
            });
        }
    }

    /**
     * Example: a 300 px frame height on a 280 px screen with a 12 px margin gives tHeight 280 - 24
     * = 256, so the frame is set to 256; on a taller screen it keeps 300.
     */
    private void resize() {
        DisplayMetrics lMetrics = this.mActivity.getResources().getDisplayMetrics();

        FrameLayout lFrame = this.mView.findViewById(R.id.forgot_password_frame);
        FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) lFrame.getLayoutParams();

        int vHeight = Math.round(this.mActivity.getResources().getDimension(R.dimen.forgot_password_frame_height));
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
        // Reruns the cap after rotation, since heightPixels changes.
        this.resize();
    }
}
