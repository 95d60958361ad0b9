/*
 * Face finder over one native handle: set tunes it by property name, detect returns the boxes and
 * scores for one image, and close frees the handle. Each method passes isClose to
 * SeetaAssert.validate first.
 */
package com.lorrevan.faceAPI;

import com.lorrevan.common.SeetaFaceInfoArray;
import com.lorrevan.common.SeetaImageData;
import com.lorrevan.common.SeetaModelSetting;
import com.lorrevan.faceNative.FaceDetectorNative;
import com.lorrevan.utils.SeetaAssert;

import java.io.Closeable;

/**
 * Owns one native detector handle, released by close.
 */
public class FaceDetector implements Closeable {

    /**
     * The constant names travel to native code through name(), so renaming one changes the key it
     * receives.
     */
    public enum Property {
        PROPERTY_MIN_FACE_SIZE,
        PROPERTY_ARM_CPU_MODE,
        PROPERTY_NUMBER_THREADS
    }

    private final long NATIVE_ID;
    private boolean isClose = false;

    public FaceDetector(SeetaModelSetting setting) {
        this.NATIVE_ID = FaceDetectorNative.init(setting);
    }

    /**
     * 设置检测器属性
     */
    public void set(Property property, double value) {
        SeetaAssert.validate(isClose, property);
        // Example: PROPERTY_MIN_FACE_SIZE is sent as exactly that string, along with the double
        // value.
        FaceDetectorNative.set(NATIVE_ID, property.name(), value);
    }

    /**
     * 检测人脸, 没有人脸时 data 为空数组
     */
    public SeetaFaceInfoArray detect(SeetaImageData image) {
        // Closed state and image are checked before the native call.
        SeetaAssert.validate(isClose, image);
        return FaceDetectorNative.detect(NATIVE_ID, image);
    }

    @Override
    public void close() {
        SeetaAssert.validate(isClose);
        FaceDetectorNative.close(NATIVE_ID);
        // Set only after native close returns, so a throwing close leaves this open.
        isClose = true;
    }
}
