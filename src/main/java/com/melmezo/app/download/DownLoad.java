/*
 * Starts an asynchronous download of a URL through the shared OkHttp client of the version-check
 * library, writing the file under fileName in that library's APK cache path. Progress and failure
 * are forwarded to a DownListener, and completion is reported as progress 101 with the saved
 * file's absolute path.
 */
package com.melmezo.app.download;

import android.content.Context;

import com.allenliu.versionchecklib.core.http.AllenHttp;
import com.allenliu.versionchecklib.core.http.FileCallBack;
import com.allenliu.versionchecklib.utils.FileHelper;

import java.io.File;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class DownLoad {

    private static Context mContext;

    public static void download(Context context, String url, String fileName, DownListener down) {
        Request request = new Request.Builder().url(url).build();

        AllenHttp.getHttpClient().newCall(request).enqueue(new FileCallBack(FileHelper.getDownloadApkCachePath(), fileName) {

            // 101 lies past any percentage, so a listener can treat a value over 100 as "finished"
            // and read the path, which is non-null only here.
            @Override
            public void onSuccess(File file, Call call, Response response) {
                //apk下载完成，调用下载完成接口
                down.OnProgress(101,file.getAbsolutePath());
            }

            @Override
            public void onDownloading(int progress) {
                //更新下载进度
                down.OnProgress(progress,null);
            }

            @Override
            public void onDownloadFailed() {
                //下载失败
                down.onError();
            }
        });
    }

    /**
     * Callbacks come from the library's FileCallBack, so implementations shouldn't assume which
     * thread they run on.
     */
    public interface DownListener {
        void OnProgress(int progress,String path);
        void onError();
    }
}
