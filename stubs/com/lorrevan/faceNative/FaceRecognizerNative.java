/*
 * Stand-in for the native face engine (not the real engine, whose trained models cannot be had
 * here). FaceRecognizerNative's feature is the square around the landmarks (centred on their mean,
 * side RECOGNIZE_SIDE times the eye distance) resampled to a GRID x GRID grey grid by area
 * averaging, mean removed and L2-normalised; compare is the cosine of two features.
 */
package com.lorrevan.faceNative;

import com.lorrevan.common.SeetaImageData;
import com.lorrevan.common.SeetaModelSetting;
import com.lorrevan.common.SeetaPointF;

public class FaceRecognizerNative {

    static final int GRID = 16;
    /** Side of the feature square in eye distances. */
    static final double RECOGNIZE_SIDE = 2.0;

    public static long init(SeetaModelSetting setting) {
        return FaceDetectorNative.open(setting);
    }

    public static void set(long handle, String property, double value) {
        FaceDetectorNative.setProperty(handle, property, value);
    }

    /** GRID*GRID values, or null when the points give no face square. */
    public static float[] extract(long handle, SeetaImageData image, SeetaPointF[] points) {
        FaceDetectorNative.setting(handle);
        double[] square = FaceDetectorNative.faceSquare(points);
        if (square == null) {
            return null;
        }
        double side = square[2] * RECOGNIZE_SIDE;
        double left = square[0] - side / 2, top = square[1] - side / 2, cell = side / GRID;
        float[] feature = new float[GRID * GRID];
        double mean = 0;
        for (int gy = 0; gy < GRID; gy++) {
            for (int gx = 0; gx < GRID; gx++) {
                feature[gy * GRID + gx] = (float) cellGrey(image, left + gx * cell, top + gy * cell, cell);
                mean += feature[gy * GRID + gx] / (GRID * GRID);
            }
        }
        double norm = 0;
        for (int i = 0; i < feature.length; i++) {
            feature[i] -= mean;
            norm += feature[i] * feature[i];
        }
        norm = Math.sqrt(norm);
        for (int i = 0; norm > 0 && i < feature.length; i++) {
            feature[i] /= norm;
        }
        return feature;
    }

    /** Cosine of two features; 0 when either is missing or empty or their lengths differ. */
    public static float compare(float[] features1, float[] features2) {
        if (features1 == null || features2 == null || features1.length != features2.length) {
            return 0;
        }
        double dot = 0, norm1 = 0, norm2 = 0;
        for (int i = 0; i < features1.length; i++) {
            dot += features1[i] * features2[i];
            norm1 += features1[i] * features1[i];
            norm2 += features2[i] * features2[i];
        }
        return norm1 == 0 || norm2 == 0 ? 0 : (float) (dot / Math.sqrt(norm1 * norm2));
    }

    public static void close(long handle) {
        FaceDetectorNative.release(handle);
    }

    /** Mean grey of the pixels whose centres fall in the cell; outside the image the edge pixel repeats. */
    private static double cellGrey(SeetaImageData image, double left, double top, double size) {
        int x0 = (int) Math.ceil(left - 0.5), x1 = Math.max(x0 + 1, (int) Math.ceil(left + size - 0.5));
        int y0 = (int) Math.ceil(top - 0.5), y1 = Math.max(y0 + 1, (int) Math.ceil(top + size - 0.5));
        double sum = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int cx = Math.min(image.width - 1, Math.max(0, x));
                int cy = Math.min(image.height - 1, Math.max(0, y));
                sum += FaceDetectorNative.grey(image, cx, cy);
            }
        }
        return sum / ((x1 - x0) * (y1 - y0));
    }
}
