/*
 * Main menu that first checks activation of the face SDK on a background thread. If activation
 * returns 0 and permissions are granted, it initializes the chosen SDK off the main thread while a
 * waiting dialog is shown. The activation result in mActive gates each of the four menu buttons:
 * until it is 0, a click shows the not-authorized hint instead of opening the register, recognize,
 * face library or settings page. Work started from the background thread reaches the views through
 * uiHandler messages. On destroy the current SDK is uninitialized in the reverse order of its
 * init, and the data manager is released.
 */
package com.lorrevan.iface_demo.fragment;

import android.Manifest;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ScaleXSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrevan.idatalib.common.ObserverExt;
import com.lorrevan.idatalib.fragment.BaseFragment;
import com.lorrevan.idatalib.widget.prompt_dialog.PromptDialog;
import com.lorrevan.iface_demo.MainActivity;
import com.lorrevan.iface_demo.R;
import com.lorrevan.iface_demo.api_interface.FaceApi;
import com.lorrevan.iface_demo.api_interface.FaceSdkManager;
import com.lorrevan.iface_demo.api_interface.idata_face.IDataFace;
import com.lorrevan.iface_demo.common.Config;
import com.lorrevan.iface_demo.database.DataManager;
import com.lorrevan.iface_demo.settings.IDataFaceDemoSettings;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * @Description: 主菜单
 */
public class MainMenuFragment extends BaseFragment implements View.OnClickListener{
    private static final String TAG = "MainMenuFragment";
    /**
     * Used only for the activation call in onCreate; the SDK that initSdk initializes comes from
     * FaceSdkManager instead.
     */
    private FaceApi faceApi = new IDataFace();
    /**
     * Activation result, where 0 means activated. Starting at 1 keeps every menu action blocked
     * until the background activation call returns 0.
     */
    private int mActive = 1;

