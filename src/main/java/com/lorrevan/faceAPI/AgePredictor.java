/*
 * Wraps a native age estimator: the constructor gets a handle from AgePredictorNative,
 * predictAgeWithCrop passes that handle with the image and landmark points, and close releases it.
 * The isClose flag is the only Java state, and every method hands it to SeetaAssert.validate
 * before it touches the handle.
 */
package com.lorrevan.faceAPI;

import com.lorrevan.common.SeetaImageData;
import com.lorrevan.common.SeetaModelSetting;
import com.lorrevan.common.SeetaPointF;
import com.lorrevan.faceNative.AgePredictorNative;
import com.lorrevan.utils.SeetaAssert;

import java.io.Closeable;

/**
 * Owns one native age handle, released by close.
 */
public class AgePredictor implements Closeable {

    /**
     * Handle returned by init, fixed for the object's life and passed to every native call.
     */
    private final long NATIVE_ID;
    private boolean isClose = false;

    public AgePredictor(SeetaModelSetting setting) {
        this.NATIVE_ID = AgePredictorNative.init(setting);
    }

    /**
     * 按关键点裁剪人脸并估计年龄, 小于0表示失败
     */
    public int predictAgeWithCrop(SeetaImageData image, SeetaPointF[] points) {
        // Closed state, image and points are checked before the native call.
        SeetaAssert.validate(isClose, image, points);
        return AgePredictorNative.predictAgeWithCrop(NATIVE_ID, image, points);
    }

    @Override
    public void close() {
        SeetaAssert.validate(isClose);
        AgePredictorNative.close(NATIVE_ID);
        // Set only after native close returns, so a throwing close leaves this open.
        isClose = true;
    }
}
