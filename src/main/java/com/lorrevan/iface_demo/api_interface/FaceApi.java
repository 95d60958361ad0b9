/*
 * Defines what an on-device face SDK must offer: engine activation, setup and teardown of the
 * recognition, liveness and attribute predictors, detection, liveness checks, feature extraction,
 * age and gender, feature comparison and tuning thresholds. Frames arrive either as raw byte
 * arrays with width, height and rotation or as Bitmaps with a rotation flag. The bounding box
 * returned by a detect call is the one passed to the later per-face calls.
 */
package com.lorrevan.iface_demo.api_interface;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.lorrevan.iface_demo.database.info.FaceLibInfo;

import java.util.List;

public interface FaceApi {
    String getSdkName();

    // ****** 初始化算法引擎 *******/
    String getVersionInfo();

    int activePredictore();

    void initFacePredictor();

    void initFaceLivenessPredictor();

    void initFaceAttrPredictor();

    // ****** 初始化算法引擎 结束 *******/


    // ****** 反初始化 *******/
    void uninitFaceLivenessPredictor();

    void uninitFaceAttrPredictor();

    void uninitFacePredictor();
    // ****** 反初始化 结束*******/


    // ****** 功能接口 *******/
    List<Rect> faceDetect(byte[] frame, int width, int height, int rotation);

    /**
     * Bitmap counterpart of faceDetect; IDataFace returns marker rectangles rather than an empty
     * list when no usable face is found.
     */
    List<Rect> faceDetectB(Bitmap bitmap, int needRotate);

    float[] registerFace(Bitmap bitmap, float threshold);

    /**
     * 人脸静默活体检测，主要判断单人脸是否为真人
     */
    int liveDetect(byte[] frame, int width, int height, int rotation, Rect bbox);

    int liveDetectBitmap(Bitmap bitmap, int needRotate, Rect bbox);

    /**
     * 提取人脸特征数据
     */
    @SuppressWarnings("unused")
    float[] getFaceFeature(byte[] frame, int width, int height, Rect bbox, int rotation);

    float[] getFaceFeatureBitmap(Bitmap bitmap, int needRotate, Rect bbox);

    /**
     * 提取人脸年龄和性别信息
     */
    @SuppressWarnings("unused")
    FaceLibInfo getFaceLibInfo(Bitmap bitmap, int needRotate, Rect bbox);

    /**
     * 人脸相似度比较，待验证与特征库特征
     */
    float compareFaceFeature(float[] verifyFeature, float[] libFeature);

    // ****** 功能接口 结束*******/

    // ****** 算法参数 *******/

    float getCompareFeatureThreshold();

    /**
     * Quality thresholds for recognition and registration; IDataFace returns 0 for both.
     */
    float getRecognizeQualityThreshold();

    float getRegisterQualityThreshold();

}
