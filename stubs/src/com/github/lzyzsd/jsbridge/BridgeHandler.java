/* Stand-in for the JsBridge library (not served by Maven Central): a handler of the page's calls. */
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
