/*
 * Provisions a Wi-Fi module from the phone in one of two ways: it broadcasts router credentials
 * with the Esptouch smart-config task, or it joins the module's own access point and talks to it
 * over TCP port 9908. Callers queue RouteConfig or MqttConfig packets parsed from JSON. One
 * background session thread, started by connect(), drains that shared queue, sends each framed
 * packet and reads one reply for each. Results reach the UI through the Handler given to
 * PluginInit or PluginSmartCnf: the accepted netUUID as a message object, and WIFI_CFN_FINISHED
 * when a session ends after an accepted RouteConfig. The volatile flags are shared between the
 * caller, the smart-config polling threads and the session thread.
 */
package com.melmezo.app.PlusPlugin;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.google.gson.Gson;
import com.melmezo.app.MainActivity;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PluginEsp8266 {

    /**
     * Non-null while a session thread owns a socket; connect() treats null as the sign that it may
     * start a new session.
     */
    private volatile Socket mConnectSocket = null;
    private Context mContext;
    /**
     * Packets waiting to be sent; the concurrent queue lets callers and the polling thread add
     * packets while the session thread polls.
     */
    private Queue<BaseConfig> queue = new ConcurrentLinkedQueue<>();
    /**
     * Address the session connects to; initNetConnect or the smart-config polling thread sets it
     * before calling connect().
     */
    private String hostIp;
    /**
     * The session loop reads this only between packets, so a close takes effect after the current
     * sleep or reply read.
     */
    private volatile boolean isNeedToClose = false;
    private static final String TAG = "PluginEsp8266";
    private Handler mHandler;
    private EsptouchAsyncTask espTouchTask;
    /**
     * True from the moment the session socket connects until the session thread exits.
     */
    private volatile boolean isConnectNetGate = false;
    /**
     * Set once a RouteConfig reply passes validation; PluginSendWifiCnf and the start of
     * onPostExecute reset it so that a new configuration is sent.
     */
    public volatile boolean isOk;
    /**
     * initNetConnect connects only when the current SSID contains one of these two substrings.
     */
    public static final String wifiNameSubStr = "iyytech";
    public static final String wifiNameSubStr2 = "aiyuanyi";

    public PluginEsp8266(Context context) {
        mContext = context;
    }

    /**
     * Returns a fresh task on each call; it is not the instance stored in espTouchTask, so
     * PluginCancel does not reach it.
     */
    public EsptouchAsyncTask getEspTouchTask() {
        return new EsptouchAsyncTask();
    }

    /**
     * Returns the SSID only when Wi-Fi is enabled and the Wi-Fi network is connected; otherwise it
     * returns the empty string.
     */
    public String getWifiSSID(Context ctx ) {

        WifiManager wifiMgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

        if (wifiMgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            ConnectivityManager connManager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            WifiInfo wifiInfo= wifiMgr.getConnectionInfo();
            if (mWifi.isConnected()) {
                return wifiInfo.getSSID();
            }
        }
        return "";
    }

    /**
     * Finds the scanned network whose SSID equals ssidStr and reads its raw SSID bytes through the
     * hidden wifiSsid field and its getOctets() method, by reflection. Decoding as ISO-8859-1 maps
     * each byte to exactly one char, so the octets pass through unchanged. After starting a scan,
     * it polls results every 20 ms for about 100 ms; with no match, a reflection failure or an
     * interrupt, it returns ssidStr.
     */
    public String getWifiConnectedSsidAscii(String ssidStr) {
        String ssidAscii = ssidStr;
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        wifiManager.startScan();
        long start = System.currentTimeMillis();
        boolean isBreak = false;
        do {

            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return ssidAscii;
            }

            List<ScanResult> scanResults = wifiManager.getScanResults();
            for (ScanResult result : scanResults) {

                if (result.SSID != null && result.SSID.equals(ssidStr)) {

                    isBreak = true;

                    try {
                        Field wifiSsidfield = ScanResult.class.getDeclaredField("wifiSsid");
                        wifiSsidfield.setAccessible(true);

                        Class<?> wifiSsidClass = wifiSsidfield.getType();

                        Object wifiSsid = wifiSsidfield.get(result);

                        Method method = wifiSsidClass.getDeclaredMethod("getOctets");

                        byte[] bytes = (byte[]) method.invoke(wifiSsid);

                        ssidAscii = new String(bytes, "ISO-8859-1");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                }
            }
        } while (System.currentTimeMillis() - start < 100 && !isBreak);

        return ssidAscii;
    }

    /**
     * Applies the same checks as getWifiSSID and returns the access point's BSSID or the empty
     * string.
     */
    public String getWifiBSSID(Context ctx) {

        WifiManager wifiMgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

        if (wifiMgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            if (mWifi.isConnected()) {
                return wifiInfo.getBSSID();
            }
        }
        return "";
    }

    public void goWifiSetting(Context context) {
        Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
        context.startActivity(intent);
    }

    public boolean PluginInit(Context context, Handler handler) {
        return initNetConnect(context, handler);
    }

    /**
     * A validated reply to this MqttConfig ends the session.
     */
    public void PluginSendMqtt(String mqttCfgStr) {
        Gson gson = new Gson();
        MqttConfig mqttCfg =
            gson.fromJson(mqttCfgStr, MqttConfig.class);
        queue.add(mqttCfg);
    }

    /**
     * isOk is cleared first because the session loop drops any RouteConfig while isOk is true.
     */
    public void PluginSendWifiCnf(String wifiCnfStr) {
        isOk = false;
        Gson gson = new Gson();
        RouteConfig wifiCnf =
            gson.fromJson(wifiCnfStr, RouteConfig.class);
        queue.add(wifiCnf);
    }

    /**
     * Smart-config runs with the name and password from the JSON; its results arrive in
     * onPostExecute, and later session messages go to msgHandler.
     */
    public void PluginSmartCnf(String wifiCnfStr, Handler msgHandler) {
        mHandler = msgHandler;
        Gson gson = new Gson();
        espTouchTask = new EsptouchAsyncTask();
        Log.e("TAG","smartcnf");
        RouteConfig wifiCnf =
                gson.fromJson(wifiCnfStr, RouteConfig.class);
        espTouchTask.execute(wifiCnf.getName(), wifiCnf.getPasswd());

    }

    /**
     * Relies on the espTouchTask that PluginSmartCnf sets; before the first PluginSmartCnf call
     * the field is still null.
     */
    public void PluginCancel() {
        espTouchTask.cancelEsptouch();
    }

    // Builds the gateway address from the low three octets of the local IP, last octet set to 1
    private String iplongToHost(long longIP) {
        StringBuffer sb = new StringBuffer("");
        sb.append(String.valueOf((longIP & 0x000000FF)));
        sb.append(".");
        sb.append(String.valueOf((longIP & 0x0000FFFF) >>> 8));
        sb.append(".");
        sb.append(String.valueOf((longIP & 0x00FFFFFF) >>> 16));
        sb.append(".");
        sb.append(String.valueOf(1));

        return sb.toString();
    }

    /**
     * Starts the session thread unless a socket is already held.
     */
    private void connect() {
        // The socket is assigned here, before the thread's blocking connect, so that a call made
        // while it connects starts no second thread.
        if (mConnectSocket == null) {
            mConnectSocket = new Socket();
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {

                        Log.e("TAG error ","prepare connect");
                        // Blocks until the TCP connection is made; a failure here jumps to the
                        // outer catch, which closes and clears the socket so that a later
                        // connect() can retry.
                        mConnectSocket.connect(new InetSocketAddress(InetAddress.getByName(hostIp), 9908));
                        // Each later read waits at most 5 s before throwing, which sends the
                        // packet through the retry path.
                        mConnectSocket.setSoTimeout(5000);
                        Log.e("TAG error ","connected");
                        OutputStream outputStream = mConnectSocket.getOutputStream();
                        DataInputStream inputStream = new DataInputStream(mConnectSocket.getInputStream());
                        byte buffer[] = new byte[1024];
                        // Both flags are set only after a successful connect, so pollers see
                        // isConnectNetGate true only when packets can be sent.
                        isNeedToClose = false;
                        isConnectNetGate = true;


                        while (!isNeedToClose) {



                            // An idle session checks the queue every 500 ms instead of blocking.
                            if (queue.isEmpty()) {
                                SystemClock.sleep(500);
                                continue;
                            }

                            BaseConfig pkt = queue.poll();

                            try {

                                // Once a RouteConfig has been accepted, further queued
                                // RouteConfigs, such as those the smart-config polling thread
                                // adds, are dropped without being sent.
                                if (pkt instanceof RouteConfig && isOk) {
                                    continue;
                                }

                                outputStream.write(pkt.sendHasCrc8Data(), 0,
                                        pkt.getSendLen()
                                );

                                // The reply is read whole: its 7-byte header, then the rest of the
                                // length that the header gives. A device that stays silent for 5 s
                                // fails the read.
                                inputStream.readFully(buffer, 0, 7);
                                // The second length is clamped to 0..1017 so that it fits the
                                // 1024-byte buffer; e.g. a header giving 15 reads 8 more bytes,
                                // and one below 7 reads none.
                                inputStream.readFully(buffer, 7, Math.max(0, Math.min(BaseConfig.frameLen(buffer), buffer.length) - 7));



                                // A reply that fails validation drops the packet without a retry.
                                if (!pkt.validDataPre(buffer)) {
                                    continue;
                                }

                                // validData has filled in the device's netUUID, which goes to the
                                // handler as the message object.
                                if (pkt instanceof RouteConfig) {
                                    RouteConfig r = (RouteConfig) pkt;
                                    isOk = true;
                                    Message msg = mHandler.obtainMessage();
                                    msg.obj = r.getNetUUID();
                                    mHandler.sendMessage(msg);

                                }


                               // A validated MQTT reply is the last step, so the loop ends and the
                               // socket is closed.
                               if (pkt instanceof  MqttConfig) {
                                   break;
                               }

                            } catch (Exception e) {

                                e.printStackTrace();
                                // On a send or read failure the packet goes back to the tail of
                                // the queue, and the socket is replaced by a newly connected one
                                // with the same timeout; the loop continues whether or not
                                // reconnecting succeeds.
                                queue.add(pkt);
                                SystemClock.sleep(200);

                                try {
                                    mConnectSocket.close();
                                    mConnectSocket = new Socket(InetAddress.getByName(hostIp), 9908);
                                    mConnectSocket.setSoTimeout(5000);
                                    outputStream = mConnectSocket.getOutputStream();
                                    inputStream = new DataInputStream(mConnectSocket.getInputStream());
                                } catch (Exception e1) {
                                    e.printStackTrace();

                                }

                                continue;


                            }

                        }

                        // Clearing the field lets the next connect() start a new session.
                        mConnectSocket.close();
                        mConnectSocket = null;

                    } catch (Exception e) {

                        e.printStackTrace();

                        try {
                            if (mConnectSocket != null)
                                mConnectSocket.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        mConnectSocket = null;
                    }

                    isConnectNetGate = false;

                    // WIFI_CFN_FINISHED is posted only when a RouteConfig was accepted during this
                    // session.
                    if (isOk)
                        mHandler.sendEmptyMessage(MainActivity.WIFI_CFN_FINISHED);

                }
            }).start();
        }
    }


    /**
     * Stores the handler for session results, then connects only when Wi-Fi is enabled and
     * connected and the SSID contains wifiNameSubStr or wifiNameSubStr2; otherwise it returns
     * false without connecting.
     */
    public boolean initNetConnect(Context context, Handler handler) {

        boolean ret = true;
        this.mHandler = handler;
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (wifiMgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {

            ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            WifiInfo wifiInfo= wifiMgr.getConnectionInfo();

            if (mWifi.isConnected() && (wifiInfo.getSSID().contains(wifiNameSubStr) ||
                    wifiInfo.getSSID().contains(wifiNameSubStr2))) {
                hostIp = iplongToHost(wifiInfo.getIpAddress());
                connect();

            } else {
                ret =  false;
            }

        } else {
            ret = false;
        }
        return  ret;
    }

    /**
     * Only requests the close; the session thread closes the socket, and posts WIFI_CFN_FINISHED
     * if a RouteConfig was accepted, when it next checks the flag.
     */
    public  void closeSocket(){
        isNeedToClose = true;
    }


    /**
     * Runs the smart-config broadcast off the UI thread, then starts polling for each device that
     * answered until the device accepts a RouteConfig.
     */
    public class EsptouchAsyncTask extends AsyncTask<String, Void, List<IEsptouchResult>> {

        private final Object mLock = new Object();
        private IEsptouchTask mEsptouchTask;

        /**
         * Cancels the AsyncTask and interrupts the smart-config task if doInBackground has already
         * created it.
         */
        public void cancelEsptouch() {
            cancel(true);
            if (mEsptouchTask != null) {
                mEsptouchTask.interrupt();
            }
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected List<IEsptouchResult> doInBackground(String... params) {
            int taskResultCount;
            synchronized (mLock) {
                String apSsid = getWifiConnectedSsidAscii(params[0]);
                String apBssid = getWifiBSSID(mContext);
                String apPassword = params[1];
                taskResultCount = 1;
               mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, null, mContext);
                mEsptouchTask.setEsptouchListener(myListener);
            }
            return mEsptouchTask.executeForResults(taskResultCount);
        }

        IEsptouchListener myListener = new IEsptouchListener() {

            @Override
            public void onEsptouchResultAdded(IEsptouchResult result) {
                onEsptouchResultAddedPerform(result);
            }
        };

        @Override
        protected void onPostExecute(List<IEsptouchResult> result) {
            // A null result list posts nothing and starts no thread.
            if (result == null) {
                return;
            }
            isOk = false;
            for (int i = 0; i < result.size(); i++) {
                final IEsptouchResult firstResult = result.get(i);
                // Only successful, non-cancelled results start a polling thread.
                if (!firstResult.isCancelled() && firstResult.isSuc()) {

                    if (isOk) {
                        return;
                    }

                    for (int j = 0; j < 1; j++) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {


                                // Every 200 ms until isOk: point hostIp at the device's address,
                                // start a session if none is running, and once it is connected
                                // queue a RouteConfig with an empty name and password, whose
                                // accepted reply gives the netUUID.
                                while (true) {
                                    //每隔200毫秒触发一次
                                    SystemClock.sleep(200L);
                                    Log.e("TAG error","enter");

                                    if (isOk) {
                                        return;
                                    }

                                    hostIp = firstResult.getInetAddress().getHostAddress();
                                    connect();

                                    // Nothing is queued until the session socket is connected.
                                    if(!isConnectNetGate) {
                                        continue;
                                    }

                                    RouteConfig rc = new RouteConfig();
                                    rc.setName("");
                                    rc.setPasswd("");

                                    if (isOk) {
                                        break;
                                    }


                                    queue.add(rc);

                                }

                            }
                        }).start();
                    }

                }
            }

        }
    }

    /**
     * The body is empty, so results that arrive one by one are ignored and only onPostExecute acts
     * on them.
     */
    private void onEsptouchResultAddedPerform(IEsptouchResult result) {

    }
}
