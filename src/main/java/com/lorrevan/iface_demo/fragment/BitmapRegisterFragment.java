/*
 * Captures a still YUV frame from the camera preview, crops and rotates it, detects a face,
 * registers it into the face library and then opens a result screen. onCreate picks the camera and
 * fills the shared Camera2ParamSettings, which the texture callbacks later use to size a centred
 * save zone. A tap on the picture button runs captureYUVImage, then onCaptureYUV, saveTakePicture
 * and switchToShow, which does detection, optional liveness and registration in that order. The
 * liveness switch state lives in Config and also decides whether the liveness predictor is
 * initialized.
 */
package com.lorrevan.iface_demo.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.camera2.CameraDevice;
import android.media.Image;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorrevan.faceAPI.FaceAntiSpoofing;
import com.lorrevan.idatalib.camera2.Camera2Fragment;
import com.lorrevan.idatalib.camera2.Camera2ParamSettings;
import com.lorrevan.idatalib.common.ComUtils;
import com.lorrevan.idatalib.common.ImageUtils;
import com.lorrevan.idatalib.log.PrintLog;
import com.lorrevan.idatalib.widget.FaceRectView;
import com.lorrevan.idatalib.widget.MaskView;
import com.lorrevan.iface_demo.MainActivity;
import com.lorrevan.iface_demo.R;
import com.lorrevan.iface_demo.api_interface.FaceApi;
import com.lorrevan.iface_demo.api_interface.FaceSdkManager;
import com.lorrevan.iface_demo.api_interface.idata_face.IDataFace;
import com.lorrevan.iface_demo.common.Config;
import com.lorrevan.iface_demo.database.info.FaceLibInfo;
import com.lorrevan.iface_demo.facelib.FaceLibManager;

import java.util.List;

/**
 * Extends the camera base fragment, which calls back into the overrides below; the click listener
 * serves the three views wired in insertWorkLayout.
 */
public class BitmapRegisterFragment extends Camera2Fragment implements View.OnClickListener {

    private static final String TAG = "BitmapRegisterFragment";

