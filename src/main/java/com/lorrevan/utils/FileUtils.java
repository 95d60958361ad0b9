package com.lorrevan.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.lorrevan.constants.Constants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * 从 assets 复制单个文件
     *
     * @param context   上下文
     * @param oldPath   assets 中的文件路径
     * @param newFile   拷贝到的目标文件
     * @param overwrite 如果目标文件存在，是否覆盖
     */
    public static void copyFromAsset(Context context, String oldPath, File newFile, boolean overwrite) {
        // Copies when the target is missing or overwrite is set. IO errors are printed, not
        // thrown; a failed copy leaves no target behind.
        if ((!newFile.exists()) || overwrite) {
            try {
                // The asset is opened first, so a missing asset leaves the target as it was.
                InputStream inputStream = context.getAssets().open(oldPath);
                newFile.createNewFile();
                copyInStreamToFile(inputStream, newFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 从 assets 复制单个文件到内部缓存目录
     *
     * @param context   上下文
     * @param oldPath   assets 中的文件路径
     * @param newName   缓存目录中的目标文件名
     * @param overwrite 如果目标文件存在，是否覆盖
     */
    public static void copyFromAsset(Context context, String oldPath, String newName, boolean overwrite) {
        // The target always lives in the cache directory, which is created if absent.
        File cacheDir = FileUtils.getInternalCacheDirectory(context,null);
        String filePath = cacheDir.getAbsolutePath();
        Log.d(TAG, "copyFromAsset = " + filePath);
        if ((!isExists(filePath, newName)) || overwrite) {
            File newFile = new File(cacheDir.toString() + "/" + newName);
            try {
                // The asset is opened before the target is created, so a missing asset leaves no
                // empty file behind.
                InputStream inputStream = context.getAssets().open(oldPath);
                newFile.createNewFile();
                copyInStreamToFile(inputStream, newFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 读取配置文件所有信息到 HashMap 中
     *
     * @param f
     * @return
     */
    public static HashMap<String, String> readConfigFile(File f) {
        BufferedReader bf = null;
        try {
            bf = new BufferedReader(new FileReader(f));
            // 声明配置文件集合
            HashMap<String, String> cfg = new HashMap<String, String>();
            //循环遍历输出信息给集合
            while (true) {
                String line = bf.readLine();
                if (line == null)
                    break;
                // A line without '=' (a blank one too) is skipped; "key=" gives an empty value.
                // For "a=b=c", only "b" is kept.
                String[] temp = line.split("=", -1);
                if (temp.length > 1)
                    cfg.put(temp[0], temp[1]);
            }
            return cfg;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (bf != null) {
                try {
                    bf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 将 Map 中的所有键值对写入配置文件，覆盖文件原有内容
     *
     * @param map 需要写入的 Map 集合
     */
    public static void putConfigFile(HashMap<String, String> map, File f) {
        try {
            if (!f.exists()) //如果指定的文件不存在
                f.createNewFile(); //创建新的文件
            Iterator it = map.entrySet().iterator(); // 使用Iterator遍历保存的结果。
            StringBuffer strb = new StringBuffer();
            while (it.hasNext()) {
                // 遍历每一个元素
                Map.Entry entry = (Map.Entry) it.next();
                String key = entry.getKey().toString().trim();
                strb.append((key + "=" + map.get(key)).trim());
                strb.append("\n");
            }
            OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
            BufferedWriter bw = new BufferedWriter(osw);
            bw.write(strb.toString());
            //关闭文件
            bw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存文件
     *
     * @param inputStream
     * @param toFilePath
     * @throws IOException
     */
    public static void copyInStreamToFile(InputStream inputStream, File toFilePath) throws IOException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(toFilePath);
            copyFile(inputStream, fos);
            fos.flush();
        } catch (IOException e) {
            // A partial copy is removed, so a later copy does not take it as done.
            toFilePath.delete();
            throw e;
        } finally {
            inputStream.close();
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Writes only bytesRead bytes per pass, so a short final read does not append stale buffer
     * contents.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[1024];
        int bytesRead;
        while ((bytesRead = in.read(buf)) != -1) {
            out.write(buf, 0, bytesRead);
        }
    }

    /**
     * 获取内部目录，目录不存在时创建
     *
     * @param context
     * @param dir     //如果dir为空则返回缓存目录，否则在files目录下创建子目录
     * @return
     */
    public static File getInternalCacheDirectory(Context context, String dir) {
        File dataDir;
        if (TextUtils.isEmpty(dir)){
            dataDir = context.getCacheDir();
        }else {
            dataDir = new File(context.getFilesDir(), dir);
        }
        if (!dataDir.exists() && !dataDir.mkdirs()) {
            Log.e("getInternalDirectory", "getInternalDirectory fail ,the reason is make directory fail !");
        }
        return dataDir;
    }

    /**
     * Each model is copied to the cache directory under its asset name and skipped if already
     * present. A changed asset is not picked up until the cached file is removed. Always returns
     * 0, even when copies fail.
     */
    public static int initModuleFile(Context context) {
        Log.d(TAG, "initModuleFile = ");

        copyFromAsset(context, Constants.FD_MODEL, Constants.FD_MODEL, false); /*初始化face detection model文件*/
        copyFromAsset(context, Constants.LM_MODEL5, Constants.LM_MODEL5, false); /*初始化face landmarker model文件*/
        copyFromAsset(context, Constants.LM_MODEL68, Constants.LM_MODEL68, false); /*初始化face landmarker model*/

        copyFromAsset(context, Constants.FR_MODEL, Constants.FR_MODEL, false); /*初始化face recognition model*/
        copyFromAsset(context, Constants.LBN_MODEL, Constants.LBN_MODEL, false); /*初始化live branch net model*/
        copyFromAsset(context, Constants.FAS1_MODEL, Constants.FAS1_MODEL, false); /*初始化fas model*/
        copyFromAsset(context, Constants.AGE_MODEL, Constants.AGE_MODEL, false); /*初始化face analysis age model*/
        copyFromAsset(context, Constants.LM_MASK5_MODEL, Constants.LM_MASK5_MODEL, false); /*初始化face landmarker 5 mask model*/
        copyFromAsset(context, Constants.FR_LIGHT_MODEL, Constants.FR_LIGHT_MODEL, false); /*初始化face recognition light model*/
        copyFromAsset(context, Constants.GENDER_MODEL, Constants.GENDER_MODEL, false); /*初始化face gender model*/
        copyFromAsset(context, Constants.MASK_DET_MODEL, Constants.MASK_DET_MODEL, false); /*初始化face mask det model*/

        return 0;
    }

    public static boolean isExists(String filePath, String fileName) {
        boolean flag = false;
        File file = new File(filePath + "/" + fileName);
        if (file.exists()) {
            flag = true;
        }
        return flag;
    }

    /**
     * Expects a BGR Mat and writes a quality-100 JPEG under facetest on external storage. A
     * non-null rect crops after conversion and must lie inside the image, or createBitmap throws.
     */
    public static void saveImgage(Mat img, String name, Rect rect) {
        String basePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/facetest/";

        // 创建目录
        File baseFile = new File(basePath);
        if ((!baseFile.exists()) && (!baseFile.mkdirs())) {
            Log.e(TAG, "saveBitmap Make dir failed");
        }

        // 保存Bitmap
        Mat img2 = img.clone();
        Imgproc.cvtColor(img2, img2, Imgproc.COLOR_BGR2RGBA);
        Bitmap bitmap = Bitmap.createBitmap(img2.cols(), img2.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(img2, bitmap);
        img2.release();
        if (rect != null) {
            bitmap = Bitmap.createBitmap(bitmap, rect.x, rect.y, rect.width, rect.height);
        }

        File file = new File(basePath, name);
        // Deleted first so the new image replaces it.
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream out;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            Log.i(TAG, "已经保存");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes JPEG at quality 99. Any failure is only logged.
     */
    public static void saveBitmap(Bitmap bitmap, String saveFilePath) {
        File file = new File(saveFilePath);
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream out;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 99, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e(TAG, "Exception = " + e);
        }
    }

}
