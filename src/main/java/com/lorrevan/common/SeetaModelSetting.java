/*
 * Carries a model path, an id and a device code that detector constructors such as FaceLandmarker
 * and MaskDetector pass to their native init calls.
 */
package com.lorrevan.common;

public class SeetaModelSetting {

    public static final int SEETA_DEVICE_AUTO = 0;
    public static final int SEETA_DEVICE_CPU = 1;
    public static final int SEETA_DEVICE_GPU = 2;

    public int device;
    public int id;
    public String model;

    public SeetaModelSetting(int id, String model, SeetaDevice device) {
        this.id = id;
        this.device = device.getValue();
        this.model = new String(model);
    }

    /**
     * Id becomes 0 and device the SEETA_DEVICE_AUTO value; a null path throws NullPointerException
     * from the String copy.
     */
    public SeetaModelSetting(String model) {
        this.id = 0;
        this.device = SeetaDevice.SEETA_DEVICE_AUTO.getValue();
        this.model = new String(model);
    }
}
