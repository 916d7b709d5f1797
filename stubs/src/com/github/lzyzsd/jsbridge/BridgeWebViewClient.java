/* Stand-in for the JsBridge library (not served by Maven Central): the web view client of a
 * BridgeWebView. The bridge's messages go through the web view's JavaScript interface, so every
 * URL is left to the web view. */
package com.github.lzyzsd.jsbridge;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {

    protected final BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}
