/*
 * Shows a URL in an embedded WebView, or passes it to another app through an ACTION_VIEW intent
 * when the layout has no WebView. openUrl posts HE_OPEN_URL to mHandler, and WebWindowHandler
 * sends it to handleOpenUrl, which loads the page and makes the window visible. postLoad finds the
 * WebView and the back button, enables JavaScript, installs a WebViewClient, and makes the button
 * hide the window. onPostCreate calls into native code.
 */
package com.norvera.kworld.androiddrv;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class WebWindow extends WindowKernel {

    /**
     * The ordinals are used as Message.what codes, so the order of these constants matters.
     */
    enum HandlerEvent {
        HE_SET_VISIBLE,
        HE_OPEN_URL
    }

    protected WebView mWebView;
    protected Button mBackButton;

    public WebWindow(Context context) {
        super(context);
    }

    public WebWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void postLoad() {
        super.postLoad();
        
        ResourceIDs ids = getActivity().getResourceIDs();
        mWebView = findViewById(ids.getWebWindowWebView());
        if (mWebView != null) {
            WebSettings webSettings = mWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // Stops the WebView from offering to save form passwords.
            webSettings.setSavePassword(false);
            mWebView.setWebViewClient(new WebViewClientSet());
        }
        
        mBackButton = findViewById(ids.getWebWindowCancelButton());
        if (mBackButton != null) {
            mBackButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the window; the loaded page stays in mWebView.
                    setVisible(false);
                }
            });
        }
    }
    
    public void openUrl(String url) {
        Message msg = new Message();
        msg.what = HandlerEvent.HE_OPEN_URL.ordinal();
        msg.obj = url;
        this.mHandler.sendMessage(msg);
    }

    protected void handleOpenUrl(Message message) {
        String url = (String)(message.obj);
        if (mWebView != null) {
            mWebView.loadUrl(url);
            // Called directly rather than posted, because this already runs on the handler.
            handleSetVisible(true);
        } else {
            // With no WebView in the layout, the URL goes to whatever activity handles ACTION_VIEW
            // for it.
            Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            this.getContext().startActivity(intent);
        }
    }

    @Override
    protected void onPostCreate() {
        nativePostCreate();
    }

    private class WebViewClientSet extends WebViewClient {
        // 点击网页里面的链接还是在当前的webview里跳转，不跳到浏览器那边
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }
    }

    protected class WebWindowHandler extends WindowKernelHandler {

        protected WebWindowHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            // The base handler runs first; only HE_OPEN_URL is handled here.
            super.handleMessage(msg);

            if (msg.what == HandlerEvent.HE_OPEN_URL.ordinal()) {
                handleOpenUrl(msg);
            }
        }
    }

    @Override
    protected Handler createHandler() {
        // Returns the handler subclass, so HE_OPEN_URL messages from openUrl reach handleOpenUrl.
        return new WebWindowHandler();
    }

    private native void nativePostCreate();
}
