/*
 * Stand-in for the native face engine (not the real engine, whose trained models cannot be had
 * here). QualityOfLBNNative looks at the inner face square around the landmarks (side QUALITY_SIDE
 * eye distances, inside the outline): blur 1 when its edges are not steep (edge steepness, see
 * FaceDetectorNative.steepness, below BLUR_STEEPNESS; so also when it holds no detail at all),
 * light 1 when its mean brightness is below DARK_LIGHT, noise always 0.
 */
package com.lorrevan.faceNative;

import com.lorrevan.common.BlurInfo;
import com.lorrevan.common.SeetaImageData;
import com.lorrevan.common.SeetaModelSetting;
import com.lorrevan.common.SeetaPointF;

public class QualityOfLBNNative {

    static final double QUALITY_SIDE = 1.5;
    /** Grey levels per pixel; sharper edges than this make a clear face. */
    static final double BLUR_STEEPNESS = 15;
    static final double DARK_LIGHT = 60;

    public static long init(SeetaModelSetting setting) {
        return FaceDetectorNative.open(setting);
    }

    public static void set(long handle, String property, double value) {
        FaceDetectorNative.setProperty(handle, property, value);
    }

    public static BlurInfo detect(long handle, SeetaImageData image, SeetaPointF[] points) {
        FaceDetectorNative.setting(handle);
        int[] area = FaceDetectorNative.faceArea(image, FaceDetectorNative.faceSquare(points), QUALITY_SIDE);
        BlurInfo info = new BlurInfo();
        info.blur = FaceDetectorNative.steepness(image, area) >= BLUR_STEEPNESS ? 0 : 1;
        info.light = area != null && FaceDetectorNative.meanGrey(image, area) >= DARK_LIGHT ? 0 : 1;
        info.noise = 0;
        return info;
    }

    public static void close(long handle) {
        FaceDetectorNative.release(handle);
    }
}
