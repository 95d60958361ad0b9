/*
 * Stand-in for the native face engine (not the real engine, whose trained models cannot be had
 * here). FaceLandmarkerNative does not look for the landmarks: it places them at fixed proportions
 * of the face box it is given (5 points: eyes, nose tip, mouth corners; 68 points: outline, brows,
 * nose, eyes, mouth, with the eye rings centred on the 5-point eyes). The mask flag is false.
 */
package com.lorrevan.faceNative;

import com.lorrevan.common.PointWithMask;
import com.lorrevan.common.SeetaImageData;
import com.lorrevan.common.SeetaModelSetting;
import com.lorrevan.common.SeetaPointF;
import com.lorrevan.common.SeetaRect;

public class FaceLandmarkerNative {

    /** Left eye, right eye, nose tip, left and right mouth corner, as shares of the box width and height. */
    static final double[][] UNIT5 = {{0.31, 0.40}, {0.69, 0.40}, {0.50, 0.60}, {0.36, 0.78}, {0.64, 0.78}};
    static final double[][] UNIT68 = unit68();

    public static long init(SeetaModelSetting setting) {
        return FaceDetectorNative.open(setting);
    }

    /** 68 for a *pts68* model, else 5 (*pts5*, also the mask model). */
    public static int number(long handle) {
        String model = FaceDetectorNative.setting(handle).model;
        return model != null && model.contains("pts68") ? 68 : 5;
    }

    public static PointWithMask[] mark(long handle, SeetaImageData image, SeetaRect rect) {
        double[][] unit = number(handle) == 68 ? UNIT68 : UNIT5;
        PointWithMask[] points = new PointWithMask[unit.length];
        for (int i = 0; i < unit.length; i++) {
            points[i] = new PointWithMask();
            points[i].point = new SeetaPointF();
            points[i].point.x = rect.x + unit[i][0] * rect.width;
            points[i].point.y = rect.y + unit[i][1] * rect.height;
            points[i].mask = false;
        }
        return points;
    }

    public static void close(long handle) {
        FaceDetectorNative.release(handle);
    }

    private static double[][] unit68() {
        double[][] p = new double[68][];
        for (int i = 0; i <= 16; i++) {          // outline, left ear over the chin to the right ear
            double a = Math.PI * i / 16;
            p[i] = new double[]{0.5 - 0.5 * Math.cos(a), 0.40 + 0.60 * Math.sin(a)};
        }
        for (int i = 0; i < 5; i++) {            // brows
            double arch = 0.03 * Math.sin(Math.PI * i / 4);
            p[17 + i] = new double[]{0.18 + 0.06 * i, 0.30 - arch};
            p[22 + i] = new double[]{0.58 + 0.06 * i, 0.30 - arch};
        }
        for (int i = 0; i < 4; i++) {            // nose bridge down to the tip (30)
            p[27 + i] = new double[]{0.50, 0.42 + 0.06 * i};
        }
        for (int i = 0; i < 5; i++) {            // nose base
            p[31 + i] = new double[]{0.42 + 0.04 * i, 0.64};
        }
        double[][] ring = {{-0.07, 0}, {-0.025, -0.02}, {0.025, -0.02}, {0.07, 0}, {0.025, 0.02}, {-0.025, 0.02}};
        for (int i = 0; i < 6; i++) {            // eyes, centred on the 5-point eyes
            p[36 + i] = new double[]{UNIT5[0][0] + ring[i][0], UNIT5[0][1] + ring[i][1]};
            p[42 + i] = new double[]{UNIT5[1][0] + ring[i][0], UNIT5[1][1] + ring[i][1]};
        }
        for (int i = 0; i < 12; i++) {           // outer lips, 48 and 54 are the mouth corners
            double a = Math.PI + 2 * Math.PI * i / 12;
            p[48 + i] = new double[]{0.50 + 0.14 * Math.cos(a), 0.78 + 0.05 * Math.sin(a)};
        }
        for (int i = 0; i < 8; i++) {            // inner lips
            double a = Math.PI + 2 * Math.PI * i / 8;
            p[60 + i] = new double[]{0.50 + 0.10 * Math.cos(a), 0.78 + 0.02 * Math.sin(a)};
        }
        return p;
    }
}
