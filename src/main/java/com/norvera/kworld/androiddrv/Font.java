/*
 * Loads a typeface lazily and caches it. It first tries the app data path joined with the relative
 * path, then the asset at that path, and returns null if both fail.
 */
package com.norvera.kworld.androiddrv;

import android.graphics.Typeface;

public class Font {
	protected ActivityKernel mActivity;
	protected String mTTFPath;
	protected Typeface mTypeface;
	
	public Font(ActivityKernel activity, String ttfPath) {
		mActivity = activity;
		mTTFPath = ttfPath;
	}
	
	public Typeface getTypeface() {
		if (mTypeface != null) return mTypeface;
		try {
			mTypeface = Typeface.createFromFile(mActivity.getAppDataPath() + "/" + mTTFPath);
		} catch (Exception e) {}
		if (mTypeface == null) {
			try {
				mTypeface = Typeface.createFromAsset(mActivity.getAssets(), mTTFPath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mTypeface;
	}
}
