/*
 * Stand-in for the native face engine (not the real engine, whose trained models cannot be had
 * here). FaceAntiSpoofingNative answers with the ordinal of FaceAntiSpoofing.Status: FUZZY (2)
 * when the clarity of the inner face square (edge steepness / CLARITY_FULL, at most 1) is under the
 * clarity threshold; otherwise REAL (0) when the middle half of the face box has colour (mean
 * chroma / CHROMA_FULL per pixel, at most 1 each, at or above the reality threshold) and SPOOF (1)
 * when it is grey like a print.
 */
package com.lorrevan.faceNative;

import com.lorrevan.common.SeetaImageData;
import com.lorrevan.common.SeetaModelSetting;
import com.lorrevan.common.SeetaPointF;
import com.lorrevan.common.SeetaRect;

public class FaceAntiSpoofingNative {

    static final int REAL = 0, SPOOF = 1, FUZZY = 2;
    /** Edge steepness (grey levels per pixel) that counts as fully clear. */
    static final double CLARITY_FULL = 50;
    /** CrCb distance from grey that counts as full colour. */
    static final double CHROMA_FULL = 16;
    static final double DEFAULT_CLARITY = 0.3, DEFAULT_REALITY = 0.8;

    public static long init(SeetaModelSetting setting) {
        return FaceDetectorNative.open(setting);
    }

    public static void setThreshold(long handle, float clarity, float reality) {
        FaceDetectorNative.setProperty(handle, "clarity", clarity);
        FaceDetectorNative.setProperty(handle, "reality", reality);
    }

    public static int predict(long handle, SeetaImageData image, SeetaRect rect, SeetaPointF[] points) {
        double clarityThreshold = FaceDetectorNative.property(handle, "clarity", DEFAULT_CLARITY);
        double realityThreshold = FaceDetectorNative.property(handle, "reality", DEFAULT_REALITY);

        int[] inner = FaceDetectorNative.faceArea(image, FaceDetectorNative.faceSquare(points), QualityOfLBNNative.QUALITY_SIDE);
        double clarity = Math.min(1, FaceDetectorNative.steepness(image, inner) / CLARITY_FULL);
        if (clarity < clarityThreshold) {
            return FUZZY;
        }
        int[] middle = FaceDetectorNative.clip(image, rect.x + rect.width / 4.0, rect.y + rect.height / 4.0,
                rect.x + rect.width * 3 / 4.0, rect.y + rect.height * 3 / 4.0);
        if (middle == null) {
            return SPOOF;
        }
        double colour = 0;
        for (int y = middle[1]; y < middle[3]; y++) {
            for (int x = middle[0]; x < middle[2]; x++) {
                colour += Math.min(1, FaceDetectorNative.chroma(image, x, y) / CHROMA_FULL);
            }
        }
        colour /= (middle[2] - middle[0]) * (middle[3] - middle[1]);
        return colour >= realityThreshold ? REAL : SPOOF;
    }

    public static void close(long handle) {
        FaceDetectorNative.release(handle);
    }
}
