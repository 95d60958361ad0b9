/*
 * Stand-in for the native face engine (not the real engine, whose trained models cannot be had
 * here). MaskDetectorNative looks at the lower third of the face box: a mask when few of its
 * pixels are skin-coloured; the score is the share of non-skin pixels there.
 */
package com.lorrevan.faceNative;

import com.lorrevan.common.MaskStatus;
import com.lorrevan.common.SeetaImageData;
import com.lorrevan.common.SeetaModelSetting;
import com.lorrevan.common.SeetaRect;

public class MaskDetectorNative {

    /** Below this share of skin pixels in the lower third the face wears a mask. */
    static final double MASK_SKIN_SHARE = 0.40;

    public static long init(SeetaModelSetting setting) {
        return FaceDetectorNative.open(setting);
    }

    public static MaskStatus detect(long handle, SeetaImageData image, SeetaRect rect) {
        FaceDetectorNative.setting(handle);
        MaskStatus status = new MaskStatus();
        int[] area = FaceDetectorNative.clip(image, rect.x, rect.y + rect.height * 2.0 / 3,
                rect.x + rect.width, rect.y + rect.height);
        if (area == null) {
            return status;
        }
        double skinShare = FaceDetectorNative.skinShare(image, area);
        status.status = skinShare < MASK_SKIN_SHARE;
        status.score = (float) (1 - skinShare);
        return status;
    }

    public static void close(long handle) {
        FaceDetectorNative.release(handle);
    }
}
