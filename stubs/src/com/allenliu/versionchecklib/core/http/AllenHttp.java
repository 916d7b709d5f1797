/* Stand-in for versionchecklib (not served by Maven Central): its shared okhttp3 client. */
package com.allenliu.versionchecklib.core.http;

import okhttp3.OkHttpClient;

public class AllenHttp {

    private static OkHttpClient client;

    public static synchronized OkHttpClient getHttpClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }
}
