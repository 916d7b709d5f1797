/* Stand-in for the JsBridge library (not served by Maven Central): a WebView whose page talks to
 * the app through the JavaScript interface "bridge":
 *   bridge.send(handlerName, data, callbackId)  a page call; the handler's answer comes back as a
 *                                               message {responseId, responseData}
 *   bridge.response(callbackId, data)           the page's answer to a call of the app
 *   bridge.fetch()                              the messages waiting for the page, oldest first, as
 *                                               a JSON array; calls of the app are
 *                                               {handlerName, data, callbackId}
 * After each new message the page is nudged with window.bridgeNotify(). */
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BridgeWebView extends WebView {

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> callbacks = new ConcurrentHashMap<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BridgeHandler defaultHandler = new DefaultHandler();
    private long uniqueId;

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addJavascriptInterface(new PageSide(), "bridge");
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", handlerName);
            message.put("data", data);
            if (callBack != null) {
                String callbackId = "java_cb_" + (++uniqueId);
                callbacks.put(callbackId, callBack);
                message.put("callbackId", callbackId);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        queue(message);
    }

    private void queue(JSONObject message) {
        synchronized (messages) {
            messages.add(message);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // window.bridgeNotify is not part of the JsBridge page script, so the page has to
                // define it; if it doesn't, this nudge does nothing and queued messages wait until
                // the page calls bridge.fetch.
                evaluateJavascript("window.bridgeNotify && window.bridgeNotify()", null);
            }
        });
    }

    public class PageSide {

        @JavascriptInterface
        public void send(final String handlerName, final String data, final String callbackId) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    BridgeHandler handler = handlers.get(handlerName);
                    (handler != null ? handler : defaultHandler).handler(data, new CallBackFunction() {
                        @Override
                        public void onCallBack(String responseData) {
                            if (callbackId == null) {
                                return;
                            }
                            JSONObject message = new JSONObject();
                            try {
                                message.put("responseId", callbackId);
                                message.put("responseData", responseData);
                            } catch (JSONException e) {
                                throw new IllegalStateException(e);
                            }
                            queue(message);
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void response(final String callbackId, final String data) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    CallBackFunction callBack = callbacks.remove(callbackId);
                    if (callBack != null) {
                        callBack.onCallBack(data);
                    }
                }
            });
        }

        @JavascriptInterface
        public String fetch() {
            synchronized (messages) {
                String json = new JSONArray(messages).toString();
                messages.clear();
                return json;
            }
        }
    }
}
