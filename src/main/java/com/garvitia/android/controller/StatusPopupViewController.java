/*
 * Shows one message in a popup frame whose close button asks the navigation controller to close
 * the status popup. The message must be set before init, which copies it into the text view once;
 * later setPopupMessage calls do not change the text shown. The callback is only stored here and
 * handed out through getCallback for the caller to run. The frame height is clamped to the screen
 * on init and on each configuration change.
 */
package com.garvitia.android.controller;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garvitia.android.R;
import com.garvitia.android.common.ILog;
import com.garvitia.android.controller.listener.PopupViewListener;

public class StatusPopupViewController extends ViewController {
	private final String TAG = "Indo.SPVC";
	private PopupViewListener mCallback;
	private String mPopupMessage;
	
	public StatusPopupViewController(Activity aActivity) {
		super(aActivity);
	}
	
	public void setPopupMessage(String aPopupMessage) {
		this.mPopupMessage = aPopupMessage;
	}
	
	public void setCallback(PopupViewListener aCallback) {
		this.mCallback = aCallback;
	}
	
	public PopupViewListener getCallback() {
		return this.mCallback;
	}

	@Override
	public void init() {
		this.mView = (FrameLayout) LayoutInflater.from(mActivity).inflate(R.layout.popup_layout, null);
		TextView popupMessage = mView.findViewById(R.id.popup_text);
		
		// The text view's height is logged before and after setText; both calls run before the
		// view is laid out.
		ILog.d(TAG, "B:popupMessage.getHeight(): " + popupMessage.getHeight());
		
		popupMessage.setText(mPopupMessage);
		
		ILog.d(TAG, "A:popupMessage.getHeight(): " + popupMessage.getHeight());
		
		ImageButton xButton = mView.findViewById(R.id.x_button);
		xButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mNavigation.closeStatusPopup();
			}
		});
		
		resize();
	}
	
	/**
	 * Same clamp as the profile screen, using the popup's preferred height: the smaller of it and
	 * the screen height less two fab_margin.
	 */
	private void resize() {
		DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
		FrameLayout frame = mView.findViewById(R.id.popup_frame);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frame.getLayoutParams();
		int vHeight = Math.round(mActivity.getResources().getDimension(R.dimen.popup_preferred_frame_height));
		int tHeight = metrics.heightPixels - (2 * Math.round(mActivity.getResources().getDimension(R.dimen.fab_margin)));
		
		ILog.d(TAG, "vHeight: " + vHeight + ", tHeight: " + tHeight);
		
		if (vHeight > tHeight) {
			params.height = tHeight;
		} else {
			params.height = vHeight;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration aNewConfig) {
		super.onConfigurationChanged(aNewConfig);
		resize();
	}

}
