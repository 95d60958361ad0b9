/*
 * Shows a camera preview on a TextureView with a mask overlay that marks a centered save zone, and
 * lets subclasses add their own layout and react to camera callbacks. The Camera2Helper is built
 * only when the preview surface is available and the camera permission is granted. After that,
 * resume, pause and destroy start, stop and release it. The wrappers around the helper do nothing
 * while it is null. A Camera2ParamSettings, either passed in or created with defaults in
 * initCamera, decides whether the mask shows and how the bitmap getters crop. onAdjustTextureView
 * posts its layout work to the UI thread.
 */
package com.lorrevan.idatalib.camera2;

import android.Manifest;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraDevice;
import android.media.Image;
import android.os.Bundle;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lorrevan.idatalib.R;
import com.lorrevan.idatalib.fragment.BaseFragment;
import com.lorrevan.idatalib.log.PrintLibLog;
import com.lorrevan.idatalib.widget.MaskView;

public class Camera2Fragment extends BaseFragment implements TextureView.SurfaceTextureListener, Camera2Listener {
    private static final String TAG = "Camera2Fragment";
    /**
     * Checked each time the preview surface becomes available, before the camera is initialised.
     */
    private final String[] NEEDED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA};
    private TextureView mPreviewView=null;
    private MaskView mMaskView=null;
    /**
     * Null until initCamera runs. It is set back to null after an open error or a camera error, so
     * later wrapper calls skip it.
     */
    private Camera2Helper mCamera2Helper=null;
    private FrameLayout mRootView=null;
    /**
     * May stay null until initCamera creates a default instance, which is stored here and kept for
     * later calls.
     */
    private Camera2ParamSettings mCamera2ParamSettings=null;
    public Camera2Fragment(){

    }
    public Camera2Fragment(Camera2ParamSettings camera2ParamSettings){
        mCamera2ParamSettings=camera2ParamSettings;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected final View onCreateWorkView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        hideTitleBar(container);
        View v=inflater.inflate(R.layout.fragment_camera2,container,false);
        mPreviewView=v.findViewById(R.id.fc2_previewView);
        // Registered before the surface exists, so onSurfaceTextureAvailable is what triggers
        // camera setup.
        mPreviewView.setSurfaceTextureListener(this);
        mMaskView=v.findViewById(R.id.fc2_maskView);
        mRootView=v.findViewById(R.id.fc2_cameraRoot);
        View workView=insertWorkLayout(inflater,container,savedInstanceState);
        if(workView!=null){
            mRootView.addView(workView);
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // While no helper exists yet this does nothing; the camera is opened by initCamera
        // instead.
        if(mCamera2Helper!=null){
            mCamera2Helper.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mCamera2Helper!=null){
            mCamera2Helper.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper is released but the field keeps the reference.
        if(mCamera2Helper!=null){
            mCamera2Helper.release();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView that this code, not the view, is responsible for
        // releasing the SurfaceTexture.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public void setCamera2ParamSettings(Camera2ParamSettings param){
        mCamera2ParamSettings=param;
    }

    public Camera2ParamSettings getCamera2ParamSettings(){
        return mCamera2ParamSettings;
    }

    protected void startPreview(){
        if(mCamera2Helper!=null){
            mCamera2Helper.start();
        }
    }
    protected void stopPreview(){
        if(mCamera2Helper!=null){
            mCamera2Helper.stop();
        }
    }

    protected void startPreviewCaptureSession(){
        if(mCamera2Helper!=null){
            mCamera2Helper.startPreviewCaptureSession();
        }
    }

    protected void stopPreviewCaptureSession(){
        if(mCamera2Helper!=null){
            mCamera2Helper.stopPreviewCaptureSession();
        }
    }
    /**
     * Passed straight to the helper; it is ignored if the camera has not been set up yet.
     */
    protected void setWorkZoneSize(Point size){
        if(mCamera2Helper!=null){
            mCamera2Helper.setWorkZoneSize(size);
        }
    }
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // When the permission is missing here, initCamera is left to the afterRequestPermission
        // path.
        if (checkPermissions(NEEDED_PERMISSIONS)) {
            initCamera();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // A size change reopens the camera so the preview is set up again for the new surface. It
        // is closed first: opening it again while open disconnects the first device.
        if(mCamera2Helper!=null){
            mCamera2Helper.stop();
            mCamera2Helper.start();
        }
    }

    @Override
    protected void afterRequestPermission(int requestCode, boolean isAllGranted) {
        super.afterRequestPermission(requestCode, isAllGranted);
        // Only a full grant opens the camera; a partial or denied result leaves the helper null.
        if (isAllGranted) {
            initCamera();
        }
    }
    /**
     * Builds a new helper on every call, after releasing the one before. It is reached from both
     * the surface callback and the permission result.
     */
    private void initCamera() {
        // The default instance reads its values from the shared preferences file named after this
        // settings class.
        if(mCamera2ParamSettings==null){
            PrintLibLog.i(TAG,"param setting was not found and create default param setting");
            mCamera2ParamSettings=new Camera2ParamSettings();
        }
        if(mCamera2Helper!=null){
            // The old helper is released first so its camera is not still held when the new helper
            // opens one.
            mCamera2Helper.release();
        }
        mCamera2Helper=new Camera2Helper(mCamera2ParamSettings, mPreviewView);
        mCamera2Helper.setCamera2Listener(this);
        mCamera2Helper.start();
    }
    protected void takePicture(){
        if(mCamera2Helper!=null){
            mCamera2Helper.takePicture();
        }
    }
    protected void captureYUVImage(){
        if(mCamera2Helper!=null){
            mCamera2Helper.captureYUVImage();
        }
    }
    protected void updateCaptureParams(){
        if(mCamera2Helper!=null){
            mCamera2Helper.updateCaptureParams();
        }
    }

    /**
     * Delegates to the helper when it exists; otherwise it returns the stored focus distance
     * without applying it.
     */
    public float manualFocus(int progress,int maxProgress){
        if(mCamera2Helper!=null){
            return mCamera2Helper.manualFocus(progress,maxProgress);
        }
        // Before initCamera a fragment made without settings has none yet.
        return mCamera2ParamSettings==null?0:mCamera2ParamSettings.getFocusDistance();
    }

    public float getMaxFocusDistance(){
        if(mCamera2Helper!=null){
            return mCamera2Helper.getMaxFocusDistance();
        }
        // Zero stands in while no helper exists.
        return 0;
    }
    //以下是处理Camera2CallBBack
    @Override
    public void onCameraOpened(CameraDevice camera, String cameraId) {
        PrintLibLog.i(TAG,"onCameraOpened cameraId = "+cameraId);
    }

    @Override
    public void onCameraOpenedError(CameraDevice camera,int error) {
        PrintLibLog.i(TAG,"onCameraOpenedError errorCode = "+error);
        if(error== CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE){
            showShortToast("Not supported to open multi-camera at same time!");
        }
        // The helper is dropped without release, so every wrapper becomes a no-op until initCamera
        // runs again.
        mCamera2Helper=null;
    }

    @Override
    public void onCameraDisconnected(CameraDevice camera) {
        PrintLibLog.i(TAG,"onCameraDisconnected");
        // Releases the helper but keeps the reference, unlike the error callbacks.
        if(mCamera2Helper!=null){
            mCamera2Helper.release();
        }
    }

    @Override
    public void onCameraSessionReady() {
        PrintLibLog.i(TAG,"onCameraSessionReady");
    }

    @Override
    public void onAdjustTextureView(Size previewSize) {
        PrintLibLog.i(TAG,"onAdjustTextureView size = "+previewSize);
        if(previewSize!=null){
            Activity activity=getActivity();
            if(activity!=null){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int previewWidth=previewSize.getWidth();
                        int previewHeight=previewSize.getHeight();
                        int containerHeight=mRootView.getHeight();
                        int containerWidth=mRootView.getWidth();
                        handlePreviewValidSaveZone();
                        adjustViewBound(mPreviewView,previewWidth,previewHeight);
                        if(mMaskView.getVisibility()==View.VISIBLE){
                            adjustViewBound(mMaskView,previewWidth,previewHeight);
                        }
                        if(previewHeight>containerHeight||previewWidth>containerWidth){
                            FrameLayout.LayoutParams params=(FrameLayout.LayoutParams) mPreviewView.getLayoutParams();
                            params.gravity=Gravity.CENTER;
                            mPreviewView.setLayoutParams(params);
                            if(mMaskView.getVisibility()==View.VISIBLE){
                                FrameLayout.LayoutParams maskParams=(FrameLayout.LayoutParams) mMaskView.getLayoutParams();
                                maskParams.gravity=Gravity.CENTER;
                                mMaskView.setLayoutParams(maskParams);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Only refreshes the mask's inner-rect ratios from the settings. It leaves visibility and
     * style alone, and does nothing while the mask is hidden.
     */
    protected void onlyAdjustedValidSaveZone(){
        PrintLibLog.i(TAG,"onlyAdjustedValidSaveZone");
        if(mMaskView==null){
            return;
        }
        if(mMaskView.getVisibility()==View.VISIBLE){
            mMaskView.setInnerRectWidthRatio(mCamera2ParamSettings.getPreviewValidSaveZoneWidth());
            mMaskView.setInnerRectHeightRatio(mCamera2ParamSettings.getPreviewValidSaveZoneHeight());
            mMaskView.invalidate();
        }
    }
    @Override
    public void onTextureViewNotChanged(Size texturePreviewSize) {
        PrintLibLog.i(TAG,"onTextureViewNotChanged size = "+texturePreviewSize.toString());
        handlePreviewValidSaveZone();
    }

    @Override
    public void onCameraClosed() {
        PrintLibLog.i(TAG,"onCameraClosed");
    }

    @Override
    public void onCameraError(Exception exception) {
        PrintLibLog.i(TAG,"onCameraError");
        exception.printStackTrace();
        // Releases and then clears the helper, so wrappers stop calling into a released object.
        if(mCamera2Helper!=null){
            mCamera2Helper.release();
        }
        mCamera2Helper=null;
    }

    @Override
    public void onPreview(Image image) {

    }

    @Override
    public void onTakedPicture(byte[] bytes, int width, int height, int format) {
        PrintLibLog.i(TAG,"onTakedPicture");
    }

    @Override
    public void onTakedPictureError(Exception exception) {
        PrintLibLog.i(TAG,"onTakedPictureError");
        exception.printStackTrace();
    }

    @Override
    public void onCaptureYUV(Image image) {
        PrintLibLog.i(TAG,"onCaptureYUV");
    }

    @Override
    public void onCaptureYUVError(Exception exception) {
        PrintLibLog.i(TAG,"onCaptureYUVError");
        exception.printStackTrace();
    }

    /**
     * Exposes the mask so subclasses can read the drawn save-zone rectangle.
     */
    protected MaskView fetchValidRect(){
        return mMaskView;
    }
    /**
     * Hook for subclasses; a non-null view is added above the preview inside the root frame.
     */
    protected View insertWorkLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return null;
    }
    /**
     * Crops a centered region sized by the save-zone ratios. It applies the width ratio to the
     * width and the height ratio to the height. The original is returned when the two camera ids
     * differ, when fetch mode is not from frame, or when both ratios are 1.0. Example: 1000x800
     * with ratios 0.8 and 0.5 gives 800x400 starting at (100,200).
     */
    protected Bitmap getPreviewValidBitmap(Bitmap originBP) {
        if(!mCamera2ParamSettings.getSettingCameraId().equals(mCamera2ParamSettings.getOpenCameraId())){
            return originBP;
        }
        float previewValidSaveZoneWidth=mCamera2ParamSettings.getPreviewValidSaveZoneWidth();
        float previewValidSaveZoneHeight=mCamera2ParamSettings.getPreviewValidSaveZoneHeight();
        Bitmap bp=originBP;
        if(mCamera2ParamSettings.getFetchMode()== Camera2ParamSettings.FETCH_IMAGE_FROM_FRAME&&
                (previewValidSaveZoneWidth!=1.0f||previewValidSaveZoneHeight!=1.0f)){
            int bpHeight=originBP.getHeight();
            int bpWidth=originBP.getWidth();
            int validWidth=(int)(bpWidth*previewValidSaveZoneWidth);
            int validHeight=(int)(bpHeight*previewValidSaveZoneHeight);
            bp=Bitmap.createBitmap(originBP,(bpWidth-validWidth)/2,(bpHeight-validHeight)/2,validWidth, validHeight);
        }
        return bp;
    }

    /**
     * Like getPreviewValidBitmap but with the ratios swapped: the height ratio scales the bitmap
     * width, and the width ratio scales its height. Example: 1000x800 with width 0.8 and height
     * 0.5 gives 500x640 starting at (250,80).
     */
    protected Bitmap getRawPreviewValidBitmap(Bitmap originBP) {
        if(!mCamera2ParamSettings.getSettingCameraId().equals(mCamera2ParamSettings.getOpenCameraId())){
            return originBP;
        }
        float previewValidSaveZoneWidth=mCamera2ParamSettings.getPreviewValidSaveZoneWidth();
        float previewValidSaveZoneHeight=mCamera2ParamSettings.getPreviewValidSaveZoneHeight();
        Bitmap bp=originBP;
        if(mCamera2ParamSettings.getFetchMode()== Camera2ParamSettings.FETCH_IMAGE_FROM_FRAME&&
                (previewValidSaveZoneWidth!=1.0f||previewValidSaveZoneHeight!=1.0f)){
            int bpHeight=originBP.getHeight();
            int bpWidth=originBP.getWidth();
            int validWidth=(int)(bpWidth*previewValidSaveZoneHeight);
            int validHeight=(int)(bpHeight*previewValidSaveZoneWidth);
            bp=Bitmap.createBitmap(originBP,(bpWidth-validWidth)/2,(bpHeight-validHeight)/2,validWidth, validHeight);
        }
        return bp;
    }

    /**
     * Always copies the ratios. Color, stroke and corner radius take resource defaults only where
     * the mask still holds 0, so values set in the layout survive.
     */
    private void initMaskView(){
        Resources resourceManager=getResources();
        if(mMaskView!=null&&resourceManager!=null&&mCamera2ParamSettings!=null){
            mMaskView.setInnerRectWidthRatio(mCamera2ParamSettings.getPreviewValidSaveZoneWidth());
            mMaskView.setInnerRectHeightRatio(mCamera2ParamSettings.getPreviewValidSaveZoneHeight());
            if(mMaskView.getMaskColor()==0){
                mMaskView.setMaskColor(resourceManager.getColor(R.color.idatalib_mask_color,null));
            }
            if(mMaskView.getInnerRectColor()==0){
                mMaskView.setInnerRectColor(resourceManager.getColor(R.color.idatalib_white,null));
            }
            if(mMaskView.getInnerRectStrokeWidth()==0){
                mMaskView.setInnerRectStrokeWidth(resourceManager.getDimensionPixelSize(R.dimen.DP_2));
            }
            if(mMaskView.getInnerRectRoundCornerRadius()==0){
                mMaskView.setInnerRectRoundCornerRadius(resourceManager.getDimensionPixelOffset(R.dimen.DP_20));
            }
        }
    }

    /**
     * The mask is shown only when the setting and open camera ids match, fetch mode is from frame
     * and at least one ratio differs from 1.0. In every other case it is hidden.
     */
    private void handlePreviewValidSaveZone(){
        if(mMaskView==null||mCamera2ParamSettings==null){
            return;
        }
        if(!mCamera2ParamSettings.getSettingCameraId().equals(mCamera2ParamSettings.getOpenCameraId())){
            mMaskView.setVisibility(View.GONE);
            return;
        }
        float previewValidSaveZoneWidth=mCamera2ParamSettings.getPreviewValidSaveZoneWidth();
        float previewValidSaveZoneHeight=mCamera2ParamSettings.getPreviewValidSaveZoneHeight();
        if(mCamera2ParamSettings.getFetchMode()== Camera2ParamSettings.FETCH_IMAGE_FROM_FRAME&&
                (previewValidSaveZoneWidth!=1.0f||previewValidSaveZoneHeight!=1.0f)){
            initMaskView();
            mMaskView.setVisibility(View.VISIBLE);
        }else{
            mMaskView.setVisibility(View.GONE);
        }
    }
}
