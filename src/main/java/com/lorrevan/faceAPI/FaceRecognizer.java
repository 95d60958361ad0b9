/*
 * Face feature extractor over one native handle: extract turns an image and landmark points into a
 * float vector, calculateSimilarity scores two such vectors, set tunes threads and CPU mode by
 * property name, and close frees the handle.
 */
package com.lorrevan.faceAPI;

import com.lorrevan.common.SeetaImageData;
import com.lorrevan.common.SeetaModelSetting;
import com.lorrevan.common.SeetaPointF;
import com.lorrevan.faceNative.FaceRecognizerNative;
import com.lorrevan.utils.SeetaAssert;

import java.io.Closeable;

/**
 * Owns one native recognizer handle, released by close.
 */
public class FaceRecognizer implements Closeable {

    /**
     * Sent to native code by constant name, so these names are the keys it receives.
     */
    public enum Property {
        PROPERTY_NUMBER_THREADS,
        PROPERTY_ARM_CPU_MODE
    }

    private final long NATIVE_ID;
    private boolean isClose = false;

    public FaceRecognizer(SeetaModelSetting setting) {
        this.NATIVE_ID = FaceRecognizerNative.init(setting);
    }

    public void set(Property property, double value) {
        SeetaAssert.validate(isClose, property);
        FaceRecognizerNative.set(NATIVE_ID, property.name(), value);
    }

    /**
     * 按关键点裁剪人脸并提取特征
     */
    public float[] extract(SeetaImageData image, SeetaPointF[] points) {
        // Closed state, image and points are checked before the native call.
        SeetaAssert.validate(isClose, image, points);
        // The vector returned here is the input that calculateSimilarity takes.
        return FaceRecognizerNative.extract(NATIVE_ID, image, points);
    }

    /**
     * 特征相似度, 长度不同时为 0
     */
    public float calculateSimilarity(float[] features1, float[] features2) {
        SeetaAssert.validate(isClose, features1, features2);
        // compare takes no handle, yet validate still receives isClose, so scoring after close
        // goes through the same check as the other methods.
        return FaceRecognizerNative.compare(features1, features2);
    }

    @Override
    public void close() {
        SeetaAssert.validate(isClose);
        FaceRecognizerNative.close(NATIVE_ID);
        // Set only after native close returns, so a throwing close leaves this open.
        isClose = true;
    }
}
