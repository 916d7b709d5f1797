/*
 * Runs the app's single screen, which shows a splash ad with a seconds countdown over a
 * bridge-enabled WebView that hosts the real interface. onCreate wires the views, starts the ad
 * request, configures the WebView, creates the Wi-Fi provisioning plugin and registers every JS
 * bridge handler. Then it either asks for permissions (Android 6.0 and up) or goes straight to the
 * update check. Network callbacks, polling threads, the update listener and the plugin talk back
 * through msgHandler, which runs on the main looper and is the only place that touches the dialog
 * and the ad views. Results from camera, file picker, QR scanner and social login come back
 * through onActivityResult or the share listeners, and are passed to the page with
 * webView.callHandler.
 */
package com.melmezo.app;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;
import com.google.gson.Gson;
import com.google.zxing.activity.CaptureActivity;
import com.melmezo.app.PlusPlugin.PluginEsp8266;
import com.melmezo.app.bean.Ads;
import com.melmezo.app.bean.Resp;
import com.melmezo.app.bootloader.DownLoadBin;
import com.melmezo.app.download.DownLoad;
import com.melmezo.app.download.Update;
import com.melmezo.app.download.VersionUtil;
import com.melmezo.app.util.MD5Util;
import com.melmezo.app.util.SharedPreferenceUtil;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.umeng.message.PushAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

public class MainActivity extends Activity implements View.OnClickListener {

    private final String TAG = "MainActivity";
    private Ads data;
    private View adsView;
    private View mainView;
    private TextView textView;
    private ImageView imageView;
    BridgeWebView webView;
    private Dialog dialog;
    /**
     * Message id for one countdown tick; its value 4 must stay distinct from every other what
     * value handled in the same switch.
     */
    private final int COUNT_TIMES = 4;
    /**
     * Seconds left on the splash countdown; written by the OkHttp callback and by showMain, read
     * by the tick threads and decremented on the main looper.
     */
    private int count;
    private String url = "https://assets.app.example";
    private boolean hasFocus;
    /**
     * Fixed user agent applied to the WebView in initWebView in place of the device default.
     */
    private final String ua = "Mozilla/5.0 (Linux; Android 4.3; Nexus 7 Build/JSS15Q) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/42.0.2307.2 Safari/537.360";
    /**
     * Request code for the QR CaptureActivity; onActivityResult matches it to route the scanned
     * text to scanResult.
     */
    private final int REQ_CODE = 1000;
    private final int PERMISSION_CODE = 1001;

    /**
     * Path reported by Update's fileStoreName callback and loaded into the WebView when LOAD_URL
     * is handled.
     */
    private String mFileDir;
    private final int LOAD_URL = 5;

