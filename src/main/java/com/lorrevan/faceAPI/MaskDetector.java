/*
 * Wraps a native mask classifier: the constructor gets a handle from MaskDetectorNative.init,
 * detect sends an image and face rectangle to it, and close releases it. SeetaAssert.validate
 * checks the closed flag before each call.
 */
package com.lorrevan.faceAPI;

import com.lorrevan.common.MaskStatus;
import com.lorrevan.common.SeetaImageData;
import com.lorrevan.common.SeetaModelSetting;
import com.lorrevan.common.SeetaRect;
import com.lorrevan.faceNative.MaskDetectorNative;
import com.lorrevan.utils.SeetaAssert;

import java.io.Closeable;

public class MaskDetector implements Closeable {

    private final long NATIVE_ID;
    private boolean isClose = false;

    public MaskDetector(String modelPath) {
        this(new SeetaModelSetting(modelPath));
    }

    public MaskDetector(SeetaModelSetting setting) {
        // Unlike FaceLandmarker, the setting is not null-checked before this native call.
        this.NATIVE_ID = MaskDetectorNative.init(setting);
    }

    /**
     * 对图片进行口罩检测
     */
    public MaskStatus detect(SeetaImageData image, SeetaRect faceRect) {
        SeetaAssert.validate(isClose, image, faceRect);
        return MaskDetectorNative.detect(NATIVE_ID, image, faceRect);
    }

    @Override
    public void close(){
        SeetaAssert.validate(isClose);
        MaskDetectorNative.close(NATIVE_ID);
        isClose = true;
    }
}
