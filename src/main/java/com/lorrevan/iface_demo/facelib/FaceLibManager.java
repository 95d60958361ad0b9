/*
 * Stores registered faces as files and searches them on a thread pool. Registration asks the
 * current face SDK for a feature vector, then writes it to a .feature file and a 260x260 JPEG
 * thumbnail, both named by one millisecond timestamp that is returned as the key. Searching counts
 * the current SDK's rows in TB_faceLib, splits them into slices of at most 5000, and queues one
 * task per slice. Each task loads the feature file named by a row's registerTime, compares it with
 * the probe, and adds matches to a list shared by that search. A per-search counter of unfinished
 * tasks decides which task calls back.
 */
package com.lorrevan.iface_demo.facelib;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.lorrevan.idatalib.common.ComUtils;
import com.lorrevan.idatalib.common.ImageUtils;
import com.lorrevan.idatalib.log.PrintLibLog;
import com.lorrevan.idatalib.log.PrintLog;
import com.lorrevan.iface_demo.api_interface.FaceApi;
import com.lorrevan.iface_demo.api_interface.FaceSdkManager;
import com.lorrevan.iface_demo.common.Utils;
import com.lorrevan.iface_demo.database.info.FaceLibInfo;
import com.lorrevan.iface_demo.database.table.TB_faceLib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class FaceLibManager {
    private static final String TAG = "FaceLibManager";

    /**
     * Receives the matches of one search, or null when the current SDK has no rows.
     */
    public interface SearchFaceLibCallback {
        void completed(List<FaceInfoDetail> faceInfoDetailList);
    }

    private static FaceLibManager mInstance = null;
    /**
     * The instance is created lazily, and its constructor sets the static folder paths, so every
     * path helper needs getInstance to have run first.
     */
    public static FaceLibManager getInstance() {
        if(mInstance == null) {
            mInstance = new FaceLibManager();
        }
        return mInstance;
    }

    /**
     * Rows per search task, e.g. 12000 rows become three tasks of 5000, 5000 and 2000.
     */
    private final int SINGLE_THREAD_MAX_QUERY_SUM = 5000;
    private final int PROCESSOR_COUNT = Runtime.getRuntime().availableProcessors();
    private ThreadPoolExecutor mThreadPool = null;

    private static String mThumbnailFolder = null;
    private static String mFeatureFolder = null;
    private static String mFailThumbnailFolder = null;

    private FaceLibManager() {
        mThumbnailFolder = Utils.getWorkFolder() + File.separator + "faceLib/thumbnails";
        mFeatureFolder = Utils.getWorkFolder() + File.separator + "faceLib/features";
        mFailThumbnailFolder = Utils.getWorkFolder() + File.separator + "faceLib/failThumbnail";
        // The core size equals the processor count, with at least 6 as maximum; tasks beyond the
        // busy threads wait in the unbounded queue, and the 2-second keep-alive applies to threads
        // above the core size.
        mThreadPool = new ThreadPoolExecutor(PROCESSOR_COUNT, PROCESSOR_COUNT > 6 ? PROCESSOR_COUNT : 6, 2, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        PrintLog.i(TAG, "processer count is " + PROCESSOR_COUNT);
    }

    /**
     * Decodes the file and scales it to the screen size before registering, then recycles the
     * scaled bitmap; returns the same key or 0 as the Bitmap overload.
     */
    public long registerFace(String filePath, float threshold) {
        Bitmap bitmap = ImageUtils.fetchBitmapFromPath(filePath);
        Point size = ComUtils.getScreenSize();
        Bitmap smallBitmap = ImageUtils.scaledBitmap(bitmap, size.x, size.y);
        long ret = registerFace(smallBitmap, threshold);
        if(smallBitmap != null && !smallBitmap.isRecycled())
            smallBitmap.recycle();
        return ret;
    }

    /**
     * Returns the timestamp key on success, or 0 for a null bitmap, no SDK or FaceApi, no feature,
     * or a failed write.
     */
    public long registerFace(Bitmap bitmap, float threshold) {
        if(bitmap == null)
            return 0;
        FaceSdkManager faceSdkManager = FaceSdkManager.getInstance();
        if(faceSdkManager == null)
            return 0;
        FaceApi faceApi = faceSdkManager.getCurFaceApi();
        if(faceApi == null)
            return 0;

        PrintLog.i(TAG, "registerFace threshold = " + threshold);
        // A null or empty result means the SDK registered no face at the given threshold.
        float[] feature = faceApi.registerFace(bitmap, threshold);
        if(feature != null && feature.length > 0) {
            // This one value names both files and is returned, so it is what a library record must
            // store as registerTime for search to find them.
            long curTime = System.currentTimeMillis();

            File thumbnailPath = new File(mThumbnailFolder + File.separator + curTime + ".jpg");
            File thumbnailFolder = thumbnailPath.getParentFile();
            // mkdirs creates the whole faceLib chain on first use.
            if (!thumbnailFolder.exists())
                thumbnailFolder.mkdirs();

            File featurePath = new File(mFeatureFolder + File.separator + curTime + ".feature");
            File featureFolder = featurePath.getParentFile();
            if (!featureFolder.exists())
                featureFolder.mkdirs();

            ObjectOutputStream os = null;
            try {
                // The layout is the stream header, an int length, then the floats, which is the
                // order getFeature reads back; a 128-float feature gives writeInt(128) followed by
                // 128 writeFloat calls.
                os = new ObjectOutputStream(new FileOutputStream(featurePath));
                os.writeInt(feature.length);
                for (float f : feature)
                    os.writeFloat(f);
                os.flush();
            } catch (Exception e) {
                PrintLog.i(TAG, "fails to save feature");
                e.printStackTrace();
                return 0;
            } finally {
                if(os != null) {
                    try {
                        os.close();
                    } catch (Exception e1) {
                    }
                }
            }

            // Save thumbnail
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(thumbnailPath);
                // The thumbnail is scaled to 260x260 and stored as JPEG at quality 80.
                Bitmap smallBitmap = ImageUtils.scaledBitmap(bitmap, 260, 260);
                smallBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.flush();
            } catch (Exception e) {
                PrintLog.i(TAG, "fails to save thumbnail");
                e.printStackTrace();
                // Removes the feature file just written so a failed registration leaves no feature
                // without a thumbnail.
                featurePath.delete();
                return 0;
            } finally {
                if(fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e1) {
                    }
                }
            }
            return curTime;
        }
        return 0;
    }

    /**
     * Same file handling and return value as registerFace(Bitmap, float), but the feature comes
     * from getFaceFeatureBitmap with a rotation and region.
     */
    public long registerFaceB(Bitmap bitmap, int needRotate, Rect region) {
        if(bitmap == null)
            return 0;
        FaceSdkManager faceSdkManager = FaceSdkManager.getInstance();
        if(faceSdkManager == null)
            return 0;
        FaceApi faceApi = faceSdkManager.getCurFaceApi();
        if(faceApi == null)
            return 0;

        // Rotation and region go straight to the SDK; no threshold is used on this path.
        float[] feature = faceApi.getFaceFeatureBitmap(bitmap, needRotate, region);
        if(feature != null && feature.length > 0) {
            long curTime = System.currentTimeMillis();

            File thumbnailPath = new File(mThumbnailFolder + File.separator + curTime + ".jpg");
            File thumbnailFolder = thumbnailPath.getParentFile();
            if (!thumbnailFolder.exists())
                thumbnailFolder.mkdirs();

            File featurePath = new File(mFeatureFolder + File.separator + curTime + ".feature");
            File featureFolder = featurePath.getParentFile();
            if (!featureFolder.exists())
                featureFolder.mkdirs();

            ObjectOutputStream os = null;
            try {
                os = new ObjectOutputStream(new FileOutputStream(featurePath));
                os.writeInt(feature.length);
                for (float f : feature)
                    os.writeFloat(f);
                os.flush();
            } catch (Exception e) {
                PrintLog.i(TAG, "fails to save feature");
                e.printStackTrace();
                return 0;
            } finally {
                if(os != null) {
                    try {
                        os.close();
                    } catch (Exception e1) {
                    }
                }
            }

            // Save thumbnail
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(thumbnailPath);
                Bitmap smallBitmap = ImageUtils.scaledBitmap(bitmap, 260, 260);
                smallBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.flush();
            } catch (Exception e) {
                PrintLog.i(TAG, "fails to save thumbnail");
                e.printStackTrace();
                featurePath.delete();
                return 0;
            } finally {
                if(fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e1) {
                    }
                }
            }
            return curTime;
        }
        return 0;
    }

    /**
     * Writes a 260x260 JPEG into the failThumbnail folder under the caller's name as given, with
     * no extension added; errors are only logged.
     */
    public void saveFailFace(String fileName, Bitmap bitmap) {
        if(bitmap == null)
            return;
        File imagePath = new File(mFailThumbnailFolder + File.separator + fileName);
        File imageFolder = imagePath.getParentFile();
        if (!imageFolder.exists())
            imageFolder.mkdirs();

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imagePath);
            // The bitmap is replaced by what scaledBitmap returns, so the recycle below acts on
            // that result.
            bitmap = ImageUtils.scaledBitmap(bitmap, 260, 260);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
        } catch (Exception e) {
            PrintLog.i(TAG, "fails to save fail thumbnail");
            e.printStackTrace();
        } finally {
            if(fos != null) {
                try {
                    fos.close();
                    // Recycling happens only when the stream was opened.
                    bitmap.recycle();
                } catch (Exception e1) {
                }
            }
        }
    }

    /**
     * Returns -1 when no SDK or FaceApi is available, otherwise the SDK's score.
     */
    public float compareFeature(float[] feature1, float[] feature2) {
        FaceSdkManager faceSdkManager = FaceSdkManager.getInstance();
        if(faceSdkManager == null)
            return -1;
        FaceApi faceApi = faceSdkManager.getCurFaceApi();
        if(faceApi == null)
            return -1;

        return faceApi.compareFaceFeature(feature1, feature2);
    }

    /**
     * The name is a registerTime without extension, as the search uses it to fill thumbnailPath.
     */
    public String getThumbnailFilePath(String fileName) {
        return mThumbnailFolder + File.separator + fileName + ".jpg";
    }

    private String getFeatureFilePath(String filename) {
        return mFeatureFolder + File.separator + filename + ".feature";
    }

    /**
     * Reads the int length and then that many floats; returns null when the file is missing,
     * unreadable or short.
     */
    private float[] getFeature(String filePath) {
        ObjectInputStream is = null;
        try {
            is = new ObjectInputStream(new FileInputStream(filePath));

            // Read feature files
            int featureLength = is.readInt();
            float[] feature = new float[featureLength];
            for (int i = 0; i < featureLength; i++) {
                feature[i] = is.readFloat();
            }
            return feature;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * Collects every match rather than stopping at the first.
     */
    public void searchFaceLib(float[] feature, FaceLibManager.SearchFaceLibCallback callback) {
        searchFaceLib(feature, true, callback);
    }

    /**
     * The lock covers only setup and queueing; tasks run after this returns, so the callback
     * arrives on a pool thread, except for an empty library, where it is called here with null.
     */
    public synchronized void searchFaceLib(float[] feature, boolean searchAll, FaceLibManager.SearchFaceLibCallback callback) {
        PrintLog.i(TAG, "searchFaceLib");
        FaceSdkManager faceSdkManager = FaceSdkManager.getInstance();
        FaceApi faceApi = faceSdkManager.getCurFaceApi();
        TB_faceLib tbFaceLib = TB_faceLib.getInstance();
        String sdkName = faceApi.getSdkName();
        // Each search gets its own counter and result list, which its tasks keep, so a new search
        // leaves those of tasks still running alone. They are set here before any task is queued.
        mActivateThreadCount = new AtomicInteger(0);
        mFaceInfoDetailList = new CopyOnWriteArrayList<>();
        // Rows are counted for the current SDK only, and tasks query by that SDK's name.
        int count = tbFaceLib.getCount(faceApi.getSdkName());
        if(count > 0) {
            if (count > SINGLE_THREAD_MAX_QUERY_SUM) {//多线程
                // Ceiling division: 12000 rows give 12000 / 5000 = 2, and the remainder 2000 adds
                // a third task.
                int threadCount = count / SINGLE_THREAD_MAX_QUERY_SUM;
                if (count % SINGLE_THREAD_MAX_QUERY_SUM > 0)
                    threadCount += 1;
                // The counter is set to the full task count before any task is queued, so an early
                // finisher cannot bring it to 0 while others are still pending.
                mActivateThreadCount.set(threadCount);

                for (int i = 0; i < threadCount; i++) {
                    int start = i * SINGLE_THREAD_MAX_QUERY_SUM;
                    // The last slice takes what is left, e.g. start 10000 of 12000 gives 2000.
                    int queryCount = count - start > SINGLE_THREAD_MAX_QUERY_SUM ? SINGLE_THREAD_MAX_QUERY_SUM : count - start;
                    mThreadPool.execute(new QueryRunnable(sdkName, start, queryCount, feature, searchAll, callback));
                }
            } else {//单线程
                mActivateThreadCount.set(1);
                mThreadPool.execute(new QueryRunnable(sdkName, 0, count, feature, searchAll, callback));
            }
        } else {
            if(callback != null)
                callback.completed(null);
        }
    }

    /**
     * Holds the number of unfinished tasks of the latest search; each search replaces it, and
     * tasks keep the instance they were built with.
     */
    private AtomicInteger mActivateThreadCount = new AtomicInteger(0);    // 匹配线程数量
    /**
     * The callback receives the list of its own search, which later searches leave alone.
     */
    private CopyOnWriteArrayList<FaceInfoDetail> mFaceInfoDetailList = new CopyOnWriteArrayList<>();
    /**
     * Compares one slice of rows, from mOffset for mCount rows, against the probe feature.
     */
    private class QueryRunnable implements Runnable {
        private String mSdkName = null;
        private int mOffset = 0;
        private int mCount = 0;
        private float[] mFeature = null;
        private FaceLibManager.SearchFaceLibCallback mCallback = null;
        private boolean mSearchAll = true;
        /**
         * Both are read at construction, which ties each task to the search that queued it.
         */
        private final AtomicInteger mThreadCount = mActivateThreadCount;
        private final List<FaceInfoDetail> mResults = mFaceInfoDetailList;

        QueryRunnable(String sdkName, int offset, int count, float[] feature, boolean searchAll, FaceLibManager.SearchFaceLibCallback queryFaceLibCallback) {
            mSdkName = sdkName;
            mOffset = offset;
            mCount = count;
            mFeature = feature;
            mCallback = queryFaceLibCallback;
            mSearchAll = searchAll;
        }

        @Override
        public void run() {
            PrintLog.i(TAG, "start to compare face " + mSdkName + " limit " + mOffset + "," + mCount);
            TB_faceLib tbFaceLib = TB_faceLib.getInstance();
            FaceLibManager faceLibManager = FaceLibManager.getInstance();
            FaceApi faceApi = FaceSdkManager.getInstance().getCurFaceApi();
            float similarity = 0;
            float compareThreshold = faceApi.getCompareFeatureThreshold();
            // Rows are fetched by offset and limit, so each task's slice is fixed by the values
            // searchFaceLib computed.
            List<FaceLibInfo> faceLibInfoList = tbFaceLib.queryAllData(mSdkName, mOffset, mCount);
            for(FaceLibInfo info : faceLibInfoList) {
                // A counter at 0 means a first-match task has already reported, so this task stops
                // without calling back.
                if(mThreadCount.get() <= 0) {
                    PrintLibLog.i(TAG, "result was found by other thread and exit");
                    mCallback = null;
                    break;
                }
                String fileName = String.valueOf(info.registerTime);
                // Rows whose feature file is missing or unreadable are skipped.
                float[] feature = getFeature(getFeatureFilePath(fileName));
                if(feature != null && feature.length > 0) {
                    similarity = faceLibManager.compareFeature(feature, mFeature);
                    // A row matches only when its score is strictly above the SDK's threshold.
                    if(similarity > compareThreshold) {
                        FaceInfoDetail faceInfoDetail = new FaceInfoDetail(info);
                        faceInfoDetail.similarity = similarity;
                        faceInfoDetail.thumbnailPath = getThumbnailFilePath(fileName);
                        mResults.add(faceInfoDetail);
                        // First-match mode: zeroing the counter stops the other tasks, and only
                        // the task that zeroes it reports. The list may hold matches those tasks
                        // added earlier.
                        if(!mSearchAll) {
                            // getAndSet lets exactly one task see a positive value, so only one
                            // reports even if several match at once.
                            if(mThreadCount.getAndSet(0) > 0 && mCallback != null) {
                                mCallback.completed(mResults);
                            }
                            mCallback = null;
                            PrintLog.i(TAG, "searchAll = false and found one result");
                            return;
                        }
                    }
                }
            }

            PrintLog.i(TAG, "end to compare face");

            // Each finished slice counts down. The task that brings the count to 0 reports the
            // results of all slices; one that finds it already 0 leaves it below.
            if(mThreadCount.decrementAndGet() == 0) {
                // A task that stopped early has cleared mCallback, so it never reports here.
                if(mCallback != null) {
                    PrintLog.i(TAG, "completed callback");
                    mCallback.completed(mResults);
                    mCallback = null;
                }
            }
        }
    }
}
