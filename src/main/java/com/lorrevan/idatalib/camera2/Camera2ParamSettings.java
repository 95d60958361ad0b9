/*
 * Camera settings kept in a private SharedPreferences file, named by the caller or by this class's
 * full name by default. Each setter writes one key and commits it at once. Each getter reads its
 * key with a fixed default, so unset values never need checking. No value is cached in the object,
 * so instances opened on the same file name read and write the same values. resumeDefault clears
 * the file, which returns every getter to its default.
 */
package com.lorrevan.idatalib.camera2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.lorrevan.idatalib.common.ComUtils;

public class Camera2ParamSettings {
    //camera work mode
    public static final int WORK_MODE_AUTO_FOCUS =0;//auto focus
    /**
     * Stored by setCameraWorkMode; getCameraWorkMode falls back to auto focus.
     */
    public static final int WORK_MODE_FIXED_FOCUS =1;//fixed focus
    //image mode
    public static final int FETCH_IMAGE_FROM_FRAME =0;//从取景帧中取图片
    /**
     * FETCH_IMAGE_FROM_FRAME is the default, and the only mode in which Camera2Fragment shows the
     * mask and crops bitmaps.
     */
    public static final int FETCH_IMAGE_TAKE_PIC =1;//take pic then return
    //常量
    public static final int AUTO_SIZE=-1;
    //flash mode
    public static final int FLASH_ON=0;//打开闪光灯
    public static final int FLASH_OFF=1;//关闭闪光灯
    public static final int FLASH_ON_TAKE_PICTURE=2;//拍照时打开闪光灯
    /**
     * FLASH_AUTO is what getFlashMode returns when nothing is stored.
     */
    public static final int FLASH_AUTO=3;//根据环境自动打开闪光灯
    //private key name
    //open camera名称(后置或者前置)
    private static final String KEY_OPEN_CAMERA_ID ="key_open_camera_id";
    //设置camera名称（后置或者前置),必须为getOpenCameraId的值
    private static final String KEY_SETTING_CAMERA_ID ="key_setting_camera_id";
    //当前相机工作模式，是自动对焦还是定焦，默认自动对焦
    private static final String KEY_CAMERA_WORK_MODE ="key_camera_work_mode";
    //获取预览帧图像的模式
    private static final String KEY_FETCH_IMAGE_MODE ="key_fetch_image_mode";
    //从Preview中获取数据的有效比例
    private static final String KEY_PREVIEW_VALID_SAVE_ZONE_WIDTH="key_preview_valid_save_zone_width";
    //从Preview中获取数据的有效比例
    private static final String KEY_PREVIEW_VALID_SAVE_ZONE_HEIGHT="key_preview_valid_save_zone_height";
    //preview size key
    private static final String KEY_PREVIEW_SIZE="key_preview_size";
    //picture size key
    private static final String KEY_PICTURE_SIZE="key_picture_size";
    //video size key
    private static final String KEY_VIDEO_SIZE="key_video_size";
    //视距范围为0.0-1.0，数字越小，视距越大，最小为0不进行自动聚焦或zoom，
    private static String KEY_ZOOM="key_zoom";
    //flash mode
    private static final String KEY_FLASH_MODE="key_flash_mode";
    //fps
    private static final String KEY_FPS="key_fps";
    //flag func
    private static final String KEY_FLAG_FUNC="key_flag_func";
    //member vars
    private String TAG="Camera2ParamSettings";
    private Context mContext=null;
    /**
     * Backing store for every accessor; opened once in the constructor.
     */
    private SharedPreferences mSharedPreferences =null;
    public Camera2ParamSettings(){
        this(Camera2ParamSettings.class.getName());//默认spName
    }

    public Camera2ParamSettings(String spName){
        mContext=ComUtils.getSdkContext();
        mSharedPreferences=mContext.getSharedPreferences(spName,Context.MODE_PRIVATE);
    }

    /**
     * 只保存camera ID，并不直接open camera
     */
    public void setOpenCameraId(String openCameraId){
        Editor editor= mSharedPreferences.edit();
        editor.putString(KEY_OPEN_CAMERA_ID, openCameraId);
        // commit writes synchronously on the calling thread; its success result is ignored here
        // and in every other setter.
        editor.commit();
    }

    public String getOpenCameraId(){
        // Falls back to the id ComUtils reports for the back-facing camera.
        return mSharedPreferences.getString(KEY_OPEN_CAMERA_ID,ComUtils.getFacingBackCameraId());
    }

    public void setSettingCameraId(String settingCameraId){
        Editor editor= mSharedPreferences.edit();
        editor.putString(KEY_SETTING_CAMERA_ID, settingCameraId);
        editor.commit();
    }

    public String getSettingCameraId(){
        // Same fallback as getOpenCameraId, so both match until one is set. Camera2Fragment shows
        // the mask and crops only while they are equal.
        return mSharedPreferences.getString(KEY_SETTING_CAMERA_ID,ComUtils.getFacingBackCameraId());
    }

