/*
 * Static helpers shared across the library: initSdk stores a Context in one static field, and the
 * screen, storage-fallback and camera helpers later read it, so initSdk must run first. The layout
 * helpers chain through overloads to one method that treats -1 as "leave unchanged". The storage
 * helpers report StatFs sizes and copy files through 1024-byte buffers, turning any caught
 * exception into a false result. The camera helpers scan the camera2 id list for a lens direction
 * or query output sizes, returning null when they fail.
 */
package com.lorrevan.idatalib.common;

import android.content.Context;
import android.graphics.Point;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.display.DisplayManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Size;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lorrevan.idatalib.log.PrintLibLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ComUtils {
    /**
     * 应用上下文对象
     */
    private static Context mContext = null;

    private final static String TAG = "ComUtils";

    /**
     * 初始化通用库
     *
     * @param ctx 应用上下文对象
     */
    public static void initSdk(Context ctx) {
        // This overwrites any earlier context. All later helpers read this one field, and
        // getScreenSize throws while it is still null.
        mContext = ctx;

        // The version string is logged on each call, so calling initSdk again logs it again.
        PrintLibLog.i(TAG, getVersion());
        PrintLibLog.i(TAG, "@copyright Acme");
    }

    /**
     * 获取SDK基础操作上下文对象
     */
    public static Context getSdkContext() {
        return mContext;
    }

    /**
     * 获取屏幕尺寸
     */
    public static Point getScreenSize() {
        // This needs initSdk to have stored a context; with mContext null this call throws.
        DisplayManager displayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
        Point point = new Point();
        // Only the first display reported is measured, and getRealSize does not subtract system
        // bars, so a 1080x2400 panel gives x=1080, y=2400.
        Display[] displays = displayManager.getDisplays();
        if (displays != null && displays.length > 0) {
            displays[0].getRealSize(point);
        }
        // With no displays the point keeps its default (0, 0), so a zero width means no screen
        // information was found.
        return point;
    }

    /**
     * 获取可读写的媒体存储路径
     */
    public static File getExternalStorageDirectory() {
        File file = Environment.getExternalStorageDirectory();
        // The shared storage root is returned only if it can be read and written right now.
        // Otherwise the app-specific Documents directory is used, which needs mContext and may
        // itself be null when external storage is unavailable.
        if (file != null && file.canRead() && file.canWrite()) {
            return file;
        } else {
            file = mContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            return file;
        }
    }

    /**
     * 设置一个View宽高
     *
     * @param view   View对象
     * @param width  宽度
     * @param height 高度
     */
    public static void setViewLayoutParams(View view, int width, int height) {
        // -1 marks "not given", so this call changes only the width and height.
        setViewLayoutParams(view, width, height, -1);
    }

    /**
     * 设置一个View宽高和位置
     *
     * @param view          View对象
     * @param width         宽度
     * @param height        高度
     * @param layoutGravity 位置
     */
    public static void setViewLayoutParams(View view, int width, int height, int layoutGravity) {
        setViewLayoutParams(view, width, height, layoutGravity, -1);
    }

    /**
     * 设置一个View宽高，位置和外边距
     *
     * @param view          View对象
     * @param width         宽度
     * @param height        高度
     * @param layoutGravity 位置
     * @param margins       4个边的外边距
     */
    public static void setViewLayoutParams(View view, int width, int height, int layoutGravity, int margins) {
        // Existing params are edited in place so that a parent-specific subclass keeps its type
        // and its other fields.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (null == params) {
            // A new plain ViewGroup.LayoutParams matches none of the subclass checks below, so
            // gravity and margins are dropped for a view that had no params yet.
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        // Because -1 means "unchanged", a margin of -1 can never be applied; any other value,
        // including 0, is written to all four sides.
        if (layoutGravity != -1 || margins != -1) {
            if (params instanceof LinearLayout.LayoutParams) {
                if (layoutGravity != -1) {
                    ((LinearLayout.LayoutParams) (params)).gravity = layoutGravity;
                }
                if (margins != -1) {
                    ((LinearLayout.LayoutParams) (params)).leftMargin = margins;
                    ((LinearLayout.LayoutParams) (params)).rightMargin = margins;
                    ((LinearLayout.LayoutParams) (params)).topMargin = margins;
                    ((LinearLayout.LayoutParams) (params)).bottomMargin = margins;
                }
            } else if (params instanceof FrameLayout.LayoutParams) {
                if (layoutGravity != -1) {
                    ((FrameLayout.LayoutParams) (params)).gravity = layoutGravity;
                }
                if (margins != -1) {
                    ((FrameLayout.LayoutParams) (params)).leftMargin = margins;
                    ((FrameLayout.LayoutParams) (params)).rightMargin = margins;
                    ((FrameLayout.LayoutParams) (params)).topMargin = margins;
                    ((FrameLayout.LayoutParams) (params)).bottomMargin = margins;
                }
            } else if (params instanceof RelativeLayout.LayoutParams) {
                // RelativeLayout params have no gravity field, so only margins are applied here.
                if (margins != -1) {
                    ((RelativeLayout.LayoutParams) (params)).leftMargin = margins;
                    ((RelativeLayout.LayoutParams) (params)).rightMargin = margins;
                    ((RelativeLayout.LayoutParams) (params)).topMargin = margins;
                    ((RelativeLayout.LayoutParams) (params)).bottomMargin = margins;
                }
            }
        }
        // Setting the params again makes the view request a new layout with these values.
        view.setLayoutParams(params);
    }

    /**
     * 获取文件路径所在磁盘的可用容量
     */
    public static long getFreeSize(String filePath) {
        // StatFs throws IllegalArgumentException for a path it cannot stat, and this method does
        // not catch it.
        StatFs statFs = new StatFs(filePath);
        long size = statFs.getBlockSizeLong();
        long freeBlocks = statFs.getAvailableBlocksLong();
        // Only blocks available to the app are counted, so 250000 free blocks of 4096 bytes give
        // 1,024,000,000 bytes.
        return (freeBlocks * size);
    }

    /**
     * 获取文件路径所在磁盘的总容量
     */
    public static long getTotalSize(String filePath) {
        StatFs statFs = new StatFs(filePath);
        long size = statFs.getBlockSizeLong();
        long totalBlocks = statFs.getBlockCountLong();
        // This counts every block of the file system, whether used or free.
        return (totalBlocks * size);
    }

    /**
     * 拷贝文件
     *
     * @param src      源文件路径
     * @param dst      目标文件路径
     * @return true：拷贝成功，false：拷贝失败
     */
    public static boolean copyFile(File src, File dst) {
        boolean result = true;
        FileInputStream fis = null;
        FileOutputStream fos = null;

        byte[] buffer = new byte[1024];

        try {
            fis = new FileInputStream(src);
            // Opening the output creates or truncates dst; a missing parent directory throws here
            // and the result becomes false.
            fos = new FileOutputStream(dst);
            // available() is read only once, before copying, and serves as the expected size of
            // the source.
            long allSize = fis.available();
            int recvSize = 0;
            int totalSize = 0;
            // Chunks of up to 1024 bytes are written as they are read, until read returns -1 or
            // the running total exceeds the starting available() value.
            while ((recvSize = fis.read(buffer)) >= 0) {
                fos.write(buffer, 0, recvSize);
                totalSize += recvSize;

                if(totalSize > allSize) break;
            }
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        // Each stream is closed on its own, even after a failed copy, and a failure to close also
        // makes the result false.
        if (null != fis) {
            try {
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
        }

        if (null != fos) {
            try {
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
        }

        return result;
    }

    /**
     * 拷贝文件
     *
     * @param srcPath      源文件路径
     * @param dstPath      目标文件路径
     * @return true：拷贝成功，false：拷贝失败
     */
    public static boolean copyFile(String srcPath, String dstPath) {
        // This follows the same steps as the File overload, but opens the paths directly from
        // strings.
        boolean result = true;
        FileInputStream fis = null;
        FileOutputStream fos = null;

        byte[] buffer = new byte[1024];

        try {
            fis = new FileInputStream(srcPath);
            fos = new FileOutputStream(dstPath);
            long allSize = fis.available();
            int recvSize = 0;
            int totalSize = 0;
            while ((recvSize = fis.read(buffer)) >= 0) {
                fos.write(buffer, 0, recvSize);
                totalSize += recvSize;

                if(totalSize > allSize) break;
            }
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        if (null != fis) {
            try {
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
        }

        if (null != fos) {
            try {
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
        }

        return result;
    }

    /**
     * 线程休眠指定时间
     *
     * @param timeInMs 休眠时间，单位：毫秒
     */
    public static void sleepCurThread(int timeInMs) {
        try {
            // sleep is static, so this pauses the calling thread; an interrupt ends the wait early
            // and is only printed.
            Thread.currentThread().sleep(timeInMs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 将毫秒数转换为可读的时间
     *
     * @param timeInMs 毫秒数
     */
    public static String convertLong2Time(long timeInMs) {
        Date date = new Date(timeInMs);
        // A new formatter on each call keeps SimpleDateFormat from being shared across threads. It
        // uses the default time zone, and SS prints milliseconds at least two digits wide, so 5 ms
        // gives "05" and 123 ms gives "123".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SS");
        return format.format(date);
    }

    /**
     * 前摄像头ID
     *
     * @return null：未找到前摄像头，否则为找到的摄像头ID
     */
    public static String getFacingFrontCameraId() {
        String cameraId = null;
        // Without initSdk there is no CameraManager to ask, and the method returns null.
        if (null != mContext) {
            CameraManager cameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            try {
                // The first id in getCameraIdList order with a front-facing lens wins; a camera
                // exception is printed and leaves the result null.
                for (String camId : cameraManager.getCameraIdList()) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(camId);
                    if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                        cameraId = camId;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cameraId;
    }

    /**
     * 后摄像头ID
     *
     * @return null：未找到后摄像头，否则为找到的摄像头ID
     */
    public static String getFacingBackCameraId() {
        String cameraId = null;
        if (null != mContext) {
            CameraManager cameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            try {
                // This is the same scan as the front lookup, but it matches back-facing lenses.
                for (String camId : cameraManager.getCameraIdList()) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(camId);
                    if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                        cameraId = camId;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cameraId;
    }

    /**
     * 获取摄像头支持的输出尺寸
     *
     * @param cameraId 摄像头ID
     * @param format 图像格式
     * @return 支持的尺寸列表，失败时为null
     */
    public static List<Size> getCameraSupportSize(String cameraId, int format) {
        try {
            CameraManager cameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            // An unknown id or a missing context ends in the catch, so null stands for any
            // failure.
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Arrays.asList wraps the returned array in a fixed-size list, so callers cannot add
            // or remove sizes.
            return Arrays.asList(map.getOutputSizes(format));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取作者名
     */
    public static String getAuthor() {
        return "author@vendor.example";
    }

    /**
     * 获取版本号
     */
    public static String getVersion() {
        // This constant version string is what initSdk writes to the log.
        return "V1.2.202110271";
    }
}
