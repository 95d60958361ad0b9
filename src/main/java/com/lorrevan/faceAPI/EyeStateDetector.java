/*
 * Pairs a native eye-state handle from EyeStateDetectorNative.init with a close that releases it,
 * after isClose has gone through SeetaAssert.validate.
 */
package com.lorrevan.faceAPI;

import com.lorrevan.common.SeetaModelSetting;
import com.lorrevan.faceNative.EyeStateDetectorNative;
import com.lorrevan.utils.SeetaAssert;

import java.io.Closeable;

/**
 * Owns one native eye-state handle, released by close. Only the handle's life is here: the app
 * never asks for eye states.
 */
public class EyeStateDetector implements Closeable {

    /**
     * Value returned by init; close is the only method that uses it.
     */
    private final long NATIVE_ID;
    private boolean isClose = false;

    public EyeStateDetector(SeetaModelSetting setting) {
        this.NATIVE_ID = EyeStateDetectorNative.init(setting);
    }

    @Override
    public void close() {
        SeetaAssert.validate(isClose);
        EyeStateDetectorNative.close(NATIVE_ID);
        // Set only after native close returns, so a throwing close leaves this open.
        isClose = true;
    }
}
