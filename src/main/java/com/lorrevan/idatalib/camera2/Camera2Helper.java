/*
 * Drives one Camera2 device for a TextureView preview, optional YUV preview frames, JPEG stills
 * and single YUV captures, choosing its outputs from bit flags in the settings. start creates a
 * worker thread and calls bootCamera, which picks sizes in initCamera and builds the needed
 * ImageReaders. Unless the view must first be resized, bootCamera then opens the camera, onOpened
 * builds the capture session, and onConfigured starts the repeating preview request. takePicture
 * and captureYUVImage send one-shot requests, and their images reach the listener through reader
 * callbacks on the worker thread. A one-permit semaphore orders opening against closeCamera, which
 * stop calls before ending the worker thread.
 */
package com.lorrevan.idatalib.camera2;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.lorrevan.idatalib.common.ComUtils;
import com.lorrevan.idatalib.log.PrintLibLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Camera帮助类
 */
public class Camera2Helper {
    private final static String TAG = "Camera2Helper";
    /****************************** 成员变量 ***************************/
    private TextureView mPreviewView = null;                           //TextureView，用于预览显示
    /**
     * Set by initCamera and used as the size of both YUV readers and the SurfaceTexture buffer, so
     * preview frames, shown preview and YUV captures share one size.
     */
    private Size mBestPreviewSize = null;                              //预览大小
    /**
     * Function flags are single bits to OR together. For example, PREVIEW_SHOW | CAPTURE_JPEG is
     * 0x0005, which gives a shown preview and a JPEG reader but no YUV readers.
     */
    public static final int FLAG_FUNC_PREVIEW_SHOW = 0x0001;           //用于预览显示画面
    public static final int FLAG_FUNC_PREVIEW_DATA = 0x0002;           //用于预览时拿到画面数据（YUV420）
    public static final int FLAG_FUNC_CAPTURE_JPEG = 0x0004;           //用于拍照功能时，结果类型为JPG格式图片
    public static final int FLAG_FUNC_CAPTURE_YUV = 0x0008;            //用于拍照功能时，结果类型为YUV420的数据
    /**
     * Copied once in the constructor. Every reader, request builder and session output is chosen
     * by testing bits of this value, so zero leaves all of them out.
     */
    private int mFlagFunc = 0x0000;                                    //标志当前执行的功能（预览显示、预览数据、拍照、采集YUV），这些Flag共同决定了需要加载什么样的数据
    private CameraManager mCameraManager = null;                       //camera管理器
    private CameraDevice mCameraDevice = null;                         //系统摄像头类
    private ImageReader mPreviewImageReader = null;                    //ImageReader，用于预览回调
    private ImageReader mTakePictureImageReader = null;                //ImageReader，用于拍照时回调
    private ImageReader mCaptureYUVImageReader = null;                 //ImageReader，用于采集YUV数据时回调
    private CameraCaptureSession mCameraCaptureSession = null;         //捕获会话
    private CaptureRequest.Builder mPreviewRequestBuilder = null;      //捕获视频画面Request Builder
    private CaptureRequest.Builder mTakePictureRequestBuilder = null;  //拍照Request Builder
    private CaptureRequest.Builder mCaptureYUVRequestBuilder = null;   //捕获YUV数据Request Builder
    private Camera2Listener mCamera2Listener = null;                   //camera相关回调监听器
    private HandlerThread mBackgroundThread = null;                    //凡是相机操作相关的都需要在 后台work线程中处理
    private Handler mBackgroundHandler = null;                         //后台work线程的Handler
    /**
     * Tracks start and stop calls rather than device state: start sets it before any device
     * exists, and stop clears it.
     */
    private boolean mIsStart = false;                                  //标志是否已启动
    private Point mWorkZoneSize = null;                                //工作区域大小
    private Camera2ParamSettings mCamera2ParamSettings = null;         //相机参数设置

    /**
     * Still requests are built lazily from their builders and reused for every later capture.
     * Setting either to null makes the next capture rebuild it with the current focus and flash
     * settings.
     */
    private CaptureRequest mCaptureYUVImageRequest = null;
    private CaptureRequest mCaptureJPGImageRequest = null;
    /**
     * Created from the TextureView's SurfaceTexture in createCameraPreviewSession and released by
     * closeCamera; a new one is made for each session.
     */
    private Surface mPreviewSurface = null;                            //预览显示的Surface，关闭相机时释放

    /**
     * One permit guards open against close. openCamera takes it, and exactly one of onOpened,
     * onDisconnected or onError gives it back, or openCamera itself when the open fails at once.
     * closeCamera takes it again, so a close waits until an open in progress has reported its
     * outcome.
     */
    private final Semaphore mCameraOpenCloseLock = new Semaphore(1);

