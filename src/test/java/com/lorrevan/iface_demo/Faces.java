/*
 * Builds the synthetic pictures the face tests run on: a 640 x 480 scene with a skin-coloured
 * oval, dark eyes and a red mouth, plus variants that change or remove that detail. It also gives
 * camera-style encodings of any picture. nv21 and yuvImage both first turn the upright picture by
 * minus the camera angle through turn, so a 90 or 270 degree frame comes out 480 x 640, and then
 * encode it. yuvImage reuses the NV21 bytes and exposes them through the small Image and Plane
 * subclasses below.
 */
package com.lorrevan.iface_demo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.Image;

import com.lorrevan.utils.imageUtils;

import java.nio.ByteBuffer;

/**
 * Test pictures: a skin-coloured face with eyes and mouth on a plain background, a second face
 * that differs, a picture with no face, a face without detail, and camera frames made of them.
 */
public final class Faces {
    private Faces() {
    }

    /** The first face; other = true gives the second face (other eyes and mouth). */
    public static Bitmap face(boolean other) {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(200, 210, 230));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(224, 172, 140));
        // The face oval spans x 220..420 and y 115..365; the detection test expects a box near
        // exactly these edges.
        canvas.drawOval(new RectF(220, 115, 420, 365), paint);
        paint.setColor(Color.rgb(48, 40, 32));
        // The second face moves only the left eye down by 34 px and swaps the thin mouth for a
        // tall one, changing the detail while keeping the same outline.
        int eyeDy = other ? 34 : 0;
        canvas.drawOval(new RectF(268, 206 + eyeDy, 296, 224 + eyeDy), paint);
        canvas.drawOval(new RectF(344, 206, 372, 224), paint);
        paint.setColor(Color.rgb(176, 48, 48));
        if (other) {
            canvas.drawOval(new RectF(250, 270, 300, 330), paint);
        } else {
            canvas.drawOval(new RectF(292, 302, 348, 318), paint);
        }
        return bitmap;
    }

    /** A plain picture without a face. */
    public static Bitmap noFace() {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.rgb(40, 90, 160));
        return bitmap;
    }

    /** The first face without any detail, as a blurred photo. */
    public static Bitmap blurred() {
        // Shrinking to 40 x 30 (one sixteenth per side) and scaling back keeps the oval's colours
        // but wipes out the eye and mouth detail.
        Bitmap small = Bitmap.createScaledBitmap(face(false), 40, 30, true);
        return Bitmap.createScaledBitmap(small, 640, 480, true);
    }

    /** A print of the first face: its colours faded most of the way to grey, its brightness kept. */
    public static Bitmap print() {
        Bitmap bitmap = face(false);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            int r = Color.red(pixels[i]), g = Color.green(pixels[i]), b = Color.blue(pixels[i]);
            // Luma weights; each channel then keeps 30% of its distance from this grey. Example:
            // skin (224, 172, 140) gives a grey of about 183.9 and fades to (196, 180, 171).
            double grey = 0.299 * r + 0.587 * g + 0.114 * b;
            pixels[i] = Color.rgb(fade(r, grey), fade(g, grey), fade(b, grey));
        }
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return bitmap;
    }

    private static int fade(int channel, double grey) {
        return (int) Math.round(grey + 0.3 * (channel - grey));
    }

    /** NV21 bytes of the picture turned by -rotation, as a camera mounted at that angle gives it. */
    public static byte[] nv21(Bitmap upright, int rotation) {
        Bitmap frame = turn(upright, -rotation);
        return imageUtils.bitmapToNv21(frame, frame.getWidth(), frame.getHeight());
    }

    /** A YUV_420_888 camera frame (planes as an ImageReader gives them) of the turned picture. */
    public static Image yuvImage(Bitmap upright, int rotation) {
        Bitmap frame = turn(upright, -rotation);
        int w = frame.getWidth();
        int h = frame.getHeight();
        // frame is already turned, so rotation 0 makes nv21 hand it straight to the encoder.
        byte[] nv21 = nv21(frame, 0);
        ByteBuffer y = ByteBuffer.wrap(nv21, 0, w * h).slice();
        // NV21 stores interleaved V,U after the w*h luma bytes, so V starts at w*h and U one byte
        // later, both with pixel stride 2. Each is w*h/2 - 1 long, so the U view, starting a byte
        // later, still ends at the array's end: for 480 x 640 that is 153599 bytes each in a
        // 153600-byte chroma area.
        ByteBuffer v = ByteBuffer.wrap(nv21, w * h, w * h / 2 - 1).slice();
        ByteBuffer u = ByteBuffer.wrap(nv21, w * h + 1, w * h / 2 - 1).slice();
        return new YuvImage(w, h, new Image.Plane[]{new YuvPlane(y, w, 1), new YuvPlane(u, w, 2), new YuvPlane(v, w, 2)});
    }

    private static Bitmap turn(Bitmap bitmap, int degrees) {
        // Whole turns return the same bitmap, not a copy; -360 % 360 is 0 in Java, while -90 % 360
        // is not.
        if (degrees % 360 == 0) {
            return bitmap;
        }
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.setRotate(degrees);
        // Given the matrix, createBitmap sizes the result to the rotated bounds, so 90 or 270
        // swaps width and height; true turns on filtering.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static final class YuvImage extends Image {
        private final int width;
        private final int height;
        private final Plane[] planes;

        YuvImage(int width, int height, Plane[] planes) {
            this.width = width;
            this.height = height;
            this.planes = planes;
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() { }
    }

    private static final class YuvPlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        YuvPlane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return pixelStride; }
        /**
         * duplicate shares the bytes but gives each caller its own position and limit, so one
         * reader cannot move another's place.
         */
        @Override public ByteBuffer getBuffer() { return buffer.duplicate(); }
    }
}
