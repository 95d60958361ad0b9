/*
 * Rotates and flips Bitmaps, converts them to NV21 bytes, and rotates or crops NV21 buffers. NV21
 * here is a width*height Y plane followed by interleaved V,U pairs at half resolution, so each
 * buffer built has width*height*3/2 bytes; 640x480 gives 307200 Y bytes plus 153600 VU bytes. The
 * methods share no state; bitmapToNv21 feeds argbToNv21, and the rotate and clip methods expect
 * that layout.
 */
package com.lorrevan.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

public class imageUtils {
    /**
     * Takes rotation degrees 90, 180, 270 or ExifInterface flip codes. Other values return src
     * itself, not a copy.
     */
    public static Bitmap rotateBitmap(Bitmap src, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            // The EXIF flip codes are small integers distinct from 90, 180 and 270, so one switch
            // can take both kinds.
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: // 水平翻转
                matrix.setScale(-1, 1);
                break;
            case 180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:      // 垂直翻转
                matrix.setRotate(180);
                // postScale applies after the rotation, so this rotates 180 and then mirrors.
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:       // 沿主对角线翻转
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case 90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:       // 沿副对角线翻转
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case 270:
                matrix.setRotate(-90);
                break;
            default:
                return src;
        }

        Bitmap output = null;
        try {
            // On OutOfMemoryError the error is printed and null is returned, so callers must
            // handle null.
            output = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return output;
    }

    public static byte[] bitmapToNv21(Bitmap bitmap, int width, int height) {
        // Null when the bitmap is missing or smaller than asked; a larger bitmap is read only from
        // its top-left width x height corner.
        if (bitmap == null || bitmap.getWidth() < width || bitmap.getHeight() < height) {
            return null;
        }
        int[] argb = new int[width * height];
        // A stride equal to width packs the rows with no gaps, row j starting at j*width.
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        return argbToNv21(argb, width, height);
    }

