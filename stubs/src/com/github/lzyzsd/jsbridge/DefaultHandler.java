/* Stand-in for the JsBridge library (not served by Maven Central): answers a page call whose name
 * has no handler, with an empty answer. */
package com.github.lzyzsd.jsbridge;

public class DefaultHandler implements BridgeHandler {
    @Override
    public void handler(String data, CallBackFunction function) {
        if (function != null) {
            function.onCallBack("");
        }
    }
}
