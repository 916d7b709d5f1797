/* Stand-in for versionchecklib (not served by Maven Central): writes a response body to
 * dir/fileName, reporting the percentage as it grows, then success or failure, all on the main
 * thread. */
package com.allenliu.versionchecklib.core.http;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public abstract class FileCallBack implements Callback {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String path;
    private final String name;

    public FileCallBack(String path, String name) {
        this.path = path;
        this.name = name;
    }

    public abstract void onSuccess(File file, Call call, Response response);

    public abstract void onDownloading(int progress);

    public abstract void onDownloadFailed();

    @Override
    public void onFailure(Call call, IOException e) {
        e.printStackTrace();
        failed();
    }

    @Override
    public void onResponse(final Call call, final Response response) {
        final File file = new File(path, name);
        try {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            file.getParentFile().mkdirs();
            long total = response.body().contentLength();
            long done = 0;
            int lastPercent = -1;
            byte[] buffer = new byte[8192];
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    done += len;
                    final int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onDownloading(percent);
                            }
                        });
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            failed();
            return;
        } finally {
            response.close();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onSuccess(file, call, response);
            }
        });
    }

    private void failed() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onDownloadFailed();
            }
        });
    }
}
