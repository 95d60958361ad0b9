/*
 * Gives fragments a shared frame: the root layout from fragment_base holds a title bar, a function
 * zone for option views and a work zone filled by the subclass's onCreateWorkView. Permission
 * flow: checkPermissions stores the pending permissions and requests them, and
 * onRequestPermissionsResult either reports through afterRequestPermission or offers the app
 * settings screen. A return from that screen reaches onActivityResult under the same request code,
 * which rechecks the stored permissions. The class also handles album picking, toasts and one
 * reused waiting dialog, moving UI work onto the main thread. Observers registered with
 * addObserver are disposed in onDestroy.
 */
package com.lorrevan.idatalib.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lorrevan.idatalib.R;
import com.lorrevan.idatalib.common.ObserverExt;
import com.lorrevan.idatalib.widget.prompt_dialog.PromptDialog;
import com.lorrevan.idatalib.widget.waiting_dialog.WaitingDialog;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fragment基类
 */
public abstract class BaseFragment extends Fragment {
    /**
     * Used both for the runtime permission request and for the app settings screen started from
     * the prompt dialog, so onActivityResult treats a settings return as the end of a permission
     * request.
     */
    private final int REQUEST_PERMISSIONS = 0x01;               // 权限请求码
    /**
     * Request code for the album picker; its result is routed to mOnGetImageFromAlbumCallback in
     * onActivityResult.
     */
    private final int REQUEST_SELECT_IMAGE = 0x02;              // 选择图片请求码

    /**
     * 从相册获取图片回调
     */
    public interface OnGetImageFromAlbumCallback {
        /**
         * Receives the Uri carried by the picker's result Intent.
         */
        void onGetImageFromAlbumSuccess(Uri uri);
        /**
         * Called when the result Intent or its Uri is null; the result code is not checked.
         */
        void onGetImageFromAlbumFailed();
    }

    /**
     * Created lazily on the first showWaitingDialog and reused afterwards, with only its message
     * and layout gravity updated.
     */
    private WaitingDialog mWaitingDialog = null;                // 等待弹出框

    /**
     * A copy-on-write list lets disposeSubscribe iterate over a snapshot while observers are added
     * or removed from other threads.
     */
    private CopyOnWriteArrayList<ObserverExt> mObserverList
            = new CopyOnWriteArrayList<>();                     // Observer集合

    /**
     * Bound to the main looper, so runnables posted through runOnMainThread run on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Permissions of the request in progress; non-null means a request or a settings round trip is
     * still waiting for its result, and it is reset to null once the outcome is reported.
     */
    private String[] mRequestPermissions = null;
    /**
     * Holds the callback of the most recent getImageFromAlbum call; a later call replaces it.
     */
    private OnGetImageFromAlbumCallback mOnGetImageFromAlbumCallback = null;

