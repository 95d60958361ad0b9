/*
 * Stand-in for the native face engine (not the real engine, whose trained models cannot be had
 * here). GenderPredictorNative does not judge gender: it is a plain stand-in derived from the
 * pixels of the face square around the landmarks (side FaceRecognizerNative.RECOGNIZE_SIDE eye
 * distances): the mean Cr of its skin pixels at or above FEMALE_CR answers 1 (FEMALE), else 0
 * (MALE), so the same face always gets the same answer.
 */
package com.lorrevan.faceNative;

import com.lorrevan.common.SeetaImageData;
import com.lorrevan.common.SeetaModelSetting;
import com.lorrevan.common.SeetaPointF;

public class GenderPredictorNative {

    static final int MALE = 0, FEMALE = 1;
    static final double FEMALE_CR = 150;

    public static long init(SeetaModelSetting setting) {
        return FaceDetectorNative.open(setting);
    }

    public static int predictGenderWithCrop(long handle, SeetaImageData image, SeetaPointF[] points) {
        FaceDetectorNative.setting(handle);
        int[] area = FaceDetectorNative.faceArea(image, FaceDetectorNative.faceSquare(points), FaceRecognizerNative.RECOGNIZE_SIDE);
        if (area == null) {
            return MALE;
        }
        double cr = 0;
        int skin = 0;
        for (int y = area[1]; y < area[3]; y++) {
            for (int x = area[0]; x < area[2]; x++) {
                if (FaceDetectorNative.isSkin(image, x, y)) {
                    cr += FaceDetectorNative.crCb(image, x, y)[0];
                    skin++;
                }
            }
        }
        return skin > 0 && cr / skin >= FEMALE_CR ? FEMALE : MALE;
    }

    public static void close(long handle) {
        FaceDetectorNative.release(handle);
    }
}
