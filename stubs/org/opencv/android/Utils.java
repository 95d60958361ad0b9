/*
 * Stand-in for the Android part of OpenCV (org.opencv.android.Utils), whose native half does not
 * load on a JVM. Plain Java over Bitmap.getPixels / setPixels; the Mat side is the real OpenCV.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /**
     * Fills mat as CV_8UC4 RGBA, the bitmap's size. With unPremultiplyAlpha false the colours are
     * premultiplied by alpha, as the bitmap's memory holds them.
     */
    public static void bitmapToMat(Bitmap bitmap, Mat mat, boolean unPremultiplyAlpha) {
        if (bitmap == null || mat == null) {
            throw new IllegalArgumentException("bitmap and mat must not be null");
        }
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[width * height * 4];
        for (int i = 0; i < argb.length; i++) {
            int a = argb[i] >>> 24;
            int r = (argb[i] >> 16) & 0xff, g = (argb[i] >> 8) & 0xff, b = argb[i] & 0xff;
            // Android's getPixels returns unpremultiplied colours, so this step rebuilds the
            // premultiplied values that OpenCV copies straight from the bitmap's memory; unlike
            // OpenCV, this stub reads any bitmap config, not only ARGB_8888 or RGB_565.
            if (!unPremultiplyAlpha && a != 255) {
                r = (r * a + 127) / 255;
                g = (g * a + 127) / 255;
                b = (b * a + 127) / 255;
            }
            rgba[i * 4] = (byte) r;
            rgba[i * 4 + 1] = (byte) g;
            rgba[i * 4 + 2] = (byte) b;
            rgba[i * 4 + 3] = (byte) a;
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /**
     * Writes mat into the (mutable) bitmap of the same size: CV_8UC1 as grey, CV_8UC3 as RGB,
     * CV_8UC4 as RGBA.
     */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        if (bitmap == null || mat == null) {
            throw new IllegalArgumentException("bitmap and mat must not be null");
        }
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int type = mat.type();
        if (mat.dims() != 2 || mat.rows() != height || mat.cols() != width
                || (type != CvType.CV_8UC1 && type != CvType.CV_8UC3 && type != CvType.CV_8UC4)) {
            // OpenCV reports this mismatch as a CvException.
            throw new IllegalArgumentException("mat must be CV_8UC1/3/4 of the bitmap's size, not "
                    + mat + " for " + width + "x" + height);
        }
        int channels = mat.channels();
        byte[] bytes = new byte[width * height * channels];
        mat.get(0, 0, bytes);
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            int r = bytes[i * channels] & 0xff;
            int g = channels == 1 ? r : bytes[i * channels + 1] & 0xff;
            int b = channels == 1 ? r : bytes[i * channels + 2] & 0xff;
            int a = channels == 4 ? bytes[i * channels + 3] & 0xff : 255;
            argb[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        // setPixels premultiplies translucent pixels, whereas OpenCV's two-argument matToBitmap
        // copies CV_8UC4 bytes into the bitmap unchanged.
        bitmap.setPixels(argb, 0, width, 0, 0, width, height);
    }
}
