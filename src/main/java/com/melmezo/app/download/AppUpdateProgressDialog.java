/*
 * A frameless dialog fragment that the user can't cancel and that has two modes. In check mode it
 * shows confirm/cancel buttons with a "new version" image. Otherwise it shows a numeric progress
 * bar. Callers pick the mode with setCheck or setInfoText. Before onCreateView runs, these only
 * record isCheck, which onCreateView then applies. Afterwards they toggle the views directly. A
 * button click reports the user's choice through UserClickListener, and setProgress drives the bar
 * during a download.
 */
package com.melmezo.app.download;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.melmezo.app.R;

public class AppUpdateProgressDialog extends DialogFragment implements View.OnClickListener {

    private View mRootView;
    private NumberProgressBar numberProgressBar;
    private ImageView updateViewBg;
    private String data;
    private UserClickListener mUserClickListener;
    private View updateBtnGroup;
    /**
     * Chooses which view set onCreateView reveals, so a mode chosen before the view exists still
     * takes effect.
     */
    private boolean isCheck;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /**
         * 通过setStyle的方式修改dialog的主题
         * 1.STYLE_NO_TITLE 隐藏标题栏
         * 2.STYLE_NO_FRAME 隐藏边框
         * 3.STYLE_NO_INPUT 不可编辑，也不可获取焦点
         * 4.STYLE_NORMAL 正常主题，就是默认主题
         */
        setStyle(STYLE_NO_FRAME, R.style.TranslucentNoTitle);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.update_progress_layout, container,
                false);
        numberProgressBar = mRootView.findViewById(R.id.number_progress);
        updateViewBg = mRootView.findViewById(R.id.update_view_bg);
        updateBtnGroup = mRootView.findViewById(R.id.update_group);
        mRootView.findViewById(R.id.update_group_sure).setOnClickListener(this);
        mRootView.findViewById(R.id.update_group_cancle).setOnClickListener(this);
        // Only check mode changes the layout here, so a fragment set up with setInfoText before
        // creation keeps the layout's own visibilities.
        if(isCheck){
            updateViewBg.setImageResource(R.drawable.ic_down_new);
            updateBtnGroup.setVisibility(View.VISIBLE);
            numberProgressBar.setVisibility(View.INVISIBLE);
        }
        // Back presses and outside taps won't dismiss the dialog, so the user leaves only through
        // the buttons or when the caller dismisses it.
        setCancelable(false);
        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //设置dialog没有标题
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Needs onCreateView to have run, since numberProgressBar is assigned there.
     */
    public void setProgress(int progress) {
        numberProgressBar.setProgress(progress);
    }
    public void setCheck() {
        isCheck = true;
        data="检测到最新的资源包，是否下载";
    }
    public void setCheck(String value) {
        isCheck = true;
        data= value;
        // A null updateBtnGroup means the view isn't inflated yet, so only the stored flag changes
        // and onCreateView applies it later.
        if(updateBtnGroup!=null){
            updateBtnGroup.setVisibility(View.VISIBLE);
            numberProgressBar.setVisibility(View.INVISIBLE);
        }
    }
    public void setInfoText(String value) {
        isCheck = false;
        data= value;
        if(updateBtnGroup!=null){
            updateBtnGroup.setVisibility(View.INVISIBLE);
            numberProgressBar.setVisibility(View.VISIBLE);
        }
    }

    public void setUserClickListener(UserClickListener userClickListener) {
        mUserClickListener = userClickListener;
    }

    public void setText(String text) {
    }

    @Override
    public void onClick(View v) {
        // Both branches call mUserClickListener, so setUserClickListener must be called before the
        // dialog is shown.
        switch (v.getId()) {
            case R.id.update_group_cancle:
                mUserClickListener.isUpdate(false);
                break;
            case R.id.update_group_sure:
                // Confirming turns the dialog into progress mode in place, so the same fragment
                // can then receive setProgress calls.
                updateViewBg.setImageResource(R.drawable.ic_down_info);
                updateBtnGroup.setVisibility(View.GONE);
                numberProgressBar.setVisibility(View.VISIBLE);
                mUserClickListener.isUpdate(true);
                break;
        }
    }

    public interface UserClickListener {
        /**
         * go way  or stop
         */
        void isUpdate(boolean update);
    }


}