    // 摄像头开启回调
    private final CameraDevice.StateCallback mDeviceStateCallback =
            new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    PrintLibLog.i(TAG, "onOpened: ");
                    // The device is stored before the permit is returned, so a close blocked in
                    // closeCamera finds the device and closes it.
                    mCameraDevice = camera;
                    mCameraOpenCloseLock.release();
                    if (mCamera2Listener != null) {
                        // The listener runs on the worker thread before the session is built, so
                        // it sees an open device with no session yet.
                        mCamera2Listener.onCameraOpened(camera, mCamera2ParamSettings.getOpenCameraId());
                    }
                    // 打开摄像头后创建预览回话
                    createCameraPreviewSession();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    PrintLibLog.i(TAG, "onDisconnected: ");
                    // Only an open still in progress holds the permit; onOpened gave it back.
                    if (camera != mCameraDevice) {
                        mCameraOpenCloseLock.release();
                    }
                    // The device is closed before the field is cleared and before the listener is
                    // told, so the listener receives a camera that is already closed.
                    camera.close();
                    mCameraDevice = null;
                    if (mCamera2Listener != null) {
                        mCamera2Listener.onCameraDisconnected(camera);
                    }
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    PrintLibLog.i(TAG, "onError: " + error);
                    // The same permit rule as onDisconnected applies: the permit is still held
                    // only when this callback ends an open that never reached onOpened.
                    if (camera != mCameraDevice) {
                        mCameraOpenCloseLock.release();
                    }
                    camera.close();
                    mCameraDevice = null;
                    if (mCamera2Listener != null) {
                        mCamera2Listener.onCameraOpenedError(camera, error);
                    }
                }
            };

    // 捕获会话状态回调
    private final CameraCaptureSession.StateCallback mCaptureStateCallback =
            new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                    // Delivered through the inline executor given to SessionConfiguration, so it
                    // runs on the thread the framework uses for session callbacks, not through the
                    // worker handler.
                    PrintLibLog.i(TAG, "CameraCaptureSession.StateCallback >>> onConfigured");
                    // A close between session creation and this callback clears the device, so the
                    // new session is neither stored nor used.
                    if (mCameraDevice == null) {
                        PrintLibLog.i(TAG, "mCameraDevice is null");
                        return;
                    }
                    mCameraCaptureSession = cameraCaptureSession;
                    // 如果相机已经关闭则不进行操作（注意关闭相机的时候，要把CameraCaptureSession对象置空，不然还会执行这里）
                    if (null == mCameraCaptureSession || null == mPreviewRequestBuilder) {
                        PrintLibLog.i(TAG, "mCameraCaptureSession or mPreviewRequestBuilder is null");
                        return;
                    }
                    // Focus and then flash are written into the preview builder before build(), so
                    // the repeating request carries the current settings. mPreviewRequestBuilder
                    // is null when neither preview flag is set, and the return above then skips
                    // both the repeating request and onCameraSessionReady.
                    try {
                        setFocusMode(mPreviewRequestBuilder);
                        setFlashMode(mPreviewRequestBuilder,true);
                        // 显示预览
                        mCameraCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(),
                                null, mBackgroundHandler);

                        if (mCamera2Listener != null) {
                            mCamera2Listener.onCameraSessionReady();
                        }
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                        if (mCamera2Listener != null) {
                            mCamera2Listener.onCameraError(e);
                        }
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                    // The session is not stored, so takePicture and captureYUVImage report their
                    // null-session error until a later session is configured.
                    PrintLibLog.i(TAG, "CameraCaptureSession.StateCallback >>> onConfigureFailed");
                    if (mCamera2Listener != null) {
                        mCamera2Listener.onCameraError(new Exception("configureFailed"));
                    }
                }
            };

    /**
     * Only onCaptureFailed acts here: it turns the framework's failure reason into
     * onTakedPictureError. The JPEG bytes arrive through the take-picture reader, not through this
     * callback, and the other overrides just call super.
     */
    private final CameraCaptureSession.CaptureCallback mTakePictureCaptureCallback
            = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            super.onCaptureProgressed(session, request, partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
            if (mCamera2Listener != null) {
                mCamera2Listener.onTakedPictureError(new Exception("error reason : " + failure.getReason()));
            }
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {

            super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
            super.onCaptureSequenceAborted(session, sequenceId);
        }

        @Override
        public void onCaptureBufferLost(CameraCaptureSession session, CaptureRequest request, Surface target, long frameNumber) {
            super.onCaptureBufferLost(session, request, target, frameNumber);
        }
    };

    /**
     * Mirrors the picture callback for YUV captures: only a failure is reported, through
     * onCaptureYUVError, and the frame itself arrives through the YUV capture reader.
     */
    private final CameraCaptureSession.CaptureCallback mYUVCaptureCallback
            = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            super.onCaptureProgressed(session, request, partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
            if (mCamera2Listener != null) {
                mCamera2Listener.onCaptureYUVError(new Exception("error reason : " + failure.getReason()));
            }
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {

            super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
            super.onCaptureSequenceAborted(session, sequenceId);
        }

        @Override
        public void onCaptureBufferLost(CameraCaptureSession session, CaptureRequest request, Surface target, long frameNumber) {
            super.onCaptureBufferLost(session, request, target, frameNumber);
        }
    };

    /**
     * Forwards each YUV_420_888 preview frame to onPreview on the worker thread. The lock belongs
     * to this listener alone, so it only keeps this listener's own calls apart.
     */
    private final OnImageAvailableListenerImpl mPreviewOnImageAvailableListenerImpl = new OnImageAvailableListenerImpl() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = reader.acquireNextImage();
            lock.lock();
            if (mCamera2Listener != null && image.getFormat() == ImageFormat.YUV_420_888) {
                mCamera2Listener.onPreview(image);
            }
            lock.unlock();
            // The image is closed as soon as onPreview returns, so the listener must copy any data
            // it needs. Closing also returns the buffer to a reader that holds at most two images.
            image.close();
        }
    };

    /**
     * Handles the JPEG reader. Plane 0 of a JPEG image holds the whole compressed file, which is
     * copied into a byte array so it outlives the image closed below.
     */
    private final OnImageAvailableListenerImpl mTakePictureOnImageAvailableListenerImpl = new OnImageAvailableListenerImpl() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = reader.acquireNextImage();
            lock.lock();
            if (mCamera2Listener != null) {
                int format = image.getFormat();
                if (format == ImageFormat.JPEG) {
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    // remaining() is the length of the encoded data, so the array is exactly the
                    // file size.
                    byte[] bytes = new byte[buffer.remaining()];
                    buffer.get(bytes);
                    mCamera2Listener.onTakedPicture(bytes, image.getWidth(), image.getHeight(), format);
                }
            }
            lock.unlock();
            image.close();
        }
    };

    /**
     * Forwards each single YUV capture to onCaptureYUV. As with preview frames, the Image is
     * closed when the call returns.
     */
    private final OnImageAvailableListenerImpl mCaptureYUVOnImageAvailableListenerImpl = new OnImageAvailableListenerImpl() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = reader.acquireNextImage();
            lock.lock();
            if (mCamera2Listener != null && image.getFormat() == ImageFormat.YUV_420_888) {
                mCamera2Listener.onCaptureYUV(image);
            }
            lock.unlock();
            image.close();
        }
    };

    /*********************** 方法 *************************/
    /**
     * 构造方法
     **/
    public Camera2Helper(Camera2ParamSettings param, TextureView textureView) {
        // The view is stored but not touched until start, where its availability decides whether
        // the camera boots.
        mPreviewView = textureView;
        // A null settings object leaves the function flags at zero. The flags are read only here,
        // so later changes to the settings' flags do not reach this helper.
        mFlagFunc = param == null ? 0 : param.getFlagFunc();
        if (mFlagFunc == 0) {
            PrintLibLog.i(TAG, "not set flagfunc");
        }
        mCamera2ParamSettings = param;
        // Default settings replace a null argument, so every later method can read the camera id,
        // sizes and modes without null checks.
        if (mCamera2ParamSettings == null) {
            PrintLibLog.i(TAG, "param setting was not found and create default param setting");
            mCamera2ParamSettings = new Camera2ParamSettings();
        }
    }

    public void start() {
        PrintLibLog.i(TAG, "start");
        // The flag is set before any work, so a call whose boot did not happen still counts as
        // started, and further start calls return at once until stop is called.
        if (mIsStart) {
            return;
        }
        mIsStart = true;
        // With a device already open there is nothing to boot, and no worker thread is created.
        if (mCameraDevice != null) {
            return;
        }
        startBackgroundThread();
        // Booting needs the TextureView's SurfaceTexture, so it only happens when the view is
        // already available; start itself does not try again later.
        if (mPreviewView.isAvailable()) {
            bootCamera();
        } else {
            PrintLibLog.i(TAG, "TextureView is not available.");
        }
    }

    public void stop() {
        PrintLibLog.i(TAG, "stop");
        // Undoes start in order: the flag is cleared, the camera is closed, and then the worker
        // thread is ended.
        if (!mIsStart) {
            return;
        }
        mIsStart = false;
        // start created no worker thread only when a device was already open.
        if (mBackgroundThread == null) {
            return;
        }
        // closeCamera waits for an open in progress, and closes the readers even when no device
        // was opened.
        closeCamera();
        // The camera is closed while its worker thread is still running. The thread is stopped
        // afterwards, without holding this object's lock, which the worker may be waiting for.
        stopBackgroundThread();
    }

    public void release() {
        PrintLibLog.i(TAG, "release");
        // Stops the camera, then drops the view and listener references. start needs the view, so
        // a released helper cannot be started again.
        stop();
        mPreviewView = null;
        mCamera2Listener = null;
    }

    private void bootCamera() {
        PrintLibLog.i(TAG, "bootCamera");
        // The CameraManager comes from the library's context and is also used later by
        // manualFocus, getSupportSize and getMaxFocusDistance.
        mCameraManager = (CameraManager) ComUtils.getSdkContext().getSystemService(Context.CAMERA_SERVICE);
        // initCamera returns true when it asked the listener to resize the TextureView. The camera
        // is then not opened here, and the public openCamera has to be called for the device to
        // open.
        if (!initCamera()) {
            openCamera();
        }
    }

    /**
     * 打开摄像头
     */
    public synchronized void openCamera() {
        try {
            // Waits up to 2.5 s for the permit. A timeout escapes as an unchecked RuntimeException
            // instead of reaching the listener.
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            String openCameraId = mCamera2ParamSettings.getOpenCameraId();
            PrintLibLog.i(TAG, "openCamera " + openCameraId);
            // The state callback is posted to the worker handler, so onOpened, onDisconnected and
            // onError run on the worker thread. The permit taken above stays held until one of
            // them runs.
            mCameraManager.openCamera(openCameraId, mDeviceStateCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            // No callback will come for this open, so the permit is given back here.
            mCameraOpenCloseLock.release();
            if (mCamera2Listener != null) {
                mCamera2Listener.onCameraError(e);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            if (mCamera2Listener != null) {
                mCamera2Listener.onCameraError(e);
            }
        } catch (SecurityException e) {
            // A missing camera permission surfaces as SecurityException. As with an access
            // failure, no state callback will follow, so the permit is returned here.
            e.printStackTrace();
            mCameraOpenCloseLock.release();
            if (mCamera2Listener != null) {
                mCamera2Listener.onCameraError(e);
            }
        }
    }

    private synchronized void closeCamera() {
        PrintLibLog.i(TAG, "closeCamera");
        // Clearing the cached still requests means the next takePicture or captureYUVImage builds
        // from the builders of the next session.
        mCaptureYUVImageRequest = null;
        mCaptureJPGImageRequest = null;

        try {
            // Blocks until no open is in progress; the finally block gives the permit back.
            mCameraOpenCloseLock.acquire();
            // The session is closed before the device that created it.
            if (mCameraCaptureSession != null) {
                mCameraCaptureSession.close();
                mCameraCaptureSession = null;
            }
            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
            if (mPreviewSurface != null) {
                mPreviewSurface.release();
                mPreviewSurface = null;
            }
            // Readers are closed after the device and session that wrote to them. Nulling them
            // lets the next initCamera create new ones and keeps createCameraPreviewSession from
            // adding old targets.
            if (mPreviewImageReader != null) {
                mPreviewImageReader.close();
                mPreviewImageReader = null;
            }
            if (mTakePictureImageReader != null) {
                mTakePictureImageReader.close();
                mTakePictureImageReader = null;
            }
            if (mCaptureYUVImageReader != null) {
                mCaptureYUVImageReader.close();
                mCaptureYUVImageReader = null;
            }

            // onCameraClosed is reported even when no device was open, for example after a boot
            // that only created readers.
            if (mCamera2Listener != null) {
                mCamera2Listener.onCameraClosed();
            }

        } catch (InterruptedException e) {
            if (mCamera2Listener != null) {
                mCamera2Listener.onCameraError(e);
            }
        } finally {
            mCameraOpenCloseLock.release();
        }
    }

    /**
     * 检查支持并初始化
     */
    private synchronized boolean initCamera() {
        // isAdjust records whether the listener was asked to resize the view, which bootCamera
        // uses to decide whether to open the camera now.
        boolean isAdjust = false;
        PrintLibLog.i(TAG, "initCamera");
        //这个initCamera比较重要，首先要确定预览相关参数的初始化的正常性
        //获取对应的预览画面尺寸
        int previewSizeIndex = mCamera2ParamSettings.getPreviewSize();
        // Candidate preview sizes are the YUV_420_888 output sizes of the camera about to be
        // opened, in the order the framework lists them.
        List<Size> previewSizeList = getSupportSize(ImageFormat.YUV_420_888);
        if (previewSizeIndex != Camera2ParamSettings.AUTO_SIZE //
                && mCamera2ParamSettings.getOpenCameraId().equals(mCamera2ParamSettings.getSettingCameraId())) {
            // For example, with three supported sizes an index of 5 exceeds size() - 1, which is
            // 2, and becomes 0.
            if (previewSizeIndex > previewSizeList.size() - 1) {
                //如果参数设置的值大于当前支持的最大值，则固定使用第一个
                previewSizeIndex = 0;
            }
            //获取的最适合的预览画面尺寸
            mBestPreviewSize = previewSizeList.get(previewSizeIndex);
        } else {
            //如果设置的位置等于-1，或者非当前设置的摄像头，采取自适应预览尺寸策略
            mBestPreviewSize = getBestSupportedSize(previewSizeList);
        }
        //初始化居中后的TextureView大小
        int w = mBestPreviewSize.getWidth();
        int h = mBestPreviewSize.getHeight();
        //保证宽大于高，再根据工作区域大小进行居中缩放
        if (w <= h) {
            // Swaps w and h by addition and subtraction, without a temporary. From w=1080 and
            // h=1920, w becomes 3000, then h becomes 1080, then w becomes 1920. A square size is
            // swapped too, with no change.
            w = w + h;
            h = w - h;
            w = w - h;
        }
        //获取工作区域尺寸
        Point workZoneSize = getWorkZoneSize();
        //计算居中缩放的大小
        int newWidth = workZoneSize.x;
        // Height is scaled from the full work-zone width by the long/short ratio, a portrait fit.
        // For example, a 1920x1080 size in a 1080x2340 zone gives 1080x1920.
        int newHeight = newWidth * w / h;
        // When the fit is too tall, the height is capped and the width rescaled. In a 1080x1800
        // zone, 1920 becomes 1800 and the width becomes 1080*1800/1920, which is 1012 after
        // integer division.
        if (newHeight > workZoneSize.y) {
            newHeight = workZoneSize.y;
            newWidth = h * newHeight / w;
        }
        Size previewViewSize = new Size(newWidth, newHeight);
        // The computed size is compared with the view's current size: a mismatch asks the listener
        // to resize the view, otherwise the listener is told the size already matches. Without a
        // listener nothing is reported and isAdjust stays false, so the camera opens at once.
        int previewViewWidth = mPreviewView.getWidth();
        int previewViewHeight = mPreviewView.getHeight();
        if (mCamera2Listener != null) {
            if (newWidth != previewViewWidth || newHeight != previewViewHeight) {
                mCamera2Listener.onAdjustTextureView(previewViewSize);
                isAdjust = true;
            } else {
                mCamera2Listener.onTextureViewNotChanged(previewViewSize);
            }
        }
        if ((mFlagFunc & FLAG_FUNC_PREVIEW_DATA) > 0) {
            // The preview-data reader uses the preview size and YUV format and holds at most two
            // images, which its listener closes after each callback.
            mPreviewImageReader = ImageReader.newInstance(mBestPreviewSize.getWidth(), mBestPreviewSize.getHeight(), ImageFormat.YUV_420_888, 2);
            mPreviewImageReader.setOnImageAvailableListener(mPreviewOnImageAvailableListenerImpl, mBackgroundHandler);
        }
        if ((mFlagFunc & FLAG_FUNC_CAPTURE_YUV) > 0) {
            //采集YUV数据使用与预览相同尺寸的独立ImageReader
            mCaptureYUVImageReader = ImageReader.newInstance(mBestPreviewSize.getWidth(), mBestPreviewSize.getHeight(), ImageFormat.YUV_420_888, 2);
            mCaptureYUVImageReader.setOnImageAvailableListener(mCaptureYUVOnImageAvailableListenerImpl, mBackgroundHandler);
        }
        //预览结束，开始处理拍照
        //获取最适合的拍照大小
        int pictureSizeIndex = mCamera2ParamSettings.getPictureSize();
        // Still sizes come from the JPEG output list and are chosen by the same index-or-automatic
        // rule as the preview size. The result is only used when the JPEG flag is set.
        List<Size> pictureSizeList = getSupportSize(ImageFormat.JPEG);
        Size takePictureSize;
        if (pictureSizeIndex != Camera2ParamSettings.AUTO_SIZE
                && mCamera2ParamSettings.getOpenCameraId().equals(mCamera2ParamSettings.getSettingCameraId())) {
            if (pictureSizeIndex > pictureSizeList.size() - 1) {
                //如果参数设置的值大于当前支持的最大值，则固定使用第一个
                pictureSizeIndex = 0;
            }
            //获取的最适合的拍照尺寸
            takePictureSize = pictureSizeList.get(pictureSizeIndex);
        } else {
            //如果设置的位置等于-1，或者非当前设置的摄像头，采取自适应拍照尺寸策略
            takePictureSize = getBestSupportedSize(pictureSizeList);
        }

        if ((mFlagFunc & FLAG_FUNC_CAPTURE_JPEG) > 0) {
            mTakePictureImageReader = ImageReader.newInstance(takePictureSize.getWidth(), takePictureSize.getHeight(), ImageFormat.JPEG, 2);
            mTakePictureImageReader.setOnImageAvailableListener(mTakePictureOnImageAvailableListenerImpl, mBackgroundHandler);
        }
        //拍照结束
        return isAdjust;
    }

    /**
     * 创建预览会话
     */
    private synchronized void createCameraPreviewSession() {
        // A close that ran after onOpened stored the device leaves no device to build a session on.
        if (mCameraDevice == null) {
            return;
        }
        try {
            SurfaceTexture surfaceTexture = mPreviewView.getSurfaceTexture();
            PrintLibLog.d(TAG, "createCameraPreviewSession: recommend previewSize >>> " + mBestPreviewSize.getWidth() + " x " + mBestPreviewSize.getHeight());
            //根据之前获取的最适合预览尺寸，设置缓冲区大小
            surfaceTexture.setDefaultBufferSize(mBestPreviewSize.getWidth(), mBestPreviewSize.getHeight());
            //获取预览的显示对象
            Surface previewSurface = new Surface(surfaceTexture);
            // Kept so that closeCamera can release it.
            mPreviewSurface = previewSurface;
            // A preview builder is made when either preview flag is set: SHOW targets the view's
            // Surface and DATA targets the preview reader. With only DATA set, frames reach
            // onPreview while nothing is shown.
            if ((mFlagFunc & (FLAG_FUNC_PREVIEW_SHOW | FLAG_FUNC_PREVIEW_DATA)) > 0) {
                //创建预览请求，并给请求预览的预览区域
                mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                if ((mFlagFunc & FLAG_FUNC_PREVIEW_SHOW) > 0) {
                    mPreviewRequestBuilder.addTarget(previewSurface);
                }
                //获取预览回调
                if (mPreviewImageReader != null) {
                    mPreviewRequestBuilder.addTarget(mPreviewImageReader.getSurface());
                }
                //设置预览帧率
                setFps(mPreviewRequestBuilder);
            }
            //设置拍照请求，并给拍照请求设置请求区域
            mCaptureJPGImageRequest = null;
            if (mTakePictureImageReader != null) {
                // Both still builders use TEMPLATE_STILL_CAPTURE and target only their own reader,
                // so a JPEG capture produces neither a YUV frame nor a preview frame.
                mTakePictureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                mTakePictureRequestBuilder.addTarget(mTakePictureImageReader.getSurface());
            }
            mCaptureYUVImageRequest = null;
            if (mCaptureYUVImageReader != null) {
                //设置采集YUV数据请求，并给采集YUV数据请求设置请求区域
                mCaptureYUVRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                mCaptureYUVRequestBuilder.addTarget(mCaptureYUVImageReader.getSurface());
            }
            // 创建捕捉会话
            List<OutputConfiguration> outputConfigurations = new ArrayList<>();
            if ((FLAG_FUNC_PREVIEW_SHOW & mFlagFunc) > 0) {
                outputConfigurations.add(new OutputConfiguration(previewSurface));
            }
            if ((mFlagFunc & FLAG_FUNC_PREVIEW_DATA) > 0) {
                outputConfigurations.add(new OutputConfiguration(mPreviewImageReader.getSurface()));
            }
            if ((mFlagFunc & FLAG_FUNC_CAPTURE_JPEG) > 0) {
                outputConfigurations.add(new OutputConfiguration(mTakePictureImageReader.getSurface()));
            }
            if ((mFlagFunc & FLAG_FUNC_CAPTURE_YUV) > 0) {
                outputConfigurations.add(new OutputConfiguration(mCaptureYUVImageReader.getSurface()));
            }
            // The inline executor runs mCaptureStateCallback directly on the thread the framework
            // delivers it on, not through the worker handler.
            mCameraDevice.createCaptureSession(new SessionConfiguration(SessionConfiguration.SESSION_REGULAR, outputConfigurations, new Executor() {
                @Override
                public void execute(Runnable runnable) {
                    runnable.run();
                }
            }, mCaptureStateCallback));
        } catch (CameraAccessException e) {
            e.printStackTrace();
            if (mCamera2Listener != null) {
                mCamera2Listener.onCameraError(e);
            }
        }

    }

    /**
     * 设置聚焦
     *
     * @param builder 请求参数
     */
    private void setFocusMode(CaptureRequest.Builder builder) {
        // Writes into the builder in place, so the setting only takes effect in requests built
        // after this call.
        PrintLibLog.i(TAG, "setFocusMode");
        if (builder != null) {
            if (mCamera2ParamSettings.getOpenCameraId().equals(mCamera2ParamSettings.getSettingCameraId())) {
                //检查当前设置的工作模式，0为自动聚焦，其他为手动聚焦
                int workMode = mCamera2ParamSettings.getCameraWorkMode();
                // Any work mode other than WORK_MODE_AUTO_FOCUS is treated as manual: autofocus is
                // turned off, and LENS_FOCUS_DISTANCE, in diopters where 0 means infinity, is
                // taken from the settings, where manualFocus stores it.
                if (workMode == Camera2ParamSettings.WORK_MODE_AUTO_FOCUS) {
                    //自动
                    builder.set(CaptureRequest.CONTROL_AF_MODE,
                            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                } else {
                    // 手动聚焦
                    builder.set(CaptureRequest.CONTROL_AF_MODE,
                            CaptureRequest.CONTROL_AF_MODE_OFF);
                    //手动设置焦距
                    builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, mCamera2ParamSettings.getFocusDistance());
                }
            } else {
                //如果是非当前参数设置摄像头，使用连续自动聚焦
                builder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            }
        } else {
            PrintLibLog.i(TAG, "builder is null");
        }
    }

    private void setFps(CaptureRequest.Builder builder) {
        // Picks the AE target FPS range by index into the camera's supported list. A null list, a
        // negative index or an index past the end leaves the template's default range.
        PrintLibLog.i(TAG, "setFps");
        if (builder != null) {
            if (mCamera2ParamSettings.getOpenCameraId().equals(mCamera2ParamSettings.getSettingCameraId())) {
                int fpsIndex = mCamera2ParamSettings.getFps();
                Range<Integer>[] fps = getSupportFps();
                if (fps != null && fps.length > 0 && fpsIndex >= 0 && fpsIndex < fps.length) {
                    builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fps[fpsIndex]);
                }
            }
        } else {
            PrintLibLog.i(TAG, "builder is null");
        }
    }

    private void setFlashMode(CaptureRequest.Builder builder,boolean isPreview) {
        // isPreview only matters for FLASH_ON_TAKE_PICTURE: the preview request keeps the flash
        // off, and still requests ask for torch, so the light is on for the captured frame.
        PrintLibLog.i(TAG, "setFlashMode");
        if (builder != null) {
            if (mCamera2ParamSettings.getOpenCameraId().equals(mCamera2ParamSettings.getSettingCameraId())) {
                int mode = mCamera2ParamSettings.getFlashMode();
                switch (mode) {
                    case Camera2ParamSettings.FLASH_ON_TAKE_PICTURE:
                        // 预览时关闭闪光灯，拍照时打开闪光灯
                        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);

                        if (isPreview) {
                            builder.set(CaptureRequest.FLASH_MODE,
                                    CaptureRequest.FLASH_MODE_OFF);
                        } else {
                            builder.set(CaptureRequest.FLASH_MODE,
                                    CaptureRequest.FLASH_MODE_TORCH);
                        }
                        break;
                    case Camera2ParamSettings.FLASH_OFF:
                        //关闭闪光灯
                        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                        builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                        break;
                    case Camera2ParamSettings.FLASH_AUTO:
                        //这个模式相当于关闭闪光灯.曝光时间长，需要自己测试看效果
                        builder.set(CaptureRequest.CONTROL_AE_MODE,
                                CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                        builder.set(CaptureRequest.FLASH_MODE,
                                CaptureRequest.FLASH_MODE_OFF);
                        break;

                    case Camera2ParamSettings.FLASH_ON:
                        //手电筒常亮
                        try {
                            // FLASH_ON both switches the torch through CameraManager, ignoring any
                            // failure, and asks for torch in the request, so the light stays on
                            // through preview and captures.
                            mCameraManager.setTorchMode(mCamera2ParamSettings.getOpenCameraId(), true);
                        } catch (Exception exception) {

                        }
                        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                        builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                        break;
                    // An unknown mode leaves the builder's AE and flash keys as they were.
                    default:
                        break;
                }
            } else {
                // A camera the settings were not made for gets auto flash, with FLASH_MODE off.
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            }
        } else {
            PrintLibLog.i(TAG, "builder is null");
        }
    }

    /**
     * 开启工作线程
     */
    private void startBackgroundThread() {
        // Each call creates a new thread and Handler. The handler receives camera state, capture
        // and reader callbacks until stopBackgroundThread clears it.
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * 停止工作线程
     */
    private void stopBackgroundThread() {
        // quitSafely lets queued messages finish, and join waits for the thread to end. If
        // interrupted, the thread and handler fields stay set. Called on the worker thread itself,
        // from a listener, it cannot wait for its own end; the thread ends after this message.
        mBackgroundThread.quitSafely();
        try {
            if (Thread.currentThread() != mBackgroundThread) {
                mBackgroundThread.join();
            }
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 拍摄JPG相片
     */
    public synchronized void takePicture() {
        PrintLibLog.i(TAG, "takePicture");
        // Requires a configured session and the JPEG flag; otherwise the listener gets an error
        // instead of a picture.
        if (mCameraCaptureSession != null && mTakePictureRequestBuilder != null) {
            try {
                // Focus and flash are applied only while the cache is empty, so settings changed
                // after the first capture are ignored until updateCaptureParams, closeCamera or a
                // new session clears it.
                if (mCaptureJPGImageRequest == null) {
                    //捕获
                    setFocusMode(mTakePictureRequestBuilder);
                    //设置闪光灯模式，拍照时设置成非预览
                    setFlashMode(mTakePictureRequestBuilder,false);
                    mCaptureJPGImageRequest = mTakePictureRequestBuilder.build();
                }
                // Only queues the request. The result image arrives later on the worker thread
                // through the take-picture reader.
                mCameraCaptureSession.capture(mCaptureJPGImageRequest,
                        mTakePictureCaptureCallback, mBackgroundHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
                if (mCamera2Listener != null) {
                    mCamera2Listener.onTakedPictureError(e);
                }
            }
        } else {
            if (mCamera2Listener != null) {
                mCamera2Listener.onTakedPictureError(new Exception("mCameraCaptureSession or mTakePictureRequestBuilder is null"));
            }
        }
    }

    /**
     * 捕获YUV数据
     */
    public synchronized void captureYUVImage() {
        PrintLibLog.i(TAG, "captureYUVImage");
        // Besides a session and the YUV flag, this needs the worker handler, which stop clears
        // after the thread ends.
        if (mCameraCaptureSession != null && mCaptureYUVRequestBuilder != null && mBackgroundHandler != null) {
            try {
                // Cached like the JPEG request and cleared by the same calls.
                if (mCaptureYUVImageRequest == null) {
                    //捕获
                    setFocusMode(mCaptureYUVRequestBuilder);
                    //设置闪光灯模式，拍照时设置成非预览
                    setFlashMode(mCaptureYUVRequestBuilder,false);
                    mCaptureYUVImageRequest = mCaptureYUVRequestBuilder.build();
                }
                // The frame reaches onCaptureYUV through the YUV capture reader, at the preview
                // size.
                mCameraCaptureSession.capture(mCaptureYUVImageRequest,
                        mYUVCaptureCallback, mBackgroundHandler);

            } catch (CameraAccessException e) {
                e.printStackTrace();
                if (mCamera2Listener != null) {
                    mCamera2Listener.onCaptureYUVError(e);
                }
            }
        } else {
            if (mCamera2Listener != null) {
                mCamera2Listener.onCaptureYUVError(new Exception("mCameraCaptureSession or mCaptureYUVRequestBuilder is null"));
            }
        }
    }

    /**
     * 设置聚焦动作发生变化时相应参数需要更新
     */
    public void updateCaptureParams() {
        // Only drops the cached still requests, and the next capture rebuilds them with the focus
        // and flash settings of that moment. The repeating preview is left unchanged.
        mCaptureYUVImageRequest = null;
        mCaptureJPGImageRequest = null;
    }

    /**
     * 手动调焦
     *
     * @param progress 当前进度
     * @param maxProgress 最大进度
     * @return 计算得到的对焦距离
     */
    public float manualFocus(int progress, int maxProgress) {
        // Returns 0 when the characteristics can't be read, including before bootCamera has set
        // mCameraManager, since every exception is caught after this initial value.
        float focusDistance = 0;
        try {
            //获取最小对焦距离
            float minimumLens = mCameraManager.getCameraCharacteristics(mCamera2ParamSettings.getOpenCameraId()).
                    get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            // Maps progress linearly onto the range from 0 to the minimum focus distance in
            // diopters: with a minimum of 10 and progress 30 of 100, the distance is 3.0. The
            // product is a float, so maxProgress 0 gives Infinity or NaN rather than an exception.
            focusDistance = minimumLens * progress / maxProgress;
            // Stored in the settings so that setFocusMode uses it for later requests. Cached still
            // requests keep their old distance until updateCaptureParams.
            mCamera2ParamSettings.setFocusDistance(focusDistance);
            // Without a session or preview builder the value is only stored, and no live preview
            // is changed.
            if (mCameraCaptureSession != null && mPreviewRequestBuilder != null) {
                //直接设置聚焦，mPreviewRequestBuilder类似于相机基类
                //Request Builder一直都有，并且在不操作它的前提下：值永远不会被还原。也就是每次调用都是在上一次的基础上操作的。
                setFocusMode(mPreviewRequestBuilder);
                setFlashMode(mPreviewRequestBuilder,true);
                // setRepeatingRequest replaces the running preview request; the empty callback
                // receives results and ignores them.
                mCameraCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                }, mBackgroundHandler);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        //返回当前焦距
        return focusDistance;
    }

    /**
     * 运行期间停止预览捕捉会话
     */
    public void stopPreviewCaptureSession() {
        // Stops only the repeating preview. The session stays open, so single captures can still
        // be sent, and startPreviewCaptureSession resumes the preview.
        if (mCameraCaptureSession != null) {
            try {
                mCameraCaptureSession.stopRepeating();
            } catch (Exception e) {
                PrintLibLog.i(TAG, "stopPreview exception");
            }
        }
    }

    /**
     * 开启预览捕捉会话
     */
    public void startPreviewCaptureSession() {
        // Re-applies focus and flash from the current settings before resending, so it also pushes
        // setting changes into the live preview. Failures are only logged.
        if (mCameraCaptureSession != null && mPreviewRequestBuilder != null) {
            try {
                //直接设置聚焦，mPreviewRequestBuilder类似于相机基类
                //Request Builder一直都有，并且在不操作它的前提下：值永远不会被还原。也就是每次调用都是在上一次的基础上操作的。
                setFocusMode(mPreviewRequestBuilder);
                setFlashMode(mPreviewRequestBuilder,true);
                mCameraCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                }, mBackgroundHandler);
            } catch (Exception e) {
                PrintLibLog.i(TAG, "startPreview exception");
            }
        }
    }

    /**
     * 获取最小对焦距离
     */
    public float getMaxFocusDistance() {
        // Reads LENS_INFO_MINIMUM_FOCUS_DISTANCE, which in diopters is the largest
        // LENS_FOCUS_DISTANCE the lens accepts and the upper bound that manualFocus scales to.
        // Before bootCamera, or on any failure, it returns 0.
        float maxDistance = 0;
        try {
            maxDistance = mCameraManager.getCameraCharacteristics(mCamera2ParamSettings.getOpenCameraId()).
                    get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return maxDistance;
    }

    /**
     * 设置监听
     *
     * @param camera2Listener camera操作相关监听
     */
    public void setCamera2Listener(Camera2Listener camera2Listener) {
        // Callbacks that find no listener skip their reports, so events before this call are not
        // delivered.
        mCamera2Listener = camera2Listener;
    }

    private List<Size> getSupportSize(int format) {
        // Returns the output sizes for one format of the camera about to be opened, or null if the
        // characteristics or the stream map can't be read.
        List<Size> sizes = null;
        try {
            //获取设备Characteristics 来获得当前设备支持的输出尺寸
            CameraCharacteristics cameraCharacteristics = mCameraManager.getCameraCharacteristics(mCamera2ParamSettings.getOpenCameraId());
            StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] realSizes = map.getOutputSizes(format);
            // Arrays.asList wraps the framework array as a fixed-size list, so callers can index
            // into it but not add or remove entries.
            sizes = Arrays.asList(realSizes);
        } catch (Exception e) {
            sizes = null;
        }
        return sizes;
    }

    private Size getBestSupportedSize(List<Size> sizes) {
        // Sorts a copy by width, largest first, and sizes of equal width by height, largest first;
        // the caller's list is not reordered.
        Size[] tempSizes = sizes.toArray(new Size[0]);
        Arrays.sort(tempSizes, new Comparator<Size>() {
            @Override
            public int compare(Size o1, Size o2) {
                if (o1.getWidth() > o2.getWidth()) {
                    return -1;
                } else if (o1.getWidth() == o2.getWidth()) {
                    return o1.getHeight() <= o2.getHeight() ? 1 : -1;
                } else {
                    return 1;
                }
            }
        });
        sizes = Arrays.asList(tempSizes);
        Point screenResolution = getWorkZoneSize();
        // The largest size is the starting pick, so it wins unless a later size's aspect ratio is
        // strictly closer to the work zone's.
        Size maxSize = sizes.get(0);
        float screenRatio ;
        if(screenResolution != null){
            screenRatio = (float) screenResolution.x / (float) screenResolution.y;
        }else {
            screenRatio = (float) maxSize.getWidth() / (float) maxSize.getHeight();
        }
        // Ratios are folded to short/long, at most 1, so portrait and landscape of the same shape
        // compare equal: 1080x2340 and 2340x1080 both give about 0.4615.
        if (screenRatio > 1) {
            screenRatio = 1 / screenRatio;
        }
        for (Size s : sizes) {
            float sizeRatio = (float) s.getWidth() / (float) s.getHeight();
            if (sizeRatio > 1) {
                sizeRatio = 1 / sizeRatio;
            }
            // The comparison ratio is recomputed from the current pick on each pass. With a
            // 1080x2340 zone and sizes 4000x3000, 2340x1080 and 1920x1080: 0.75 differs by 0.2885,
            // 2340x1080 differs by 0 and is taken, and 1920x1080 at 0.5625 does not beat it.
            float ratio = (float) maxSize.getWidth() / (float) maxSize.getHeight();
            if (ratio > 1) {
                ratio = 1 / ratio;
            }
            // Strict less-than keeps the earlier, larger size on a tie.
            if (Math.abs(sizeRatio - screenRatio) < Math.abs(ratio - screenRatio)) {
                maxSize = s;
            }
        }

        PrintLibLog.i(TAG, "getBestSupportedSize size = " + maxSize.toString());

        return maxSize;
    }

    /**
     * 设置工作区域大小
     *
     * @param workZoneSize 工作区域大小
     */
    public void setWorkZoneSize(Point workZoneSize) {
        // Read by initCamera and getBestSupportedSize while booting, so it has to be set before
        // start to affect the chosen sizes.
        mWorkZoneSize = workZoneSize;
    }

    /**
     * 获取上层进行camera相关UI排版的区域大小，未设置时使用屏幕大小
     *
     * @return 工作区域大小
     */
    private Point getWorkZoneSize() {
        if (mWorkZoneSize != null) {
            return mWorkZoneSize;
        }
        return ComUtils.getScreenSize();
    }

    /**
     * 获取当前Camera支持的帧率范围
     *
     * @return 支持的帧率范围，获取失败时为null
     */
    public Range<Integer>[] getSupportFps() {
        Range<Integer>[] supportFpss = null;
        try {
            // Fetches its own CameraManager, so it works before bootCamera has set mCameraManager.
            // On failure it returns null, which setFps treats as having no range.
            CameraManager cameraManager = (CameraManager)
                    ComUtils.getSdkContext().getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics cameraCharacteristics =
                    cameraManager.getCameraCharacteristics(mCamera2ParamSettings.getOpenCameraId());
            supportFpss = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return supportFpss;
    }

    /**
     * The base listener sends a YUV_420_888 image to onPreview and copies any other format's first
     * plane to onTakedPicture. The three listener fields override onImageAvailable and keep only
     * the lock.
     */
    private class OnImageAvailableListenerImpl implements ImageReader.OnImageAvailableListener {
        /**
         * One lock per listener instance, held while its listener callback runs.
         */
        protected ReentrantLock lock = new ReentrantLock();

        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = reader.acquireNextImage();
            lock.lock();
            if (mCamera2Listener != null) {
                int format = image.getFormat();
                if (format == ImageFormat.YUV_420_888) {
                    mCamera2Listener.onPreview(image);
                } else {
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    byte[] bytes = new byte[buffer.remaining()];
                    buffer.get(bytes);
                    mCamera2Listener.onTakedPicture(bytes, image.getWidth(), image.getHeight(), format);
                }
            }
            lock.unlock();
            image.close();
        }
    }
}
