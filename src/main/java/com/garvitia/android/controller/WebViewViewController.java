/*
 * Shows the page at the URL set through setUrl in a web view with JavaScript and zoom on and
 * caching off, plus a close button that pops this screen. setUrl must be called before init, since
 * init loads mUrl once. Each link or redirect is logged and then left for the web view to load
 * itself.
 */
package com.garvitia.android.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.garvitia.android.R;
import com.garvitia.android.common.ILog;

public class WebViewViewController extends ViewController {
	private final String TAG = "Indo.WVVC";
	private String mUrl;
	private RoundedWebView mWebView;
	private WebSettings settings;

	public WebViewViewController(Activity aActivity) {
		super(aActivity);
	}
	
	public void setUrl(String aUrl) {
		this.mUrl = aUrl;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void init() {
		mView = (FrameLayout) LayoutInflater.from(mActivity).inflate(
				R.layout.web_view_layout, null);

		ImageButton xButton = mView.findViewById(R.id.x_button);
		xButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mNavigation != null)
					mNavigation.popViewController();
			}
		});
		
		mWebView = mView.findViewById(R.id.web_view);
		// The cache is cleared here and LOAD_NO_CACHE is set below, so the page is fetched from
		// the network rather than from cache.
		mWebView.clearCache(true);
		mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override  
			public boolean shouldOverrideUrlLoading(WebView view, String url)  
			{  
				ILog.d(TAG, "redirecting to: " + url);
				// Returning false lets the web view load the URL itself; the override only adds
				// the log.
				return false;
			}
		});
		
		settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setSupportZoom(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		mWebView.loadUrl(mUrl); 
	
		
		resize();
	}

	private void resize() {
	}

	@Override
	public void onConfigurationChanged(Configuration aNewConfig) {
		super.onConfigurationChanged(aNewConfig);
		resize();
	}

}
