/*
 * Names the three places the engine may run, each with the integer that getValue hands to the
 * native model setting.
 */
package com.lorrevan.common;

/**
 * Where the engine runs; the values match SeetaModelSetting's SEETA_DEVICE_* numbers.
 */
public enum SeetaDevice {
    SEETA_DEVICE_AUTO(0),
    SEETA_DEVICE_CPU(1),
    SEETA_DEVICE_GPU(2);

    private final int value;

    SeetaDevice(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
