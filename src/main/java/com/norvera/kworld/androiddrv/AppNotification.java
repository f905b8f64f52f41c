/*
 * Passes notification requests from native code to NotificationService and forwards lifecycle
 * changes back to native code. The add and remove calls post messages to mHandler. Its
 * handleMessage dispatches them to the handle* methods, which build a Bundle with an "op" key of
 * "create", "clear" or "cancel" and start the service with it. Every public request and handler is
 * a no-op while mIsEnable is false. mIsStarted and mIsPaused record lifecycle state, so setEnable
 * can clear old notifications and push the current resume or pause state to native code once the
 * app has started.
 */
package com.norvera.kworld.androiddrv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class AppNotification {
	/**
	 * Message codes are these constants' ordinals, so posting and dispatch stay consistent only
	 * while both use this enum.
	 */
	protected enum HandlerEvent {
		HE_ADD_NOTIFICATION,
		HE_REMOVE_NOTIFICATIONS,
		HE_REMOVE_NOTIFICATION,
	};
	
	protected Intent mServiceIntent;
	protected boolean mIsEnable, mIsStarted, mIsPaused;
	protected int mNotificationID;
	protected ActivityKernel mActivity;
	
	
	//
	// Public methods
	//
	public AppNotification(ActivityKernel activity) {
		mActivity = activity;
		mNotificationID = 0;
		mServiceIntent = new Intent();
		mServiceIntent.setClass(activity, NotificationService.class);
		mIsEnable = false;
		mIsStarted = false;
		mIsPaused = false;
		// mHandler is a field initializer and already exists here, because initializers run before
		// the constructor body.
		nativePostCreate();
	}
	
	public void onStart() {
		mIsStarted = true;
		if (mIsEnable) {
			// Runs directly, not through mHandler, so existing notifications are cleared as soon
			// as the app starts.
			handleRemoveNotifications(null);
		}
	}
	
	public void onResume() {
		mIsPaused = false;
		if (mIsEnable) {
			// The native resume hook runs on the GL thread, not the caller's thread; onPause does
			// the same for the pause hook.
			mActivity.runOnGLThread(new Runnable() {
		    	public void run() {
		    		nativeOnResume();
		    	}
		    });
		}
	}
	
	public void onPause() {
		mIsPaused = true;
		if (mIsEnable) {
			mActivity.runOnGLThread(new Runnable() {
		    	public void run() {
		    		nativeOnPause();
		    	}
		    });
		}
	}
	
	public void setEnable(boolean isEnable) {
		// Only a real change acts. Until onStart it just stores the flag.
		if (isEnable != mIsEnable) {
			mIsEnable = isEnable;
			if (mIsStarted) {
				Message msg = new Message();
				msg.what = HandlerEvent.HE_REMOVE_NOTIFICATIONS.ordinal();
				// handleRemoveNotifications checks mIsEnable when the message is handled. When
				// disabling, the clear posted here therefore sends nothing.
				mHandler.sendMessage(msg);
				if (mIsEnable) {
					// Unlike onResume and onPause, these native calls run on the calling thread.
					if (!mIsPaused) nativeOnResume();
					else nativeOnPause();
				}
			}
		}
	}
	
	/**
	 * Returns -1 when disabled. Otherwise the fire time and repeat type are read from native code
	 * now, and the info's mID is returned before the handler has processed the message.
	 */
	public int addNotification(boolean isLocal, String messageBody, int badgeNumber) {
		if (!mIsEnable) return -1;
		NotificationInfo notificationInfo = new NotificationInfo();
		notificationInfo.mIsLocal = isLocal;
		notificationInfo.mContent = messageBody;
		notificationInfo.mBadgeNumber = badgeNumber;
		notificationInfo.mFireYear = nativeGetFireYear();
		notificationInfo.mFireMonth = nativeGetFireMonth();
		notificationInfo.mFireDay = nativeGetFireDay();
		notificationInfo.mFireHour = nativeGetFireHour();
		notificationInfo.mFireMinute = nativeGetFireMinute();
		notificationInfo.mFireSecond = nativeGetFireSecond();
		notificationInfo.mFireOffSeconds = nativeGetFireSeconds();
		notificationInfo.mFireRepeatType = nativeGetRepeatType();
		
		Message msg = new Message();
		msg.what = HandlerEvent.HE_ADD_NOTIFICATION.ordinal();
		msg.obj = notificationInfo;
		mHandler.sendMessage(msg);
		return notificationInfo.mID;
	}
	
	public void removeNotification(int id) {
		if (mIsEnable) {
			Message msg = new Message();
			msg.what = HandlerEvent.HE_REMOVE_NOTIFICATION.ordinal();
			// The id is boxed as an Integer; handleRemoveNotification reads it back through
			// toString and parseInt.
			msg.obj = id;
			mHandler.sendMessage(msg);
		}
	}
	
	public void removeNotifications() {
		if (mIsEnable) {
			Message msg = new Message();
			msg.what = HandlerEvent.HE_REMOVE_NOTIFICATIONS.ordinal();
			mHandler.sendMessage(msg);
		}
	}
	
	public void handleAddNotification(Message message) {
		// Checked again because enable state can change between posting the message and handling
		// it.
		if (!mIsEnable) return;
		NotificationInfo notificationInfo = (NotificationInfo)message.obj;
		if (notificationInfo == null) return;
		// Title, icon and activity class are filled in here on the handler thread, not in
		// addNotification.
		notificationInfo.mTitle = mActivity.getText(mActivity.getResourceIDs().getAppName()).toString();
		notificationInfo.mAppIcon = mActivity.getResourceIDs().getPushNotificationIcon();
		notificationInfo.mActivityClass = mActivity.getClass().getName();
		
		Bundle bundle = notificationInfo.toBundle();	
		bundle.putString("op", "create");
		sendToNotificationService(bundle);
	}
	
	public void handleRemoveNotifications(Message message) {
		if (!mIsEnable) return;
		Bundle bundle = new Bundle();
		bundle.putString("op", "clear");
		sendToNotificationService(bundle);
	}
	
	public void handleRemoveNotification(Message message) {
		if (!mIsEnable) return;
		int id = Integer.parseInt(message.obj.toString());
		Bundle bundle = new Bundle();
		bundle.putString("op", "cancel");
		bundle.putInt("id", id);
		sendToNotificationService(bundle);
	}

	
	//
	//Protected methods
	//
	protected void sendToNotificationService(Bundle bundle) {
		// replaceExtras drops every previous extra, so keys such as "id" from an earlier request
		// don't leak into the next one on this shared intent.
		mServiceIntent.replaceExtras(bundle);
		mActivity.startService(mServiceIntent);
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object.
	 * Unknown codes are ignored.
	 */
	protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if (msg.what == HandlerEvent.HE_ADD_NOTIFICATION.ordinal()) {
        		handleAddNotification(msg);
        	}
        	else if (msg.what == HandlerEvent.HE_REMOVE_NOTIFICATIONS.ordinal()) {
        		handleRemoveNotifications(msg);
        	}
        	else if (msg.what == HandlerEvent.HE_REMOVE_NOTIFICATION.ordinal()) {
        		handleRemoveNotification(msg);
        	}
        }
    };
	
	
	//
	// Native methods.
	//
	private static final native boolean nativeIsEnableNotifyAlertView();
	private static final native boolean nativeIsEnableSoundNotify();
	private static final native boolean nativeIsEnableBadgeNotify();
	private static final native boolean nativeIsEnableAlertNotify();
	/**
	 * These getters, through nativeGetRepeatType, supply the fire time fields that addNotification
	 * copies into NotificationInfo.
	 */
	private static final native int nativeGetFireYear();
	private static final native int nativeGetFireMonth();
	private static final native int nativeGetFireDay();
	private static final native int nativeGetFireHour();
	private static final native int nativeGetFireMinute();
	private static final native int nativeGetFireSecond();
	private static final native int nativeGetFireSeconds();
	private static final native int nativeGetRepeatType();
	
	private native void nativePostCreate();
	private native void nativeOnResume();
	private native void nativeOnPause();
}
