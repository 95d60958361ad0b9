/*
 * Callbacks through which Camera2Helper reports device state, preview sizing, frames, pictures and
 * YUV captures to its registered listener; Camera2Fragment implements all of them and registers
 * itself in initCamera.
 */
package com.lorrevan.idatalib.camera2;

import android.hardware.camera2.CameraDevice;
import android.media.Image;
import android.util.Size;

public interface Camera2Listener {
    void onCameraOpened(CameraDevice camera, String cameraId);

    void onCameraOpenedError(CameraDevice camera,int error);

    void onCameraDisconnected(CameraDevice camera);

    void onCameraSessionReady();

    void onAdjustTextureView(Size previewSize);

    void onTextureViewNotChanged(Size texturePreviewSize);

    void onCameraClosed();

    void onCameraError(Exception exception);

    void onPreview(Image previewImage);

    void onTakedPicture(byte[] bytes, int width, int height, int format);

    void onTakedPictureError(Exception exception);

    void onCaptureYUV(Image image);

    void onCaptureYUVError(Exception exception);
}
