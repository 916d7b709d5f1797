/*
 * Downloads an update file from a URL, checks its MD5 against the expected value, and then passes
 * the file to SendBinUtil to stream to the host in the config, with progress shown in one shared
 * dialog. checkUpdate parses a JSON config into WangguanCfg and calls hardUpdateShowView.
 * hardUpdateShowView sets the target host, shows the dialog and starts the download. Download
 * progress updates the dialog directly, and the value 101 marks the end of the download, which
 * starts the checksum and the transfer. Transfer progress comes back through downFlashListener,
 * which closes the dialog on completion or on failure; a size of 0 signals failure.
 */
package com.melmezo.app.bootloader;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.widget.Toast;

import com.google.gson.Gson;
import com.melmezo.app.download.AppUpdateProgressDialog;
import com.melmezo.app.download.DownLoad;
import com.melmezo.app.util.MD5Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * 下载更新文件类
 */
public class DownLoadBin {

    private static DownLoadBin mSelf;
    private static final String HARD_VERSION = "HARD_VERSION";
    private static Activity mActivity;
    private SendBinUtil mSendBinUtil;
    /**
     * Used by both the transfer and the failure paths. A size of 0 means failure, so it closes the
     * dialog and shows a toast. Otherwise the percentage is down*100/size, so 1024 of 4096 gives
     * 25, and the dialog closes once down reaches size.
     */
    private SendBinUtil.downFlashListener downFlashListener = new SendBinUtil.downFlashListener() {
        @Override
        public void progress(long down, long size) {
            if (size == 0) {
                // 终止下载调用
                cancelDialog();
                Toast.makeText(mActivity, "更新失败,请稍后再试", Toast.LENGTH_SHORT).show();
            }else {
                dialog.setProgress((int) (down * 100 / size));
                if(down >= size){
                    //下载完成
                    cancelDialog();
                }
            }
        }
    };
    /**
     * Only getInstance can build this, so the dialog is created once here and reused for every
     * later update.
     */
    private DownLoadBin(){
        initDialog();
        dialog.setInfoText("正在下载网关更新包");
    }
    /* 获取单例实例 */
    public static synchronized DownLoadBin getInstance(Activity activity) {
        // The activity is replaced on every call, even when the instance already exists, so the
        // dialog and toasts use the most recent activity.
        mActivity = activity;
        if (mSelf == null) {
            mSelf = new DownLoadBin();
        }
        return mSelf;
    }

    public DownLoadBin hardUpdateShowView(final WangguanCfg cfgObj){
        // Points the shared sender at the config's host and port before anything is downloaded.
        mSendBinUtil = SendBinUtil.setHostIp(cfgObj.getIp(), cfgObj.getPort());
        showDialog(null);
        DownLoad.download(mActivity, cfgObj.getDownUrl(), "wangguan.bin", new DownLoad.DownListener() {
            @Override
            public void OnProgress(int progress, String filePath) {
                // 101 is the download's completion value, separate from the 0..100 progress
                // values. The finished file's MD5 is compared with the config's md5, ignoring
                // case.
                if(progress == 101){
                    // MD5校验
                    if(cfgObj.getMd5().equalsIgnoreCase(MD5Util.fileToMD5(filePath))){
                        // MD5校验成功,开始下发升级
                        File f = new File(filePath);
                        // The file length lets the sender size its buffer and report transfer
                        // progress against it.
                        long binLen = f.length();
                        dialog.setInfoText("正在进行网关更新，请勿退出应用");
                        try {
                            mSendBinUtil.Send(binLen, new FileInputStream(f), downFlashListener);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }else{
                        // MD5校验失败,关闭对话框并提示更新失败
                        downFlashListener.progress(0, 0);
                    }
                }else{
                    dialog.setProgress(progress);
                }
            }

            @Override
            public void onError() {
                // Download errors reuse the listener's failure path so the dialog closes and the
                // toast appears.
                downFlashListener.progress(0, 0);
            }
        });
        return mSelf;
    }

    public void checkUpdate(String cfg){
        // A null config does nothing; any fields missing from the JSON are passed on as Gson left
        // them.
        if(cfg != null){
            Gson gson = new Gson();
            WangguanCfg cfgObj = gson.fromJson(cfg, WangguanCfg.class);
            hardUpdateShowView(cfgObj);
        }
    }

    /**
     * 更新对话框
     */
    private AppUpdateProgressDialog dialog = null;
    public void initDialog() { dialog = new AppUpdateProgressDialog(); }

    private void showDialog(AppUpdateProgressDialog.UserClickListener listener) {
        dialog.setUserClickListener(listener);
        FragmentManager fm = mActivity.getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // The fragment is added under the tag only when none with that tag exists, so a repeated
        // call shows the existing dialog instead of adding it twice.
        if (fm.findFragmentByTag("dialog") == null) {
            transaction.add(dialog, "dialog");
        }
        transaction.show(dialog);
        transaction.commit();

    }

    private void cancelDialog(){ dialog.dismiss(); }

    /**
     * Gson fills these fields by matching the JSON keys ip, port, version, downUrl and md5 to the
     * field names.
     */
    public class WangguanCfg{

        private String ip;
        private int port;
        private String version;
        private String downUrl;
        private String md5;

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getDownUrl() {
            return downUrl;
        }

        public void setDownUrl(String downUrl) {
            this.downUrl = downUrl;
        }

        public String getMd5() {
            return md5;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }

        @Override
        public String toString() {
            return "WangguanCfg{" +
                    "ip='" + ip + '\'' +
                    ", port=" + port +
                    ", version='" + version + '\'' +
                    ", downUrl='" + downUrl + '\'' +
                    ", md5='" + md5 + '\'' +
                    '}';
        }
    }
}