    // 需要的权限
    private final String[] NEED_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.INTERNET,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    // UI 消息
    private final int MSG_SHOW_HINT = 0;            // 显示激活提示
    private final int MSG_SHOW_WAITING = 1;         // 显示等待提示
    /**
     * Bound to the looper of the thread that constructs the fragment, so the init thread can post
     * dialog work here instead of touching views itself.
     */
    private Handler uiHandler = new Handler(Looper.myLooper()){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_HINT:
                    showHintMessage();
                    break;
                case MSG_SHOW_WAITING:
                    showWaitingDialog(R.string.initializing);
                    break;
            }
        }
    };

    // 显示提示信息
    private void showHintMessage() {
        // The dialog title is the not-authorized text; the message gets a red span running from
        // index 0 to its full length.
        PromptDialog promptDialog = new PromptDialog(getActivity(), getString(R.string.not_authorization), null);
        SpannableString hintMessage = new SpannableString(getString(R.string.hint_message));
        hintMessage.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red, null)),
                0, hintMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        promptDialog.setMessage(hintMessage);
        // The OK listener has no action of its own.
        promptDialog.setOkListener(null, new PromptDialog.OnClickListener() {
            @Override
            public void onClick() {
            }
        });
        promptDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Activation runs on its own thread, and its result goes into mActive, which the click
        // handlers and afterRequestPermission read.
        Thread tInit = new Thread(new Runnable() {
            @Override
            public void run() {
                mActive = faceApi.activePredictore();
                Log.i(TAG, "mActive = " + mActive);
                // Any nonzero result stops here: the hint is shown through the handler and the SDK
                // is not initialized.
                if (mActive != 0) {
                    uiHandler.sendEmptyMessage(MSG_SHOW_HINT);
                    return;
                }

                // 激活成功后获取相关权限（可以单独实现）
                if (checkPermissions(NEED_PERMISSIONS)) {
                    // When checkPermissions returns false, initSdk is reached only through
                    // afterRequestPermission once every permission is granted.
                    initSdk();
                }
            }
        });
        tInit.start();
    }

    @Override
    protected View onCreateWorkView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        hideTitleBar(container);
        View view = inflater.inflate(R.layout.fragment_mainmenu, null);
        initView(view);

        return view;
    }

    /**
     * With all permissions granted, it rechecks activation and either shows the hint or starts SDK
     * init; with any denied, it finishes the host activity if still attached.
     */
    @Override
    protected void afterRequestPermission(int requestCode, boolean isAllGranted) {
        super.afterRequestPermission(requestCode, isAllGranted);
        if (isAllGranted) {
            if (mActive != 0) {
                showHintMessage();
            } else {
                initSdk();
            }
        } else {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Each button is gated on mActive being 0. The version label also uses this listener but
        // falls into the default branch and does nothing.
        switch (view.getId()) {
            case R.id.btAppConfig:
                if (mActive != 0) {
                    showHintMessage();
                } else {
                    start2FaceSettings();
                }
                break;
            case R.id.btManage:
                if (mActive != 0) {
                    showHintMessage();
                } else {
                    start2FaceLibManage();
                }
                break;
            case R.id.btRecognize:
                if (mActive != 0) {
                    showHintMessage();
                } else {
                    start2Recognize();
                }
                break;
            case R.id.btRegister:
                if (mActive != 0) {
                    showHintMessage();
                } else {
                    start2BitmapRegister();
                }
                break;
            default:
                break;
        }
    }

    private void initView(View mainView) {
        // 应用名称设计优化
        TextView tvLogoLabel = mainView.findViewById(R.id.logoLabel);
        // Stretches every character of the app name to 1.5 times its normal width.
        SpannableString fontLogoLabel = new SpannableString(getString(R.string.app_name));
        fontLogoLabel.setSpan(new ScaleXSpan(1.5f),
                0, fontLogoLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvLogoLabel.setText(fontLogoLabel);

        // 图标下移，高度可调
        TextView btRegister = mainView.findViewById(R.id.btRegister);
        SpannableString spannableString = new SpannableString(getString(R.string.register_info));
        DynamicDrawableSpan img = new DynamicDrawableSpan(DynamicDrawableSpan.ALIGN_CENTER) {
            @Override
            public Drawable getDrawable() {
                Drawable d = getResources().getDrawable(R.drawable.register, null);
                int h = getResources().getDimensionPixelSize(R.dimen.indicator_height);
                // The icon starts 7 px down to sit lower in the text. Its width is h * 129 / 150
                // with integer division, e.g. h = 60 gives 7740 / 150 = 51 px.
                d.setBounds(0, 7, h * 129 / 150, h);
                return d;
            }
        };
        // The icon replaces the first four characters of the text, so the string resource must
        // have at least four characters or setSpan throws.
        spannableString.setSpan(img, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        btRegister.setText(spannableString);
        btRegister.setOnClickListener(this);

        TextView btRec = mainView.findViewById(R.id.btRecognize);
        SpannableString recString = new SpannableString(getString(R.string.recognize_info));
        DynamicDrawableSpan recimg = new DynamicDrawableSpan(DynamicDrawableSpan.ALIGN_CENTER) {
            @Override
            public Drawable getDrawable() {
                Drawable d = getResources().getDrawable(R.drawable.recognize, null);
                int h = getResources().getDimensionPixelSize(R.dimen.rec_height);
                // Same sizing as the register icon, with rec_height as h and a 10 px top offset.
                d.setBounds(0, 10, h * 129 / 150, h);
                return d;
            }
        };
        recString.setSpan(recimg, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        btRec.setText(recString);
        btRec.setOnClickListener(this);

        TextView btManage = mainView.findViewById(R.id.btManage);
        btManage.setOnClickListener(this);

        TextView btConfig = mainView.findViewById(R.id.btAppConfig);
        btConfig.setOnClickListener(this);

        TextView tvVersion = mainView.findViewById(R.id.versionInfo);
        // Fills the version placeholder of the format string with the fixed text 1.0.
        tvVersion.setText(String.format(getString(R.string.app_version), "1.0"));
        tvVersion.setOnClickListener(this);
    }

    /**
     * Called from the activation thread or from afterRequestPermission. The waiting dialog is
     * requested through uiHandler because the caller may not be on the UI thread.
     */
    private void initSdk() {
        uiHandler.sendEmptyMessage(MSG_SHOW_WAITING);
        // The observer registers itself on subscribe; on completion or error it unregisters and
        // closes the waiting dialog, so the dialog stays up for the whole init.
        ObserverExt observerExt = new ObserverExt() {
            @Override
            public void onSubscribe(Disposable d) {
                super.onSubscribe(d);
                addObserver(this);
            }

            @Override
            public void onNext(Object o) {
                super.onNext(o);
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                removeObserver(this);
                cancelWaitingDialog();
            }

            @Override
            public void onComplete() {
                super.onComplete();
                removeObserver(this);
                cancelWaitingDialog();
            }
        };
        // The init work runs on a computation thread, and its callbacks are delivered on the main
        // thread.
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Throwable {
                // 初始化当前SDK
                if (emitter.isDisposed()) {
                    // A subscription disposed before the work starts skips init entirely and emits
                    // nothing.
                    return;
                }
                FaceSdkManager sdkManager = FaceSdkManager.getInstance();
                String[] namelist = sdkManager.getSupportedSdkName();
                int sdkIndex = 0;
                String curSdkFlag = Config.getCurSdkFlag();
                // With no stored flag, or one that names no supported SDK, index 0 is used, which is
                // the first supported SDK.
                if (!TextUtils.isEmpty(curSdkFlag)) {
                    for (sdkIndex = 0; sdkIndex < namelist.length; sdkIndex++) {
                        if (namelist[sdkIndex].equals(curSdkFlag)) {
                            // 找到已经记录的SDK
                            break;
                        }
                    }
                    // E.g. with names {A, B} and stored flag C, the loop ends with sdkIndex 2,
                    // equal to the length, so it resets to 0.
                    if (sdkIndex == namelist.length) {
                        sdkIndex = 0;
                    }
                }
                if (!emitter.isDisposed()) {
                    // The index goes out only as an onNext value, and the observer's onNext just
                    // passes it to the base class.
                    emitter.onNext(sdkIndex);
                }
                // The chosen name is written back, so a missing or unmatched flag is replaced by
                // the first supported SDK's name.
                Config.setCurSdkFlag(namelist[sdkIndex]);
                // This local shadows the field. The manager's instance becomes the current API,
                // which onDestroy later reads back.
                FaceApi faceApi = sdkManager.getFaceApi(sdkIndex);
                sdkManager.setCurFaceApi(faceApi);
                // The detector is initialized before the attribute predictor, and onDestroy
                // uninitializes them in the reverse order.
                faceApi.initFacePredictor();
                faceApi.initFaceAttrPredictor();

                if (!emitter.isDisposed()) {
                    emitter.onComplete();
                }
            }
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observerExt);
    }

    /**
     * Register and recognize pages receive the shared camera settings instance, and recognize also
     * gets its work mode. Each page opens through switchFragment(..., true), and only while this
     * fragment is attached to an activity.
     */
    private void start2BitmapRegister() {
        BitmapRegisterFragment registerFragment = new BitmapRegisterFragment();
        registerFragment.setCamera2ParamSettings(IDataFaceDemoSettings.getInstance());
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.switchFragment(registerFragment, true);
        }
    }

    private void start2Recognize() {
        FaceFragment faceFragment = new FaceFragment();
        faceFragment.setCamera2ParamSettings(IDataFaceDemoSettings.getInstance());
        faceFragment.setWorkMode(FaceFragment.MODE_RECOGNIZE);
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.switchFragment(faceFragment, true);
        }
    }

    private void start2FaceLibManage() {
        FaceLibManageFragment faceLibManageFragment = new FaceLibManageFragment();
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.switchFragment(faceLibManageFragment, true);
        }
    }

    private void start2FaceSettings() {
        FaceSettingsFragment faceSettingsFragment = new FaceSettingsFragment();
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.switchFragment(faceSettingsFragment, true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        FaceSdkManager sdkManager = FaceSdkManager.getInstance();
        FaceApi faceApi = sdkManager.getCurFaceApi();
        // Only an API that initSdk set as current is uninitialized. Liveness is released first and
        // only when its setting is on, then attributes, then the detector.
        if (faceApi != null) {
            // 程序终止，反初始化
            if (Config.getLiveness()) {
                faceApi.uninitFaceLivenessPredictor();
            }
            faceApi.uninitFaceAttrPredictor();
            faceApi.uninitFacePredictor();
        }
        // Clearing the current API afterwards means getCurFaceApi no longer returns the
        // uninitialized instance.
        sdkManager.setCurFaceApi(null);

        DataManager manager = DataManager.getInstance();
        manager.destory();
    }
}
