/*
 * Groups model file names, activation status codes and recognizer model choices as static
 * constants shared across the library.
 */
package com.lorrevan.constants;

public class Constants {
    //模型名称
    public static String AGE_MODEL = "age_predictor.csta";
    /**
     * The model file names are non-final static fields, so any code can reassign them, and the
     * change is seen globally.
     */
    public static String EYE_MODEL = "eye_state.csta";
    public static String FAS1_MODEL = "fas_first.csta";
    public static String FAS2_MODEL = "fas_second.csta";
    public static String FD_MODEL = "face_detector.csta";
    public static String FR_LIGHT_MODEL = "face_recognizer_light.csta";
    public static String FR_MASK_MODEL = "face_recognizer_mask.csta";
    public static String FR_MODEL = "face_recognizer.csta";
    public static String GENDER_MODEL = "gender_predictor.csta";
    public static String LBN_MODEL = "quality_lbn.csta";
    public static String LM_MASK5_MODEL = "face_landmarker_mask_pts5.csta";
    public static String LM_MODEL5 = "face_landmarker_pts5.csta";
    public static String LM_MODEL68 = "face_landmarker_pts68.csta";
    public static String MASK_DET_MODEL = "mask_detector.csta";
    public static String POSE_MODEL = "pose_estimation.csta";

    //激活码状态
    public static final int ACTIVE_SUCCESS = 0;
    /**
     * Activation results: zero means success, negative values mean failure or missing
     * authorization.
     */
    public static final int ACTIVE_FAIL = -1;
    public static final int ACTIVE_NOT_AUTH = -2;

    //人脸识别模型枚举
    public static final int MODEL_LIGHT = 0;
    /**
     * Recognizer choices are the consecutive ints 0, 1 and 2; as plain ints, nothing here rejects
     * other values.
     */
    public static final int MODEL_NORMAL = 1;
    public static final int MODEL_MOBILEFACENET = 2;
}
