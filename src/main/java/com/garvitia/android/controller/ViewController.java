/*
 * Base for each screen: it keeps the host activity, the root view group that init must build, and
 * the navigation controller set from outside. The lifecycle hooks are empty by default, for
 * subclasses to override.
 */
package com.garvitia.android.controller;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

public abstract class ViewController {
	protected Activity mActivity;
	protected ViewGroup mView;
	protected NavigationController mNavigation;
	
	public ViewController(Activity aActivity) {
		this.mActivity = aActivity;
	}
	
	public ViewGroup getView() {
		return this.mView;
	}

	public void setNavigationController(NavigationController aNavigation) {
		this.mNavigation = aNavigation;
	}
	
	public NavigationController getNavigationController() {
		return this.mNavigation;
	}
	
	public void onPutBehind() {}
	public void onPutFront(){}
	public void onPush(){}
	public void onPop(){}
	public void onConfigurationChanged(Configuration aNewConfig) {}
	
	public abstract void init();

	/**
	 * Returns true to report the back press handled after popping this screen.
	 */
	public boolean onBackPressed() {
		mNavigation.popViewController();
		return true;
	}
	
	public void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE); 
		// With no focused view a null token is passed instead of calling getWindowToken on null.
		inputManager.hideSoftInputFromWindow((null == mActivity.getCurrentFocus()) ? null : 
	        mActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
