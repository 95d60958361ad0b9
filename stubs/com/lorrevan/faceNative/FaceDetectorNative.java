/*
 * Stand-in for the native face engine (not the real engine, whose trained models cannot be had
 * here). FaceDetectorNative finds the face as the bounding box of the skin-coloured pixels of the
 * BGR image. It also holds what the other *Native stand-ins share: the handle table and the pixel
 * helpers (grey level, skin test, chroma, edge steepness, the face square around the landmarks).
 */
package com.lorrevan.faceNative;

import com.lorrevan.common.SeetaFaceInfo;
import com.lorrevan.common.SeetaFaceInfoArray;
import com.lorrevan.common.SeetaImageData;
import com.lorrevan.common.SeetaModelSetting;
import com.lorrevan.common.SeetaPointF;
import com.lorrevan.common.SeetaRect;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class FaceDetectorNative {

    /** Skin in YCrCb: Cr and Cb ranges, over the BGR bytes. */
    static final int SKIN_CR_MIN = 133, SKIN_CR_MAX = 173, SKIN_CB_MIN = 77, SKIN_CB_MAX = 127;
    /** A row or column counts only with at least this share of the fullest row's/column's skin pixels. */
    static final double FEW_SKIN_SHARE = 0.10;
    /** The box is a face only when at least this share of it is skin. */
    static final double MIN_SKIN_FILL = 0.30;
    /** Used until PROPERTY_MIN_FACE_SIZE is set. */
    static final double DEFAULT_MIN_FACE_SIZE = 20;

    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final Map<Long, SeetaModelSetting> SETTINGS = new ConcurrentHashMap<>();
    private static final Map<Long, Map<String, Double>> PROPERTIES = new ConcurrentHashMap<>();

    public static long init(SeetaModelSetting setting) {
        return open(setting);
    }

    public static void set(long handle, String property, double value) {
        setProperty(handle, property, value);
    }

    /**
     * A native detector lists each face it finds, but this stub returns at most one box, drawn
     * around all skin pixels together, so two faces in one image merge into one box.
     */
    public static SeetaFaceInfoArray detect(long handle, SeetaImageData image) {
        double minFaceSize = property(handle, "PROPERTY_MIN_FACE_SIZE", DEFAULT_MIN_FACE_SIZE);
        SeetaFaceInfoArray result = new SeetaFaceInfoArray();
        result.data = new SeetaFaceInfo[0];

        int[] rows = new int[image.height];
        int[] cols = new int[image.width];
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                if (isSkin(image, x, y)) {
                    rows[y]++;
                    cols[x]++;
                }
            }
        }
        int[] ys = keptRange(rows);
        int[] xs = keptRange(cols);
        if (ys == null || xs == null) {
            return result;
        }
        SeetaRect box = new SeetaRect();
        box.x = xs[0];
        box.y = ys[0];
        box.width = xs[1] - xs[0] + 1;
        box.height = ys[1] - ys[0] + 1;
        if (box.width < minFaceSize || box.height < minFaceSize) {
            return result;
        }
        double fill = skinShare(image, clip(image, box));
        if (fill < MIN_SKIN_FILL) {
            return result;
        }
        SeetaFaceInfo face = new SeetaFaceInfo();
        face.pos = box;
        face.score = (float) fill;
        result.data = new SeetaFaceInfo[]{face};
        return result;
    }

    public static void close(long handle) {
        release(handle);
    }

    /** First and last index whose count is not "only a few", or null when there is none. */
    private static int[] keptRange(int[] counts) {
        int max = 0;
        for (int c : counts) {
            max = Math.max(max, c);
        }
        int few = Math.max(2, (int) Math.ceil(max * FEW_SKIN_SHARE));
        int first = -1, last = -1;
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] >= few) {
                if (first < 0) {
                    first = i;
                }
                last = i;
            }
        }
        return first < 0 ? null : new int[]{first, last};
    }

    // ---- handle table, shared by every *Native stand-in ----

    static long open(SeetaModelSetting setting) {
        Objects.requireNonNull(setting, "setting");
        long handle = NEXT_HANDLE.getAndIncrement();
        SETTINGS.put(handle, setting);
        PROPERTIES.put(handle, new ConcurrentHashMap<>());
        return handle;
    }

    static SeetaModelSetting setting(long handle) {
        SeetaModelSetting setting = SETTINGS.get(handle);
        if (setting == null) {
            throw new IllegalStateException("unknown or closed handle " + handle);
        }
        return setting;
    }

    static double property(long handle, String name, double defaultValue) {
        setting(handle);
        Double value = PROPERTIES.get(handle).get(name);
        return value == null ? defaultValue : value;
    }

    static void setProperty(long handle, String name, double value) {
        setting(handle);
        PROPERTIES.get(handle).put(name, value);
    }

    static void release(long handle) {
        setting(handle);
        SETTINGS.remove(handle);
        PROPERTIES.remove(handle);
    }

    // ---- pixel helpers over SeetaImageData (BGR bytes, or one grey byte per pixel) ----

    static int channel(SeetaImageData image, int x, int y, int c) {
        return image.data[(y * image.width + x) * image.channels + c] & 0xff;
    }

    static double grey(SeetaImageData image, int x, int y) {
        if (image.channels < 3) {
            return channel(image, x, y, 0);
        }
        return 0.114 * channel(image, x, y, 0) + 0.587 * channel(image, x, y, 1) + 0.299 * channel(image, x, y, 2);
    }

    /** {Cr, Cb} of the pixel; a grey image has neither, so 128, 128. */
    static double[] crCb(SeetaImageData image, int x, int y) {
        if (image.channels < 3) {
            return new double[]{128, 128};
        }
        double luma = grey(image, x, y);
        return new double[]{(channel(image, x, y, 2) - luma) * 0.713 + 128, (channel(image, x, y, 0) - luma) * 0.564 + 128};
    }

    static boolean isSkin(SeetaImageData image, int x, int y) {
        double[] c = crCb(image, x, y);
        return c[0] >= SKIN_CR_MIN && c[0] <= SKIN_CR_MAX && c[1] >= SKIN_CB_MIN && c[1] <= SKIN_CB_MAX;
    }

    /** Share of the skin-coloured pixels in the area (ends exclusive). */
    static double skinShare(SeetaImageData image, int[] area) {
        int skin = 0;
        for (int y = area[1]; y < area[3]; y++) {
            for (int x = area[0]; x < area[2]; x++) {
                if (isSkin(image, x, y)) {
                    skin++;
                }
            }
        }
        return skin / (double) ((area[2] - area[0]) * (area[3] - area[1]));
    }

    /** Distance of the pixel's colour from grey in the CrCb plane. */
    static double chroma(SeetaImageData image, int x, int y) {
        double[] c = crCb(image, x, y);
        return Math.hypot(c[0] - 128, c[1] - 128);
    }

    /** {x0, y0, x1, y1} (ends exclusive) of the given area cut to the image, or null when nothing is left. */
    static int[] clip(SeetaImageData image, double left, double top, double right, double bottom) {
        int x0 = Math.max(0, (int) Math.round(left));
        int y0 = Math.max(0, (int) Math.round(top));
        int x1 = Math.min(image.width, (int) Math.round(right));
        int y1 = Math.min(image.height, (int) Math.round(bottom));
        return (x1 <= x0 || y1 <= y0) ? null : new int[]{x0, y0, x1, y1};
    }

    static int[] clip(SeetaImageData image, SeetaRect rect) {
        return clip(image, rect.x, rect.y, rect.x + rect.width, rect.y + rect.height);
    }

    /**
     * Mean edge steepness in grey levels per pixel: sum of squared neighbour differences over the sum
     * of their sizes. A sharp edge of height A gives about A, the same edge smeared over k pixels
     * about A/k; a region without any detail gives 0.
     */
    static double steepness(SeetaImageData image, int[] area) {
        if (area == null) {
            return 0;
        }
        double sum = 0, sumSquares = 0;
        for (int y = area[1]; y < area[3] - 1; y++) {
            for (int x = area[0]; x < area[2] - 1; x++) {
                double g = grey(image, x, y);
                double dx = grey(image, x + 1, y) - g;
                double dy = grey(image, x, y + 1) - g;
                sum += Math.abs(dx) + Math.abs(dy);
                sumSquares += dx * dx + dy * dy;
            }
        }
        return sum == 0 ? 0 : sumSquares / sum;
    }

    static double meanGrey(SeetaImageData image, int[] area) {
        if (area == null) {
            return 0;
        }
        double sum = 0;
        for (int y = area[1]; y < area[3]; y++) {
            for (int x = area[0]; x < area[2]; x++) {
                sum += grey(image, x, y);
            }
        }
        return sum / ((area[2] - area[0]) * (area[3] - area[1]));
    }

    /**
     * The face square around the landmarks, {centre x, centre y, eye distance}: eyes, nose tip and
     * mouth corners are points 0..4 of 5 and 36-41, 42-47, 30, 48, 54 of 68; other counts use the
     * first two points as eyes and the mean of all. Null when the eyes are not apart.
     */
    static double[] faceSquare(SeetaPointF[] points) {
        if (points == null || points.length < 2) {
            return null;
        }
        SeetaPointF[] five;
        if (points.length >= 68) {
            five = new SeetaPointF[]{mean(points, 36, 42), mean(points, 42, 48), points[30], points[48], points[54]};
        } else {
            five = points;
        }
        SeetaPointF centre = mean(five, 0, five.length);
        if (centre == null) {
            return null;
        }
        double eyeDistance = Math.hypot(five[1].x - five[0].x, five[1].y - five[0].y);
        return eyeDistance < 1 ? null : new double[]{centre.x, centre.y, eyeDistance};
    }

    /** Square area of side factor * eye distance around the centre of faceSquare, cut to the image. */
    static int[] faceArea(SeetaImageData image, double[] square, double factor) {
        if (square == null) {
            return null;
        }
        double half = square[2] * factor / 2;
        return clip(image, square[0] - half, square[1] - half, square[0] + half, square[1] + half);
    }

    private static SeetaPointF mean(SeetaPointF[] points, int from, int to) {
        SeetaPointF m = new SeetaPointF();
        for (int i = from; i < to; i++) {
            if (points[i] == null) {
                return null;
            }
            m.x += points[i].x / (to - from);
            m.y += points[i].y / (to - from);
        }
        return m;
    }
}
