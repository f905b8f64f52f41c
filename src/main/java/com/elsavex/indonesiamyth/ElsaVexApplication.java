/*
 * Application class built on MultiDexApplication; its attachBaseContext override only delegates to
 * the superclass.
 */
package com.elsavex.indonesiamyth;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

public class ElsaVexApplication extends MultiDexApplication

{
	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
	}
}
