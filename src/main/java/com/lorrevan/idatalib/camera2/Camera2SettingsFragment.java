/*
 * Shows and edits the camera parameters held in one Camera2ParamSettings object as rows of a
 * settings list. refreshUI clears the rows and rebuilds them from the current settings and from
 * the open camera's characteristics: supported output sizes, minimum focus distance and target fps
 * ranges. The three listeners registered in onCreate write the user's choices back into the same
 * settings object. A choice that changes which rows exist triggers a full rebuild; any other
 * choice only refreshes its own row. Each row's mFlag is set to its title string, and the
 * listeners pick a handler by comparing that flag with the same string resources.
 */
package com.lorrevan.idatalib.camera2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Range;
import android.util.Size;
import android.view.View;

import com.lorrevan.idatalib.R;
import com.lorrevan.idatalib.camera2.dialog.FocusDistanceSettingDialog;
import com.lorrevan.idatalib.common.ComUtils;
import com.lorrevan.idatalib.common.ObserverExt;
import com.lorrevan.idatalib.fragment.SettingsFragment;
import com.lorrevan.idatalib.log.PrintLibLog;
import com.lorrevan.idatalib.widget.ListPopupWindow;
import com.lorrevan.idatalib.widget.input_dialog.InputDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Camera2SettingsFragment extends SettingsFragment {
    private final String TAG = "Camera2SettingsFragment";
    /**
     * The settings object shared by row building and every listener. It is null until the
     * constructor or setter supplies it, and onCreate replaces null with a default, so it is
     * non-null by the time rows are built.
     */
    private Camera2ParamSettings mCamera2ParamSettings = null;

    /**
     * Used by the framework when it recreates the fragment; onCreate then makes a default settings
     * instance.
     */
    public Camera2SettingsFragment() {
    }

    /**
     * The instance is kept only in this field, so a fragment recreated by the framework goes
     * through the no-argument path and gets a fresh default instead.
     */
    public Camera2SettingsFragment(Camera2ParamSettings camera2ParamSettings) {
        mCamera2ParamSettings = camera2ParamSettings;
    }

    /**
     * 设置相机参数设置实例
     *
     * @param camera2ParamSettings Camera2ParamSettings实例
     */
    public void setCamera2ParamSettings(Camera2ParamSettings camera2ParamSettings) {
        // Rows are not rebuilt here; they reflect the new instance only the next time refreshUI
        // runs.
        mCamera2ParamSettings = camera2ParamSettings;
    }

    /**
     * 获取相机参数设置实例
     *
     * @return Camera2ParamSettings实例
     */
    public Camera2ParamSettings getCamera2ParamSettings() {
        return mCamera2ParamSettings;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Listeners are registered before any row exists, so the first click on any row already
        // reaches the handlers below.
        setOnInputNumDialogClickedListener(mOnInputNumDialogClickedListener);
        setOnSpinnerClickedListener(mOnSpinnerClickedListener);
        setOnCheckedListener(mOnCheckedListener);

        // Runs after super.onCreate, so a settings instance from the constructor or setter is kept
        // and only a missing one is replaced.
        if (mCamera2ParamSettings == null) {
            PrintLibLog.i(TAG, "param setting was not found and create default param setting");
            mCamera2ParamSettings = new Camera2ParamSettings();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitle(R.string.camera_settings);
        // Rows are first built here, once the activity exists, because the size and focus-distance
        // queries reach CameraManager through getActivity().
        refreshUI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows a waiting dialog, then rebuilds every row inside Observable.create. Completion closes
     * the dialog and redraws the whole list; an error closes the dialog without redrawing. It is
     * called again whenever focus work mode or fetch mode changes.
     */
    private void refreshUI() {
        showWaitingDialog();

        ObserverExt subscriber = new ObserverExt() {
            @Override
            public void onSubscribe(Disposable d) {
                super.onSubscribe(d);

                // Handing the observer to the base class on subscribe, and taking it back in
                // onError and onComplete, pairs each run with exactly one add and one remove.
                addObserver(this);
            }

            @Override
            public void onNext(Object o) {
                super.onNext(o);
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);

                // Any exception thrown while building rows inside subscribe is delivered here by
                // Observable.create, for example an out-of-range stored index. The list is then
                // not notified of the partly rebuilt rows.
                e.printStackTrace();
                removeObserver(this);
                cancelWaitingDialog();
            }

            @Override
            public void onComplete() {
                super.onComplete();

                removeObserver(this);
                cancelWaitingDialog();
                // Only a finished build redraws the list, so rows are shown all at once rather
                // than one by one.
                notifyDataSetChanged();
            }
        };

        // Rows are built and delivered on the main thread, where the list reads them, so the data
        // never changes under the list and notifyDataSetChanged runs on the UI thread.
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Throwable {
                // 清除数据
                clearDataInfo();

                Resources res = getResources();

                // 相机设置参数
                DataInfo dataInfo = new DataInfo();
                // The category header is disabled so it cannot be clicked like a setting row.
                dataInfo.mType = SettingsAdapter.TYPE_CATEGORY;
                dataInfo.mTitle = getString(R.string.camera_settings_params);
                dataInfo.mEnabled = false;
                addDataInfo(dataInfo);

                // 对焦工作模式
                SpinnerDataInfo spinnerDataInfo = new SpinnerDataInfo();
                spinnerDataInfo.mType = SettingsAdapter.TYPE_SPINNER;
                spinnerDataInfo.mDialogTitle = getString(R.string.set_focus_work_mode);
                spinnerDataInfo.mDialogTitles = res.getStringArray(R.array.focus_work_mode_list_title);
                spinnerDataInfo.mDialogValues = res.getIntArray(R.array.focus_work_mode_list_value);
                spinnerDataInfo.mTitle = getString(R.string.focus_work_mode);
                // The stored work mode is used directly as an index into the title array, so it
                // must be a valid position in focus_work_mode_list_title or the build fails.
                spinnerDataInfo.mSummary = spinnerDataInfo.mDialogTitles[mCamera2ParamSettings.getCameraWorkMode()];
                // The flag equals the title; the spinner listener matches on this string to know
                // that the work mode was changed.
                spinnerDataInfo.mFlag = spinnerDataInfo.mTitle;
                spinnerDataInfo.mEnabled = true;
                addDataInfo(spinnerDataInfo);

                // 获取图像模式
                spinnerDataInfo = new SpinnerDataInfo();
                spinnerDataInfo.mType = SettingsAdapter.TYPE_SPINNER;
                spinnerDataInfo.mDialogTitle = getString(R.string.set_save_image_mode);
                spinnerDataInfo.mDialogTitles = res.getStringArray(R.array.save_image_mode_list_title);
                spinnerDataInfo.mDialogValues = res.getIntArray(R.array.save_image_mode_list_value);
                spinnerDataInfo.mTitle = getString(R.string.save_image_mode);
                // As with work mode, the stored fetch mode indexes the title array directly.
                spinnerDataInfo.mSummary = spinnerDataInfo.mDialogTitles[mCamera2ParamSettings.getFetchMode()];
                spinnerDataInfo.mFlag = spinnerDataInfo.mTitle;
                spinnerDataInfo.mEnabled = true;
                addDataInfo(spinnerDataInfo);

                // The two save-zone rows exist only in frame fetch mode. Changing fetch mode calls
                // refreshUI, which adds or drops them.
                if (mCamera2ParamSettings.getFetchMode() == Camera2ParamSettings.FETCH_IMAGE_FROM_FRAME) {
                    // 有效切图区域宽度
                    InputNumDataInfo inputNumDataInfo = new InputNumDataInfo();
                    inputNumDataInfo.mType = SettingsAdapter.TYPE_INPUT_NUM;
                    inputNumDataInfo.mTitle = getString(R.string.valid_save_frame_rect_width);
                    inputNumDataInfo.mSummary = String.valueOf(mCamera2ParamSettings.getPreviewValidSaveZoneWidth());
                    inputNumDataInfo.mDialogTitle = getString(R.string.set_valid_save_frame_rect_width);
                    // Bounds are inclusive and are checked in onOkClicked, so 0.01 and 1 are
                    // accepted while 0 or 1.5 are rejected.
                    inputNumDataInfo.mMinValue = 0.01f;
                    inputNumDataInfo.mMaxValue = 1f;
                    // The current value doubles as the dialog's prefilled default.
                    inputNumDataInfo.mDefaultValue = inputNumDataInfo.mSummary;
                    inputNumDataInfo.mHint = "0.01 ~ 1";
                    inputNumDataInfo.mFlag = inputNumDataInfo.mTitle;
                    inputNumDataInfo.mEnabled = true;
                    addDataInfo(inputNumDataInfo);

                    // 有效切图区域高度
                    inputNumDataInfo = new InputNumDataInfo();
                    inputNumDataInfo.mType = SettingsAdapter.TYPE_INPUT_NUM;
                    inputNumDataInfo.mTitle = getString(R.string.valid_save_frame_rect_height);
                    inputNumDataInfo.mSummary = String.valueOf(mCamera2ParamSettings.getPreviewValidSaveZoneHeight());
                    inputNumDataInfo.mDialogTitle = getString(R.string.set_valid_save_frame_rect_height);
                    inputNumDataInfo.mMinValue = 0.01f;
                    inputNumDataInfo.mMaxValue = 1f;
                    inputNumDataInfo.mDefaultValue = inputNumDataInfo.mSummary;
                    inputNumDataInfo.mHint = "0.01 ~ 1";
                    inputNumDataInfo.mFlag = inputNumDataInfo.mTitle;
                    inputNumDataInfo.mEnabled = true;
                    addDataInfo(inputNumDataInfo);
                }

                // 预览分辨率
                List<Size> previewSizes = getSupportSize(ImageFormat.YUV_420_888);
                spinnerDataInfo = new SpinnerDataInfo();
                spinnerDataInfo.mType = SettingsAdapter.TYPE_SPINNER;
                spinnerDataInfo.mDialogTitle = getString(R.string.set_preview_size);
                spinnerDataInfo.mDialogTitles = getResolutionSize(previewSizes);
                // There is one value per title: n sizes give n+1 entries. For 3 sizes the titles
                // are [auto, a, b, c] and the values are [-1, 0, 1, 2].
                spinnerDataInfo.mDialogValues = getResolutionIdx((previewSizes.size() + 1));
                spinnerDataInfo.mTitle = getString(R.string.current_preview_size);
                int previewSize = mCamera2ParamSettings.getPreviewSize();
                StringBuilder sb = new StringBuilder();
                // Any stored value other than AUTO_SIZE is used as an index into the list the
                // camera reports now. An index beyond that list, or any index when the list is
                // empty, makes get throw and ends the run in onError.
                if (previewSize == Camera2ParamSettings.AUTO_SIZE) {
                    sb.append(getString(R.string.auto_size));
                } else {
                    Size size = previewSizes.get(previewSize);
                    sb.append(size.getWidth());
                    sb.append("x");
                    sb.append(size.getHeight());
                }
                spinnerDataInfo.mSummary = sb.toString();
                spinnerDataInfo.mFlag = spinnerDataInfo.mTitle;
                spinnerDataInfo.mEnabled = true;
                addDataInfo(spinnerDataInfo);

                // 图片分辨率
                List<Size> pictureSizes = getSupportSize(ImageFormat.JPEG);
                spinnerDataInfo = new SpinnerDataInfo();
                spinnerDataInfo.mType = SettingsAdapter.TYPE_SPINNER;
                spinnerDataInfo.mDialogTitle = getString(R.string.set_picture_size);
                spinnerDataInfo.mDialogTitles = getResolutionSize(pictureSizes);
                spinnerDataInfo.mDialogValues = getResolutionIdx((pictureSizes.size() + 1));
                spinnerDataInfo.mTitle = getString(R.string.current_picture_size);
                int pictureSize = mCamera2ParamSettings.getPictureSize();
                sb = new StringBuilder();
                if (pictureSize == Camera2ParamSettings.AUTO_SIZE) {
                    sb.append(getString(R.string.auto_size));
                } else {
                    Size size = pictureSizes.get(pictureSize);
                    sb.append(size.getWidth());
                    sb.append("x");
                    sb.append(size.getHeight());
                }
                spinnerDataInfo.mSummary = sb.toString();
                spinnerDataInfo.mFlag = spinnerDataInfo.mTitle;
                spinnerDataInfo.mEnabled = true;
                addDataInfo(spinnerDataInfo);

                // The focus-distance row exists only in fixed-focus mode. Switching work mode
                // rebuilds the rows, so it appears and disappears with the mode.
                if (mCamera2ParamSettings.getCameraWorkMode() == Camera2ParamSettings.WORK_MODE_FIXED_FOCUS) {
                    // 设置对焦距离值
                    float focusDistance = mCamera2ParamSettings.getFocusDistance();
                    float minFocusDistance = getMinFocusDistance();
                    // -1 marks an unset distance. The stored value is then set to 0, while this
                    // row shows the lens minimum focus distance, which is itself -1 if that query
                    // failed.
                    if (focusDistance == -1) {
                        mCamera2ParamSettings.setFocusDistance(0);
                        focusDistance = minFocusDistance;
                    }
                    DataInfo focusDistanceDataInfo = new DataInfo();
                    // A button row has no inline editor; clicking it reaches mOnCheckedListener,
                    // which opens the focus distance dialog.
                    focusDistanceDataInfo.mType = SettingsAdapter.TYPE_BUTTON;
                    focusDistanceDataInfo.mTitle = getString(R.string.fixed_focus_distance);
                    focusDistanceDataInfo.mFlag = focusDistanceDataInfo.mTitle;
                    focusDistanceDataInfo.mEnabled = true;
                    focusDistanceDataInfo.mSummary = String.valueOf(focusDistance);
                    addDataInfo(focusDistanceDataInfo);
                }

                // 闪光灯模式
                spinnerDataInfo = new SpinnerDataInfo();
                spinnerDataInfo.mType = SettingsAdapter.TYPE_SPINNER;
                int selectedFlashMode = mCamera2ParamSettings.getFlashMode();
                spinnerDataInfo.mDialogTitle = getString(R.string.set_flash_mode);
                spinnerDataInfo.mDialogTitles = res.getStringArray(R.array.flash_mode);
                spinnerDataInfo.mDialogValues = res.getIntArray(R.array.flash_mode_value);
                spinnerDataInfo.mTitle = getString(R.string.flash_mode);
                // The stored flash mode indexes flash_mode directly and must be a valid position
                // in it.
                spinnerDataInfo.mSummary = spinnerDataInfo.mDialogTitles[selectedFlashMode];
                spinnerDataInfo.mFlag = spinnerDataInfo.mTitle;
                spinnerDataInfo.mEnabled = true;
                addDataInfo(spinnerDataInfo);

                // 帧率
                spinnerDataInfo = new SpinnerDataInfo();
                spinnerDataInfo.mType = SettingsAdapter.TYPE_SPINNER;
                int selectedFps = mCamera2ParamSettings.getFps();
                Range<Integer>[] fpsRanges = getSupportFps();
                // When the fps query fails or reports no ranges, no fps row is added at all.
                if (fpsRanges != null && fpsRanges.length > 0) {
                    String[] dialogTitles = new String[fpsRanges.length];
                    int[] dialogValues = new int[fpsRanges.length];
                    int index = 0;
                    for (Range<Integer> range : fpsRanges) {
                        dialogTitles[index] = range.toString();
                        // Values are plain positions, so the stored fps is an index into
                        // fpsRanges. For ranges [15, 30] and [30, 30] the titles are "[15, 30]"
                        // and "[30, 30]" and the values are 0 and 1.
                        dialogValues[index] = index;
                        index++;
                    }
                    spinnerDataInfo.mTitle = getString(R.string.fps);
                    // Unlike the other spinners, an out-of-range stored fps leaves the summary
                    // empty instead of failing the build.
                    if (selectedFps >= 0 && selectedFps < fpsRanges.length) {
                        spinnerDataInfo.mSummary = fpsRanges[selectedFps].toString();
                    }
                    spinnerDataInfo.mFlag = spinnerDataInfo.mTitle;
                    spinnerDataInfo.mEnabled = true;
                    spinnerDataInfo.mDialogTitle = getString(R.string.set_fps);
                    spinnerDataInfo.mDialogTitles = dialogTitles;
                    spinnerDataInfo.mDialogValues = dialogValues;
                    addDataInfo(spinnerDataInfo);
                }

                // All rows are added synchronously above, so completing here triggers the single
                // redraw in onComplete.
                emitter.onComplete();
            }
        }).subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * 分辨率信息转换为分辨率字符串
     *
     * @param sizes 分辨率信息
     * @return 分辨率字符串
     */
    private String[] getResolutionSize(List<Size> sizes) {
        // Position 0 is the auto entry, and size k of the list lands at position k+1. For sizes
        // 1920x1080 and 1280x720 the result is [auto, "1920x1080", "1280x720"].
        String[] res = new String[sizes.size() + 1];
        res[0] = getString(R.string.auto_size);
        // 序号0为自动分辨率
        int index = 0;
        for (Size s : sizes) {
            ++index;
            res[index] = s.getWidth() + "x" + s.getHeight();
        }

        return res;
    }

    /**
     * 分辨率最大数量序号数组
     *
     * @param maxIdx 最大数量
     * @return 序号数组
     */
    private int[] getResolutionIdx(int maxIdx) {
        int[] res = new int[maxIdx];

        for (int i = 0; i < maxIdx; ++i) {
            // Each value is its position minus one, which lines up with getResolutionSize.
            // Position 0 (auto) gives -1, and position k+1 gives list index k.
            res[i] = i - 1;
        }

        return res;
    }

    /**
     * 获取支持的分辨率信息
     *
     * @param format 格式
     * @return 分辨率信息列表
     */
    private List<Size> getSupportSize(int format) {
        // Any failure, including no activity, an unknown camera id or a missing map, yields an
        // empty list, so only the "auto" entry is offered.
        try {
            // With no activity attached, getActivity() returns null and the resulting exception is
            // swallowed below.
            CameraManager cameraManager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(mCamera2ParamSettings.getOpenCameraId());
            StreamConfigurationMap streamConfigurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // getOutputSizes returns null for an unsupported format; Arrays.asList then throws,
            // which also ends in the empty list.
            Size[] sizes = streamConfigurationMap.getOutputSizes(format);
            return Arrays.asList(sizes);
        } catch (Exception ignored) {
        }
        return Collections.emptyList();
    }

    /**
     * Returns the lens minimum focus distance, in diopters, for the configured camera id, or -1 if
     * the query throws. That includes a missing key, whose null cannot be unboxed to float.
     */
    private float getMinFocusDistance() {
        float minFocusDistance = -1f;
        try {
            CameraManager cameraManager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(mCamera2ParamSettings.getOpenCameraId());
            minFocusDistance = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return minFocusDistance;
    }

    /**
     * 获取摄像头支持的帧率范围
     *
     * @return 帧率范围
     */
    private Range<Integer>[] getSupportFps() {
        Range<Integer>[] fpsRanges = null;
        try {
            // The camera service is taken from ComUtils.getSdkContext(), not from the activity as
            // in the other two queries.
            CameraManager cameraManager = (CameraManager) ComUtils.getSdkContext().getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics cameraCharacteristics =
                    cameraManager.getCameraCharacteristics(mCamera2ParamSettings.getOpenCameraId());
            // Null is returned when the key is absent or the query throws; refreshUI checks for
            // null before use.
            fpsRanges = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fpsRanges;
    }

    /**
     * Validates text from the numeric input dialog against the row's bounds and stores it into the
     * matching settings field. It returns false without changing anything when the text is not a
     * number or lies out of range, and true once the row is updated.
     */
    private final OnInputNumDialogClickedListener mOnInputNumDialogClickedListener =
            new OnInputNumDialogClickedListener() {
                @Override
                public boolean onOkClicked(InputDialog dialog, String inputStr, InputNumDataInfo inputNumDataInfo) {
                    float num;
                    try {
                        // Float.valueOf throws for text such as "abc" or an empty string; the
                        // broad catch turns that into a toast.
                        num = Float.valueOf(inputStr);
                    } catch (Exception e) {
                        showShortToast(R.string.invalid_value);
                        return false;
                    }

                    float min = inputNumDataInfo.mMinValue;
                    float max = inputNumDataInfo.mMaxValue;
                    if (num < min || num > max) {
                        // The prompt lists the row's own bounds, for example "0.01~1.0", inserted
                        // into the beyond_range_prompt format.
                        showShortToast(String.format(
                                getString(R.string.beyond_range_prompt),
                                (String.valueOf(min) + "~" + String.valueOf(max))
                        ));
                        return false;
                    }

                    // The row's flag (its title) selects which setter receives the value. A flag
                    // matching neither width nor height only updates the row text.
                    if (getString(R.string.valid_save_frame_rect_width).equals(inputNumDataInfo.mFlag)) {
                        mCamera2ParamSettings.setPreviewValidSaveZoneWidth(num);
                    } else if (getString(R.string.valid_save_frame_rect_height).equals(inputNumDataInfo.mFlag)) {
                        mCamera2ParamSettings.setPreviewValidSaveZoneHeight(num);
                    }
                    int position = findPositionByDataInfo(inputNumDataInfo);
                    // Updating the default as well as the summary makes the next dialog open with
                    // the accepted value.
                    inputNumDataInfo.mDefaultValue = String.valueOf(num);
                    inputNumDataInfo.mSummary = String.valueOf(num);
                    notifyItemChanged(position);

                    return true;
                }

                @Override
                public void onCancelClicked() {

                }
            };

    /**
     * position indexes the row's mDialogTitles and is used for the summary, while idx is what gets
     * stored. With values from getResolutionIdx the two differ by one: picking auto at position 0
     * stores -1.
     */
    private final SettingsFragment.OnSpinnerClickedListener mOnSpinnerClickedListener =
            new SettingsFragment.OnSpinnerClickedListener() {
                @Override
                public void onClicked(
                        ListPopupWindow popupWindow,
                        int position,
                        int idx,
                        SpinnerDataInfo dataInfo
                ) {
                    // Rows without a flag cannot be matched to a setting and are ignored.
                    if (TextUtils.isEmpty(dataInfo.mFlag)) {
                        return;
                    }

                    // Work mode and fetch mode decide which rows exist (fixed focus distance,
                    // save-zone size), so these two rebuild the whole list. The others only
                    // refresh their own row.
                    if (dataInfo.mFlag.equals(getString(R.string.focus_work_mode))) {
                        mCamera2ParamSettings.setCameraWorkMode(idx);
                        // 需要刷新界面
                        refreshUI();
                    } else if (dataInfo.mFlag.equals(getString(R.string.save_image_mode))) {
                        mCamera2ParamSettings.setFetchMode(idx);
                        // 需要刷新界面
                        refreshUI();
                    } else if (dataInfo.mFlag.equals(getString(R.string.current_preview_size))) {
                        mCamera2ParamSettings.setPreviewSize(idx);
                        dataInfo.mSummary = dataInfo.mDialogTitles[position];
                        notifyItemChanged(findPositionByDataInfo(dataInfo));
                    } else if (dataInfo.mFlag.equals(getString(R.string.current_picture_size))) {
                        mCamera2ParamSettings.setPictureSize(idx);
                        dataInfo.mSummary = dataInfo.mDialogTitles[position];
                        notifyItemChanged(findPositionByDataInfo(dataInfo));
                    } else if (dataInfo.mFlag.equals(getString(R.string.flash_mode))) {
                        mCamera2ParamSettings.setFlashMode(idx);
                        dataInfo.mSummary = dataInfo.mDialogTitles[position];
                        notifyItemChanged(findPositionByDataInfo(dataInfo));
                    } else if (dataInfo.mFlag.equals(getString(R.string.fps))) {
                        mCamera2ParamSettings.setFps(idx);
                        dataInfo.mSummary = dataInfo.mDialogTitles[position];
                        notifyItemChanged(findPositionByDataInfo(dataInfo));
                    }
                }
            };

    /**
     * Handles clicks on button rows. Only the fixed focus distance row has a handler, and it opens
     * FocusDistanceSettingDialog on the shared settings object.
     */
    private final SettingsFragment.OnCheckedListener mOnCheckedListener = new OnCheckedListener() {
        @Override
        public void onChecked(View view, String flag, int position) {
            if (flag.equals(getString(R.string.fixed_focus_distance))) {
                FocusDistanceSettingDialog dialog = new FocusDistanceSettingDialog(mCamera2ParamSettings);
                dialog.setCheckedListener(new FocusDistanceSettingDialog.OnClickedListener() {
                    @Override
                    public void confirm() {
                        DataInfo dataInfo = findDataInfoByPosition(position);
                        // The dialog edits the shared settings object, so confirming just reads
                        // the focus distance back into the clicked row's summary.
                        dataInfo.mSummary = String.valueOf(mCamera2ParamSettings.getFocusDistance());
                        notifyItemChanged(position);
                    }

                    @Override
                    public void cancel() {

                    }

                    @Override
                    public void dismiss() {

                    }
                });
                // The dialog is shown without a tag.
                dialog.show(getFragmentManager(), null);
            }
        }
    };
}
