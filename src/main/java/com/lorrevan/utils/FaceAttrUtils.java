/*
 * Converts float arrays to comma-separated text and back, so {1.5, 2.0} becomes "1.5,2.0" and
 * parses back to the same two values.
 */
package com.lorrevan.utils;

import android.util.Log;

//人脸属性公共工具类
public class FaceAttrUtils {

    private static final String TAG = "FaceAttrUtils";

    public static String toString(float[] values) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            stringBuilder.append(String.valueOf(values[i]) + ",");
        }
        Log.d(TAG, "toString: " + stringBuilder.toString());
        // Drops the trailing comma; an empty array leaves an empty builder, and this substring
        // call then throws.
        return stringBuilder.substring(0, stringBuilder.length() - 1);
    }

    public static float[] toFloatArray(String values) {
        String[] split = values.split(",");
        float[] ret = new float[split.length];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = Float.valueOf(split[i]);
        }
        return ret;
    }

}