    private final int LOAD_INFO_FINISH = 3;
    private final int GET_MQTT_CNF = 10005;
    /**
     * Appended as the last field of the string hashed into Oauth.code.
     */
    private final String SIGN_SALT = "YOUR_SIGN_SALT";
    private final int SET_WIFI = 10006;
    private String mCameraPhotoPath;
    private PluginEsp8266 plugin;
    private PluginEsp8266.EsptouchAsyncTask espTouchTask;
    private final int UPDATE_GATE = 10004;
    /**
     * Message ids 0 to 2 are public and use the same msgHandler switch as the private ids, so
     * every id must stay unique; msgHandler is passed to the plugin in the startSmartConf and
     * hardInitCnf handlers.
     */
    public static final int WIFI_GET_NETUUID = 0;
    public static final int WIFI_CFN_FINISHED = 1;
    public static final int WIFI_CFN_FINISHED_VIEW = 2;
    private final int WAIT_INIT = 10003;
    public static final String EXTRA_FROM_NOTIFICATION = "EXTRA_FROM_NOTIFICATION";
    /**
     * Main-looper handler that works as the hub: background threads, OkHttp callbacks and the
     * plugin send it ids, and it does the UI or WebView work for each one.
     */
    public Handler msgHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            // The base dispatch runs first (message callback or handleMessage), and the switch
            // below then acts on msg.what as well.
            super.dispatchMessage(msg);
            switch (msg.what) {
                case LOAD_INFO_FINISH:
                    // Ad info has arrived: a URL containing "http" is loaded with Glide, and
                    // anything else (such as the "not" fallback) shows the bundled
                    // R.drawable.normal; the case then falls into the tick below.
                    String imgUrl = data.getContent();
                    if (imgUrl != null && imgUrl.contains("http")) {
                        Glide.with(MainActivity.this).load(imgUrl).into(imageView);
                    } else {
                        Glide.with(MainActivity.this).load(R.drawable.normal).into(imageView);
                    }
                    // falls through to update the countdown
                case COUNT_TIMES:
                    // Each tick decrements and redraws, for example 6 becomes "5 跳过"; at 0 or
                    // below the splash is hidden.
                    count -= 1;
                    textView.setText(String.format("%d 跳过", count));
                    if (count <= 0) {
                        showMain();
                    }
                    break;
                case LOAD_URL:
                    // The wait dialog built in checkUpdate is dismissed before the stored path is
                    // loaded, so checkUpdate must have run before this id is sent.
                    dialog.cancel();
                    webView.loadUrl(mFileDir);
                    break;
                case GET_MQTT_CNF:
                    String mqttCnfData = (String) msg.obj;
                    if (plugin != null) {
                        // The plugin is created in onCreate after getAdsInfo starts, so this guard
                        // covers a message that arrives before it exists.
                        plugin.PluginSendMqtt(mqttCnfData);
                    }
                    break;
                case SET_WIFI:
                    plugin.goWifiSetting(MainActivity.this);
                    break;
                case UPDATE_GATE:
                    // msg.obj holds the string the page sent to updateGate, passed unchanged to
                    // the bootloader downloader.
                    DownLoadBin.getInstance(MainActivity.this).checkUpdate((String) msg.obj);
                    break;
                case WAIT_INIT:
                    dialog.show();
                    break;
                case WIFI_GET_NETUUID:
                    // Passes the plugin's value in msg.obj to the page's getHardUUID handler; the
                    // page's reply is ignored.
                    webView.callHandler("getHardUUID", (String) msg.obj, new CallBackFunction() {

                        @Override
                        public void onCallBack(String data) {

                        }
                    });
                    break;
                case WIFI_CFN_FINISHED:
                    // Polls the current SSID every 20 ms off the main thread until it is non-empty
                    // and no longer contains the marker substring, then sends
                    // WIFI_CFN_FINISHED_VIEW; it has no timeout, so it keeps running until that
                    // condition holds.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String wifiSSID = "";
                            while ("".equals(wifiSSID) || wifiSSID.contains("iyytech")) {
                                SystemClock.sleep(20);
                                wifiSSID = plugin.getWifiSSID(MainActivity.this);
                            }
                            msgHandler.sendEmptyMessage(WIFI_CFN_FINISHED_VIEW);
                        }
                    }).start();
                    break;
                case WIFI_CFN_FINISHED_VIEW:
                    // Tells the page setup has finished, and closes the plugin's socket only after
                    // the page answers.
                    webView.callHandler("hardCnfFinish", null, new CallBackFunction() {

                        @Override
                        public void onCallBack(String data) {
                            plugin.closeSocket();
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Posts device=android as a form to the ads endpoint without blocking; both callbacks set
     * count and data, then start a one-second tick thread that lasts while count is above zero.
     */
    private void getAdsInfo() {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        FormEncodingBuilder builder = new FormEncodingBuilder();
        RequestBody body = builder.add("device", "android").build();
        Request request = new Request.Builder().url("https://gate.app.example/api/v2/ads").post(body).build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // On network failure the splash still runs a 6-second countdown, and content "not"
                // makes LOAD_INFO_FINISH show the bundled image.
                count = 6;
                data.setContent("not");
                msgHandler.sendEmptyMessage(LOAD_INFO_FINISH);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (count > 0) {
                            SystemClock.sleep(1000);
                            msgHandler.sendEmptyMessage(COUNT_TIMES);
                        }
                    }
                }).start();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                Gson gson = new Gson();
                // The body is read as a string and mapped onto Resp; a missing data object is
                // replaced with an empty Ads so data is never left null by this path.
                String json = response.body().string();
                Resp resp = gson.fromJson(json, Resp.class);
                if (resp.getData() == null) {
                    resp.setData(new Ads());
                }
                try {
                    data = resp.getData();
                    // The server's duration becomes the countdown length; if reading it throws,
                    // the same 6-second "not" fallback as onFailure is used.
                    count = data.getDuration();
                } catch (Exception e) {
                    count = 6;
                    data.setContent("not");
                }
                // The first message decrements once at once, so a duration of 5 shows "4 跳过"
                // before the first one-second tick.
                msgHandler.sendEmptyMessage(LOAD_INFO_FINISH);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (count > 0) {
                            SystemClock.sleep(1000);
                            msgHandler.sendEmptyMessage(COUNT_TIMES);
                        }
                    }
                }).start();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.splash_im:
                showMain();
                break;
            case R.id.splash_tv:
                showMain();
                break;
        }
    }

    /**
     * Hides the splash and sets count to 0, which ends the tick thread's while loop at its next
     * check; tapping the image or the counter text calls it early.
     */
    private void showMain() {
        adsView.setVisibility(View.GONE);
        count = 0;
    }

    /**
     * Asks for storage, Wi-Fi state, internet and camera together; the outcome arrives through
     * onRequestPermissionsResult at the annotated methods below.
     */
    private void permissiongen() {
        PermissionGen.with(MainActivity.this)
                .addRequestCode(PERMISSION_CODE)//传入请求码,区分请求失败还是成功
                .permissions(//添加申请的权限
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.INTERNET,
                        Manifest.permission.CAMERA).request();
    }

    /**
     * The dialog must be built before CheckApp starts, because the WAIT_INIT and LOAD_URL messages
     * from the listener show and cancel it; both listener callbacks go through msgHandler so that
     * work runs on the main looper.
     */
    private void checkUpdate() {
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.circle_progress);
        Update.getUpdate(this, new Update.UpdateListener() {
            @Override
            public void fileStoreName(String fileDir) {
                mFileDir = fileDir;
                msgHandler.sendEmptyMessage(LOAD_URL);
            }

            @Override
            public void showInitDialog() {
                msgHandler.sendEmptyMessage(WAIT_INIT);
            }
        }).CheckApp("https://gate.app.example/api/v2/app");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        data = new Ads();
        // Order matters: initView finds mainView, which initWebView uses, and registerWifiPlugin
        // needs both webView and plugin to exist.
        initView();
        getAdsInfo();
        initWebView();
        plugin = new PluginEsp8266(this);
        espTouchTask = plugin.getEspTouchTask();
        registerWifiPlugin();

        //友盟推送
        PushAgent.getInstance(this).onAppStart();

        // On Android 6.0 and up the update check waits for the permission callbacks; below that it
        // starts straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //android 6.0允许以下权限
            permissiongen();
        } else {
            checkUpdate();
        }
    }

    private void dealJavascriptLeak() {
        // Delete JS interface to foil vulnerability
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
    }

    /**
     * Sets up the bridge WebView: JavaScript and DOM storage on, file access on, app cache up to
     * 10 MB, a custom client for errors and URL routing, and a chrome client for file uploads.
     */
    private void initWebView() {

        webView = mainView.findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setUserAgentString(ua);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAppCacheEnabled(true);
        // 缓存大小为10M
        webSettings.setAppCacheMaxSize(1024 * 1024 * 10);
        //5.0之后Android不允许https的网页中加载Http协议的资源，这里保持不允许，以免注入的http内容调用JS桥
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            dealJavascriptLeak();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Use cached content when available, otherwise load from the network
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }


        // Bridge calls from the page with no registered handler name go to DefaultHandler.
        webView.setDefaultHandler(new DefaultHandler());
        MyBridgeWebViewClient myBridgeWebViewClient = new MyBridgeWebViewClient(webView);
        myBridgeWebViewClient.setErrorCallBack(new MyBridgeWebViewClient.ErrorCallBack() {
            @Override
            public boolean error(WebView view, int errorCode, String description, String failingUrl) {
                // Every load error except an unsupported URL scheme swaps the page for the bundled
                // error.html asset.
                if (errorCode != WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
                    view.loadUrl("file:///android_asset/error.html");
                }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // True when jumpWebview opened the URL in an external activity, or when the URL
                // starts with "file"; other URLs give false.
                return jumpWebview(url) || url.startsWith("file");
            }
        });
        webView.setWebViewClient(myBridgeWebViewClient);
        webView.setWebChromeClient(new WebChromeClient() {
            // The openFileChooser overloads carry no @Override and are matched by signature; each
            // one stores the single-Uri callback and opens a chooser whose result returns under
            // FILECHOOSER_RESULTCODE.
            public void openFileChooser(ValueCallback valueCallback) {
                mUploadMessage = valueCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                MainActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
            }

            public void openFileChooser(ValueCallback valueCallback, String acceptType) {
                mUploadMessage = valueCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                // Unlike the other two overloads, this one asks for any MIME type.
                i.setType("*/*");
                MainActivity.this.startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            public void openFileChooser(ValueCallback valueCallback, String acceptType, String capture) {
                mUploadMessage = valueCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                MainActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);

            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // An earlier pending callback is answered with null before being replaced, so it
                // still gets a reply.
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        Log.e(TAG, "Unable to create Image File", ex);
                    }

                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // The "file:" prefix lets onActivityResult turn this path straight into a
                        // file Uri with Uri.parse when the camera returns no data.
                        mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(photoFile));
                    } else {
                        // If the temp file can't be made, the camera option is dropped and only
                        // the gallery picker is offered.
                        takePictureIntent = null;
                    }
                }

                // The gallery picker is the chooser's main intent and the camera intent, when
                // present, is added as an initial extra choice; the result returns under
                // INPUT_FILE_REQUEST_CODE.
                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("image/*");
                Intent[] intentArray;
                if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "选取图片");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                // Returning true tells the WebView the request is now handled here, so
                // mFilePathCallback must be answered in onActivityResult.
                startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
                return true;
            }

        });
    }

    /**
     * Creates an empty .jpg in the public Pictures directory for the camera to write into; the
     * name is JPEG_, then a yyyyMMdd_HHmmss stamp, then the random digits createTempFile inserts
     * before the suffix.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        // createTempFile throws IOException if the directory can't be written, which
        // onShowFileChooser catches and logs.
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    private void initView() {
        adsView = findViewById(R.id.splash_ads);
        mainView = findViewById(R.id.main_view);
        imageView = adsView.findViewById(R.id.splash_im);
        imageView.setOnClickListener(this);
        textView = adsView.findViewById(R.id.splash_tv);
        textView.setOnClickListener(this);
    }

    private long lastQuitBtnTime;

    /**
     * Returns true only when the URL starts with "http", contains both marker substrings checked
     * below and some installed app can view it; a null URL gives false.
     */
    private boolean jumpWebview(String data) {
        boolean isJump = (data != null && data.startsWith("http")
                && data.contains("melmezo") && data.contains("jump"));
        if (isJump) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse(data);
            intent.setData(content_url);
            // With no activity to resolve the VIEW intent, the result goes back to false so
            // callers handle the URL themselves.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                isJump = false;
            }
        }

        return isJump;
    }

    /**
     * Scanned text that isn't a jump link goes to the page's scanResult handler, and the page's
     * reply is ignored.
     */
    public void scanResult(String data) {

        if (!jumpWebview(data)) {
            webView.callHandler("scanResult", data
                    , new CallBackFunction() {

                        @Override
                        public void onCallBack(String data) {

                        }

                    });
        }

    }

    /**
     * Registers every page-to-native bridge handler; each one replies through function.onCallBack,
     * in some cases before the native work starts.
     */
    public void registerWifiPlugin() {
        webView.registerHandler("getWifiName", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                // Once the page has asked for the SSID, hasFocus stays true and each later
                // onResume pushes the current SSID to the page.
                hasFocus = true;
                function.onCallBack(plugin.getWifiSSID(MainActivity.this));
            }

        });

        webView.registerHandler("setWifi", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                //回调返回数据到JS
                function.onCallBack("ok");
                msgHandler.sendEmptyMessage(SET_WIFI);
            }

        });

        webView.registerHandler("startSmartConf", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                //回调返回数据到JS
                function.onCallBack("ok");
                // The raw page data and msgHandler go to the plugin, so the page gets "ok" before
                // provisioning even starts.
                plugin.PluginSmartCnf(data, msgHandler);

            }
        });


        webView.registerHandler("cancelSmartConf", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                //回调返回数据到JS
                function.onCallBack("ok");
                plugin.PluginCancel();

            }
        });

        webView.registerHandler("hardInitCnf", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {

                // The page receives the plugin's init result as text via String.valueOf.
                function.onCallBack(String.valueOf(plugin.PluginInit(MainActivity.this, msgHandler)));

            }
        });

        webView.registerHandler("hardRouterCnf", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {

                // Unlike the other handlers here, this one forwards the data before replying "ok".
                plugin.PluginSendWifiCnf(data);
                function.onCallBack("ok");

            }
        });

        webView.registerHandler("tabChange", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {

                function.onCallBack("ok");

            }
        });



        webView.registerHandler("updateGate", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                long curTs = System.currentTimeMillis();
                // Calls within 5000 ms of the last accepted one are answered "" and dropped; for
                // example, accepted at 0 ms, a call at 3000 ms is ignored and one at 6000 ms is
                // accepted.
                if (curTs - getUpdateCnfTs < 5000) {
                    function.onCallBack("");
                } else {
                    // The timestamp moves forward even when data is null, so a null call also
                    // starts a 5-second lockout.
                    getUpdateCnfTs = curTs;
                    if (data != null) {
                        Message message = msgHandler.obtainMessage();
                        message.obj = data;
                        message.what = UPDATE_GATE;
                        msgHandler.sendMessage(message);
                    }

                    function.onCallBack("");
                }
            }
        });

        webView.registerHandler("updateApp", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {

                // The page is answered before the download starts; the progress and error
                // callbacks are empty, so the page gets no further status from here.
                function.onCallBack("");
                try {
                    DownLoad.download(MainActivity.this, data, "melmezo.apk", new DownLoad.DownListener() {
                        @Override
                        public void OnProgress(int progress,String filePath) {
                        }

                        @Override
                        public void onError(){
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        webView.registerHandler("scanQr", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {

                function.onCallBack("");
                Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
                // The scanned result comes back in onActivityResult under REQ_CODE.
                startActivityForResult(intent, REQ_CODE);
            }
        });

        webView.registerHandler("confMqtt", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Forwards at most one MQTT config per 10000 ms; getMqttCnfTs starts at 0, so the
                // first call always passes, and every call is answered "ok" whether it was
                // forwarded or not.
                if (System.currentTimeMillis() - getMqttCnfTs > 10000) {
                    getMqttCnfTs = System.currentTimeMillis();
                    Message message = msgHandler.obtainMessage();
                    message.obj = data;
                    message.what = GET_MQTT_CNF;
                    msgHandler.sendMessage(message);
                }
                function.onCallBack("ok");
            }
        });

        webView.registerHandler("getVersion", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    String version = VersionUtil.getVersionName(MainActivity.this);
                    function.onCallBack(version);
                } catch (Exception e) {
                    function.onCallBack("-1");
                }
            }

        });

        webView.registerHandler("getDeviceToken", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                // The page receives the application's push token followed by "*0", for example
                // "abc" becomes "abc*0".
                function.onCallBack(String.format("%s*0", IyyApplication.token));
            }

        });


        webView.registerHandler("shareMedia", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {

                function.onCallBack("");
                Gson gson = new Gson();
                // The page's JSON is mapped onto Share by field name (type, title, description,
                // url, picture); the page has already been answered, and the share outcome arrives
                // later through shareMediaCallBack.
                Share share = gson.fromJson(data, Share.class);
                shareInfo(share);
            }
        });

        webView.registerHandler("oauthLoginMsg", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                function.onCallBack("");
                // Codes 1, 0 and 4 start a profile fetch on SHARE_MEDIA.WEIXIN, SINA and QQ; any
                // other number does nothing, and the result reaches the page later through
                // authListener.
                int appType = Integer.valueOf(data);
                switch (appType) {
                    case 1: //微信
                        UMShareAPI.get(MainActivity.this).getPlatformInfo(MainActivity.this, SHARE_MEDIA.WEIXIN, authListener);
                        break;
                    case 0: //sina
                        UMShareAPI.get(MainActivity.this).getPlatformInfo(MainActivity.this, SHARE_MEDIA.SINA, authListener);
                        break;
                    case 4: //qq
                        UMShareAPI.get(MainActivity.this).getPlatformInfo(MainActivity.this, SHARE_MEDIA.QQ, authListener);
                        break;
                }
            }
        });
    }

    /**
     * Reports the share outcome to the page's shareMediaCallBack: 0 on result, 2014 on error and
     * 2009 on cancel.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            webView.callHandler("shareMediaCallBack", String.format("%d", 0), null);
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            webView.callHandler("shareMediaCallBack", String.format("%d", 2014), null);
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            webView.callHandler("shareMediaCallBack", String.format("%d", 2009), null);
        }
    };

    /**
     * Builds a web-link share with title, thumbnail and description, and picks the target from
     * share.type: 4 QQ, 5 QZONE, 1 WEIXIN, 2 WEIXIN_CIRCLE, anything else SINA.
     */
    private void shareInfo(Share share) {
        UMWeb web = new UMWeb(share.url);
        web.setTitle(share.title);//标题
        UMImage image = new UMImage(this, share.picture);//资源文件
        image.compressStyle = UMImage.CompressStyle.SCALE;
        web.setThumb(image);  //缩略图
        web.setDescription(share.description);//描述

        SHARE_MEDIA platform = SHARE_MEDIA.SINA;
        switch (share.type) {
            case 4:
                platform = SHARE_MEDIA.QQ;
                break;
            case 5:
                platform = SHARE_MEDIA.QZONE;
                break;
            case 1:
                platform = SHARE_MEDIA.WEIXIN;
                break;
            case 2:
                platform = SHARE_MEDIA.WEIXIN_CIRCLE;
                break;
            default:
                platform = SHARE_MEDIA.SINA;
        }

        // Exceptions thrown while starting the share are printed and swallowed, so the page hears
        // nothing back in that case.
        try {
            new ShareAction(this).setPlatform(platform)
                    .withMedia(web).setCallback(shareListener).share();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Gson target for the shareMedia bridge payload; the field names must match the page's JSON
     * keys.
     */
    public class Share {
        public int type;
        public String title;
        public String description;
        public String url;
        public String picture;

        @Override
        public String toString() {
            return "Share{" +
                    "type=" + type +
                    ", title='" + title + '\'' +
                    ", description='" + description + '\'' +
                    ", url='" + url + '\'' +
                    ", picture='" + picture + '\'' +
                    '}';
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The SSID is pushed on resume only after getWifiName has set hasFocus, so a page that
        // never asked for it gets no hasFocus calls.
        if (webView != null && plugin != null && hasFocus) {
            webView.callHandler("hasFocus", plugin.getWifiSSID(this), null);
        }
    }

    /**
     * Routes results by request code: QR scans to scanResult, single-file picks to mUploadMessage,
     * and everything else to mFilePathCallback and then the share SDK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //处理扫描结果（在界面上显示）
        if (requestCode == REQ_CODE && data != null) {
            // The scanner is read for the "qrcode_result" extra; a null Intent skips this branch
            // and falls to the final else.
            String result = data.getStringExtra("qrcode_result");
            scanResult(result);
        } else if (requestCode == FILECHOOSER_RESULTCODE) {
            // With no pending legacy upload callback the result is dropped.
            if (null == this.mUploadMessage) {
                return;
            }
            Uri result = null;
            if (data != null && resultCode == RESULT_OK) {
                result = data.getData();
            }
            // A cancel or an empty result is sent as null, and the callback is then cleared so one
            // answer is given per request.
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        } else {
            if (requestCode == INPUT_FILE_REQUEST_CODE && mFilePathCallback != null) {
                Uri[] results = null;
                // Check that the response is a good one
                if (resultCode == Activity.RESULT_OK) {
                    // A successful result with no Intent data is taken as a camera capture and
                    // answered with the stored file: path; a gallery pick is answered with its
                    // data string.
                    if (data == null) {
                        // If there is not data, then we may have taken a photo
                        if (mCameraPhotoPath != null) {
                            results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                        }
                    } else {
                        String dataString = data.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
                // Called for any result code, with null when nothing was chosen, so the WebView's
                // request is always completed.
                mFilePathCallback.onReceiveValue(results);
                mFilePathCallback = null;
            }
            // Only results that reach this else branch are passed to the share SDK; QR and legacy
            // chooser results are not.
            UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Request codes 1, 10002 and 1000 must stay distinct for the onActivityResult branches to tell
     * them apart.
     */
    public static final int INPUT_FILE_REQUEST_CODE = 1;
    private static final int FILECHOOSER_RESULTCODE = 10002;
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * One shared instance whose fields are overwritten by each login before being serialized to
     * JSON.
     */
    private Oauth oauth = new Oauth();
    /**
     * Turns a platform profile into a signed Oauth JSON for the page's oauthLogin handler; error
     * and cancel send an empty string.
     */
    private UMAuthListener authListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA plate) {
        }

        @Override
        public void onComplete(SHARE_MEDIA plate, int action, Map<String, String> data) {
            oauth.name = data.get("name");
            oauth.avatar = data.get("iconurl");
            // Any gender value other than "男", null included, is stored as "f".
            oauth.gender = "男".equals(data.get("gender")) ? "m" : "f";
            if (plate == SHARE_MEDIA.QQ) {
                oauth.channel = "qq";
            } else if (plate == SHARE_MEDIA.SINA) {
                oauth.channel = "webo";
            } else {
                oauth.channel = "wechat";
            }

            // QQ logins use the "unionid" entry as uid, and all other platforms use "uid".
            if (plate == SHARE_MEDIA.QQ) {
                oauth.uid = data.get("unionid");
            } else {
                oauth.uid = data.get("uid");
            }

            // Seconds since the epoch: 12345678 ms becomes 12345; the same value is stored as text
            // and signed as a number.
            long times = System.currentTimeMillis() / 1000l;
            oauth.timestamp = String.valueOf(times);
            // The signature is the upper-cased MD5 of the fields in a fixed order (uid, name,
            // avatar, gender, channel, timestamp, salt), so changing that order or any field
            // changes the code sent.
            oauth.code = MD5Util.MD5(String.format("uid=%s&name=%s&avatar=%s&gender=%s&channel=%s&" +
                            "timestamp=%d&salt=%s", oauth.uid, oauth.name, oauth.avatar, oauth.gender,
                    oauth.channel, times, SIGN_SALT)).toUpperCase();

            Gson gson = new Gson();
            String json = gson.toJson(oauth);
            webView.callHandler("oauthLogin", json, null);
        }

        @Override
        public void onError(SHARE_MEDIA plate, int action, Throwable t) {
            t.printStackTrace();
            webView.callHandler("oauthLogin", "", null);
        }

        @Override
        public void onCancel(SHARE_MEDIA plate, int action) {
            webView.callHandler("oauthLogin", "", null);
        }
    };

    /**
     * Gson serializes every field, code included, as the oauthLogin payload.
     */
    private class Oauth {
        public String uid;
        public String name;
        public String avatar;
        public String gender;
        public String channel;
        public String timestamp;
        public String code;

        @Override
        public String toString() {
            return "Oauth{" +
                    "uid='" + uid + '\'' +
                    ", name='" + name + '\'' +
                    ", avatar='" + avatar + '\'' +
                    ", gender='" + gender + '\'' +
                    ", channel='" + channel + '\'' +
                    ", timestamp='" + timestamp + '\'' +
                    ", code='" + code + '\'' +
                    '}';
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the system result to PermissionGen, which calls the annotated success or fail
        // method for PERMISSION_CODE.
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    //成功授权回调
    @PermissionSuccess(requestCode = PERMISSION_CODE)
    public void onPermissionGranted() {
        // Sets ISINIT only on first run; granted and denied both go on to checkUpdate, so the
        // update check runs whatever the user chose.
        String isInit = SharedPreferenceUtil.getSharedPreferenceUtil(this).get("ISINIT");
        if (isInit == null) {
            SharedPreferenceUtil.getSharedPreferenceUtil(this).set("ISINIT", "init");
        }
        checkUpdate();
    }

    //失败授权回调
    @PermissionFail(requestCode = PERMISSION_CODE)
    public void onPermissionDenied() {
        String isInit = SharedPreferenceUtil.getSharedPreferenceUtil(this).get("ISINIT");
        if (isInit == null) {
            SharedPreferenceUtil.getSharedPreferenceUtil(this).set("ISINIT", "init");
        }
        checkUpdate();
    }

    /**
     * Times of the last accepted confMqtt and updateGate calls, used for their 10000 ms and 5000
     * ms throttles.
     */
    private long getMqttCnfTs = 0;
    private long getUpdateCnfTs = 0;

    /**
     * Back is consumed in both branches; leaving takes two presses within 3000 ms, which ends the
     * process with System.exit.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                // The page's answer comes back asynchronously, so this call returns true at once
                // and the exit logic runs when the page replies "true".
                webView.callHandler("isMainPage", null, new CallBackFunction() {
                    @Override
                    public void onCallBack(String data) {
                        if ("true".equals(data)) {
                            //退出应用程序
                            if (System.currentTimeMillis() - lastQuitBtnTime < 3000) {
                                // For example, a first press at 0 ms shows the toast, a second at
                                // 2000 ms exits, and one at 4000 ms shows the toast again and
                                // restarts the window.
                                System.exit(0);
                            } else {
                                lastQuitBtnTime = System.currentTimeMillis();
                                Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Any answer other than "true" resets the timer, so a press on a
                            // non-main page never counts toward exiting.
                            lastQuitBtnTime = 0;
                        }
                    }
                });
                return true;
            } else {
                // With no WebView history the double-press rule applies straight away, without
                // asking the page.
                if (System.currentTimeMillis() - lastQuitBtnTime < 3000) {
                    System.exit(0);
                } else {
                    lastQuitBtnTime = System.currentTimeMillis();
                    Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    return true;
                }
                return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }


}
