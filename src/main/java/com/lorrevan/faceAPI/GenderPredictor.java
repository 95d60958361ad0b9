/*
 * Gender estimate over one native handle: the constructor creates it, predictGenderWithCrop sends
 * the image and landmark points and turns the native integer into a Gender, and close frees it.
 * isClose is checked before each of these native calls.
 */
package com.lorrevan.faceAPI;

import com.lorrevan.common.SeetaImageData;
import com.lorrevan.common.SeetaModelSetting;
import com.lorrevan.common.SeetaPointF;
import com.lorrevan.faceNative.GenderPredictorNative;
import com.lorrevan.utils.SeetaAssert;

import java.io.Closeable;

/**
 * Owns one native gender handle, released by close.
 */
public class GenderPredictor implements Closeable {

    /**
     * MALE first: the screens show ordinal 0 as male, and the native side answers with the ordinal.
     */
    public enum Gender {
        MALE,
        FEMALE
    }

    /**
     * Handle returned by init, used by every native call until close.
     */
    private final long NATIVE_ID;
    private boolean isClose = false;

    public GenderPredictor(SeetaModelSetting setting) {
        this.NATIVE_ID = GenderPredictorNative.init(setting);
    }

    /**
     * 按关键点裁剪人脸并判断性别
     */
    public Gender predictGenderWithCrop(SeetaImageData image, SeetaPointF[] points) {
        // Closed state, image and points are checked before the native call.
        SeetaAssert.validate(isClose, image, points);
        // Example: a native answer of 1 becomes FEMALE; any value other than 0 or 1 throws
        // ArrayIndexOutOfBoundsException.
        return Gender.values()[GenderPredictorNative.predictGenderWithCrop(NATIVE_ID, image, points)];
    }

    @Override
    public void close() {
        SeetaAssert.validate(isClose);
        GenderPredictorNative.close(NATIVE_ID);
        // Set only after native close returns, so a throwing close leaves this open.
        isClose = true;
    }
}
