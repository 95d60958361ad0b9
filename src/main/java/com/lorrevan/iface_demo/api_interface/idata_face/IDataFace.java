/*
 * Adapts the vendor FacePredictor singleton to FaceApi, guarding many calls with a null check on
 * the shared predictor and mapping its results to the app's conventions. Per-face work runs in
 * stages: landmarks are taken for a given box first, then passed to the liveness, feature or
 * attribute call, so the box should come from a detect call on the same frame. The predictor
 * reference is static and set by every constructor; uninitFacePredictor clears it along with the
 * cached singleton and attribute object.
 */
package com.lorrevan.iface_demo.api_interface.idata_face;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;

import com.lorrevan.faceSDK.FacePredictor;
import com.lorrevan.idatalib.common.ComUtils;
import com.lorrevan.idatalib.log.PrintLog;
import com.lorrevan.iface_demo.api_interface.FaceApi;
import com.lorrevan.iface_demo.database.info.FaceLibInfo;

import java.util.ArrayList;
import java.util.List;

public class IDataFace implements FaceApi {
    // 获取FacePredictor单例对象
    private static FacePredictor mFacePredictor;

    /**
     * Created lazily by getInstance; the constructor is public too, so other instances can exist
     * alongside it.
     */
    public static IDataFace mInstance = null;


    private static final String TAG = "iDataFace";
    /**
     * One attribute object reused by every getFaceLibInfo call and created on first use.
     */
    private FaceLibInfo mFaceLibInfo = null;


    public static synchronized IDataFace getInstance() {
        if (mInstance == null) {
            mInstance = new IDataFace();
        }

        return mInstance;
    }

    public IDataFace() {
        mFacePredictor = FacePredictor.getInstance();
    }


    @Override
    public int activePredictore() {   // 算法库激活
        // Uses the SDK context registered through ComUtils.initSdk in MainApplication and returns
        // the predictor's code unchanged.
        return mFacePredictor.activePredictore(ComUtils.getSdkContext(), "", "");
    }

    @Override
    public String getSdkName() {
        PrintLog.i(TAG, "getSdkName");
        if (mFacePredictor != null) {
            return mFacePredictor.getSDKName();
        }
        return null;
    }

    @Override
    public String getVersionInfo() {
        if (mFacePredictor != null) {
            return mFacePredictor.getVersionInfo();
        }
        return null;
    }

    @Override
    public void initFacePredictor() {
        PrintLog.i(TAG, "initFacePredictor");
        if (mFacePredictor != null) {
            mFacePredictor.initFaceRecPredictor();
        }
    }

    @Override
    public void initFaceLivenessPredictor() {
        PrintLog.i(TAG, "initFaceLivenessPredictor");
        if (mFacePredictor != null) {
            mFacePredictor.initFaceLivenessPredictor();
        }
    }

    @Override
    public void initFaceAttrPredictor() {
        PrintLog.i(TAG, "initFaceAttrPredictor");
        if (mFacePredictor != null) {
            mFacePredictor.initFaceAttrPredictor();   // 年龄和性别算法
        }
    }


    @Override
    public void uninitFaceLivenessPredictor() {
        PrintLog.i(TAG, "uninitFaceLivenessPredictor");
        if (mFacePredictor != null) {
            mFacePredictor.uninitFaceLivenessPredictor();
        }
    }

    @Override
    public void uninitFaceAttrPredictor() {
        PrintLog.i(TAG, "uninitFaceAttrPredictor");
        if (mFacePredictor != null) {
            mFacePredictor.uninitFaceAttrPredictor();
        }
    }

    @Override
    public void uninitFacePredictor() {
        PrintLog.i(TAG, "uninitFacePredictor");
        if (mFacePredictor != null) {
            mFacePredictor.uninitFaceRecPredictor();
        }
        // After this, calls on any instance see a null predictor until a new IDataFace is
        // constructed, which fetches the predictor again.
        mInstance = null;
        mFacePredictor = null;
        mFaceLibInfo = null;
    }

