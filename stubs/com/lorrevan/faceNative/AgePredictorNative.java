/*
 * Stand-in for the native face engine (not the real engine, whose trained models cannot be had
 * here). AgePredictorNative does not estimate an age: it is a plain stand-in derived from the
 * pixels of the face square around the landmarks (side FaceRecognizerNative.RECOGNIZE_SIDE eye
 * distances): its mean grey level in ten coarse steps gives 18, 24, ... 72, so the same face always
 * gets the same age. -1 when the landmarks give no face square.
 */
package com.lorrevan.faceNative;

import com.lorrevan.common.SeetaImageData;
import com.lorrevan.common.SeetaModelSetting;
import com.lorrevan.common.SeetaPointF;

public class AgePredictorNative {

    static final int BASE_AGE = 18, AGE_STEP = 6, GREY_STEPS = 10;

    public static long init(SeetaModelSetting setting) {
        return FaceDetectorNative.open(setting);
    }

    public static int predictAgeWithCrop(long handle, SeetaImageData image, SeetaPointF[] points) {
        FaceDetectorNative.setting(handle);
        int[] area = FaceDetectorNative.faceArea(image, FaceDetectorNative.faceSquare(points), FaceRecognizerNative.RECOGNIZE_SIDE);
        if (area == null) {
            return -1;
        }
        int step = Math.min(GREY_STEPS - 1, (int) (FaceDetectorNative.meanGrey(image, area) * GREY_STEPS / 256));
        return BASE_AGE + AGE_STEP * step;
    }

    public static void close(long handle) {
        FaceDetectorNative.release(handle);
    }
}
