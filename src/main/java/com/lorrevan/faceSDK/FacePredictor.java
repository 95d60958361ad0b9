/*
 * Wraps a set of native face models behind one singleton: callers activate it, create model groups
 * on demand, then run detection, landmarks, feature extraction and comparison, quality, liveness
 * and attribute calls on either NV21 camera bytes or Bitmaps. Each public predictor first checks
 * that the shared activation state is 0 and that its model is loaded, and returns null, -1 or 0
 * otherwise. For the native models, input frames are rotated and converted through OpenCV into
 * 3-channel BGR buffers before being handed over. Model handles and the model directory are static
 * and shared, and every method that touches a model is synchronized on the single instance, so
 * those calls run one at a time. The expected order is activePredictore, then an init method, then
 * predictions, then the matching uninit.
 */
package com.lorrevan.faceSDK;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

import com.lorrevan.common.BlurInfo;
import com.lorrevan.common.MaskStatus;
import com.lorrevan.common.PointWithMask;
import com.lorrevan.common.SeetaDevice;
import com.lorrevan.common.SeetaFaceInfo;
import com.lorrevan.common.SeetaFaceInfoArray;
import com.lorrevan.common.SeetaImageData;
import com.lorrevan.common.SeetaModelSetting;
import com.lorrevan.common.SeetaPointF;
import com.lorrevan.common.SeetaRect;
import com.lorrevan.constants.Constants;
import com.lorrevan.faceAPI.AgePredictor;
import com.lorrevan.faceAPI.EyeStateDetector;
import com.lorrevan.faceAPI.FaceAntiSpoofing;
import com.lorrevan.faceAPI.FaceAttr;
import com.lorrevan.faceAPI.FaceDetector;
import com.lorrevan.faceAPI.FaceLandmarker;
import com.lorrevan.faceAPI.FaceRecognizer;
import com.lorrevan.faceAPI.FaceTracker;
import com.lorrevan.faceAPI.GenderPredictor;
import com.lorrevan.faceAPI.MaskDetector;
import com.lorrevan.faceAPI.QualityOfLBN;
import com.lorrevan.faceNative.FaceRecognizerNative;
import com.lorrevan.facenet.FaceFeature;
import com.lorrevan.facenet.Facenet;
import com.lorrevan.facenet.MTCNN;
import com.lorrevan.utils.Auth;
import com.lorrevan.utils.FileUtils;
import com.lorrevan.utils.imageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class FacePredictor {

    private static final String TAG = "FacePredictor";

    static {
        // Loads OpenCV's native library when the class loads, before any Mat is created by the
        // conversion helpers below.
        System.loadLibrary("opencv_java4");    //openCV库
    }

    //单例接口
    private static FacePredictor mInstance = new FacePredictor();
    /**
     * Private constructor keeps the eagerly created instance the only one; most state lives in
     * static fields, so it is shared regardless.
     */
    private FacePredictor(){

    }
    /**
     * Returns the instance built at class load, so no lazy creation or locking is needed here.
     */
    public static FacePredictor getInstance() {
        return mInstance;
    }

    /**
     * Directory, with a trailing separator, that every model file name is appended to; it is set
     * by activePredictore, so init methods rely on that call having run first.
     */
    private static String MODEL_PATH;
    private Object lock = new Object();

    //授权状态，默认为-1，即未授权
    private static int mActive = -1;
    /**
     * When true, the activation state comes from the serial-number authorization; when false, it
     * comes from the model file copy result.
     */
    private static boolean AUTH_ENABLE = true;     //置为false，则无需激活操作
    private Context mContext;

    /**
     * Must run before any init method: it fixes MODEL_PATH under the app's internal cache, copies
     * model files there and sets mActive, where 0 enables all predictors. With authorization
     * enabled, the file-copy result does not affect the returned state.
     */
    public synchronized int activePredictore(Context context, String account, String password) {
        mContext = context;

        //初始化模型文件路径
        MODEL_PATH = FileUtils.getInternalCacheDirectory(context, null)+File.separator;
        int isInitModuleFilesOk = FileUtils.initModuleFile(context);

        //授权
        if (AUTH_ENABLE) {
            mActive = Auth.startSnAuth(context, getServiceName());
        } else {
            mActive = isInitModuleFilesOk;
        }

        Log.d(TAG, "activePredictore mActive = " + mActive);

        return mActive;
    }

    //查询授权状态
    public int getActiveState(Context context) {
        // Overwrites the shared state with a fresh authorization query, so a non-zero answer here
        // disables every predictor until a later call returns 0.
        mActive = Auth.getAuthState(context, getServiceName());
        return mActive;
    }

    //人脸注册或检索初始化
    public synchronized int initFaceRecPredictor() {
        // Requires successful activation; each model below is created only if absent, so repeated
        // calls keep existing instances and only fill gaps.
        if (0 != mActive) {
            Log.e(TAG, "initFaceRecPredictor  not Active");
            return -1;
        }
        Log.d(TAG, "initFaceRecPredictor");
        try {
            String frModel = Constants.FR_MODEL;

            if (null == mFaceDetector) {
                SeetaModelSetting setting = new SeetaModelSetting(0, MODEL_PATH + Constants.FD_MODEL, SeetaDevice.SEETA_DEVICE_AUTO);
                mFaceDetector = new FaceDetector(setting);
                mFaceDetector.set(FaceDetector.Property.PROPERTY_MIN_FACE_SIZE, 40);
                mFaceDetector.set(FaceDetector.Property.PROPERTY_ARM_CPU_MODE, 0);
                mFaceDetector.set(FaceDetector.Property.PROPERTY_NUMBER_THREADS, 4);
            }
            // Both a 5-point and a 68-point landmarker are loaded: the 5-point one feeds
            // getFacelandmarks, the 68-point one feeds only the quality check.
            if (null == mFaceLandmarker5) {
                mFaceLandmarker5 = new FaceLandmarker(new SeetaModelSetting(0, MODEL_PATH + Constants.LM_MODEL5, SeetaDevice.SEETA_DEVICE_AUTO));
            }
            if (null == mFaceLandmarker68) {
                mFaceLandmarker68 = new FaceLandmarker(new SeetaModelSetting(0, MODEL_PATH + Constants.LM_MODEL68, SeetaDevice.SEETA_DEVICE_AUTO));
            }
            if (null == mFaceRecognizer) {
                mFaceRecognizer = new FaceRecognizer(new SeetaModelSetting(0, MODEL_PATH + frModel, SeetaDevice.SEETA_DEVICE_AUTO));
                mFaceRecognizer.set(FaceRecognizer.Property.PROPERTY_NUMBER_THREADS, 4);
                mFaceRecognizer.set(FaceRecognizer.Property.PROPERTY_ARM_CPU_MODE, 0);
            }
            if (null == mQuality) {
                mQuality = new QualityOfLBN(new SeetaModelSetting(0, MODEL_PATH + Constants.LBN_MODEL, SeetaDevice.SEETA_DEVICE_AUTO));
                mQuality.set(QualityOfLBN.Property.PROPERTY_NUMBER_THREADS, 4);
                mQuality.set(QualityOfLBN.Property.PROPERTY_ARM_CPU_MODE, 0);
            }
        } catch (Exception e) {
            // An exception from any constructor or setter returns -1 but keeps whatever models
            // were already created; uninitFaceRecPredictor releases them.
            Log.e(TAG, "init exception:" + e.toString());
            return -1;
        }
        return 0;
    }


    //人脸注册或检索模块资源释放
    public synchronized int uninitFaceRecPredictor() {
        // Each handle is closed and then set to null, so a second call skips it and later
        // recognition calls see it as not loaded.
        if (null != mFaceDetector) {
            mFaceDetector.close();
            mFaceDetector = null;
        }
        if (null != mFaceLandmarker5) {
            mFaceLandmarker5.close();
            mFaceLandmarker5 = null;
        }
        if (null != mFaceRecognizer) {
            mFaceRecognizer.close();
            mFaceRecognizer = null;
        }
        if (null != mFaceLandmarker68) {
            mFaceLandmarker68.close();
            mFaceLandmarker68 = null;
        }
        if (null != mQuality) {
            mQuality.close();
            mQuality = null;
        }
        // Releasing Facenet here means feature and compare calls report not-ready once both it and
        // the native recognizer are gone.
        if (null != mFacenet) {
            mFacenet.unloadModel();
            mFacenet = null;
        }
        return 0;
    }

    //初始化人脸活体检测接口
    public synchronized int initFaceLivenessPredictor() {
        // Requires activation; the anti-spoofing model is created once and reused by both liveness
        // methods.
        if (0 != mActive) {
            Log.e(TAG, "initFaceLivenessPredictor  not Active");
            return -1;
        }

        Log.d(TAG, "initFaceLivenessPredictor");

        //活体模型
        if (null == mFaceAntiSpoofing) {
            SeetaModelSetting antiSpoofingSetting = new SeetaModelSetting(0,
                    MODEL_PATH + Constants.FAS1_MODEL,
                    SeetaDevice.SEETA_DEVICE_AUTO);
            mFaceAntiSpoofing = new FaceAntiSpoofing(antiSpoofingSetting);
            // The two thresholds are applied only when the model is created; a later init call
            // with the model present does not reapply them.
            mFaceAntiSpoofing.setThreshold(0.3f, 0.8f);
        }

        return 0;
    }
    //释放人脸活体检测模块资源
    public synchronized int uninitFaceLivenessPredictor() {
        // Only the anti-spoofing model is released; recognition and attribute models stay loaded.
        if (null != mFaceAntiSpoofing) {
            mFaceAntiSpoofing.close();
            mFaceAntiSpoofing = null;
        }
        return 0;
    }

    //初始化人脸属性接口
    public synchronized int initFaceAttrPredictor() {
        // Creates mask, age and gender models lazily, each only if absent, and only after
        // activation succeeded.
        if (0 != mActive) {
            Log.e(TAG, "initFaceAttrPredictor  not Active");
            return -1;
        }

        Log.d(TAG, "initFaceAttrPredictor");

        if (null == mMaskDetector) {
            SeetaModelSetting maskSetting = new SeetaModelSetting(0,
                    MODEL_PATH + Constants.MASK_DET_MODEL,
                    SeetaDevice.SEETA_DEVICE_AUTO);
            mMaskDetector = new MaskDetector(maskSetting);
        }
        if (null == mAgePredictor) {
            SeetaModelSetting ageSetting = new SeetaModelSetting(0,
                    MODEL_PATH + Constants.AGE_MODEL,
                    SeetaDevice.SEETA_DEVICE_AUTO);
            mAgePredictor = new AgePredictor(ageSetting);
        }
        if (null == mGenderPredictor) {
            SeetaModelSetting genderSetting = new SeetaModelSetting(0,
                    MODEL_PATH + Constants.GENDER_MODEL,
                    SeetaDevice.SEETA_DEVICE_AUTO);
            mGenderPredictor = new GenderPredictor(genderSetting);
        }

        return 0;
    }

    //注销人脸属性资源
    public synchronized int uninitFaceAttrPredictor() {
        // Also closes the eye-state detector when one exists, alongside the three attribute
        // models.
        if (null != mMaskDetector) {
            mMaskDetector.close();
            mMaskDetector = null;
        }
        if (null != mAgePredictor) {
            mAgePredictor.close();
            mAgePredictor = null;
        }
        if (null != mGenderPredictor) {
            mGenderPredictor.close();
            mGenderPredictor = null;
        }
        if (null != mEyeStateDetector) {
            mEyeStateDetector.close();
            mEyeStateDetector = null;
        }
        return 0;
    }

    /**
     * Model handles are static, so they are shared through the singleton; init and uninit methods
     * create and release them, while predictors only read them.
     */
    private static FaceDetector mFaceDetector;
    private static FaceLandmarker mFaceLandmarker5;
    private static FaceRecognizer mFaceRecognizer;
    private static FaceLandmarker mFaceLandmarker68;

    private static FaceAntiSpoofing mFaceAntiSpoofing;
    private static MaskDetector mMaskDetector;
    private static AgePredictor mAgePredictor;
    private static GenderPredictor mGenderPredictor;
    private static EyeStateDetector mEyeStateDetector;
    private static FaceAttr mFaceAttr;
    private static FaceTracker mFaceTracker;
    private static QualityOfLBN mQuality;

    /**
     * When non-null, Facenet takes precedence over the native recognizer for feature extraction
     * and comparison.
     */
    private static Facenet mFacenet;
    private static MTCNN mMTCNN;
    private static boolean DEBUG = false;


    //data数据需要设置，返回SeetaImageData数据
    private SeetaImageData getDataFromNV21(byte[] raw, int inHeight, int inWidth,  int rotation){

        // Rotates the NV21 bytes clockwise before conversion; 270 is done as 90 followed by 180,
        // and any other value, including negatives, leaves the bytes as they are.
        if(rotation == 90){
            //顺时针旋转90度
            raw = imageUtils.rotateYUV420Degree90(raw, inHeight, inWidth);
        }else if(rotation == 180){
            //顺时针旋转180度
            raw = imageUtils.rotateYUV420Degree180(raw, inHeight, inWidth);
        }else if(rotation == 270){
            //顺时针旋转270度
            raw = imageUtils.rotateYUV420Degree90(raw, inHeight, inWidth);
            // The second rotation receives the dimensions in swapped order, since the first
            // 90-degree turn has transposed the frame.
            raw = imageUtils.rotateYUV420Degree180(raw, inWidth, inHeight); // 和inHeight 对调使用
        }else{
            //不做处理
        }

        // Rows and columns of the converted image: for 90 and 270, rows come from inHeight and
        // columns from inWidth; for 0, 180 and any other value the two swap. Example: inHeight
        // 640, inWidth 480, rotation 0 gives oh 480 and ow 640.
        int oh = inHeight;
        int ow = inWidth;
        if(rotation == 180){
            oh = inWidth;
            ow = inHeight;
        }else if(rotation == 90 || rotation == 270) {
            oh = inHeight;
            ow = inWidth;
        }else{
            oh = inWidth;
            ow = inHeight;
        }

        // NV21 stores a full-size Y plane followed by interleaved VU at half height, so the
        // single-channel Mat needs oh + oh/2 rows; with oh 480 and ow 640 that is 720 rows of 640,
        // a full frame of 460800 bytes.
        Mat yuvImage = new Mat(oh+oh/2, ow, CvType.CV_8UC1);
        yuvImage.put(0, 0, raw);
        Mat rgbImage = new Mat(oh, ow, CvType.CV_8UC3);
        // Converts straight to 3-channel BGR, the layout copied into the image buffer below, whose
        // width is ow and height oh.
        Imgproc.cvtColor(yuvImage, rgbImage, Imgproc.COLOR_YUV2BGR_NV21);
        SeetaImageData img_src = new SeetaImageData(ow, oh, 3);
        rgbImage.get(0, 0, img_src.data);

        return img_src;
    }


    //获取SeetaImageData数据
    private SeetaImageData getDataFromBitmap(Bitmap bitmap, int rotation) {
        if (bitmap == null) {
            Log.e(TAG, "register input image is null");
            return null;
        }
        //顺时针，将原来的图像旋转
        Bitmap imageBitmap = imageUtils.rotateBitmap(bitmap, rotation);
        Mat imgmat = new Mat(imageBitmap.getHeight(), imageBitmap.getWidth(), CvType.CV_8UC3);
        // bitmapToMat, with unpremultiply set, refills the Mat as 4-channel RGBA whatever type was
        // preallocated; the RGB2BGR step then drops alpha so the data matches the 3-channel image
        // buffer.
        Utils.bitmapToMat(imageBitmap, imgmat, true);
        Imgproc.cvtColor(imgmat, imgmat, Imgproc.COLOR_RGB2BGR);
        SeetaImageData img_src = new SeetaImageData(imageBitmap.getWidth(), imageBitmap.getHeight(), 3);
        imgmat.get(0, 0, img_src.data);

        // Recycling is skipped at rotation 0, leaving whatever rotateBitmap returned for that case
        // untouched.
        if (rotation != 0){
            imageBitmap.recycle();
        }

        return img_src;
    }


    /**
     * Builds an RGBA bitmap from NV21 with width before height in the parameter order, then
     * rotates it; the unrotated bitmap is recycled once a rotated copy exists.
     */
    private Bitmap NV21toBitmap(byte[] raw, int inWidth, int inHeight, int rotation){

        Mat yuvImage = new Mat(inHeight+inHeight/2, inWidth, CvType.CV_8UC1);//   inHeight+inHeight/2是yuv的行数， inWidth是yuv的列数
        yuvImage.put(0, 0, raw);
        Mat rgbImage = new Mat(inHeight, inWidth, CvType.CV_8UC3);//inHeight高， inWidth宽
        // COLOR_YUV2RGBA_NV21 yields four channels, so cvtColor reallocates rgbImage as RGBA, the
        // layout matToBitmap needs to fill an ARGB_8888 bitmap.
        Imgproc.cvtColor(yuvImage, rgbImage, Imgproc.COLOR_YUV2RGBA_NV21);
        Bitmap bitmap = Bitmap.createBitmap(rgbImage.cols(), rgbImage.rows(), Bitmap.Config.ARGB_8888);

        Utils.matToBitmap(rgbImage, bitmap);
        Bitmap rotated = imageUtils.rotateBitmap(bitmap, rotation);

        if (rotation != 0){
            bitmap.recycle();
        }

        return rotated;
    }

    //Android 颜色问题
    private Bitmap NV21toBitmapEx(byte[] raw, int inWidth, int inHeight, int rotation){

        Mat yuvImage = new Mat(inHeight+inHeight/2, inWidth, CvType.CV_8UC1);//   inHeight+inHeight/2是yuv的行数， inWidth是yuv的列数
        yuvImage.put(0, 0, raw);
        Mat rgbImage = new Mat(inHeight, inWidth, CvType.CV_8UC3);//inHeight高， inWidth宽
        // Goes to BGR first and then to RGBA on a clone, two steps instead of NV21toBitmap's
        // direct RGBA conversion; the BGR Mat itself only supplies the bitmap size.
        Imgproc.cvtColor(yuvImage, rgbImage, Imgproc.COLOR_YUV2BGR_NV21);

        Mat rgbaImage = rgbImage.clone();
        Imgproc.cvtColor(rgbaImage, rgbaImage, Imgproc.COLOR_BGR2RGBA);

        Bitmap bitmap = Bitmap.createBitmap(rgbImage.cols(), rgbImage.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(rgbaImage, bitmap);
        // Rotation happens on the bitmap after conversion, so inWidth and inHeight describe the
        // unrotated frame; the unrotated bitmap is freed only when a rotation took place.
        Bitmap rotated = imageUtils.rotateBitmap(bitmap, rotation);

        if (rotation != 0){
            bitmap.recycle();
        }

        return rotated;
    }

    /**
     * 检测人脸,并返回人脸位置矩形框
     * @param bitmap
     * @param rotation
     * @return
     */
    public synchronized List<Rect> faceDetectBitmap(Bitmap bitmap, int rotation) {

        // Returns null both when the detector isn't ready and when no face is found; otherwise a
        // one-element list holding only the widest face.
        List<Rect> faceDect = null;
        Rect rect = new Rect();

        // mFaceDetector exists only after initFaceRecPredictor, so detection depends on the
        // recognition group being initialized.
        if (null == mFaceDetector || 0 != mActive) {
            Log.e(TAG, "faceDetectBitmap  not Active");
            return faceDect;
        }

        Log.d(TAG, "faceDetectBitmap");
        SeetaImageData image = getDataFromBitmap(bitmap, rotation);
        SeetaFaceInfo[] facesSea = mFaceDetector.detect(image).data;

        faceDect = new ArrayList<Rect>();

        if (facesSea.length != 0) {
            Log.i(TAG, "faceDetectBitmap detect < " + facesSea.length + " > face");
            int maxIndex = 0;
            double maxFace = 0;
            //寻找人脸的位置

            for (int i = 0; i < facesSea.length; i++) {
                // Strict comparison keeps the first of equally wide faces: widths 80, 120, 120
                // select index 1.
                if (facesSea[i].pos.width > maxFace) {
                    maxFace = facesSea[i].pos.width;
                    maxIndex = i;
                }
            }

            // Converts x, y, width and height into left, top, right and bottom: x 50 with width
            // 100 gives left 50 and right 150.
            rect.left = facesSea[maxIndex].pos.x;
            rect.top = facesSea[maxIndex].pos.y;
            rect.right = (facesSea[maxIndex].pos.x + facesSea[maxIndex].pos.width);
            rect.bottom = (facesSea[maxIndex].pos.y + facesSea[maxIndex].pos.height);

            faceDect.add(rect);
            return faceDect;
        }

        Log.i(TAG, "faceDetectBitmap no face detect ");

        return null;

    }

    /**
     * 检测人脸,并返回人脸位置矩形框
     * @param raw
     * @param inHeight
     * @param inWidth
     * @param rotation
     * @return
     */
    public synchronized List<Rect> faceDetect(byte[] raw, int inHeight, int inWidth, int rotation) {

        List<Rect> faceDect = null;
        Rect rect = new Rect();

        if (null == mFaceDetector || 0 != mActive) {
            Log.e(TAG, "faceDetect  not Active");
            return faceDect;
        }

        Log.d(TAG, "faceDetect");
        // The frame goes through getDataFromNV21, so the returned rectangle is in the coordinates
        // of the rotated image, not the raw frame.
        SeetaImageData image = getDataFromNV21(raw, inHeight, inWidth, rotation);

        Date date = new Date();
        SeetaFaceInfoArray array = mFaceDetector.detect(image);
        Log.i(TAG, " faceDetectTime seeta: " + (float) (new Date().getTime() - date.getTime()));

        SeetaFaceInfo[] facesSea = array.data;

        faceDect = new ArrayList<Rect>();

        if (facesSea.length != 0) {
            Log.i(TAG, "faceDetect detect < " + facesSea.length + " > face");
            int maxIndex = 0;
            double maxFace = 0;
            //寻找人脸的位置
            for (int i = 0; i < facesSea.length; i++) {
                // Same widest-face selection as faceDetectBitmap, with ties kept at the earliest
                // index.
                if (facesSea[i].pos.width > maxFace) {
                    maxFace = facesSea[i].pos.width;
                    maxIndex = i;
                }
            }

            rect.left = facesSea[maxIndex].pos.x;
            rect.top = facesSea[maxIndex].pos.y;
            rect.right = (facesSea[maxIndex].pos.x + facesSea[maxIndex].pos.width);
            rect.bottom = (facesSea[maxIndex].pos.y + facesSea[maxIndex].pos.height);

            faceDect.add(rect);
            return faceDect;
        }

        Log.i(TAG, "faceDetect no face detect ");

        return null;

    }

    /**
     * 注册或者识别传入的图片，返回识别的模板
     * @param bitmap
     * @param rotation
     * @param points
     * @return
     */
    public synchronized float[] getFaceFeatureBitmap(Bitmap bitmap, int rotation, PointF[] points) {
        // Either recognizer is enough to proceed; Facenet is chosen when both exist.
        if ((null == mFaceRecognizer && null == mFacenet)|| 0 != mActive){
            Log.e(TAG, "getFaceFeatureBitmap  not Active");
            return null;
        }

        // At least one point is required even on the Facenet path, which never reads them.
        if (null == points || points.length < 1){
            Log.e(TAG, "getFaceFeatureBitmap  points invalid");
            return null;
        }

        Log.d(TAG, "getFaceFeature Bitmap");

        //Facenet模型提取特征
        if (null != mFacenet){
            // Facenet embeds the whole rotated bitmap; the points play no part in its feature.
            Bitmap rotated = imageUtils.rotateBitmap(bitmap, rotation);
            FaceFeature feature = mFacenet.recognizeImage(rotated);

            if (rotation != 0){
                rotated.recycle();
            }

            return feature.getFeature();
        }

        // The native path rotates the image before extraction, so the points must be in the
        // rotated frame; getFacelandmarksBitmap with the same rotation yields points there.
        SeetaImageData image = getDataFromBitmap(bitmap, rotation);
        int point5Num = points.length;

        // Copies each PointF into the native point type; the length follows the input, so any
        // number of points is passed through unchanged.
        SeetaPointF point[] = new SeetaPointF[point5Num];
        for (int i = 0; i < point5Num; i++) {
            point[i] = new SeetaPointF();
            point[i].x = points[i].x;
            point[i].y = points[i].y;
        }

        return mFaceRecognizer.extract(image, point);
    }

    /**
     * 注册或者识别传入的图片，返回识别的模板
     * @param raw
     * @param inHeight
     * @param inWidth
     * @param rotation
     * @param points
     * @return
     */
    public synchronized float[] getFaceFeature(byte[] raw, int inHeight, int inWidth, int rotation, PointF[] points) {
        if ((null == mFaceRecognizer && null == mFacenet)|| 0 != mActive){
            Log.e(TAG, "getFaceFeature  not Active");
            return null;
        }

        if (null == points || points.length < 1){
            Log.e(TAG, "getFaceFeature  points invalid");
            return null;
        }

        Log.d(TAG, "getFaceFeature byte");

        //Facenet模型提取特征
        if (null != mFacenet){
            // This bitmap is built here from the raw bytes, so it is recycled after use even at
            // rotation 0.
            Bitmap bitmap = NV21toBitmapEx(raw, inHeight, inWidth, rotation);
            Date time = new Date();
            FaceFeature feature = mFacenet.recognizeImage(bitmap);
            Log.i(TAG, " getFaceFeature raw time: " + (float) (new Date().getTime() - time.getTime()));
            bitmap.recycle();
            return feature.getFeature();
        }

        // Landmarks must come from getFacelandmarks with the same height, width and rotation,
        // since both go through getDataFromNV21 and share its coordinate frame.
        SeetaImageData image = getDataFromNV21(raw, inHeight, inWidth, rotation);

        int point5Num = points.length;
        SeetaPointF point[] = new SeetaPointF[point5Num];
        for (int i = 0; i < point5Num; i++) {
            point[i] = new SeetaPointF();
            point[i].x = points[i].x;
            point[i].y = points[i].y;
        }

        return mFaceRecognizer.extract(image, point);
    }

    /**
     * 比较图像相似度
     * @param feature1
     * @param feature2
     * @return
     */
    public synchronized float compareFaceFeature(float[] feature1, float[] feature2){
        // Returns -1 when no recognizer is loaded; both arrays should come from the recognizer
        // loaded now, since the branch below is chosen by which model is present at call time.
        if ((null == mFaceRecognizer && null == mFacenet) || 0 != mActive){
            Log.e(TAG, "compareFaceFeature  not Active");
            return -1;
        }

        //Facenet特征比对
        if (null != mFacenet){
            // With Facenet loaded, similarity comes from the native compare routine rather than
            // the recognizer's own measure.
            float sim = FaceRecognizerNative.compare(feature1, feature2);    //相似度
            Log.d(TAG, "compareFaceFeature  sim = " + sim);
            return sim;
        }

        return mFaceRecognizer.calculateSimilarity(feature1, feature2);
    }

    /**
     * 图片质量评估
     * @param raw
     * @param inHeight
     * @param inWidth
     * @param rotation
     * @param rect
     * @return
     */
    public synchronized int getFaceQuality(byte[] raw, int inHeight, int inWidth, int rotation, Rect rect) {
        // Returns 1 when the quality model reports blur 0 and 0 otherwise; not-ready also returns
        // 0, the same value as a blurred result.
        if (null == mFaceLandmarker68 || null == mQuality || 0 != mActive){
            Log.e(TAG, "getFaceQuality  not Active");
            return 0;
        }

        Log.d(TAG, "getFaceQuality");

        // The rectangle must be in the rotated frame's coordinates, as returned by faceDetect with
        // the same rotation.
        SeetaRect seetaRect = new SeetaRect(rect);
        SeetaImageData image = getDataFromNV21(raw, inHeight, inWidth, rotation);

        // The point array is sized from the landmarker's own count, and mark must return at least
        // that many entries for the copy loop.
        int marks68Num = mFaceLandmarker68.number();
        SeetaPointF point68[] = new SeetaPointF[marks68Num];

        //检测人脸68个关键点
        PointWithMask pointWithMasks[] = mFaceLandmarker68.mark(image, seetaRect);
        for (int i = 0; i < marks68Num; i++) {
            point68[i] = pointWithMasks[i].point;
        }

        // Only the blur field of the quality result decides the returned value.
        BlurInfo blurInfo = mQuality.detect(image, point68);
        Log.d(TAG, "getFaceQuality blur = " + blurInfo.blur);

        return blurInfo.blur == 0 ? 1: 0;
    }

    /**
     * Bitmap twin of getFaceQuality with the same return values; rect should come from
     * faceDetectBitmap with the same rotation.
     */
    public synchronized int getFaceQualityBitmap(Bitmap bitmap, int rotation, Rect rect) {
        if (null == mFaceLandmarker68 || null == mQuality || 0 != mActive){
            Log.e(TAG, "getFaceQualityBitmap  not Active");
            return 0;
        }

        Log.d(TAG, "getFaceQualityBitmap");

        SeetaRect seetaRect = new SeetaRect(rect);
        SeetaImageData image = getDataFromBitmap(bitmap, rotation);

        int marks68Num = mFaceLandmarker68.number();
        SeetaPointF point68[] = new SeetaPointF[marks68Num];

        //检测人脸68个关键点
        PointWithMask pointWithMasks[] = mFaceLandmarker68.mark(image, seetaRect);
        for (int i = 0; i < marks68Num; i++) {
            point68[i] = pointWithMasks[i].point;
        }

        BlurInfo blurInfo = mQuality.detect(image, point68);
        Log.d(TAG, "getFaceQualityBitmap blur = " + blurInfo.blur);

        return blurInfo.blur == 0 ? 1: 0;
    }

    //活体检测
    public synchronized int liveDetect(byte[] raw, int inHeight, int inWidth, int rotation, Rect rect, PointF[] points) {
        // Requires initFaceLivenessPredictor; -1 marks not-ready or missing points and cannot
        // clash with a status ordinal, which is never negative.
        if (null == mFaceAntiSpoofing  || 0 != mActive){
            Log.e(TAG, "liveDetect  not Active");
            return -1;
        }

        if (null == points || points.length < 1){
            Log.e(TAG, "liveDetect  points invalid");
            return -1;
        }

        Log.d(TAG, "liveDetect");

        // rect and points must both be in the rotated frame, for example from faceDetect and
        // getFacelandmarks called with the same rotation.
        SeetaRect seetaRect = new SeetaRect(rect);
        SeetaImageData image = getDataFromNV21(raw, inHeight, inWidth, rotation);
        int point5Num = points.length;

        SeetaPointF point[] = new SeetaPointF[point5Num];
        for (int i = 0; i < point5Num; i++) {
            point[i] = new SeetaPointF();
            point[i].x = points[i].x;
            point[i].y = points[i].y;
        }

        FaceAntiSpoofing.Status status = mFaceAntiSpoofing.predict(image, seetaRect, point);

        Log.i(TAG, " faceAntiSpoofing Predict state = " + status);

        // The ordinal is the return contract, so reordering FaceAntiSpoofing.Status changes what
        // callers receive.
        return status.ordinal();
    }

    //活体检测Bitmap
    public synchronized int liveDetectBitmap(Bitmap bitmap, int rotation, Rect rect, PointF[] points) {
        // Bitmap twin of liveDetect: -1 for not-ready or empty points, otherwise the status
        // ordinal under the same contract.
        if (null == mFaceAntiSpoofing  || 0 != mActive){
            Log.e(TAG, "liveDetectBitmap  not Active");
            return -1;
        }

        if (null == points || points.length < 1){
            Log.e(TAG, "liveDetectBitmap  points invalid");
            return -1;
        }

        Log.d(TAG, "liveDetectBitmap");

        SeetaRect seetaRect = new SeetaRect(rect);

        SeetaImageData image = getDataFromBitmap(bitmap, rotation);
        int point5Num = points.length;

        SeetaPointF point[] = new SeetaPointF[point5Num];
        for (int i = 0; i < point5Num; i++) {
            point[i] = new SeetaPointF();
            point[i].x = points[i].x;
            point[i].y = points[i].y;
        }

        FaceAntiSpoofing.Status status = mFaceAntiSpoofing.predict(image, seetaRect, point);

        Log.i(TAG, " faceAntiSpoofing Predict state = " + status);

        return status.ordinal();
    }

    //提取人脸关键点
    public synchronized PointF[] getFacelandmarks(byte[] raw, int inHeight, int inWidth, int rotation, Rect rect){
        // Uses the 5-point landmarker created by initFaceRecPredictor, so that group must be
        // initialized.
        if (null == mFaceLandmarker5  || 0 != mActive){
            Log.e(TAG, "getFacelandmarks  not Active");
            return null;
        }

        Log.d(TAG, "getFacelandmarks");

        SeetaRect seetaRect = new SeetaRect(rect);
        SeetaImageData image = getDataFromNV21(raw, inHeight, inWidth, rotation);

        // The output length is whatever number() reports, and each point is copied from mark's
        // result into an Android PointF.
        int point5Num = mFaceLandmarker5.number();
        PointF[] points = new PointF[point5Num];

        SeetaPointF[] point = new SeetaPointF[point5Num];
        PointWithMask[] pointWithMasks = mFaceLandmarker5.mark(image, seetaRect);

        for(int i = 0; i< point5Num; i++){
            point[i] = pointWithMasks[i].point;
            points[i] = new PointF((float)point[i].x, (float)point[i].y);
        }

        return points;
    }

    /**
     * Bitmap twin of getFacelandmarks; points are in the rotated bitmap's coordinates, ready for
     * the Bitmap feature and liveness calls.
     */
    public synchronized PointF[] getFacelandmarksBitmap(Bitmap bitmap, int rotation, Rect rect){
        if (null == mFaceLandmarker5  || 0 != mActive){
            Log.e(TAG, "getFacelandmarksBitmap  not Active");
            return null;
        }

        Log.d(TAG, "getFacelandmarksBitmap");

        SeetaRect seetaRect = new SeetaRect(rect);
        SeetaImageData image = getDataFromBitmap(bitmap, rotation);

        int point5Num = mFaceLandmarker5.number();
        PointF[] points = new PointF[point5Num];

        SeetaPointF[] point = new SeetaPointF[point5Num];
        PointWithMask[] pointWithMasks = mFaceLandmarker5.mark(image, seetaRect);

        for(int i = 0; i< point5Num; i++){
            point[i] = pointWithMasks[i].point;
            points[i] = new PointF((float)point[i].x, (float)point[i].y);
        }

        return points;
    }

    //年龄

    public synchronized int getAge(byte[] raw, int inHeight, int inWidth, int rotation, PointF[] landmarks) {
        // -1 means the age model is not loaded or activation failed; landmarks must be non-null,
        // since its length is read directly.
        if (null == mAgePredictor  || 0 != mActive){
            Log.e(TAG, "getAge  not Active");
            return -1;
        }

        Log.d(TAG, "getAge");

        SeetaImageData image = getDataFromNV21(raw, inHeight, inWidth, rotation);

        int point5Num = landmarks.length;
        SeetaPointF point[] = new SeetaPointF[point5Num];
        for (int i = 0; i < point5Num; i++) {
            point[i] = new SeetaPointF();
            point[i].x = landmarks[i].x;
            point[i].y = landmarks[i].y;
        }

        // predictAgeWithCrop receives the full rotated image with the points, so the landmarks
        // must be in that rotated frame.
        int age = mAgePredictor.predictAgeWithCrop(image, point);
        Log.d(TAG, "getAge = " + age);
        return age;
    }

    public synchronized int getAgeBitmap(Bitmap bitmap, int rotation, PointF[] landmarks) {
        // Bitmap twin of getAge with the same -1 not-ready result.
        if (null == mAgePredictor  || 0 != mActive){
            Log.e(TAG, "getAgeBitmap  not Active");
            return -1;
        }

        Log.d(TAG, "getAgeBitmap");

        SeetaImageData image = getDataFromBitmap(bitmap, rotation);

        int point5Num = landmarks.length;
        SeetaPointF point[] = new SeetaPointF[point5Num];
        for (int i = 0; i < point5Num; i++) {
            point[i] = new SeetaPointF();
            point[i].x = landmarks[i].x;
            point[i].y = landmarks[i].y;
        }

        int age = mAgePredictor.predictAgeWithCrop(image, point);
        Log.d(TAG, "getAgeBitmap = " + age);
        return age;
    }

    //性别

    public synchronized int getGender(byte[] raw, int inHeight, int inWidth, int rotation, PointF[] landmarks) {
        // Returns the Gender ordinal, so the enum's declaration order defines the numbers callers
        // see; -1 means not ready.
        if (null == mGenderPredictor  || 0 != mActive){
            Log.e(TAG, "getGender  not Active");
            return -1;
        }

        Log.d(TAG, "getGender");

        SeetaImageData image = getDataFromNV21(raw, inHeight, inWidth, rotation);

        int point5Num = landmarks.length;
        SeetaPointF point[] = new SeetaPointF[point5Num];

        for (int i = 0; i < point5Num; i++) {
            point[i] = new SeetaPointF();
            point[i].x = landmarks[i].x;
            point[i].y = landmarks[i].y;
        }

        GenderPredictor.Gender gender = mGenderPredictor.predictGenderWithCrop(image, point);
        Log.d(TAG, "getGender = " + gender);
        return gender.ordinal();
    }

    public synchronized int getGenderBitmap(Bitmap bitmap, int rotation, PointF[] landmarks) {
        // Bitmap twin of getGender with the same ordinal contract and -1 not-ready value.
        if (null == mGenderPredictor  || 0 != mActive){
            Log.e(TAG, "getGenderBitmap  not Active");
            return -1;
        }

        Log.d(TAG, "getGenderBitmap");

        SeetaImageData image = getDataFromBitmap(bitmap, rotation);

        int point5Num = landmarks.length;
        SeetaPointF point[] = new SeetaPointF[point5Num];

        for (int i = 0; i < point5Num; i++) {
            point[i] = new SeetaPointF();
            point[i].x = landmarks[i].x;
            point[i].y = landmarks[i].y;
        }

        GenderPredictor.Gender gender = mGenderPredictor.predictGenderWithCrop(image, point);
        Log.d(TAG, "getGender = " + gender);
        return gender.ordinal();
    }


    /**
     * Returns 1 when the mask model reports a mask, 0 when not, and -1 when not ready; being
     * private, it is reachable only from inside the class.
     */
    private synchronized int getMask(byte[] raw, int inHeight, int inWidth, int rotation, Rect rect) {
        if (null == mMaskDetector  || 0 != mActive){
            Log.e(TAG, "getMask  not Active");
            return -1;
        }

        Log.d(TAG, "getMask");

        SeetaRect seetaRect = new SeetaRect(rect);
        SeetaImageData image = getDataFromNV21(raw, inHeight, inWidth, rotation);

        MaskStatus status = mMaskDetector.detect(image, seetaRect);
        Log.d(TAG, "getMask = " + status);
        return status.status ? 1 : 0;
    }

    private synchronized int getMaskBitmap(Bitmap bitmap, int rotation, Rect rect) {
        // Bitmap twin of getMask with the same 1, 0 and -1 results.
        if (null == mMaskDetector  || 0 != mActive){
            Log.e(TAG, "getMaskBitmap  not Active");
            return -1;
        }

        Log.d(TAG, "getMaskBitmap");

        SeetaRect seetaRect = new SeetaRect(rect);
        SeetaImageData image = getDataFromBitmap(bitmap, rotation);

        MaskStatus status = mMaskDetector.detect(image, seetaRect);
        Log.d(TAG, "getMask = " + status);
        return status.status ? 1 : 0;
    }

    public void enableDebug(boolean enable) {
        // Stores the flag in a static field, so it applies across every caller of the singleton.
        DEBUG = enable;
    }


    /**
     * Service key passed to Auth for both activation and state queries, so changing it changes
     * which authorization record is consulted.
     */
    private String getServiceName() {
        return "Antelope-100";
    }

    public String getSDKName() {
        return "Antelope 100";
    }

    public String getVersionInfo(){
        return "Antelope 100 (V1.0)";
    }

}
