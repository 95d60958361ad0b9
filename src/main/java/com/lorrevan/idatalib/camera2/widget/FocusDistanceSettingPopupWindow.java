/*
 * Shows a focus-distance seek bar in a popup window over a parent view and forwards each progress
 * change to a Camera2Fragment's manualFocus, scaled by the bar's current maximum. Callers set the
 * range, position and top or bottom placement through setMax, setProgress and setGravity, then
 * call show().
 */
package com.lorrevan.idatalib.camera2.widget;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.lorrevan.idatalib.R;
import com.lorrevan.idatalib.camera2.Camera2Fragment;
import com.lorrevan.idatalib.common.ComUtils;

public class FocusDistanceSettingPopupWindow extends PopupWindow implements SeekBar.OnSeekBarChangeListener {

    public static final int GRAVITY_TOP_CENTER = 0;
    public static final int GRAVITY_BOTTOM_CENTER = 1;

    private Context mContext = null;
    private SeekBar mSeekbar = null;
    private View mParentView = null;
    private Camera2Fragment mCamera2Fragment = null;
    private int mGravity = GRAVITY_BOTTOM_CENTER;
    /**
     * The content's natural height, measured once in the constructor; show() uses it to lift a
     * bottom-placed window.
     */
    private int mWindowHeight = 0;

    public FocusDistanceSettingPopupWindow(Context context, View parentView, Camera2Fragment camera2Fragment) {
        super(context);
        this.mContext = context;
        this.mParentView = parentView;
        this.mCamera2Fragment = camera2Fragment;

        View view = LayoutInflater.from(context).inflate(R.layout.popup_window_focus_distance, null);
        mSeekbar = view.findViewById(R.id.pwfd_seekbar);
        mSeekbar.setOnSeekBarChangeListener(this);


        setBackgroundDrawable(null);
        // Width is 5/6 of the screen, e.g. 900 px on a 1080 px screen.
        setWidth(ComUtils.getScreenSize().x*5/6);
        setContentView(view);
        setFocusable(true);

        //获得高度
        view.measure(0, 0);
        mWindowHeight = view.getMeasuredHeight();

    }


    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(mCamera2Fragment != null) {
            // The scale follows whatever setMax last set; with a null fragment, moves do nothing.
            mCamera2Fragment.manualFocus(progress, seekBar.getMax());
        }
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * A changed value also triggers onProgressChanged, which refocuses the preview.
     */
    public void setProgress(int progress) {
        if(mSeekbar != null) {
            mSeekbar.setProgress(progress);
        }
    }

    public void setMax(int max) {
        if(mSeekbar != null) {
            mSeekbar.setMax(max);
        }
    }

    /**
     *
     * @param style GRAVITY_TOP_CENTER 或 GRAVITY_BOTTOM_CENTER
     */
    public void setGravity(int style) {
        // show() treats any value other than GRAVITY_BOTTOM_CENTER as top placement.
        this.mGravity = style;
    }

    //获取镜头最小对焦距离
    private float getMaxFocusDistance() {
        // Reads the open camera's lens minimum focus distance; any exception, including unboxing a
        // missing characteristic, yields 0.
        float focusDistance = 0.0f;
        CameraManager cameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        try {
            focusDistance = cameraManager.getCameraCharacteristics(mCamera2Fragment.getCamera2ParamSettings().getOpenCameraId())
                    .get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        }catch (Exception e) {
            e.printStackTrace();
            focusDistance = 0;
        }
        return focusDistance;
    }

    public void show() {
        int anchorLocation = mGravity == GRAVITY_BOTTOM_CENTER ? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL :
                             Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        int marginY = mContext.getResources().getDimensionPixelOffset(R.dimen.DP_20);
        // With bottom gravity the y offset raises the window from the bottom edge, so it sits its
        // own height plus the DP_20 margin above it.
        if(mGravity == GRAVITY_BOTTOM_CENTER) {
            marginY += mWindowHeight;
        }

        // Without a parent view, show() does nothing.
        if(mParentView != null) {
            showAtLocation(mParentView, anchorLocation, 0, marginY);
        }
    }

}