    @Override
    public List<Rect> faceDetect(byte[] frame, int width, int height, int rotation) {
        PrintLog.i(TAG, "faceDetect");
        if (mFacePredictor != null) {
            List<Rect> bboxes = mFacePredictor.faceDetect(frame, width, height, rotation);
            // No face: return a one-element list holding Rect(2,2,2,2) rather than an empty list,
            // so callers test for this marker instead of emptiness.
            if (bboxes == null || bboxes.size() == 0) {
                bboxes = new ArrayList<>();
                Rect rect = new Rect(2, 2, 2, 2);
                bboxes.add(rect);
                return bboxes;
            }

            // Quality is judged only for the first box, and anything but 1 replaces the whole
            // result with a single Rect(1,1,1,1) marker; quality 0 on a three-face frame yields
            // just that marker.
            int faceQuality = mFacePredictor.getFaceQuality(frame, width, height, rotation, bboxes.get(0));
            if (faceQuality != 1) {
                bboxes = new ArrayList<>();
                Rect rect = new Rect(1, 1, 1, 1);
                bboxes.add(rect);
            }


            return bboxes;
        }
        // Null only when the predictor has been cleared by uninitFacePredictor.
        return null;
    }

    @Override
    public List<Rect> faceDetectB(Bitmap bitmap, int needRotate) {
        PrintLog.i(TAG, "faceDetectB");
        if (mFacePredictor != null) {
            List<Rect> bboxes = mFacePredictor.faceDetectBitmap(bitmap, needRotate);
            // Same markers as faceDetect: Rect(2,2,2,2) for no face, Rect(1,1,1,1) when the first
            // box fails the quality check.
            if (bboxes == null || bboxes.size() == 0) {
                bboxes = new ArrayList<>();
                Rect rect = new Rect(2, 2, 2, 2);
                bboxes.add(rect);
                return bboxes;
            }
            int faceQuality = mFacePredictor.getFaceQualityBitmap(bitmap, needRotate, bboxes.get(0));
            if (faceQuality != 1) {
                bboxes = new ArrayList<>();
                Rect rect = new Rect(1, 1, 1, 1);
                bboxes.add(rect);
            }

            return bboxes;
        }
        return null;
    }


    @Override
    public int liveDetect(byte[] frame, int width, int height, int rotation, Rect bbox) {
        PrintLog.i(TAG, "liveDetect");
        if (mFacePredictor != null) {
            // Liveness needs the landmarks for this box; without them, or without a predictor, the
            // method reports -1 just as it does for a predictor failure.
            PointF[] ldmsPoints = getFaceLandmarks(frame, width, height, rotation, bbox);
            if (ldmsPoints == null || ldmsPoints.length == 0) {
                return -1;
            }
            int liveness = mFacePredictor.liveDetect(frame, width, height, rotation, bbox, ldmsPoints);
            if (liveness == -1) {
                return -1;
            }
            return liveness;
        }
        return -1;
    }

    @Override
    public int liveDetectBitmap(Bitmap bitmap, int needRotate, Rect bbox) {
        PrintLog.i(TAG, "liveDetectBitmap");
        if (mFacePredictor != null) {
            // The Bitmap path asks the predictor for landmarks directly instead of going through
            // getFaceLandmarks.
            PointF[] ldmsPoints = mFacePredictor.getFacelandmarksBitmap(bitmap, needRotate, bbox);
            if (ldmsPoints == null || ldmsPoints.length == 0) {
                return -1;
            }
            int liveness = mFacePredictor.liveDetectBitmap(bitmap, needRotate, bbox, ldmsPoints);
            if (liveness == -1) {
                return -1;
            }
            return liveness;
        }
        return -1;
    }

    @Override
    public float[] getFaceFeature(byte[] frame, int width, int height, Rect bbox, int rotation) {
        // Feature extraction receives only the landmarks, so bbox affects the result only through
        // them; null means no landmarks were found.
        PointF[] ldmsPoints = getFaceLandmarks(frame, width, height, rotation, bbox);
        if (ldmsPoints != null && ldmsPoints.length != 0) {
            return mFacePredictor.getFaceFeature(frame, width, height, rotation, ldmsPoints);
        }
        return null;
    }