    public BaseFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 创建界面
     * @param inflater 填充器
     * @param container 父控件
     * @param savedInstanceState savedInstanceState
     * @return 界面View
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // With attachToRoot false the fragment_base root is returned as is, and the cast requires
        // that root to be a ViewGroup.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_base, container,
                false);
        // The subclass gets the base root as its container, not the work zone it will be placed
        // in.
        View workView = onCreateWorkView(inflater, rootView, savedInstanceState);
        if (workView != null) {
            // If the subclass returns null or the layout lacks fb_workZone, the root is shown
            // without work content.
            FrameLayout frameLayout = rootView.findViewById(R.id.fb_workZone);
            if (frameLayout != null) {
                frameLayout.addView(workView);
            }
        }

        // Returning true consumes every touch that reaches the root, so taps on empty areas do not
        // fall through to views lying beneath this fragment.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        return rootView;
    }

    /**
     * 销毁
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Hides any visible waiting dialog and disposes all registered observers so neither
        // outlives the fragment.
        cancelWaitingDialog();
        disposeSubscribe();
    }

    /**
     * onActivityResult方法
     * @param requestCode 请求码
     * @param resultCode 回应码
     * @param data 数据
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The resultCode is ignored here; each branch judges the outcome only from the returned
        // data or the current permission state.
        if (requestCode == REQUEST_SELECT_IMAGE) {
            if (data == null || data.getData() == null) {
                if (mOnGetImageFromAlbumCallback != null) {
                    mOnGetImageFromAlbumCallback.onGetImageFromAlbumFailed();
                }
                return;
            }

            if (mOnGetImageFromAlbumCallback != null) {
                mOnGetImageFromAlbumCallback.onGetImageFromAlbumSuccess(data.getData());
            }
        } else if (requestCode == REQUEST_PERMISSIONS) {
            // A settings return with no pending request, for example one already reported, is
            // ignored.
            if (mRequestPermissions == null) {
                return;
            }

            // The settings screen returns no grant results, so the stored permissions are checked
            // again one by one.
            boolean granted = checkPermissionsGranted(mRequestPermissions);
            // Cleared before the callback so an override of afterRequestPermission can start a new
            // request.
            mRequestPermissions = null;

            afterRequestPermission(requestCode, granted);
        }
    }

    /**
     * 检测权限是否都已授予
     *
     * @param permissions 权限组
     * @return true：已授予，false：未完全授予
     */
    protected boolean checkPermissionsGranted(String[] permissions) {
        // An empty or null array counts as granted, so checkPermissions then sends no request.
        if (permissions == null || permissions.length == 0) {
            return true;
        }

        boolean granted = true;
        for (String permission : permissions) {
            // Every permission is checked even after one fails; the result is true only if all are
            // granted.
            granted &= ContextCompat.checkSelfPermission(getActivity(), permission)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return granted;
    }

    /**
     * 请求权限回调
     * @param requestCode 请求码
     * @param permissions 权限组
     * @param grantResults 回应码组
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 检测拒绝了的权限
        // An empty result array comes from an interrupted request, so nothing is granted.
        boolean granted = grantResults.length > 0;
        // Holds the first denied permission; for results {GRANTED, DENIED, DENIED} the loop stops
        // at index 1 and keeps permissions[1].
        String deniedPermission = null;
        for(int num = 0; num < grantResults.length; num++) {
            if(grantResults[num] == PackageManager.PERMISSION_DENIED) {
                granted = false;
                // Results are index-aligned with the permissions array, so the same index names
                // the denied permission.
                deniedPermission = permissions[num];
                break;
            }
        }

        // 判断权限是否完全被授予
        // An interrupted request names no denied permission and is reported as not granted.
        if (granted || deniedPermission == null ||
                ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        deniedPermission)) {
            mRequestPermissions = null;
            // The requestCode given by the system is passed on unchanged; the default
            // afterRequestPermission reacts only to REQUEST_PERMISSIONS.
            afterRequestPermission(requestCode, granted);
            return;
        }

        // Reached when a permission was denied and no rationale should be shown, which on Android
        // follows a denial the system will not ask about again, so the user is pointed to the
        // settings screen.
        PromptDialog dialog = new PromptDialog(getActivity(), getString(R.string.prompt),
                getString(R.string.prompt_permissions));
        dialog.setCanceledOnTouchOutside(false);
        // Cancelling is disabled so the dialog ends only through one of its two buttons, each of
        // which leads to a reported result.
        dialog.setCancelable(false);
        dialog.setOkListener(getString(R.string.set), new PromptDialog.OnClickListener() {
            @Override
            public void onClick() {
                // 开启设置界面
                Intent intent = new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package",
                        getActivity().getPackageName(), null));
                // mRequestPermissions is kept so the settings return in onActivityResult can
                // recheck it.
                startActivityForResult(intent, REQUEST_PERMISSIONS);
            }
        });
        dialog.setCancelListener(null, new PromptDialog.OnClickListener() {
            @Override
            public void onClick() {
                // Declining the settings screen ends the request as denied.
                mRequestPermissions = null;
                afterRequestPermission(requestCode, false);
            }
        });
        dialog.show();
    }

    /**
     * 处理完权限请求事件
     * @param requestCode 请求码
     * @param granted true：已获得所有权限，false：未获得所有权限
     */
    protected void afterRequestPermission(int requestCode, boolean granted) {
        // Subclasses override this to act on the outcome; calling super keeps the denial toast.
        if (requestCode == REQUEST_PERMISSIONS) {
            if (!granted) {
                showShortToast(R.string.permissions_denied);
            }
        }
    }

    /**
     * 检测权限
     * @param permissions 权限组
     * @return true：权限齐全，false：权限不全
     */
    protected boolean checkPermissions(String[] permissions) {
        // The current state is returned at once; when false, the request is sent and the final
        // answer arrives later through afterRequestPermission.
        boolean granted = checkPermissionsGranted(permissions);
        if (!granted) {
            // Stored so the settings return path knows which permissions to recheck.
            mRequestPermissions = permissions;
            requestPermissions(permissions, REQUEST_PERMISSIONS);
        }
        return granted;
    }

    /**
     * 显示短Toast
     * @param resId 字符串资源ID
     */
    protected void showShortToast(int resId) {
        // A detached fragment has no resources; the message is dropped as below.
        if (getContext() != null) {
            showShortToast(getString(resId));
        }
    }

    /**
     * 显示短Toast
     * @param msg Toast消息
     */
    protected void showShortToast(final String msg) {
        // Without an activity there is no context to show a toast, so the message is dropped.
        Activity activity = getActivity();
        if(activity == null) {
            return;
        }

        if(isRunUIThread()) {
            showToast(activity, msg, true);
        }
        else {
            // Toasts are posted to the UI thread when called from a worker thread.
            activity.runOnUiThread(() -> showToast(activity, msg, true));
        }
    }

    /**
     * 显示长Toast
     * @param resId 字符串资源ID
     */
    protected void showLongToast(int resId) {
        // Same attachment check as showShortToast, since getString needs the fragment's resources.
        if (getContext() != null) {
            showLongToast(getString(resId));
        }
    }

    /**
     * 显示长Toast
     * @param msg Toast消息
     */
    protected void showLongToast(final String msg) {
        Activity activity = getActivity();
        if(activity == null) {
            return;
        }

        if(isRunUIThread()) {
            showToast(activity, msg, false);
        }
        else {
            activity.runOnUiThread(() -> showToast(activity, msg, false));
        }
    }

    /**
     * 显示Toast
     * @param context Context
     * @param resId 字符串资源ID
     * @param isShort true：显示短时间，false：显示长时间
     */
    private void showToast(Context context, int resId, boolean isShort) {
        // getString needs the fragment to be attached.
        showToast(context, getString(resId), isShort);
    }

    /**
     * 显示吐式消息
     * @param context Context
     * @param msg Toast消息
     * @param isShort true：显示短时间，false：显示长时间
     */
    private void showToast(Context context, String msg, boolean isShort) {
        // Every toast from this class is centred on screen.
        Toast toast = Toast.makeText(context, msg, isShort ? Toast.LENGTH_SHORT
                : Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * 创建等待弹出框
     * @param waitMsgResId 提示信息
     * @return 等待弹出框
     */
    private WaitingDialog createWaitingDialog(int waitMsgResId) {
        // Returns null when detached; showWaitingDialog checks the activity first, so it never
        // passes null on.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }

        WaitingDialog dialog = new WaitingDialog(activity);
        dialog.setMessage(getString(waitMsgResId));
        return dialog;
    }

    /**
     * 显示等待弹出框
     */
    protected void showWaitingDialog() {
        showWaitingDialog(R.string.waiting_prompt);
    }

    /**
     * 显示等待弹出框
     * @param messageResId 消息资源ID
     */
    protected void showWaitingDialog(int messageResId) {
        showWaitingDialog(messageResId, Gravity.CENTER);
    }

    /**
     * 显示等待弹出框
     * @param messageResId 消息资源ID
     * @param gravity 重力属性
     */
    protected void showWaitingDialog(int messageResId, int gravity) {
        // Dismisses any visible dialog first, so a repeated call re-shows the same instance with
        // the new message instead of stacking dialogs.
        cancelWaitingDialog();

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // A dialog can only be created on a thread with a Looper, so a call from another thread
        // runs on the UI thread.
        if(!isRunUIThread()) {
            activity.runOnUiThread(() -> showWaitingDialog(messageResId, gravity));
            return;
        }

        // 创建或更新提示消息
        if (mWaitingDialog == null) {
            // The activity check above ensures the factory does not return null here.
            mWaitingDialog = createWaitingDialog(messageResId);
        }
        else {
            // On reuse only the message is replaced from the resource.
            mWaitingDialog.setMessage(getString(messageResId));
        }
        // Applied on every show, so a layout gravity set earlier through
        // setWaitingDialogLayoutGravity is replaced by this argument, which defaults to
        // Gravity.CENTER.
        mWaitingDialog.setLayoutGravity(gravity);

        // 显示提示框
        mWaitingDialog.show();
    }

    /**
     * 取消等待弹出框
     */
    protected void cancelWaitingDialog() {
        // No-op when the dialog was never created or is already hidden.
        if (mWaitingDialog == null || !mWaitingDialog.isShowing()) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if(isRunUIThread()) {
            mWaitingDialog.dismiss();
        }
        else {
            // Posted when called off the UI thread; a show posted afterwards runs after this
            // dismiss, keeping the order.
            activity.runOnUiThread(mWaitingDialog::dismiss);
        }
    }

    /**
     * Updates only a visible dialog; a hidden one keeps its old text until the next
     * showWaitingDialog sets a new message.
     */
    protected void changeWaitingDialogMsg(final String msg) {
        if(mWaitingDialog == null || !mWaitingDialog.isShowing()) {
            return;
        }

        Activity activity = getActivity();
        if(activity == null) {
            return;
        }

        if(isRunUIThread()) {
            mWaitingDialog.setMessage(msg);
        }
        else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWaitingDialog.setMessage(msg);
                }
            });
        }
    }

    /**
     * Same as the String overload, for styled text passed to the matching
     * WaitingDialog.setMessage.
     */
    protected void changeWaitingDialogMsg(final SpannableString msg) {
        if(mWaitingDialog == null || !mWaitingDialog.isShowing()) {
            return;
        }

        Activity activity = getActivity();
        if(activity == null) {
            return;
        }

        if(isRunUIThread()) {
            mWaitingDialog.setMessage(msg);
        }
        else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWaitingDialog.setMessage(msg);
                }
            });
        }
    }

    /**
     * Same as the String overload, for a SpannableStringBuilder.
     */
    protected void changeWaitingDialogMsg(final SpannableStringBuilder msg) {
        if(mWaitingDialog == null || !mWaitingDialog.isShowing()) {
            return;
        }

        Activity activity = getActivity();
        if(activity == null) {
            return;
        }

        if(isRunUIThread()) {
            mWaitingDialog.setMessage(msg);
        }
        else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWaitingDialog.setMessage(msg);
                }
            });
        }
    }

    /**
     * Applied directly without switching threads, and only once the dialog has been created by a
     * first show.
     */
    protected void setWaitingDialogGravity(int gravity) {
        if(mWaitingDialog != null) {
            mWaitingDialog.setGravity(gravity);
        }
    }

    /**
     * Effective only until the next showWaitingDialog, which sets the layout gravity again from
     * its own argument.
     */
    protected void setWaitingDialogLayoutGravity(int gravity) {
        if(mWaitingDialog != null) {
            mWaitingDialog.setLayoutGravity(gravity);
        }
    }

    /**
     * True only when the current thread's looper is the main looper; a thread without a looper
     * gets null and so counts as a background thread.
     */
    private boolean isRunUIThread() {
        boolean isRun = false;
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                isRun = true;
            }
        }
        catch (Exception e) {
        }
        return isRun;
    }

    /**
     * 从相册获取图片
     * @param callback 回调
     */
    public void getImageFromAlbum(OnGetImageFromAlbumCallback callback) {
        // The callback must be stored before starting the picker, because the result comes back
        // through onActivityResult.
        mOnGetImageFromAlbumCallback = callback;

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        startActivityForResult(intent, REQUEST_SELECT_IMAGE);
    }

    /**
     * Called from onDestroy; each observer is disposed, then the list is emptied.
     */
    private void disposeSubscribe() {
        for(ObserverExt observer : mObserverList) {
            observer.dispose();
        }
        mObserverList.clear();
    }

    protected void addObserver(ObserverExt observer) {
        // The contains check keeps duplicates out, so each observer is disposed only once.
        if(mObserverList != null && !mObserverList.contains(observer)) {
            mObserverList.add(observer);
        }
    }

    protected void removeObserver(ObserverExt observer) {
        if(mObserverList != null && mObserverList.contains(observer)) {
            mObserverList.remove(observer);
        }
    }

    /**
     * 调整控件大小
     * @param view 控件
     * @param width 宽度
     * @param height 高度
     */
    protected void adjustViewBound(View view, int width, int height) {
        // Existing params are updated in place, so a subclass type such as margin params keeps its
        // other fields; a view without params gets plain ViewGroup.LayoutParams.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if(lp == null) {
            lp = new ViewGroup.LayoutParams(width, height);
        }
        else {
            lp.width = width;
            lp.height = height;
        }

        // setLayoutParams is needed so the new size triggers a layout pass.
        view.setLayoutParams(lp);
    }

    /**
     * 主线程方法
     * @param runnable 方法
     */
    protected void runOnMainThread(Runnable runnable) {
        // Always posts, even on the main thread, so the runnable runs after the current message
        // finishes instead of at once.
        if (mHandler != null) {
            mHandler.post(runnable);
        }
    }

    /**
     * 设置标题
     * @param resId 资源ID
     */
    protected void setTitle(int resId) {
        // getView() is null until onCreateView returns, so during onCreateWorkView the overloads
        // taking a View must be given the root passed in as container.
        setTitle(getView(), resId);
    }

    /**
     * 设置标题
     * @param title 标题
     */
    protected void setTitle(String title) {
        setTitle(getView(), title);
    }

    /**
     * 设置标题
     * @param view 父控件
     * @param resId 标题资源ID
     */
    protected void setTitle(View view, int resId) {
        if(view == null) {
            return;
        }

        // A layout without fb_title leaves the call without effect.
        TextView tvTitle = view.findViewById(R.id.fb_title);
        if(tvTitle != null) {
            tvTitle.setText(resId);
        }
    }

    /**
     * 设置标题
     * @param view 父控件
     * @param title 标题
     */
    protected void setTitle(View view, String title) {
        if(view == null) {
            return;
        }

        TextView tvTitle = view.findViewById(R.id.fb_title);
        if(tvTitle != null) {
            tvTitle.setText(title);
        }
    }

    /**
     * 获取标题栏
     * @return 标题栏界面
     */
    protected View getTitleBar() {
        return getTitleBar(getView());
    }

    /**
     * 获取标题栏
     * @param view 父控件
     * @return 标题栏界面
     */
    protected View getTitleBar(View view) {
        if(view == null) {
            return null;
        }

        // Returns null when detached or when the layout has no fb_titleBarZone.
        return view.findViewById(R.id.fb_titleBarZone);
    }

    /**
     * 隐藏标题栏
     */
    protected void hideTitleBar() {
        hideTitleBar(getView());
    }

    /**
     * 隐藏标题栏
     * @param view 父控件
     */
    protected void hideTitleBar(View view) {
        if(view == null) {
            return;
        }

        View titleBar = view.findViewById(R.id.fb_titleBarZone);
        if(titleBar != null) {
            // GONE also frees the bar's space, letting the rest of the layout take it.
            titleBar.setVisibility(View.GONE);
        }
    }

    /**
     * 显示标题栏
     */
    protected void displayTitleBar() {
        displayTitleBar(getView());
    }

    /**
     * 显示标题栏
     * @param view 父控件
     */
    protected void displayTitleBar(View view) {
        if(view == null) {
            return;
        }

        View titleBar = view.findViewById(R.id.fb_titleBarZone);
        if(titleBar != null) {
            titleBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 增加选项组件
     * @param content 父控件
     * @return 文本框
     */
    protected TextView addOptView(View content) {
        // content should be the fragment root, or any view containing fb_funcZone; otherwise null
        // is returned.
        if(content == null) {
            return null;
        }

        LinearLayout llOpt = content.findViewById(R.id.fb_funcZone);
        LayoutInflater inflater = (LayoutInflater) content.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(inflater == null || llOpt == null) {
            return null;
        }

        // Inflated without a parent, so the layout root's own params are dropped and LinearLayout
        // applies its default wrap-content params; views are appended in call order.
        TextView tvOpt = (TextView)inflater.inflate(R.layout.opt_title_view, null);
        llOpt.addView(tvOpt);
        return tvOpt;
    }

    /**
     * 增加选项组件
     * @return 文本框
     */
    protected TextView addOptView() {
        // Same as the overload above, applied to the fragment's own root, so it returns null
        // before onCreateView finishes.
        View content = getView();
        if(content == null) {
            return null;
        }

        LinearLayout llOpt = content.findViewById(R.id.fb_funcZone);
        LayoutInflater inflater = (LayoutInflater) content.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(inflater == null || llOpt == null) {
            return null;
        }

        TextView tvOpt = (TextView)inflater.inflate(R.layout.opt_title_view, null);
        llOpt.addView(tvOpt);
        return tvOpt;
    }

    /**
     * 返回事件
     * @return true：已处理返回事件，false：未处理返回事件
     */
    public boolean onBackPressed() {
        // The default reports the back press as not handled; subclasses return true when they
        // consume it.
        return false;
    }

    /**
     * 创建工作界面
     * @param inflater 填充控件
     * @param container 父控件
     * @param savedInstanceState savedInstanceState
     * @return 工作界面
     */
    @Nullable
    protected abstract View onCreateWorkView(@NonNull LayoutInflater inflater,
                                             @Nullable ViewGroup container,
                                             @Nullable Bundle savedInstanceState);
}
