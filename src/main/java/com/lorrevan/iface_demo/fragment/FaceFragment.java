/*
 * Recognises faces from the camera preview, one frame after another. Once the capture session is
 * ready, capturePreview asks the base camera class for a YUV frame, onCaptureYUV converts it to
 * NV21, and detectFace works on it on a computation thread. detectFace finds face rects, can test
 * liveness, and draws the rects on mFaceRectView through an RxJava observer on the main thread. It
 * then takes a feature from the largest face and searches the face library. Paths that do not end
 * in a match ask for the next frame; a match stops the capture session and passes the best result
 * to RecShowFragment through mHandler.
 */
package com.lorrevan.iface_demo.fragment;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraDevice;
import android.media.Image;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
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
import com.lorrevan.idatalib.common.ObserverExt;
import com.lorrevan.idatalib.log.PrintLibLog;
import com.lorrevan.idatalib.log.PrintLog;
import com.lorrevan.idatalib.widget.FaceRectView;
import com.lorrevan.idatalib.widget.MaskView;
import com.lorrevan.iface_demo.MainActivity;
import com.lorrevan.iface_demo.R;
import com.lorrevan.iface_demo.api_interface.FaceApi;
import com.lorrevan.iface_demo.api_interface.FaceSdkManager;
import com.lorrevan.iface_demo.api_interface.idata_face.IDataFace;
import com.lorrevan.iface_demo.common.Config;
import com.lorrevan.iface_demo.facelib.FaceInfoDetail;
import com.lorrevan.iface_demo.facelib.FaceLibManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FaceFragment extends Camera2Fragment implements View.OnClickListener {
    private static final String TAG = "FaceFragment";
    private static final String TAGTIME = "iFaceTimeLog";
    /* 相机的工作模式：识别/注册 */
    /**识别模式*/
    public static final int MODE_RECOGNIZE = 0;
    /**注册模式*/
    public static final int MODE_REGISTER = 1;
    /**
     * Only MODE_RECOGNIZE frames are processed; setWorkMode changes this, and onCaptureYUV reads
     * it on the next frame.
     */
    private int mWorkMode = MODE_RECOGNIZE;
    private TextView mTextView;
    private MaskView maskView;
    private FaceRectView mFaceRectView;
    /**
     * Null until switchCamera first runs; switchCamera uses its emptiness to tell a first open
     * from a reopen.
     */
    private String mCurCameraId = null;
    /**
     * Assigned only in switchCamera; the texture view callbacks and detectFace use it without a
     * null check.
     */
    private Camera2ParamSettings mCameraSettings = null;
    private FaceApi faceApi = new IDataFace();
    /**
     * Volatile because the camera callbacks write it and detectFace reads and clears it on a
     * computation thread; capturePreview requests a frame only while it is true.
     */
    private volatile boolean mRecognizing = false;
    /**
     * Set each time the camera opens; on a match it is the start point of the logged total time.
     */
    private Date mStartOpenCamera;
    private Date mEndPauseCamera;
    /**
     * Message codes handled by mHandler below.
     */
    private final int MSG_SWITCH_FRAGMENT = 0;
    private final int MSG_NOT_FIND_FACE = 1;
    private final int MSG_LIVE_TEST = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Chooses the camera id and settings when the fragment is created, so mCameraSettings
        // exists before the texture view callbacks use it.
        switchCamera();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The mask that shows prompt text over the preview may be null, so it is checked here and
        // at every later use.
        maskView = fetchValidRect();
        Resources res = getResources();
        if(maskView != null && res != null) {
            maskView.setPromptText(getString(R.string.prompt_info));
            maskView.setPrompTextColor(res.getColor(R.color.white, null));
            maskView.setPromptTextPxSize(res.getDimensionPixelSize(R.dimen.normal_font_size));
        }
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause, so a frame still inside detectFace does not request
        // another through capturePreview.
        mRecognizing = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mRecognizing = false;
        // A pending switch to the result fragment is dropped, so the activity is not switched
        // after this fragment is destroyed.
        mHandler.removeMessages(MSG_SWITCH_FRAGMENT);
    }

    @Override
    public void onCameraOpened(CameraDevice camera, String cameraId) {
        super.onCameraOpened(camera, cameraId);
        mStartOpenCamera = new Date();
    }

    @Override
    public void onCameraSessionReady() {
        super.onCameraSessionReady();
        // The flag must be set before capturePreview, which requests a frame only when it is true;
        // this call starts the frame loop.
        mRecognizing = true;
        capturePreview();
    }

    @Override
    public void onCameraOpenedError(CameraDevice camera, int error) {
        super.onCameraOpenedError(camera, error);
        // Open, disconnect, close and error callbacks all clear the flag, so no further frames are
        // requested.
        mRecognizing = false;
    }

    @Override
    public void onCameraDisconnected(CameraDevice camera) {
        super.onCameraDisconnected(camera);
        mRecognizing = false;
    }

    @Override
    public void onCameraClosed() {
        super.onCameraClosed();
        mRecognizing = false;
    }

    @Override
    public void onCameraError(Exception error) {
        super.onCameraError(error);
        mRecognizing = false;
    }

    @Override
    public void onCaptureYUV(Image image) {
        super.onCaptureYUV(image);
        // In register mode, or once the flag is cleared, the frame is dropped and no next frame is
        // requested, so the loop stops here.
        if(mRecognizing && mWorkMode == MODE_RECOGNIZE) {
            try {
                detectFace(ImageUtils.convertYUV_420_888ToNV21(image), image.getWidth(), image.getHeight());
            } catch (IllegalStateException e) {
                Log.e(TAG, "onCaptureYUV IllegalStateException");
                // A frame that cannot be converted asks for the next one, so the loop goes on.
                capturePreview();
            }
        }
    }

    @Override
    public void onCaptureYUVError(Exception error) {
        super.onCaptureYUVError(error);
        // A failed capture asks for another frame; capturePreview still checks the flag first.
        capturePreview();
    }

    @Override
    protected View insertWorkLayout(final LayoutInflater inflated, final ViewGroup container, final Bundle savedInstanceState) {
        // inflate app fragment layout
        View mainView = inflated.inflate(R.layout.fragment_face, null);
        mTextView = mainView.findViewById(R.id.btCheckLiveness);
        mTextView.setOnClickListener(this);
        // Applies the stored liveness setting without a prompt; this also initialises or releases
        // the liveness predictor.
        setAliveSwitch(Config.getLiveness(), false);

        TextView functionTitle = mainView.findViewById(R.id.funcTitle);
        FaceSdkManager faceSdkManager = FaceSdkManager.getInstance();
        if(faceSdkManager.getCurFaceApi() != null) {
            // Shows the name of the current SDK; with no current API the title keeps its layout
            // text.
            functionTitle.setText(faceSdkManager.getCurFaceApi().getSdkName());
        }

        TextView exitBtn = mainView.findViewById(R.id.btExit);
        exitBtn.setOnClickListener(this);
        TextView takePhotoBtn = mainView.findViewById(R.id.takePicture);
        takePhotoBtn.setVisibility(View.GONE);

        mFaceRectView = mainView.findViewById(R.id.faceRect);

        return mainView;
    }

    @Override
    public void onAdjustTextureView(Size previewSize) {
        // The save zone is 0.8 of the width, and its height is 0.8 × preview width / preview
        // height; for a 1280x720 preview that is 1024 / 720 ≈ 1.42. It is set before the base
        // call, so that call runs with the updated zone.
        float width = previewSize.getWidth() * 0.8F;
        float height = width / previewSize.getHeight();
        mCameraSettings.setPreviewValidSaveZoneWidth(0.8F);
        mCameraSettings.setPreviewValidSaveZoneHeight(height);

        super.onAdjustTextureView(previewSize);

        // Sizes the face rect overlay to the preview, so the mapped rects in detectFace line up
        // with the picture.
        adjustViewBound(mFaceRectView, previewSize.getWidth(), previewSize.getHeight());
    }

    @Override
    public void onTextureViewNotChanged(Size previewSize) {
        // Same save-zone computation as onAdjustTextureView, for the case where the view size did
        // not change.
        float width = previewSize.getWidth() * 0.8F;
        float height = width / previewSize.getHeight();
        mCameraSettings.setPreviewValidSaveZoneWidth(0.8F);
        mCameraSettings.setPreviewValidSaveZoneHeight(height);

        super.onTextureViewNotChanged(previewSize);

        adjustViewBound(mFaceRectView, previewSize.getWidth(), previewSize.getHeight());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btCheckLiveness:
                // The new state is the opposite of the stored setting, not of the button's look.
                boolean isAliveEnable = !Config.getLiveness();
                setAliveSwitch(isAliveEnable, true);
                break;
            case R.id.btExit:
                finish();
                break;
        }
    }

    /**
     * 设置活体检测开启/关闭
     * @param enable true:开启。false:关闭
     * @param bToast true:显示提示文字。false:不显示提示文字
     */
    private void setAliveSwitch(boolean enable, boolean bToast) {
        String toastText = "";
        // Stored first, so the Config.getLiveness check in detectFace uses the new value from the
        // next frame on.
        Config.setLiveness(enable);
        if(enable) {
            mTextView.setBackground(getResources().getDrawable(R.drawable.open_live));
            // The predictor is initialised here before detectFace can call liveDetect; turning
            // liveness off releases it.
            faceApi.initFaceLivenessPredictor();
            toastText = "已开启活体检测";
        } else {
            mTextView.setBackground(getResources().getDrawable(R.drawable.close_live));
            faceApi.uninitFaceLivenessPredictor();
            toastText = "已关闭活体检测";
        }
        // The prompt is shown only for a user toggle, not when the layout is built.
        if(bToast && maskView != null) {
            maskView.setPromptText(toastText);
            maskView.invalidate();
        }
    }

    private void finish() {
        // The host is cast to MainActivity; when detached, getActivity gives null and nothing
        // happens.
        MainActivity activity = (MainActivity) getActivity();
        if (null != activity) {
            activity.popupFragment();
        }
    }

    private void switchCamera() {
        // Capture stops and the flag is cleared before a camera is chosen, so no frame is
        // requested while settings change.
        stopPreviewCaptureSession();
        mRecognizing = false;
        PrintLog.i(TAG, "switchCamera");
        String backCameraId = ComUtils.getFacingBackCameraId();
        String frontCameraId = ComUtils.getFacingFrontCameraId();

        // An empty id means the first call, which takes the back camera; later calls toggle
        // between back and front.
        boolean bReopen = !TextUtils.isEmpty(mCurCameraId);
        if(bReopen) {
            stopPreview();
            PrintLog.i(TAG, "stopPreview");
        }

        if(!bReopen) {
            mCurCameraId = backCameraId;
        } else if(mCurCameraId.equals(backCameraId)){
            mCurCameraId = frontCameraId;
        } else {
            mCurCameraId = backCameraId;
        }
        // Whatever the toggle chose, the id is then replaced from Config.getSwitchCamera(): 0
        // gives the back camera and any other value the front one, and the open id and the setting
        // id are both set to it.
        mCameraSettings = getCamera2ParamSettings();
        // 设置开启摄像头ID，并指定接收<相机ID>有效数据
        if(Config.getSwitchCamera() == 0) {
            mCurCameraId = ComUtils.getFacingBackCameraId();
            mCameraSettings.setOpenCameraId(mCurCameraId);
            mCameraSettings.setSettingCameraId(ComUtils.getFacingBackCameraId());
        } else {
            mCurCameraId = ComUtils.getFacingFrontCameraId();
            mCameraSettings.setOpenCameraId(mCurCameraId);
            mCameraSettings.setSettingCameraId(ComUtils.getFacingFrontCameraId());
        }
        // 设置工作模式
        mCameraSettings.setCameraWorkMode(Camera2ParamSettings.WORK_MODE_AUTO_FOCUS);
    }

    public void setWorkMode(int mode) {
        this.mWorkMode = mode;
    }

    /**
     * Bound to the looper of the thread that creates the fragment; the worker thread and the
     * search callback post here to show toasts, prompts and the result fragment.
     */
    Handler mHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_LIVE_TEST:
                    showShortToast((String) msg.obj);
                    break;
                case MSG_NOT_FIND_FACE:
                    // Sent with a 5 s delay after a library miss, and removed when a match is
                    // found.
                    if(isAdded() && maskView != null) {
                        maskView.setPromptText(getString(R.string.no_register));
                        maskView.invalidate();
                    }
                    break;
                case MSG_SWITCH_FRAGMENT:
                    MainActivity activity = (MainActivity) getActivity();
                    if (null != activity) {
                        activity.switchFragment((Fragment) msg.obj, true);
                    }
                    break;
            }
        }
    };

    private void detectFace(byte[] data, int width, int height) {
        // observeOn delivers these callbacks on the main thread, so they can touch mFaceRectView
        // directly.
        ObserverExt observer = new ObserverExt() {
            @Override
            public void onSubscribe(Disposable d) {
                super.onSubscribe(d);
                // Registered with addObserver here, and removed with removeObserver in onError and
                // onComplete.
                addObserver(this);
            }

            @Override
            public void onNext(Object result) {
                super.onNext(result);

                // The "clear" string means no rects were found; otherwise the value is the
                // drawKeyPoint list of mapped rects.
                if(result instanceof String) {
                    mFaceRectView.clearFaceInfo();
                } else {
                    mFaceRectView.drawRealtimeFaceInfo((List<FaceRectView.DrawInfo>) result);
                }
            }

            @Override
            public void onError(Throwable t) {
                PrintLibLog.i(TAG, "onError");
                super.onError(t);
                t.printStackTrace();
                removeObserver(this);
                // Observable.create passes any exception thrown in the detection block to onError,
                // so a failed frame still asks for the next one.
                capturePreview();
            }

            @Override
            public void onComplete() {
                super.onComplete();
                removeObserver(this);
                // End of this frame's work; a match sets its own end point for the time logs.
                mEndPauseCamera = new Date();
            }
        };
        Observable.create((ObservableOnSubscribe<Object>) emitter -> {
            PrintLog.i(TAG, "detectFace");
            // A disposed subscription clears the flag, which ends the frame loop.
            if(emitter.isDisposed()) {
                mRecognizing = false;
                return;
            }
            // 为了保证画面的方向正确
            int faceAngle;
            // The back camera uses 90 and any other camera 270; this rotation is passed to every
            // SDK call for the frame.
            if(mCameraSettings.getOpenCameraId().equals(ComUtils.getFacingBackCameraId())) {
                faceAngle = 90;
            } else {
                faceAngle = 270;
            }
            Date dateFaceDetect = new Date();
            List<Rect> faceRect = faceApi.faceDetect(data, width, height, faceAngle);
            // The first rect is checked as a status: all four sides equal to 2 gives the no-faces
            // prompt and all equal to 1 the not-clear prompt. Both then request the next frame and
            // return without emitting. postInvalidate is used because this runs on the worker
            // thread.
            if(faceRect.get(0).left == 2 && faceRect.get(0).top == 2 && faceRect.get(0).right == 2 && faceRect.get(0).bottom == 2) {
                if(isAdded() && maskView != null) {
                    maskView.setPromptText(getString(R.string.no_faces_detect));
                    maskView.postInvalidate();
                }
                capturePreview();
                return;
            } else if(faceRect.get(0).left == 1 && faceRect.get(0).top == 1 && faceRect.get(0).right == 1 && faceRect.get(0).bottom == 1) {
                if(isAdded() && maskView != null) {
                    maskView.setPromptText(getString(R.string.detect_not_clear));
                    maskView.postInvalidate();
                }
                capturePreview();
                return;
            }
            PrintLog.i(TAGTIME, "faceDetectTime = " + (float) (new Date().getTime() - dateFaceDetect.getTime()));
            Rect faceInfoMax = null;
            if(faceRect != null && faceRect.size() > 0) {
                if(Config.getLiveness()) {
                    Date dateLiveDetect = new Date();
                    // Liveness is tested on the first detected rect only. Only REAL passes; any
                    // other status, or -1, is a failure.
                    int liveness = faceApi.liveDetect(data, width, height, faceAngle, faceRect.get(0));
                    PrintLog.i(TAGTIME, "liveDetectTime = " + (float) (new Date().getTime() - dateLiveDetect.getTime()));
                    if(liveness != FaceAntiSpoofing.Status.REAL.ordinal()) {
                        PrintLog.i(TAG, "Liveness Fail");
                        if(isAdded() && maskView != null) {
                            maskView.setPromptText(getString(R.string.fail_live_test));
                            maskView.postInvalidate();
                        }
                        capturePreview();
                        return;
                    } else {
                        if(isAdded()) {
                            // The success toast goes through mHandler, because this code runs on
                            // the worker thread.
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_LIVE_TEST, getString(R.string.live_test_success)));
                        }
                        // 活体检测通过，计算人脸框（结果未使用）
                        List<FaceRectView.DrawInfo> liveKeyPoint = new ArrayList<>();
                        Rect liveFaceMax = faceRect.get(0);
                        for (int i = 0; i < faceRect.size(); i++) {
                            Rect rect = faceRect.get(i);
                            if(i > 0) {
                                if(((rect.right - rect.left) * (rect.bottom - rect.top)) > ((liveFaceMax.right - liveFaceMax.left) * (liveFaceMax.bottom - liveFaceMax.top))) {
                                    liveFaceMax = rect;
                                }
                            }
                            List<Point> bound = new ArrayList<>();
                            int left = rect.left, top = rect.top, right = rect.right, bottom = rect.bottom;
                            if(faceAngle == 270) {
                                left = height - rect.right;
                                right = height - rect.left;
                            }
                            int previewScreenWidth = mFaceRectView.getWidth(), previewScreenHeight = mFaceRectView.getHeight();
                            float ratioWidth = previewScreenWidth * 1.0F / height, ratioHeight = previewScreenHeight * 1.0F / width;
                            int l = (int) (left * ratioWidth), t = (int) (top * ratioHeight);
                            int r = (int) (right * ratioWidth), b = (int) (bottom * ratioHeight);
                            bound.add(new Point(l, t));
                            bound.add(new Point(r, t));
                            bound.add(new Point(r, b));
                            bound.add(new Point(l, b));
                            liveKeyPoint.add(new FaceRectView.DrawInfo(bound, Color.RED));

                            if(isAdded() && maskView != null) {
                                maskView.setPromptText(getString(R.string.detect_face));
                                maskView.postInvalidate();
                            }
                        }
                    }
                }

                List<FaceRectView.DrawInfo> drawKeyPoint = new ArrayList<>();
                PrintLog.i(TAG, "find face rect");
                // Keeps the rect with the largest area, and on a tie the earlier one wins.
                // Example: 100x120 = 12000 against 110x110 = 12100, so the second rect is kept.
                faceInfoMax = faceRect.get(0);
                for (int i = 0; i < faceRect.size(); i++) {
                    Rect rect = faceRect.get(i);
                    // 计算出最大人脸
                    if(i > 0) {
                        if(((rect.right - rect.left) * (rect.bottom - rect.top)) > ((faceInfoMax.right - faceInfoMax.left) * (faceInfoMax.bottom - faceInfoMax.top))) {
                            faceInfoMax = rect;
                        }
                    }
                    // 人脸框映射到预览界面
                    List<Point> bound = new ArrayList<>();
                    int left = rect.left, top = rect.top, right = rect.right, bottom = rect.bottom;
                    // For the front camera (270), x is mirrored across the rotated width, which is
                    // the frame height. Example: height 480, left 100, right 200 gives left 280,
                    // right 380.
                    if(faceAngle == 270) {
                        left = height - rect.right;
                        right = height - rect.left;
                    }
                    int previewScreenWidth = mFaceRectView.getWidth(), previewScreenHeight = mFaceRectView.getHeight();
                    // The frame is rotated, so screen x spans the frame height and screen y spans
                    // the frame width. Example: a 1080x1920 view and a 1280x720 frame give
                    // ratioWidth 1080/720 = 1.5 and ratioHeight 1920/1280 = 1.5, so left 280 maps
                    // to 420.
                    float ratioWidth = previewScreenWidth * 1.0F / height, ratioHeight = previewScreenHeight * 1.0F / width;
                    int l = (int) (left * ratioWidth), t = (int) (top * ratioHeight);
                    int r = (int) (right * ratioWidth), b = (int) (bottom * ratioHeight);
                    bound.add(new Point(l, t));
                    bound.add(new Point(r, t));
                    bound.add(new Point(r, b));
                    bound.add(new Point(l, b));
                    // The four corners run clockwise from the top-left and are drawn in red.
                    drawKeyPoint.add(new FaceRectView.DrawInfo(bound, Color.RED));

                    if(isAdded() && maskView != null) {
                        maskView.setPromptText(getString(R.string.detect_face));
                        maskView.postInvalidate();
                    }
                }
                // The list goes to onNext on the main thread; if the subscription is already
                // disposed, the flag is cleared instead.
                if(!emitter.isDisposed()) {
                    emitter.onNext(drawKeyPoint);
                } else {
                    mRecognizing = false;
                }
            } else {
                PrintLog.i(TAG, "not find face rect");
                if(!emitter.isDisposed()) {
                    emitter.onNext("clear");
                } else {
                    mRecognizing = false;
                }
            }

            // The feature comes only from the largest face; faceInfoMax stays null when there are
            // no rects, and then the next frame is requested.
            if(faceInfoMax != null) {
                Date dateGetFeature = new Date();
                // 人脸特征提取
                float[] faceFeature = faceApi.getFaceFeature(data, width, height, faceInfoMax, faceAngle);
                PrintLog.i(TAGTIME, "getFeatureTime = " + (float) (new Date().getTime() - dateGetFeature.getTime()));
                // With no usable feature, the frame is skipped and the next one is requested.
                if(faceFeature == null || faceFeature.length == 0) {
                    capturePreview();
                } else {
                    // 人脸库搜索
                    FaceLibManager.getInstance().searchFaceLib(faceFeature, false, new FaceLibManager.SearchFaceLibCallback() {
                        @Override
                        public void completed(List<FaceInfoDetail> faceInfos) {
                            if(faceInfos == null || faceInfos.size() == 0) {
                                PrintLog.i(TAG, "not found in library");
                                // On a miss, the no-register prompt appears 5 s later through
                                // mHandler, and recognition goes on with the next frame.
                                mHandler.sendEmptyMessageDelayed(MSG_NOT_FIND_FACE, 5000);
                                capturePreview();
                            } else {
                                // On a match, the session stops and the flag is cleared, so
                                // capturePreview requests nothing more.
                                stopPreviewCaptureSession();
                                mRecognizing = false;
                                // The camera pauses here: the end point for this match's time logs.
                                mEndPauseCamera = new Date();
                                PrintLog.i(TAG, "find " + faceInfos.size());
                                // Picks the highest similarity, keeping the first one on a tie;
                                // only scores above 0 count, so theFace stays null if none is
                                // above 0.
                                float maxSim = 0.0F;
                                FaceInfoDetail theFace = null;
                                for (FaceInfoDetail faceInfoDetail : faceInfos) {
                                    if(faceInfoDetail.similarity > maxSim) {
                                        maxSim = faceInfoDetail.similarity;
                                        theFace = faceInfoDetail;
                                    }
                                }
                                RecShowFragment recFragment = new RecShowFragment();
                                recFragment.setFaceInfoDetail(theFace);
                                // Both times are in milliseconds: getFeatureToEnd runs from the
                                // start of feature extraction to the pause, and totalTime runs
                                // from the camera opening to the pause.
                                if(mEndPauseCamera.getTime() != 0 && dateGetFeature.getTime() != 0) {
                                    float getFeatureToEnd = mEndPauseCamera.getTime() - dateGetFeature.getTime();
                                    PrintLog.i(TAGTIME, "getFeatureToEnd = " + getFeatureToEnd);
                                    float totalTime = mEndPauseCamera.getTime() - mStartOpenCamera.getTime();
                                    PrintLog.i(TAGTIME, "totalTime = " + totalTime);
                                    recFragment.setTime(getFeatureToEnd, totalTime);
                                }
                                // The fragment switch is posted through mHandler, and any pending
                                // no-register prompt is cancelled, so it does not show after the
                                // match.
                                mHandler.sendMessage(mHandler.obtainMessage(MSG_SWITCH_FRAGMENT, recFragment));
                                mHandler.removeMessages(MSG_NOT_FIND_FACE);
                            }
                        }
                    });
                }
            } else {
                capturePreview();
            }
            // Completion runs onComplete on the main thread, which removes the observer and
            // records mEndPauseCamera.
            if(!emitter.isDisposed()) {
                emitter.onComplete();
            } else {
                mRecognizing = false;
            }
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    private void capturePreview() {
        PrintLog.i(TAG, "capturePreview mRecognizing = " + mRecognizing);
        // Requests a frame only while recognition is active; the camera callbacks, pause and a
        // match clear the flag, and this stops the loop.
        if(mRecognizing) {
            captureYUVImage();
        }
    }
}
