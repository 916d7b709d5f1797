package com.melmezo.app.download;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.text.TextUtils;

import com.allenliu.versionchecklib.utils.AppUtils;
import com.google.gson.Gson;
import com.melmezo.app.util.MD5Util;
import com.melmezo.app.util.SharedPreferenceUtil;
import com.melmezo.app.util.UnZipUtil;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class Update {
    /**
     * Cached instance, replaced only when getUpdate is called with a different Activity.
     */
    private static Update mUpdate;
    private Activity mContext;
    private final String IS_INIT = "IS_INIT_II";
    private final String ASSET_VERSION = "ASSET_VERSION_II";
    private final SharedPreferenceUtil preferenceUtil;
    /**
     * Created by initDialog; showDialog, cancelDialog and the progress callbacks all dereference
     * it, so initDialog must run first, as CheckApp does before enqueuing.
     */
    private AppUpdateProgressDialog dialog = null;
    private UpdateListener mUpdateListener;
    /**
     * Lets only one CheckApp request start; it is reset to false only in onFailure, so after any
     * response later calls do nothing.
     */
    private boolean isCheck = false;
    /**
     * Read once in the constructor; null means no version was ever stored, which CheckApp treats
     * as first launch.
     */
    private String assetVersion; //本地文件版本
    /**
     * Version that openWebPage writes to preferences on success; each install path sets it before
     * unzipping.
     */
    private String serveAssetVersion; //服务器文件版本
    /**
     * Snapshot of IS_INIT at construction, set to "true" just around unzipping so openWebPage's
     * first-install branch can run.
     */
    private String isInit;

    /**
     * Stored values are read only here, so later preference writes are not reflected in
     * assetVersion or isInit.
     */
    private Update(UpdateListener update, Activity mContext) {
        this.mUpdateListener = update;
        this.mContext = mContext;
        preferenceUtil = SharedPreferenceUtil.getSharedPreferenceUtil(mContext);
        assetVersion= preferenceUtil.get(ASSET_VERSION);
        isInit =preferenceUtil.get(IS_INIT);

    }

    /**
     * On success (isError false) makes the stored asset version equal serveAssetVersion; on error
     * leaves preferences untouched, so the earlier version stays recorded while the existing
     * directory is shown.
     */
    private void openWebPage(String oldStoreDirName, boolean isError) {
        if(!isError){
            // First-install branch: runs only while the stored flag is not "true" and isInit was
            // set.
            if(!"true".equals(preferenceUtil.get(IS_INIT))&&isInit!=null){
                preferenceUtil.set(IS_INIT,"true");
                preferenceUtil.set(ASSET_VERSION,serveAssetVersion);
            }
            String localVersion=preferenceUtil.get(ASSET_VERSION);
            // For example, stored "3" and server "4" writes "4"; an equal value is left alone.
            if(TextUtils.isEmpty(localVersion)||!localVersion.equals(serveAssetVersion)){
                preferenceUtil.set(ASSET_VERSION,serveAssetVersion);
            }
        }
        mUpdateListener.fileStoreName("file://" + oldStoreDirName + "/index.html");
    }

    /**
     * When the same Activity asks again, the cached instance is returned and the listener argument
     * is not used.
     */
    public static Update getUpdate(Activity mContext, UpdateListener update) {
        if (mUpdate == null || mUpdate.mContext != mContext) {
            mUpdate = new Update(update, mContext);
        }
        return mUpdate;
    }

    //初始化弹框
    public void initDialog() {
        dialog = new AppUpdateProgressDialog();
    }

    /**
     * Adds the dialog under tag "dialog" only when no fragment with that tag exists, so repeated
     * calls do not add it twice.
     */
    private void showDialog(AppUpdateProgressDialog.UserClickListener listener) {
        dialog.setUserClickListener(listener);
        FragmentManager fragmentManager = mContext.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if(fragmentManager.findFragmentByTag("dialog") == null)
            transaction.add(dialog, "dialog");
        transaction.show(dialog);
        transaction.commit();
    }

    private void cancelDialog() {
        dialog.dismiss();
    }

    /**
     * 接口返回数据格式
     */
    public class App {
        public Version app;
    }

    /**
     * 服务器后台返回的相关参数
     */
    public class Version {
        private String appDownloadUrl; //app下载地址
        private String appAssetDownloadUrl; //资源文件下载地址
        private boolean isForceUpdateApp;//是否强制更新app
        private boolean isForceUpdateAsset; //是否强制更新资源文件
        private String currentAppVersion; //当前app版本号
        private String curentAssetVersion; //当前资源版本号
        private String fileMd5;

        public String getFileMd5() {
            return fileMd5;
        }

        public void setFileMd5(String fileMd5) {
            this.fileMd5 = fileMd5;
        }

        public String getAppDownloadUrl() {
            return appDownloadUrl;
        }

        public void setAppDownloadUrl(String appDownloadUrl) {
            this.appDownloadUrl = appDownloadUrl;
        }

        public String getAppAssetDownloadUrl() {
            return appAssetDownloadUrl;
        }

        public void setAppAssetDownloadUrl(String appAssetDownloadUrl) {
            this.appAssetDownloadUrl = appAssetDownloadUrl;
        }

        public boolean isForceUpdateApp() {
            return isForceUpdateApp;
        }

        public void setForceUpdateApp(boolean forceUpdateApp) {
            isForceUpdateApp = forceUpdateApp;
        }

        public boolean isForceUpdateAsset() {
            return isForceUpdateAsset;
        }

        public void setForceUpdateAsset(boolean forceUpdateAsset) {
            isForceUpdateAsset = forceUpdateAsset;
        }

        public String getCurrentAppVersion() {
            return currentAppVersion;
        }

        public void setCurrentAppVersion(String currentAppVersion) {
            this.currentAppVersion = currentAppVersion;
        }

        public String getCurentAssetVersion() {
            return curentAssetVersion;
        }

        public void setCurentAssetVersion(String curentAssetVersion) {
            this.curentAssetVersion = curentAssetVersion;
        }

        @Override
        public String toString() {
            return "Version{" +
                    "appDownloadUrl='" + appDownloadUrl + '\'' +
                    ", appAssetDownloadUrl='" + appAssetDownloadUrl + '\'' +
                    ", isForceUpdateApp=" + isForceUpdateApp +
                    ", isForceUpdateAsset=" + isForceUpdateAsset +
                    ", currentAppVersion='" + currentAppVersion + '\'' +
                    ", curentAssetVersion='" + curentAssetVersion + '\'' +
                    ", fileMd5='" + fileMd5 + '\'' +
                    '}';
        }
    }

    /**
     * 回调函数，返回文件存放的路径
     */
    public interface UpdateListener {
        void fileStoreName(String storeName);
        void showInitDialog();
    }

    /**
     * Synchronized together with isCheck, so concurrent callers cannot start two requests.
     */
    public synchronized void CheckApp(String url) {
        if (!isCheck) {
            isCheck = true;
            OkHttpClient mOkHttpClient = new OkHttpClient();
            final Request request = new Request.Builder()
                    .url(url)
                    .build();
            final Call call = mOkHttpClient.newCall(request);
            initDialog();
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    isCheck = false;
                    openWebPage(getDirFileName(), true);
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    // A non-200 reply closes the body and falls back to the existing local page.
                    if (response.code() != 200) {
                        response.body().close();
                        openWebPage(getDirFileName(), true);
                    } else {
                        Gson gson = new Gson();
                        String data = response.body().string();
                        if (TextUtils.isEmpty(data)) {
                            openWebPage(getDirFileName(), true);
                        } else {
                            // A JSON object without "app" leaves version null; the resulting
                            // exception is caught below and opens the local page.
                            App app = gson.fromJson(data, App.class);
                            final Version version = app.app;
                            try {
                                String appCurVersion = VersionUtil.getVersionName(mContext);
                                // Compared by plain string equality, so any difference, even an
                                // older server version, triggers the update. Installed "1.2.0" vs
                                // server "1.2.1" offers it.
                                if (!appCurVersion.equals(version.getCurrentAppVersion())) { //更新app
                                    // Declining dismisses the dialog and opens the current local
                                    // page; accepting starts the APK download.
                                    showDialog(new AppUpdateProgressDialog.UserClickListener() {
                                        @Override
                                        public void isUpdate(boolean isUpdate) {
                                            if (!isUpdate) {
                                                cancelDialog();
                                                openWebPage(getDirFileName(), true);
                                            } else {
                                                DownLoadApp(version);
                                            }
                                        }
                                    });
                                    // A forced update downloads at once, without setting the
                                    // prompt text.
                                    if (version.isForceUpdateApp()) {
                                        DownLoadApp(version);
                                    } else {
                                        dialog.setCheck("检测到新版本，是否更新");
                                    }
                                } else {
                                    // Defaults to the stored version, so a success path writes it
                                    // back unchanged unless a branch below overwrites it.
                                    serveAssetVersion=assetVersion;
                                    // A null stored version is handled as first launch in the else
                                    // branch, not here.
                                    if ( assetVersion!=null && !assetVersion.equals(version.getCurentAssetVersion())) { //更新文件
                                        showDialog(new AppUpdateProgressDialog.UserClickListener() {
                                            @Override
                                            public void isUpdate(boolean isUpdate) {
                                                if (!isUpdate) {
                                                    cancelDialog();
                                                    openWebPage(getDirFileName(), true);
                                                } else {
                                                    serveAssetVersion= version.getCurentAssetVersion();
                                                    downloadAndUpdate(version);
                                                }
                                            }
                                        });
                                        dialog.setCheck();
                                        dialog.setText("检测到最新的资源包，是否下载");
                                        // Forced asset updates start at once while the dialog is
                                        // shown.
                                        if (version.isForceUpdateAsset()) {
                                            serveAssetVersion= version.getCurentAssetVersion();
                                            downloadAndUpdate(version);
                                        }
                                    } else {
                                        // First launch: no prompt, only the listener's init
                                        // dialog, then a silent install of the server's asset
                                        // version.
                                        if(assetVersion==null){ //首次初始化时展示
                                            serveAssetVersion= version.getCurentAssetVersion();
                                            mUpdateListener.showInitDialog();
                                            downloadAndUpdateNotView(version);
                                        }else{
                                            openWebPage(getDirFileName(), true);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                openWebPage(getDirFileName(), true);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * 下载app
     */
    private void DownLoadApp(final Version version) {
        // Saves to "iyy.apk"; the code treats progress 101 as finished, where dir is the file
        // passed to the installer, and any other value moves the bar.
        DownLoad.download(mContext, version.getAppDownloadUrl(), "iyy.apk", new DownLoad.DownListener() {
            @Override
            public void OnProgress(int progress, String dir) {
                if (progress == 101) {
                    cancelDialog();
                    AppUtils.installApk(mContext, new File(dir));
                } else {
                    dialog.setProgress(progress); //更新进度条
                }
            }

            @Override
            public void onError() {
                // A failed APK download still shows the local web page.
                openWebPage(getDirFileName(), true);
            }
        });
    }

    /**
     * 下载并更新app资源文件
     */
    private void downloadAndUpdate(final Version version) {
        // Tries a bundled asset named after the version first, for example "5" opens assets/5.zip;
        // an IOException from open, such as a missing asset, switches to downloading.
        try {
            InputStream ins = mContext.getAssets().open(String.format("%s.zip",version.getCurentAssetVersion()));
            try {
                // Set before unzipping so openWebPage's first-install branch runs when unzipping
                // succeeds.
                isInit="true";
                UnZipUtil.unzip(ins, getDirFileName());
                openWebPage(getDirFileName(), false);
            }catch (Exception e){
                openWebPage(getDirFileName(), true);
            }
        } catch (IOException e) {
            DownLoad.download(mContext, version.getAppAssetDownloadUrl(), "iyy.zip", new DownLoad.DownListener() {
                @Override
                public void OnProgress(int progress, String dir) {
                    if (progress == 101) {
                        cancelDialog();
                        try {
                            // The case-insensitive comparison accepts upper- or lower-case hex; a
                            // mismatch opens the page without recording the version.
                            if (version.getFileMd5().equalsIgnoreCase(MD5Util.fileToMD5(dir))) { //md5相同
                                isInit = "true";
                                UnZipUtil.unzip(dir, getDirFileName());

                                openWebPage(getDirFileName(), false);
                            } else {
                                openWebPage(getDirFileName(), true);
                            }
                        } catch (Exception e) { //解压失败
                            openWebPage(getDirFileName(), true);
                            e.printStackTrace();
                        }
                    } else {
                        dialog.setProgress(progress); //更新进度条
                    }
                }

                @Override
                public void onError() {
                    openWebPage(getDirFileName(), true);
                }
            });

        }
    }

    /**
     * Same install flow as downloadAndUpdate but with no dialog: nothing is dismissed and progress
     * below 101 is ignored. Here any Exception from opening the bundled zip, not just IOException,
     * leads to downloading.
     */
    private void downloadAndUpdateNotView(final Version version) {
        try {
            InputStream ins = mContext.getAssets().open(String.format("%s.zip",version.getCurentAssetVersion()));
            try {
                isInit="true";
                UnZipUtil.unzip(ins, getDirFileName());
                openWebPage(getDirFileName(), false);
            }catch (Exception e){
                openWebPage(getDirFileName(), true);
            }
        } catch (Exception e) {
            DownLoad.download(mContext, version.getAppAssetDownloadUrl(), "iyy.zip", new DownLoad.DownListener() {
                @Override
                public void OnProgress(int progress, String dir) {
                    if (progress == 101) {
                        try {
                            if (version.getFileMd5().equalsIgnoreCase(MD5Util.fileToMD5(dir))) { //md5相同
                                UnZipUtil.unzip(dir, getDirFileName());
                                // Set only after a successful unzip, unlike downloadAndUpdate, so
                                // a failing unzip leaves isInit as it was.
                                isInit = "true";
                                openWebPage(getDirFileName(), false);
                            } else {
                                openWebPage(getDirFileName(), true);
                            }
                        } catch (Exception e) { //解压失败
                            openWebPage(getDirFileName(), true);
                        }
                    }
                }

                @Override
                public void onError() {
                    openWebPage(getDirFileName(), true);
                }
            });

        }
    }

    /**
     * Returns the same absolute path, files/iyyapp, on every call and is called at each step.
     * mkdir creates the directory if missing and is a no-op otherwise.
     */
    private String getDirFileName() {
        String fileStore = mContext.getApplicationContext().getFilesDir().getAbsolutePath() + "/iyyapp";
        File f = new File(fileStore);
        if (f.exists()) {
            // deleteOnExit only registers the path for deletion when the VM exits; the directory
            // is not removed here.
            f.deleteOnExit();
        }
        f.mkdir();
        return fileStore;
    }

}
