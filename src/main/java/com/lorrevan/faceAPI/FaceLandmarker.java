/*
 * Wraps a native landmark model behind the handle returned by FaceLandmarkerNative.init; number
 * and mark pass that handle and their inputs to the native side. Each public call first hands the
 * closed flag to SeetaAssert.validate, and close sets that flag after releasing the native handle.
 */
package com.lorrevan.faceAPI;

import com.lorrevan.common.PointWithMask;
import com.lorrevan.common.SeetaImageData;
import com.lorrevan.common.SeetaModelSetting;
import com.lorrevan.common.SeetaRect;
import com.lorrevan.faceNative.FaceLandmarkerNative;
import com.lorrevan.utils.SeetaAssert;

import java.io.Closeable;
import java.util.Objects;

public class FaceLandmarker implements Closeable {
    private Long NATIVE_ID;
    private boolean isClose = false;

    public FaceLandmarker(String modelPath) {
        this(new SeetaModelSetting(modelPath));
    }

    public FaceLandmarker(SeetaModelSetting setting) {
        // A null setting fails here with NullPointerException before any native model is created.
        Objects.requireNonNull(setting, "");
        this.NATIVE_ID = FaceLandmarkerNative.init(setting);
    }


    /**
     * 获取关键点个数
     */
    public int number() {
        SeetaAssert.validate(isClose);
        return FaceLandmarkerNative.number(NATIVE_ID);
    }

    /**
     * 识别关键点
     */
    public PointWithMask[] mark(SeetaImageData image, SeetaRect faceRect) {
        SeetaAssert.validate(isClose, image, faceRect);
        return FaceLandmarkerNative.mark(NATIVE_ID, image, faceRect);
    }

    @Override
    public void close() {
        SeetaAssert.validate(isClose);
        FaceLandmarkerNative.close(NATIVE_ID);
        // Set only after the native close returns, so an exception there leaves the flag false.
        isClose = true;
    }

}
