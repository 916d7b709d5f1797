/* Stand-in for the JsBridge library (not served by Maven Central): the answer to a call. */
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