    @Override
    public float[] getFaceFeatureBitmap(Bitmap bitmap, int needRotate, Rect bbox) {
        PointF[] ldmsPoints = mFacePredictor.getFacelandmarksBitmap(bitmap, needRotate, bbox);
        if (ldmsPoints != null && ldmsPoints.length != 0) {
            return mFacePredictor.getFaceFeatureBitmap(bitmap, needRotate, ldmsPoints);
        }
        return null;
    }


    /**
     * Returns null once the predictor is cleared, which callers treat the same as finding no
     * landmarks.
     */
    public PointF[] getFaceLandmarks(byte[] frame, int width, int height, int rotation, Rect bbox) {// 获取人脸关键点
        PrintLog.i(TAG, "getFaceFeature");
        if (mFacePredictor != null) {
            return mFacePredictor.getFacelandmarks(frame, width, height, rotation, bbox);
        }
        return null;
    }

    @Override
    public FaceLibInfo getFaceLibInfo(Bitmap bitmap, int needRotate, Rect bbox) {
        // The shared instance is returned, so a caller holding an earlier result sees it
        // overwritten by the next call.
        if (mFaceLibInfo == null) {
            mFaceLibInfo = new FaceLibInfo();
        }

        PointF[] ldmsPoints = mFacePredictor.getFacelandmarksBitmap(bitmap, needRotate, bbox);
        // Age must be 0 or more and gender 0, 1 or 2; otherwise the call returns null instead of
        // partial data.
        int age = mFacePredictor.getAgeBitmap(bitmap, needRotate, ldmsPoints);
        if (age > -1) {
            mFaceLibInfo.setAge(age);
        } else {
            return null;
        }
        int gender = mFacePredictor.getGenderBitmap(bitmap, needRotate, ldmsPoints);
        if (gender == 0 || gender == 1 || gender == 2) {
            mFaceLibInfo.setGender(gender);
        } else {
            return null;
        }
        return mFaceLibInfo;
    }

    @Override
    public float compareFaceFeature(float[] verifyFeature, float[] libFeature) {
        return mFacePredictor.compareFaceFeature(verifyFeature, libFeature);
    }

    @Override
    public float[] registerFace(Bitmap bitmap, float threshold) {
        List<Rect> rcts = mFacePredictor.faceDetectBitmap(bitmap, 0);
        if (rcts != null && rcts.size() != 0) {
            // 选取面积最大的人脸
            Rect rct = rcts.get(0);
            // Keeps the largest box by area: for boxes of 100x100 (10000) and 120x90 (10800) the
            // second wins, and on equal areas the earlier box stays.
            for (int i = 1; i < rcts.size(); i++) {
                Rect rect = rcts.get(i);
                if (rect.width() * rect.height() > rct.width() * rct.height()) {
                    rct = rect;
                }
            }
            int faceQuality = mFacePredictor.getFaceQualityBitmap(bitmap, 0, rct);
            // Only quality 0 rejects here, unlike faceDetect, where any value but 1 does; every
            // step uses rotation 0.
            if (faceQuality == 0) {
                return null;
            }
            PointF[] ldmsPoints = mFacePredictor.getFacelandmarksBitmap(bitmap, 0, rct);
            if (ldmsPoints == null || ldmsPoints.length == 0) {
                return null;
            }
            return mFacePredictor.getFaceFeatureBitmap(bitmap, 0, ldmsPoints);
        }
        return null;
    }


    @Override
    public float getCompareFeatureThreshold() {
        // Fixed 0.70 match threshold handed to callers; compareFaceFeature returns the raw score
        // without applying it.
        return 0.70f;
    }

    @Override
    public float getRecognizeQualityThreshold() {
        // Fixed at 0; the detect and register paths judge quality by the predictor's own code, not
        // by these values.
        return 0.00f;
    }

    @Override
    public float getRegisterQualityThreshold() {
        return 0.00f;
    }


}
