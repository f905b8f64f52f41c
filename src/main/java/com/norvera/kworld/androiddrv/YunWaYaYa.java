package com.norvera.kworld.androiddrv;

/**
 * Holds the voice chat for the activity; the chat itself lives in the native YvImSdk library.
 */
public class YunWaYaYa {
	/**
	 * The owning activity; this class holds no other state.
	 */
	protected ActivityKernel mActivity;

	public YunWaYaYa(ActivityKernel activity) {
		mActivity = activity;
	}
}
