/*
 * Lets the user pick a fixed focus distance with a seek bar while a live camera preview, hosted as
 * a child fragment, shows the effect. onCreate snapshots the caller's settings and switches them
 * to fixed-focus, uncropped, preview-only values. onCreateView hands that same object to the
 * preview fragment, and onActivityCreated places the seek bar from the saved distance. Each seek
 * bar move then calls manualFocus on the preview. Cancelling puts the old focus distance back, and
 * the dismissal that follows either button restores the other snapshotted values and notifies the
 * listener.
 */
package com.lorrevan.idatalib.camera2.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorrevan.idatalib.R;
import com.lorrevan.idatalib.camera2.Camera2Fragment;
import com.lorrevan.idatalib.camera2.Camera2Helper;
import com.lorrevan.idatalib.camera2.Camera2ParamSettings;
import com.lorrevan.idatalib.common.ComUtils;
import com.lorrevan.idatalib.log.PrintLibLog;

/**
 * 对焦距离设置
 */
public final class FocusDistanceSettingDialog extends DialogFragment implements View.OnClickListener {

    private static final String TAG = "FocusDistanceSettingDialog";
    /**
     * Seek bar range is 0..MAX_PROGRESS, and the same value is passed to manualFocus as the scale
     * for every progress value.
     */
    private final int MAX_PROGRESS = 100;
    /**
     * These ...Bk fields hold the caller's values captured in onCreate; onCancel and onDismiss
     * write them back, so onCreate must have run before the dialog closes.
     */
    private int mWorkModeBk = Camera2ParamSettings.WORK_MODE_FIXED_FOCUS; //用于恢复
    private float mFocusDistanceBk = 0.0f;
    private float mValidZoneWidthRatioBk = 1.0f;
    private float mValidZoneHeightRatioBk = 1.0f;
    private int mFlagFuncBk = 0;

    /**
     * Shared by reference with the caller and the preview fragment and changed in place, so the
     * caller sees the temporary overrides until dismissal.
     */
    private Camera2ParamSettings mCamera2ParamSettings = null;
    private Camera2Fragment mCamera2Fragment = null;
    private OnClickedListener mOnClickedListener = null; //用户选择回调

    /**
     * Used by the framework when it recreates the dialog; onCreate then makes a default settings
     * instance.
     */
    public FocusDistanceSettingDialog() {
    }

    /**
     * The caller's settings object is kept by reference; getCamera2ParamSettings returns this same
     * instance.
     */
    public FocusDistanceSettingDialog(Camera2ParamSettings camera2ParamSettings) {
        this.mCamera2ParamSettings = camera2ParamSettings;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(mCamera2ParamSettings == null) {
            PrintLibLog.i(TAG, "param setting was not found and create default param setting");
            mCamera2ParamSettings = new Camera2ParamSettings();
        }

        //鉴于预览需要，暂存起改参数，退出时进行复原
        mWorkModeBk = mCamera2ParamSettings.getCameraWorkMode();
        mCamera2ParamSettings.setCameraWorkMode(Camera2ParamSettings.WORK_MODE_FIXED_FOCUS);

        //保存对焦距离;
        mFocusDistanceBk = mCamera2ParamSettings.getFocusDistance();

        //保存图像裁剪比例
        mValidZoneWidthRatioBk = mCamera2ParamSettings.getPreviewValidSaveZoneWidth();
        mValidZoneHeightRatioBk = mCamera2ParamSettings.getPreviewValidSaveZoneHeight();

        //保存功能标记
        mFlagFuncBk = mCamera2ParamSettings.getFlagFunc();

        //暂时设置为不裁剪, 预览-1*1
        mCamera2ParamSettings.setPreviewValidSaveZoneWidth(1.0f);
        mCamera2ParamSettings.setPreviewValidSaveZoneHeight(1.0f);
        // The preview-only flag replaces the whole flag value rather than adding a bit, which is
        // why the full value was saved above.
        mCamera2ParamSettings.setFlagFunc(Camera2Helper.FLAG_FUNC_PREVIEW_SHOW);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_focus_distance, null);
        SeekBar seekBar = view.findViewById(R.id.dfd_seekbar);
        seekBar.setMax(MAX_PROGRESS);
        // The listener is attached before onActivityCreated sets the initial progress, so that
        // setProgress also moves the preview focus through manualFocus.
        seekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

        Button btn = view.findViewById(R.id.dfd_btOk);
        btn.setOnClickListener(this);
        btn = view.findViewById(R.id.dfd_btCancle);
        btn.setOnClickListener(this);

        //标题栏文字
        TextView tv = view.findViewById(R.id.dfd_titleBar);
        tv.setText(R.string.set_fixed_focus_distance);

        // Runs after inflation and before the view is returned, so the width and preview-zone size
        // are already in the layout params when the dialog lays out.
        fixDialogSize(view);

        // The preview fragment sits in this dialog's child manager and gets the same settings
        // object, so it previews with the overrides from onCreate; if it is missing, seek bar
        // moves do nothing.
        mCamera2Fragment = (Camera2Fragment) getChildFragmentManager().findFragmentById(R.id.dfd_previewZone);
        if(mCamera2Fragment != null) {
            mCamera2Fragment.setCamera2ParamSettings(mCamera2ParamSettings);
        }else {
            PrintLibLog.i(TAG, "camera2ParamSettings is not set to camera2Fragment!");
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        if(view != null) {
            SeekBar seekBar = view.findViewById(R.id.dfd_seekbar);
            float maxFocusDistance = getMaxFocusDistance();
            // Maps the saved distance onto 0..100 relative to the lens minimum focus distance: a
            // saved 2.5 with a maximum of 10 gives progress 25.
            seekBar.setProgress((int)(mFocusDistanceBk*MAX_PROGRESS/maxFocusDistance));
        }
    }

