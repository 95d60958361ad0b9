/*
 * Plain pixel buffer whose constructor sizes data from the three dimensions, so a 640x480 image
 * with 3 channels gets 921600 bytes.
 */
package com.lorrevan.common;

/**
 * Interleaved 8-bit pixels, BGR order for 3 channels, row after row; data holds width*height*channels bytes.
 */
public class SeetaImageData {
    public int width;
    public int height;
    public int channels;
    public byte[] data;

    public SeetaImageData(int width, int height, int channels) {
        this.width = width;
        this.height = height;
        this.channels = channels;
        this.data = new byte[width * height * channels];
    }
}