    private FaceRectView          mFaceRectView;                    // 绘制人脸框控件
    private MaskView              maskView;                         // 显示提示文本的遮罩控件
    private MainActivity          mActivity;                        // 本fragment的父Activity
    private TextView              mTextView;                        // 活体检测
    /**
     * Id of the camera in use; null until switchCamera runs, and saveTakePicture compares it with
     * the two facing ids to pick a rotation.
     */
    private String                mCurCameraId = null;
    /**
     * Settings object taken from the base class in switchCamera; the texture callbacks write the
     * save-zone factors into it, so switchCamera must run before them.
     */
    private Camera2ParamSettings  mCameraSettings = null;
    /**
     * Used here for detection, face info, liveness and predictor setup; registration itself goes
     * through FaceLibManager instead.
     */
    private FaceApi               faceApi = new IDataFace();
    private TextView              mTakePicture;                       // 拍照注册控件
    /**
     * Filled from ComUtils in switchCamera; empty until then.
     */
    private String                mFacingBackCameraId = "";
    private String                mFacingFrontCameraId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cast assumes the host is MainActivity; this cached reference is later used to open the
        // result screen.
        mActivity = (MainActivity) getActivity();
        // Runs before any view exists, so the camera settings are ready before the texture
        // callbacks dereference them.
        switchCamera();
    }

    /**
     * 获取maskView并设置提示文本及其颜色、字号
     *
     * @param view
     * @param savedInstanceState
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The mask comes from the base class and may be null, hence the check before styling it.
        maskView = fetchValidRect();
        Resources resources = getResources();
        if (maskView != null && resources != null) {
            maskView.setPromptText(getString(R.string.prompt_info));
            maskView.setPrompTextColor(resources.getColor(R.color.white, null));
            maskView.setPromptTextPxSize(resources.getDimensionPixelSize(R.dimen.normal_font_size));
        }
    }

    @Override
    public void onAdjustTextureView(Size previewSize) {
        float zoneWidthFactor = 0.8f;
        // The height factor is scaled so the zone's pixel height equals its pixel width, giving a
        // square of side 0.8 × preview width: for 640×480 the width is 512 px, the factor
        // 640×0.8/480 ≈ 1.067, and 1.067×480 ≈ 512 px.
        float zoneHeightFactor = previewSize.getWidth() * zoneWidthFactor / previewSize.getHeight();
        mCameraSettings.setPreviewValidSaveZoneWidth(zoneWidthFactor);
        mCameraSettings.setPreviewValidSaveZoneHeight(zoneHeightFactor);
        super.onAdjustTextureView(previewSize);

        // The face frame overlay is resized to the preview dimensions after the base class has
        // handled the new size.
        adjustViewBound(mFaceRectView, previewSize.getWidth(), previewSize.getHeight());
    }

    @Override
    public void onTextureViewNotChanged(Size previewSize) {
        float zoneWidthFactor = 0.8f;
        // Same square zone as in onAdjustTextureView, recomputed when the texture view keeps its
        // size.
        float zoneHeightFactor = previewSize.getWidth() * zoneWidthFactor / previewSize.getHeight();
        mCameraSettings.setPreviewValidSaveZoneWidth(zoneWidthFactor);
        mCameraSettings.setPreviewValidSaveZoneHeight(zoneHeightFactor);
        super.onTextureViewNotChanged(previewSize);

        adjustViewBound(mFaceRectView, previewSize.getWidth(), previewSize.getHeight());
    }


    @Override
    public void onPause() {
        super.onPause();
        // The camera preview is stopped whenever the fragment leaves the foreground.
        stopPreview();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCameraOpened(CameraDevice camera, String cameraId) {
        super.onCameraOpened(camera, cameraId);
    }

    @Override
    public void onCameraSessionReady() {
        super.onCameraSessionReady();
    }

    @Override
    public void onCameraOpenedError(CameraDevice camera, int error) {
        super.onCameraOpenedError(camera, error);
    }

    @Override
    public void onCameraClosed() {
        super.onCameraClosed();
    }

    @Override
    public void onCameraError(Exception exception) {
        super.onCameraError(exception);
    }

    @Override
    protected View insertWorkLayout(LayoutInflater inflater,
                                    ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root; the returned view is handed back to the base class.
        View view = inflater.inflate(R.layout.fragment_face, null);

        mTextView = view.findViewById(R.id.btCheckLiveness);
        mTextView.setOnClickListener(this);
        // Reapplies the stored liveness setting without a prompt, which also initializes or
        // releases the liveness predictor to match it.
        setAliveSwitch(Config.getLiveness(), false);

        TextView tvTitle = view.findViewById(R.id.funcTitle);
        FaceSdkManager faceSdkManager = FaceSdkManager.getInstance();
        // The title shows the SDK name of the face API currently chosen in FaceSdkManager, if one
        // is set.
        if (faceSdkManager.getCurFaceApi() != null) {
            tvTitle.setText(faceSdkManager.getCurFaceApi().getSdkName());
        }

        TextView tvExit = view.findViewById(R.id.btExit);
        tvExit.setOnClickListener(this);

        mFaceRectView = view.findViewById(R.id.faceRect);

        mTakePicture = view.findViewById(R.id.takePicture);
        mTakePicture.setOnClickListener(this);

        return view;
    }

    /**
     * 控件点击处理
     * btExit 退出按钮
     * btCheckLiveness 活体检测
     * takePicture 拍照
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btExit:
                finish();
                break;
            case R.id.btCheckLiveness:
                // Toggles the stored flag and shows the new state in the mask.
                setAliveSwitch(!Config.getLiveness(), true);
                break;
            case R.id.takePicture:
                // Starts a still capture; the frame arrives later in onCaptureYUV.
                captureYUVImage();
                break;
        }
    }

    /**
     * Message codes for mHandler; MSG_SWITCH_FRAGMENT expects a Fragment and MSG_SHOW_TOAST a
     * String in msg.obj.
     */
    final private int MSG_SWITCH_FRAGMENT = 0;
    final private int MSG_START_PREVIEW_CAPTURE = 2;
    final private int MSG_SHOW_TOAST = 3;
    /**
     * Bound to the main looper, so work sent here, such as restarting the preview, runs on the UI
     * thread whichever thread sends it.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SWITCH_FRAGMENT:
                    // The activity is read again because the fragment may be detached by the time
                    // the message runs.
                    MainActivity activity = (MainActivity) getActivity();
                    if (activity != null) {
                        activity.switchFragment((Fragment)msg.obj, true);
                    }
                    break;

                case MSG_START_PREVIEW_CAPTURE:
                    startPreviewCaptureSession();
                    break;

                case MSG_SHOW_TOAST:
                    String toast = (String) msg.obj;
                    showShortToast(toast);
                    break;
            }
        }
    };

    /**
     * 退出这幅界面
     */
    private void finish() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // Closing is delegated to the activity's popupFragment; nothing happens if the
            // fragment is detached.
            activity.popupFragment();
        }
    }

    @Override
    protected void captureYUVImage() {
        super.captureYUVImage();
    }

    @Override
    public void onCaptureYUV(Image image) {
        super.onCaptureYUV(image);
        // Processed after the base class has handled the frame.
        saveTakePicture(image);
    }

    /**
     * 把拍照数据转换成图片，截取有效区域并按摄像头旋转后用于注册
     * 如果转换失败，用mHandler重启预览模式
     */
    private void saveTakePicture(Image image) {
        Bitmap bitmap = ImageUtils.convertYUV_420_888ToBitmap(image);
        if (bitmap != null) {
            // Cropped to the preview save zone set in the texture callbacks.
            Bitmap rawValidBitmap = getRawPreviewValidBitmap(bitmap);
            Bitmap rotateValidBitmap = rawValidBitmap;
            // Back camera frames turn 90°, front camera frames 270°; any other id leaves the crop
            // unrotated.
            if (mCurCameraId.equals(mFacingBackCameraId)) {
                rotateValidBitmap = ImageUtils.rotateBitmap(rawValidBitmap, 90);
            } else if (mCurCameraId.equals(mFacingFrontCameraId)) {
                rotateValidBitmap = ImageUtils.rotateBitmap(rawValidBitmap, 270);
            }

            switchToShow(rotateValidBitmap);

            // Recycled right away because switchToShow finishes detection and registration
            // synchronously and passes only the id and face info onward, not the bitmap.
            rotateValidBitmap.recycle();
        } else {
            // With no bitmap the capture is abandoned and the preview capture session is restarted
            // on the main thread.
            mHandler.sendEmptyMessage(MSG_START_PREVIEW_CAPTURE);
        }
    }

    /**
     * 检测图片中的人脸并注册，成功后跳转到注册结果界面
     */
    private void switchToShow(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        // Rotation 0 is passed because the bitmap is already upright; every later call uses the
        // same value and the first rectangle.
        List<Rect> faceRectList = faceApi.faceDetectB(bitmap, 0);
        // A null list ends the attempt without any prompt.
        if (faceRectList == null) {
            return;
        }
        /**若未检测到人脸 提示*/
        if (faceRectList.get(0).top == 2 && faceRectList.get(0).bottom == 2 && faceRectList.get(0).left == 2 && faceRectList.get(0).right == 2) {
            // A first rectangle whose four sides all equal 2 is the no-face case; only a prompt is
            // shown and nothing is registered.
            if (isAdded() && maskView != null) {
                maskView.setPromptText(getResources().getString(R.string.no_face_detect));
                maskView.postInvalidate();
            }
            return;
        }

        /**若人脸模糊度过大 提示*/
        if (faceRectList.get(0).top == 1 && faceRectList.get(0).bottom == 1 && faceRectList.get(0).left == 1 && faceRectList.get(0).right == 1) {
            // A first rectangle whose four sides all equal 1 is the blurry-photo case, handled the
            // same way.
            if (isAdded() && maskView != null) {
                maskView.setPromptText(getResources().getString(R.string.photo_not_clear));
                maskView.postInvalidate();
            }
            return;
        }

        // 人脸检测成功，进行注册
        if (isAdded() && maskView != null) {
            // The mask shows that registration is under way before face info, liveness and
            // registration run.
            maskView.setPromptText(getResources().getString(R.string.register_face));
            maskView.postInvalidate();
        }

        // Face info is extracted before liveness and is only attached to the result screen, never
        // stored here.
        FaceLibInfo faceLibInfo = faceApi.getFaceLibInfo(bitmap, 0, faceRectList.get(0));

        /**开启活体检测*/
        if (Config.getLiveness()) {
            // The result is compared with the ordinal of a FaceAntiSpoofing.Status value.
            int liveness_ret = faceApi.liveDetectBitmap(bitmap, 0, faceRectList.get(0));
            // Only REAL counts as live; SPOOF, FUZZY, DETECTING and -1 are liveness failures.
            if (liveness_ret == FaceAntiSpoofing.Status.REAL.ordinal()) {
                if (isAdded() && maskView != null) {
                    maskView.setPromptText(getResources().getString(R.string.success_live_test));
                    maskView.postInvalidate();
                }
                // 注册成功后显示注册结果
                long id = FaceLibManager.getInstance().registerFaceB(bitmap, 0, faceRectList.get(0));
                // A positive id marks success and is passed to setRegisterTime; zero or less
                // leaves the user here with the success prompt still shown.
                if (id > 0) {
                    RegShowFragment regShowFragment = new RegShowFragment();
                    regShowFragment.setRegisterTime(id);
                    if (faceLibInfo != null) {
                        regShowFragment.setFaceLibInfo(faceLibInfo);
                    }
                    // Uses the activity cached in onCreate rather than calling getActivity()
                    // again.
                    MainActivity activity = this.mActivity;
                    if (activity != null) {
                        activity.switchFragment(regShowFragment, true);
                    }
                }
            } else {
                if (isAdded() && maskView != null) {
                    // On a failed liveness check nothing is registered.
                    maskView.setPromptText(getResources().getString(R.string.fail_lives_test));
                    maskView.postInvalidate();
                }
            }
        } else {
            /**进行注册*/
            long id = FaceLibManager.getInstance().registerFaceB(bitmap, 0, faceRectList.get(0));
            // Without liveness, registration follows detection directly, with the same success
            // handling as the live branch.
            if (id > 0) {
                RegShowFragment regShowFragment = new RegShowFragment();
                regShowFragment.setRegisterTime(id);
                if (faceLibInfo != null) {
                    regShowFragment.setFaceLibInfo(faceLibInfo);
                }
                MainActivity activity = this.mActivity;
                if (activity != null) {
                    activity.switchFragment(regShowFragment, true);
                }
            }
        }
    }

    /**
     * 设置活体检测开关，并按需显示提示文本
     *
     * @param bChecked
     */
    private void setAliveSwitch(boolean bChecked, boolean bShow) {
        // Stored first, so switchToShow reads the new state on the next capture.
        Config.setLiveness(bChecked);
        String strTip = "";
        if (bChecked) {
            mTextView.setBackground(getResources().getDrawable(R.drawable.open_live));
            // The predictor is set up on enable and released on disable, so it stays loaded only
            // while liveness is on.
            faceApi.initFaceLivenessPredictor();
            strTip = "已开启活体检测";
        } else {
            mTextView.setBackground(getResources().getDrawable(R.drawable.close_live));
            faceApi.uninitFaceLivenessPredictor();
            strTip = "已关闭活体检测";
        }

        // The prompt appears only for user toggles; the call from insertWorkLayout passes false.
        if (bShow && maskView != null) {
            /**提示当前活体检测开启状态*/
            maskView.setPromptText(strTip);
            // invalidate rather than postInvalidate, since this runs from a click on the UI
            // thread.
            maskView.invalidate();
        }
    }

    /**
     * 根据配置选择摄像头并设置摄像头参数
     */
    private void switchCamera() {
        // Any running capture session is stopped before the camera ids change.
        stopPreviewCaptureSession();
        PrintLog.i(TAG, "switchCamera");
        mFacingBackCameraId = ComUtils.getFacingBackCameraId();
        mFacingFrontCameraId = ComUtils.getFacingFrontCameraId();

        // A non-empty current id means a camera was chosen before, so its preview is stopped
        // first.
        boolean isSettingCurrentCameraId = !TextUtils.isEmpty(mCurCameraId);
        if (isSettingCurrentCameraId) {
            stopPreview();
            PrintLog.i(TAG, "stopPreview");
        }

        // The first call picks the back camera; later calls toggle between back and front.
        if (!isSettingCurrentCameraId) {
            mCurCameraId = mFacingBackCameraId;
        } else {
            if (mCurCameraId.equals(mFacingBackCameraId)) {
                mCurCameraId = mFacingFrontCameraId;
            } else {
                mCurCameraId = mFacingBackCameraId;
            }
        }

        /**获取摄像头参数设置对象*/
        mCameraSettings = getCamera2ParamSettings();

        // The configured choice then sets the final id: 0 selects the back camera and any other
        // value the front one, for both the open and the setting ids.
        if (Config.getSwitchCamera() == 0) {
            mCurCameraId = ComUtils.getFacingBackCameraId();
            mCameraSettings.setOpenCameraId(mCurCameraId);
            mCameraSettings.setSettingCameraId(ComUtils.getFacingBackCameraId());
        } else {
            mCurCameraId = ComUtils.getFacingFrontCameraId();
            mCameraSettings.setOpenCameraId(mCurCameraId);
            mCameraSettings.setSettingCameraId(ComUtils.getFacingFrontCameraId());
        }

        // Auto-focus work mode is set on every call.
        mCameraSettings.setCameraWorkMode(Camera2ParamSettings.WORK_MODE_AUTO_FOCUS);
    }
}
