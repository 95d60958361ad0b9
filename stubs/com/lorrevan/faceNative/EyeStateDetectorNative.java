/*
 * Stand-in for the native face engine (not the real engine, whose trained models cannot be had
 * here). EyeStateDetectorNative only keeps a handle alive: the app never asks for eye states.
 */
package com.lorrevan.faceNative;

import com.lorrevan.common.SeetaModelSetting;

public class EyeStateDetectorNative {

    public static long init(SeetaModelSetting setting) {
        return FaceDetectorNative.open(setting);
    }

    public static void close(long handle) {
        FaceDetectorNative.release(handle);
    }
}