    @Override public void onCancel(DialogInterface dialog) {
        // Cancel is always followed by onDismiss, so only the focus distance is restored here and
        // the listener hears cancel() before dismiss(). The OK path never restores it.
        super.onCancel(dialog);
        //恢复初始值
        mCamera2ParamSettings.setFocusDistance(mFocusDistanceBk);
        if(mOnClickedListener != null) {
            mOnClickedListener.cancel();
        }
    }


    @Override public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        //恢复初始值
        mCamera2ParamSettings.setCameraWorkMode(mWorkModeBk);
        mCamera2ParamSettings.setPreviewValidSaveZoneWidth(mValidZoneWidthRatioBk);
        mCamera2ParamSettings.setPreviewValidSaveZoneHeight(mValidZoneHeightRatioBk);
        mCamera2ParamSettings.setFlagFunc(mFlagFuncBk);

        if(mOnClickedListener != null) {
            mOnClickedListener.dismiss();
        }
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        FragmentManager fm = getChildFragmentManager();
        Fragment camera2Fragment = fm.findFragmentById(R.id.dfd_previewZone);
        FragmentTransaction ft = fm.beginTransaction();
        // The preview fragment of the layout lives in this dialog's child manager and is removed
        // with the view. That manager is already stopped here, so the removal runs at once and
        // allows state loss.
        ft.remove(camera2Fragment);
        ft.commitNowAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Dialog dialog = getDialog();
        // OK reports confirm() before dismissing; the dismissal then triggers onDismiss and its
        // restore.
        if(id == R.id.dfd_btOk) {
            if(mOnClickedListener != null) {
                mOnClickedListener.confirm();
            }
            if(dialog != null) {
                dialog.dismiss();
            }
        }else if(id == R.id.dfd_btCancle) {
            // cancel() goes through onCancel and then onDismiss, so the listener hears cancel and
            // then dismiss.
            if(dialog != null) {
                dialog.cancel();
            }
        }
    }

    public void setCheckedListener(OnClickedListener listener) {
        this.mOnClickedListener = listener;
    }

    public interface OnClickedListener {
        void confirm();
        void cancel();
        void dismiss();
    }

    public Camera2ParamSettings getCamera2ParamSettings() {
        return this.mCamera2ParamSettings;
    }

    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(mCamera2Fragment != null) {
                // Fires for programmatic changes as well as user drags; the range is passed along
                // so manualFocus can scale the progress.
                mCamera2Fragment.manualFocus(progress, MAX_PROGRESS);
            }
        }

        @Override public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Returns early when the view or context is absent, leaving the inflated layout's own size.
     */
    private void fixDialogSize(View view) {
        if(view == null) {
            return;
        }
        Context context = getContext();
        if(context == null) {
            return;
        }

        Point screenSize = ComUtils.getScreenSize();
        Resources resources = context.getResources();
        int maxWidth = resources.getDimensionPixelSize(R.dimen.focus_distance_dialog_max_width);
        // Width is 4/5 of the screen capped by the dimen: a 1080 px screen gives 864, and with a
        // 600 px cap the dialog is 600 px wide.
        int allocatedWidth = 4*screenSize.x/5;
        int dialogWidth = allocatedWidth > maxWidth ? maxWidth : allocatedWidth;

        ViewGroup.LayoutParams viewLayoutParams = view.getLayoutParams();
        if(viewLayoutParams != null) {
            viewLayoutParams.width = dialogWidth;
            viewLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }else {
            // A root inflated with a null parent has no layout params, so new ones are created
            // here.
            viewLayoutParams = new ViewGroup.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        view.setLayoutParams(viewLayoutParams);

        //预览控制单元的宽高比为3:2
        View previewZone = view.findViewById(R.id.dfd_previewZone);
        ViewGroup.LayoutParams previewZoneLayoutParams = previewZone.getLayoutParams();
        int previewZoneUnitWidth = dialogWidth - view.getPaddingLeft() - view.getPaddingRight();
        if(previewZoneLayoutParams != null) {
            previewZoneLayoutParams.width = previewZoneUnitWidth;
            // The preview zone fills the inner width: 600 px minus 20 px padding on each side
            // gives 560 wide and 560*2/3 = 373 tall with integer division.
            previewZoneLayoutParams.height = previewZoneUnitWidth*2/3;
        }
        previewZone.setLayoutParams(previewZoneLayoutParams);
    }

    /**
     * Reads the open camera's lens minimum focus distance as the top of the seek bar scale; any
     * exception, including unboxing a missing characteristic, yields 0.
     */
    private float getMaxFocusDistance() {
        float focusDistance = 0.0f;
        CameraManager cameraManager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            focusDistance = cameraManager.getCameraCharacteristics(mCamera2ParamSettings.getOpenCameraId())
                    .get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        }catch (Exception e) {
            e.printStackTrace();
            focusDistance = 0;
        }
        return focusDistance;
    }
}
