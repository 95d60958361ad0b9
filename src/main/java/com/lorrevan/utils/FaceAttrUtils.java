package com.lorrevan.utils;

import android.util.Log;

//人脸属性公共工具类
public class FaceAttrUtils {

    private static final String TAG = "FaceAttrUtils";

    /**
     * Joins the values with commas and drops the trailing comma, e.g. {1.5, 2} gives "1.5,2.0".
     * Needs at least one value, because an empty array makes the substring end -1, which throws.
     */
    public static String toString(float[] tracker_value) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < tracker_value.length; i++) {
            stringBuilder.append(String.valueOf(tracker_value[i]) + ",");
        }
        Log.d(TAG, "toString: " + stringBuilder.toString());
        String substring = stringBuilder.substring(0, stringBuilder.length() - 1);
        return substring;
    }

    /**
     * Inverse of toString. Every field must parse as a float, or a NumberFormatException
     * propagates.
     */
    public static float[] toFloatArray(String tracker_value) {
        String[] split = tracker_value.split(",");
        float[] ret = new float[split.length];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = Float.valueOf(split[i]);
        }
        return ret;
    }

}
