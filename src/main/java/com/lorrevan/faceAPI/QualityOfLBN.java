/*
 * Image quality check over one native handle: detect sends an image with landmark points and
 * returns a BlurInfo, set tunes threads and CPU mode by property name, and close frees the handle.
 * Every method first hands isClose to SeetaAssert.validate.
 */
package com.lorrevan.faceAPI;

import com.lorrevan.common.BlurInfo;
import com.lorrevan.common.SeetaImageData;
import com.lorrevan.common.SeetaModelSetting;
import com.lorrevan.common.SeetaPointF;
import com.lorrevan.faceNative.QualityOfLBNNative;
import com.lorrevan.utils.SeetaAssert;

import java.io.Closeable;

/**
 * Owns one native quality handle, released by close. blur 0 means clear.
 */
public class QualityOfLBN implements Closeable {

    /**
     * Passed through name(), so the constant names are the keys the native side receives.
     */
    public enum Property {
        PROPERTY_NUMBER_THREADS,
        PROPERTY_ARM_CPU_MODE
    }

    private final long NATIVE_ID;
    private boolean isClose = false;

    public QualityOfLBN(SeetaModelSetting setting) {
        this.NATIVE_ID = QualityOfLBNNative.init(setting);
    }

    public void set(Property property, double value) {
        SeetaAssert.validate(isClose, property);
        QualityOfLBNNative.set(NATIVE_ID, property.name(), value);
    }

    /**
     * 用68个关键点评估亮度、清晰度和噪声
     */
    public BlurInfo detect(SeetaImageData image, SeetaPointF[] points) {
        // Closed state, image and points are checked before the native call.
        SeetaAssert.validate(isClose, image, points);
        // The BlurInfo comes straight from native code; nothing here reads or changes it.
        return QualityOfLBNNative.detect(NATIVE_ID, image, points);
    }

    @Override
    public void close() {
        SeetaAssert.validate(isClose);
        QualityOfLBNNative.close(NATIVE_ID);
        // Set only after native close returns, so a throwing close leaves this open.
        isClose = true;
    }
}
