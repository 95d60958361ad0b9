/*
 * Liveness check over one native handle: the constructor creates it from a model setting,
 * setThreshold tunes it, predict sends an image, face box and landmarks and maps the native
 * integer back to Status, and close frees it. Each method passes isClose to SeetaAssert.validate
 * first.
 */
package com.lorrevan.faceAPI;

import com.lorrevan.common.SeetaImageData;
import com.lorrevan.common.SeetaModelSetting;
import com.lorrevan.common.SeetaPointF;
import com.lorrevan.common.SeetaRect;
import com.lorrevan.faceNative.FaceAntiSpoofingNative;
import com.lorrevan.utils.SeetaAssert;

import java.io.Closeable;

/**
 * Owns one native anti-spoofing handle, released by close.
 */
public class FaceAntiSpoofing implements Closeable {

    /**
     * The native side answers with the ordinal, so the order is fixed.
     */
    public enum Status {
        REAL,
        SPOOF,
        FUZZY,
        DETECTING
    }

    private final long NATIVE_ID;
    private boolean isClose = false;

    public FaceAntiSpoofing(SeetaModelSetting setting) {
        this.NATIVE_ID = FaceAntiSpoofingNative.init(setting);
    }

    /**
     * 设置清晰度阈值和活体阈值
     */
    public void setThreshold(float clarity, float reality) {
        SeetaAssert.validate(isClose);
        // Both thresholds go to the native side as given; no range is checked in Java.
        FaceAntiSpoofingNative.setThreshold(NATIVE_ID, clarity, reality);
    }

    /**
     * 活体检测
     */
    public Status predict(SeetaImageData image, SeetaRect face, SeetaPointF[] landmarks) {
        // Closed state, image, face and landmarks are checked before the native call.
        SeetaAssert.validate(isClose, image, face, landmarks);
        // Example: a native answer of 1 maps to SPOOF; a value outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException here.
        return Status.values()[FaceAntiSpoofingNative.predict(NATIVE_ID, image, face, landmarks)];
    }

    @Override
    public void close() {
        SeetaAssert.validate(isClose);
        FaceAntiSpoofingNative.close(NATIVE_ID);
        // Set only after native close returns, so a throwing close leaves this open.
        isClose = true;
    }
}