    private static byte[] argbToNv21(int[] src, int width, int height) {
        int size = width * height;
        int nv21_buffer_size = size * 3 / 2;
        byte[] nv21 = new byte[nv21_buffer_size];
        int vIndex = 0;
        int index = 0;
        int yIndex = 0;
        int R, G, B, Y, U, V;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                R = (src[index] & 0xff0000) >> 16;
                G = (src[index] & 0xff00) >> 8;
                B = (src[index] & 0xff);
                // Fixed-point conversion with 8 fractional bits: white (255,255,255) gives Y =
                // (56100+128)>>8 + 16 = 235 and U = (0+128)>>8 + 128 = 128.
                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;
                nv21[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                // VU 交替存放在 Y 平面之后
                if (j % 2 == 0 && index % 2 == 0 && size + vIndex <= nv21_buffer_size - 2) {
                    // V is stored before U, which is the NV21 order.
                    nv21[size + vIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                    nv21[size + vIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
                }
                index++;
            }
        }
        return nv21;
    }

    public static byte[] rotateYUV420Degree90(byte[] data, int width, int height) {
        byte[] nv21_rotated = new byte[width * height * 3 / 2];

        int length = width * height;
        int savePosition = 0;

        // nv21_rotated
        for (int i = 0; i < width; i++) {
            // Reading each source column from bottom to top writes one row of the
            // clockwise-rotated image, height bytes per row.
            for (int j = height - 1; j >= 0; j--) {
                nv21_rotated[savePosition++] = data[j * width + i];
            }
        }

        // UV 从缓冲区末尾倒序写入
        savePosition = width * height * 3 / 2 - 1;
        // Filling backwards, the odd-offset U byte is written above its V byte, so each pair keeps
        // V,U order while chroma column pairs follow the Y rotation.
        for (int i = width - 1; i > 0; ) {
            for (int j = 0; j < height / 2; j++) {
                nv21_rotated[savePosition--] = data[length + j * width + i];
                nv21_rotated[savePosition--] = data[length + j * width + i - 1];
            }
            i -= 2;
        }

        return nv21_rotated;
    }

    public static byte[] rotateYUV420Degree180(byte[] data, int width, int height) {
        byte[] nv21_rotated = new byte[width * height * 3 / 2];
        int savePosition = 0;
        //y_rotated
        for (int i = width * height - 1; i >= 0; i--) {
            // Reversing the whole Y plane reverses both row and column order, which is a
            // 180-degree turn.
            nv21_rotated[savePosition++] = data[i];
        }

        //uv_rotated
        for (int i = width * height * 3 / 2 - 1; i >= width * height; i -= 2) {
            // Pairs are reversed but each is copied as data[i-1] then data[i], so V stays before
            // U.
            nv21_rotated[savePosition++] = data[i - 1];
            nv21_rotated[savePosition++] = data[i];
        }
        return nv21_rotated;
    }

    public static byte[] rotateYUV420Degree270(byte[] data, int width, int height) {
        byte[] nv21_rotated = new byte[width * height * 3 / 2];
        int nWidth = 0, nHeight = 0;
        int wh = 0;
        // When both sizes are 0, wh stays 0, which also equals width*height, so wh is always the
        // start of the VU plane.
        if (width != nWidth || height != nHeight) {
            nWidth = width;
            nHeight = height;
            wh = width * height;
        }

        int k = 0;
        // Source columns from right to left, each read top to bottom, give the counter-clockwise
        // rotation.
        for (int i = width - 1; i >= 0; i--) {
            int nPos = 0;
            for (int j = 0; j < height; j++) {
                nv21_rotated[k] = data[nPos + i];
                k++;
                nPos += width;
            }
        }
        // Chroma pairs are taken two bytes at a time from the rightmost pair leftwards, keeping
        // V,U order.
        for (int i = width - 2; i >= 0; i -= 2) {
            int nPos = wh;
            for (int j = 0; j < height / 2; j++) {
                nv21_rotated[k] = data[nPos + i];
                nv21_rotated[k + 1] = data[nPos + i + 1];
                k += 2;
                nPos += width;
            }
        }
        return nv21_rotated;
    }


    public static byte[] clipNV21(byte[] data, int w, int h, int clip_x, int clip_y, int clip_w, int clip_h) {
        // The bounds are checked before the rounding below, which only lowers the values.
        if (clip_x > w || clip_y > h || clip_x + clip_w > w || clip_y + clip_h > h) {
            return null;
        }
        // 取的值x，y都要是4的倍数
        clip_x = clip_x / 4 * 4;   // 保证X是4的倍数
        clip_y = clip_y / 4 * 4;
        // clip_x=10 and clip_w=103 become 8 and 100; the sizes stay even to match the
        // half-resolution chroma.
        clip_w = clip_w / 4 * 4;   //保证w是4的倍数
        clip_h = clip_h / 4 * 4;

        int c_size = clip_w * clip_h;
        byte[] buff = new byte[c_size + c_size / 2];

        // Chosen so the first row, i = clip_y, writes its chroma at exactly c_size: with clip_y=8
        // and clip_w=100 this is c_size - 400, plus 4*100.
        int uv_start_pos = c_size - (clip_y / 2 * clip_w);  //缓冲区UV的起始位置
        // clip_x is even, so this points at a V byte of the source chroma row.
        int src_uv_start_pos = w * h + clip_x;       //原数组中UV的起始位置
        // 拷贝Y
        for (int i = clip_y, k = 0; i < clip_y + clip_h; i++) {

            // k counts output rows, so the cropped Y rows are packed at a stride of clip_w.
            System.arraycopy(data, i * w + clip_x, buff, k * clip_w, clip_w);

            // clip_y is a multiple of 4, so the first row copied is even and each chroma row lines
            // up with a pair of Y rows.
            if (i % 2 == 0) {
                // 每两行Y对应一行交替排列的UV
                System.arraycopy(data, src_uv_start_pos + i / 2 * w,
                        buff, uv_start_pos + i / 2 * clip_w, clip_w);
            }

            k++;
        }

        return buff;
    }
}