    public void resumeDefault(){
        Editor editor= mSharedPreferences.edit();
        // Removes every key in this file, including the camera ids and the save-zone ratios.
        editor.clear();
        editor.commit();
    }

    public void setCameraWorkMode(int cameraWorkMode){
        Editor editor= mSharedPreferences.edit();
        editor.putInt(KEY_CAMERA_WORK_MODE, cameraWorkMode);
        editor.commit();
    }

    public int getCameraWorkMode(){
        return mSharedPreferences.getInt(KEY_CAMERA_WORK_MODE, WORK_MODE_AUTO_FOCUS);
    }

    public void setFetchMode(int fetchMode){
        Editor editor= mSharedPreferences.edit();
        editor.putInt(KEY_FETCH_IMAGE_MODE, fetchMode);
        editor.commit();
    }

    public int getFetchMode(){
        return mSharedPreferences.getInt(KEY_FETCH_IMAGE_MODE, FETCH_IMAGE_FROM_FRAME);
    }

    //默认1.0
    public void setPreviewValidSaveZoneWidth(float previewValidSaveZoneWidth){
        Editor editor= mSharedPreferences.edit();
        editor.putFloat(KEY_PREVIEW_VALID_SAVE_ZONE_WIDTH, previewValidSaveZoneWidth);
        editor.commit();
    }

    public float getPreviewValidSaveZoneWidth(){
        // The 1.0 default means the whole frame, so no mask or crop is applied.
        return mSharedPreferences.getFloat(KEY_PREVIEW_VALID_SAVE_ZONE_WIDTH, 1.0f);
    }

    //默认1.0
    public void setPreviewValidSaveZoneHeight(float previewValidSaveZoneHeight){
        Editor editor= mSharedPreferences.edit();
        editor.putFloat(KEY_PREVIEW_VALID_SAVE_ZONE_HEIGHT, previewValidSaveZoneHeight);
        editor.commit();
    }

    public float getPreviewValidSaveZoneHeight(){
        return mSharedPreferences.getFloat(KEY_PREVIEW_VALID_SAVE_ZONE_HEIGHT, 1.0f);
    }

    public void setPreviewSize( int previewSize){
        Editor editor= mSharedPreferences.edit();
        editor.putInt(KEY_PREVIEW_SIZE, previewSize);
        editor.commit();
    }

    public int getPreviewSize(){
        // AUTO_SIZE (-1) is returned until a size index is stored.
        return mSharedPreferences.getInt(KEY_PREVIEW_SIZE,AUTO_SIZE);
    }
    public void setPictureSize( int pictureSize){
        Editor editor= mSharedPreferences.edit();
        editor.putInt(KEY_PICTURE_SIZE, pictureSize);
        editor.commit();
    }

    public int getPictureSize(){
        return mSharedPreferences.getInt(KEY_PICTURE_SIZE, AUTO_SIZE);
    }

    public void setVideoSize( int videoSize){
        Editor editor= mSharedPreferences.edit();
        editor.putInt(KEY_VIDEO_SIZE, videoSize);
        editor.commit();
    }

    public int getVideoSize(){
        return mSharedPreferences.getInt(KEY_VIDEO_SIZE, AUTO_SIZE);
    }

    //视距范围为0.0-1.0，数字越小，视距越大，最小为0不进行自动聚焦或zoom，
    public void setFocusDistance( float focusDistance){
        Editor editor= mSharedPreferences.edit();
        // Stored under KEY_ZOOM; there is no separate zoom setter.
        editor.putFloat(KEY_ZOOM, focusDistance);
        editor.commit();
    }
    public float getFocusDistance(){
        // Defaults to 0, which the fragment also returns from manualFocus when no helper exists.
        return mSharedPreferences.getFloat(KEY_ZOOM, 0f);//0必须是最小
    }
    public void setFlashMode(int flashMode){
        Editor editor= mSharedPreferences.edit();
        editor.putInt(KEY_FLASH_MODE, flashMode);
        editor.commit();
    }
    public int getFlashMode(){
        return mSharedPreferences.getInt(KEY_FLASH_MODE, FLASH_AUTO);
    }
    //fps
    public void setFps(int fps){
        Editor editor= mSharedPreferences.edit();
        editor.putInt(KEY_FPS, fps);
        editor.commit();
    }
    public int getFps(){
        // AUTO_SIZE doubles as the fps default.
        return mSharedPreferences.getInt(KEY_FPS, AUTO_SIZE);
    }
    //FlagFunc
    public void setFlagFunc(int flagFunc){
        Editor editor= mSharedPreferences.edit();
        editor.putInt(KEY_FLAG_FUNC, flagFunc);
        editor.commit();
    }
    public int getFlagFunc(){
        // Defaults to Camera2Helper.FLAG_FUNC_PREVIEW_SHOW.
        return mSharedPreferences.getInt(KEY_FLAG_FUNC,Camera2Helper.FLAG_FUNC_PREVIEW_SHOW);
    }

}
