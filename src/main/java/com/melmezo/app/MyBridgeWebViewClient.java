/*
 * Extends the JS-bridge WebView client so that an optional ErrorCallBack can claim URL loads
 * before the bridge handles them, and is told of load errors after the bridge has seen them.
 */
package com.melmezo.app;

import android.webkit.WebView;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;

public class MyBridgeWebViewClient extends BridgeWebViewClient {

    private ErrorCallBack mErrorCallBack;

    public MyBridgeWebViewClient(BridgeWebView webView) {
        super(webView);
    }

    public void setErrorCallBack(ErrorCallBack errorCallBack) {
        mErrorCallBack = errorCallBack;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A callback that returns true takes the URL; otherwise, or with no callback set, the
        // bridge's own handling decides.
        if (mErrorCallBack != null && mErrorCallBack.shouldOverrideUrlLoading(view, url)) {
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (mErrorCallBack != null) {
            mErrorCallBack.error(view, errorCode, description, failingUrl);
        }
    }

    public interface ErrorCallBack {
        /**
         * onReceivedError ignores the boolean this returns.
         */
        boolean error(WebView view, int errorCode, String description, String failingUrl);

        boolean shouldOverrideUrlLoading(WebView view, String url);
    }
}
