/*
 * Static helpers that turn files and camera frames into bitmaps: loading from a path, checking a
 * file's extension, shrinking to a limit, rotating, and converting YUV_420_888 images to NV21
 * bytes and then to ARGB pixels. They share no state, and the bitmap conversion builds on the NV21
 * one. Failures in the decoding paths are logged through PrintLibLog and returned as null.
 */
package com.lorrevan.idatalib.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Image;

import com.lorrevan.idatalib.log.PrintLibLog;
import com.lorrevan.utils.imageUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Bitmap and camera-frame helpers.
 */
public class ImageUtils {

    private final static String TAG = "ImageUtils";

    /**
     * File extensions that BitmapFactory can decode.
     */
    private final static String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".bmp", ".webp", ".gif"};

    /**
     * 从文件路径读取图片
     *
     * @return the decoded ARGB_8888 bitmap, or null if the file is missing or cannot be decoded
     */
    public static Bitmap fetchBitmapFromPath(String filePath) {
        if (filePath == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // ARGB_8888 takes four bytes per pixel, so a 4000x3000 photo needs 48000000 bytes; that
        // size is why OutOfMemoryError is caught below.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try {
            // decodeFile returns null by itself for a missing or undecodable file, and that null
            // passes straight through.
            return BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError e) {
            PrintLibLog.e(TAG, "fetchBitmapFromPath out of memory: " + filePath);
            return null;
        }
    }

    /**
     * 等比缩小图片，使宽高不超过maxWidth x maxHeight
     *
     * Only shrinks. A bitmap that already fits, or a limit of 0 or less, returns src itself, not a
     * copy; a null src returns null.
     */
    public static Bitmap scaledBitmap(Bitmap src, int maxWidth, int maxHeight) {
        if (src == null || maxWidth <= 0 || maxHeight <= 0) {
            return src;
        }
        int width = src.getWidth();
        int height = src.getHeight();
        if (width <= maxWidth && height <= maxHeight) {
            return src;
        }
        // The smaller ratio is used so that both sides fit. Example: 4000x3000 into 1920x1080
        // gives min(0.48, 0.36) = 0.36, so the result is 1440x1080.
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        // The floor of 1 keeps thin images valid: a 1x3000 image at scale 0.36 rounds to width 0,
        // which becomes 1.
        int dstWidth = Math.max(1, Math.round(width * scale));
        int dstHeight = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(src, dstWidth, dstHeight, true);
    }

    /**
     * 根据扩展名判断是否为图片文件
     *
     * True for an existing plain file whose name ends in a decodable image extension, in any case.
     */
    public static boolean isImage(String filePath) {
        if (filePath == null) {
            return false;
        }
        File file = new File(filePath);
        if (!file.isFile()) {
            return false;
        }
        // Locale.ROOT makes lowercasing independent of the device language, so IMG.GIF ends in
        // .gif under any locale.
        String name = file.getName().toLowerCase(Locale.ROOT);
        // Only the end of the name is compared and the content is never read, so a text file
        // renamed to a.png counts.
        for (String extension : IMAGE_EXTENSIONS) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 把YUV_420_888格式的Image转换成NV21数据
     *
     * The result holds the width x height Y plane followed by interleaved V,U samples at half
     * resolution, width * height * 3 / 2 bytes in all. Row and pixel strides of every plane are
     * honoured. width and height are expected to be even, as camera sizes are. A closed image
     * throws IllegalStateException.
     */
    public static byte[] convertYUV_420_888ToNV21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        // Example: a 640x480 frame needs 307200 Y bytes plus 153600 V,U bytes, 460800 bytes in
        // all.
        byte[] nv21 = new byte[width * height * 3 / 2];

        // Y plane, one row at a time unless the samples are not packed
        ByteBuffer yBuffer = planes[0].getBuffer();
        // All reads are absolute or go through a duplicate, so the positions of the image's own
        // plane buffers are left untouched.
        int yBase = yBuffer.position();
        int yRowStride = planes[0].getRowStride();
        int yPixelStride = planes[0].getPixelStride();
        int pos = 0;
        // Packed rows are copied in bulk, width bytes at a time, and the padding between rows is
        // skipped by starting each row at base plus row times rowStride.
        if (yPixelStride == 1) {
            ByteBuffer rowBuffer = yBuffer.duplicate();
            for (int row = 0; row < height; row++) {
                rowBuffer.position(yBase + row * yRowStride);
                rowBuffer.get(nv21, pos, width);
                pos += width;
            }
        } else {
            for (int row = 0; row < height; row++) {
                int rowStart = yBase + row * yRowStride;
                for (int col = 0; col < width; col++) {
                    // Example: with pixel stride 2 and row stride 1280, pixel (3, 1) is read from
                    // yBase + 1280 + 6.
                    nv21[pos++] = yBuffer.get(rowStart + col * yPixelStride);
                }
            }
        }

        // Chroma: planes[1] is U (Cb), planes[2] is V (Cr); NV21 stores V first
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        int uBase = uBuffer.position();
        int vBase = vBuffer.position();
        int uRowStride = planes[1].getRowStride();
        int vRowStride = planes[2].getRowStride();
        int uPixelStride = planes[1].getPixelStride();
        int vPixelStride = planes[2].getPixelStride();
        int chromaWidth = width / 2;
        int chromaHeight = height / 2;
        for (int row = 0; row < chromaHeight; row++) {
            int uRowStart = uBase + row * uRowStride;
            int vRowStart = vBase + row * vRowStride;
            for (int col = 0; col < chromaWidth; col++) {
                // Writing V and then U for each column gives the VUVU order of NV21. Because the
                // pixel strides are honoured, planar and interleaved chroma layouts both work.
                nv21[pos++] = vBuffer.get(vRowStart + col * vPixelStride);
                nv21[pos++] = uBuffer.get(uRowStart + col * uPixelStride);
            }
        }
        return nv21;
    }

    /**
     * 把YUV_420_888格式的Image转换成ARGB_8888图片
     *
     * The samples are read as full-range BT.601 (JFIF), as camera YUV output is. Returns null if
     * the image cannot be read, for example after it was closed.
     */
    public static Bitmap convertYUV_420_888ToBitmap(Image image) {
        if (image == null) {
            return null;
        }
        try {
            int width = image.getWidth();
            int height = image.getHeight();
            // The frame is first packed into NV21, so the loop below indexes one flat array
            // instead of three strided planes.
            byte[] nv21 = convertYUV_420_888ToNV21(image);
            int frameSize = width * height;
            int[] argb = new int[frameSize];
            for (int row = 0; row < height; row++) {
                // Each V,U pair serves a 2x2 block; odd edges reuse the last pair.
                int uvRow = Math.min(row / 2, height / 2 - 1);
                // Each chroma row holds width/2 pairs of bytes. Example: at width 640, pixel row 5
                // uses chroma row 2, which starts at 307200 + 2 * 640 = 308480.
                int uvRowStart = frameSize + uvRow * (width / 2) * 2;
                for (int col = 0; col < width; col++) {
                    int y = nv21[row * width + col] & 0xff;
                    int uvIndex = uvRowStart + Math.min(col / 2, width / 2 - 1) * 2;
                    // & 0xff turns Java's signed byte into 0..255 before it is centred on 128, so
                    // the chroma values run from -128 to 127.
                    int v = (nv21[uvIndex] & 0xff) - 128;
                    int u = (nv21[uvIndex + 1] & 0xff) - 128;
                    // R = Y + 1.402 V, G = Y - 0.344 U - 0.714 V, B = Y + 1.772 U, in 1/1024 steps
                    int r = y + ((1436 * v) >> 10);
                    int g = y - ((352 * u + 731 * v) >> 10);
                    int b = y + ((1815 * u) >> 10);
                    // The sums can leave 0..255: Y 250 with V 100 gives r = 250 + 140 = 390, which
                    // is stored as 255.
                    r = r < 0 ? 0 : (r > 255 ? 255 : r);
                    g = g < 0 ? 0 : (g > 255 ? 255 : g);
                    b = b < 0 ? 0 : (b > 255 ? 255 : b);
                    argb[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
                }
            }
            return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            PrintLibLog.e(TAG, "convertYUV_420_888ToBitmap failed: " + e);
            return null;
        } catch (OutOfMemoryError e) {
            // Error is not an Exception, so the first catch cannot see it. A frame needs both an
            // int array and a bitmap of full size.
            PrintLibLog.e(TAG, "convertYUV_420_888ToBitmap out of memory");
            return null;
        }
    }

    /**
     * 旋转图片，见imageUtils.rotateBitmap：角度90、180、270，其他值返回原图
     */
    public static Bitmap rotateBitmap(Bitmap src, int degree) {
        if (src == null) {
            return null;
        }
        return imageUtils.rotateBitmap(src, degree);
    }
}
