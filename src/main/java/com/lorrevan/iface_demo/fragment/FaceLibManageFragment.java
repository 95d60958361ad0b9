/*
 * Shows the face records stored for the current face SDK as a paged list, with name search,
 * multi-select delete, clear-all, and batch registration from a folder of images. On creation,
 * refreshUI fetches the table, the SDK manager, the SDK name and the stored names on a computation
 * thread. It then posts MSG_REFRESH_LISTVIEW to a main-looper Handler, which loads every row into
 * mFaceLibInfoList and hands the first page to the adapter. Later pages are cut from that list by
 * getDatas and added one second after scrolling stops. Batch registration walks the chosen folder
 * off the main thread, detects and registers each image, writes rows, and reports progress and
 * counts back through the same Handler.
 */
package com.lorrevan.iface_demo.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrevan.idatalib.common.ComUtils;
import com.lorrevan.idatalib.common.ImageUtils;
import com.lorrevan.idatalib.common.ObserverExt;
import com.lorrevan.idatalib.fragment.BaseFragment;
import com.lorrevan.idatalib.log.PrintLog;
import com.lorrevan.idatalib.widget.file_manager_dialog.FileSelectorDialog;
import com.lorrevan.idatalib.widget.prompt_dialog.PromptDialog;
import com.lorrevan.iface_demo.R;
import com.lorrevan.iface_demo.api_interface.FaceApi;
import com.lorrevan.iface_demo.api_interface.FaceSdkManager;
import com.lorrevan.iface_demo.database.info.FaceLibInfo;
import com.lorrevan.iface_demo.database.table.TB_faceLib;
import com.lorrevan.iface_demo.facelib.FaceLibManager;
import com.lorrevan.iface_demo.fragment.adapter.FaceLibManageAdapter;
import com.lorrevan.iface_demo.fragment.adapter.FaceLibManageAdapter.FaceLibItemInfo;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Acts as the click listener for the two toolbar options and the delete button, telling them apart
 * by the Integer tag each carries, and as the pull-to-refresh listener for the swipe layout.
 */
public class FaceLibManageFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "FaceLibManageFragment";
    /**
     * Only labels the per-step timing logs written while a batch registers, kept apart from the
     * TAG used for success and failure messages.
     */
    private static final String TIMETAG = "registerAllTime";

    //控件
    private RecyclerView mRecyclerView = null;
    private SwipeRefreshLayout mRefreshLayout = null;
    private SearchView mSearchView = null;
    private TextView mSearchHint = null;
    private TextView mEmptyPromptView = null;

    //成员变量
    private FaceLibManageAdapter adapter;
    /**
     * tbFaceLib, faceSdkManager and curSdkName stay null until refreshUI's background task assigns
     * them, so every list load waits for the MSG_REFRESH_LISTVIEW that task posts on completion.
     */
    private TB_faceLib tbFaceLib;
    private FaceSdkManager faceSdkManager;
    private String curSdkName;
    /**
     * Names already stored for curSdkName, used by a batch to reject duplicates; replaced on each
     * full reload and appended to while a batch runs.
     */
    private ArrayList<String> mNameArray = null;
    /**
     * Both counters are incremented on the computation thread during a batch and read and reset on
     * the main thread in showRegisterCountDialog.
     */
    private int mFailRegisterCount = 0;
    private int mSuccessRegisterCount = 0;

    /**
    * 选中的条目
    */
    private Map<Integer, Long> mCheckItems;

    /**
     * 删除按钮
     */
    private View mDeleteButton;

    /**
     * 列表布局管理器
     */
    private LinearLayoutManager mLayoutManager;

    /**
     * 每页条目
     */
    private final int PAGE_COUNT = 10;
    /**
     * 人脸库数据
     */
    private final CopyOnWriteArrayList<FaceLibItemInfo> mFaceLibInfoList = new CopyOnWriteArrayList<>();
    /**
     * 总条目
     */
    private int mTotalCount;
    /**
     * 滚动加载任务
     */
    Runnable runnable;
    /**
     * 起始位置
     */
    private int mFromIndex;
    /**
     * 终止位置
     */
    private int mToIndex;

    /**
     * Codes for the main-thread Handler below; work running on background threads posts these
     * instead of touching views or the adapter directly.
     */
    private final int MSG_REFRESH_PROGRESS_PROMPT = 0;
    private final int MSG_REFRESH_LISTVIEW = 1;
    private final int MSG_REGISTER_COUNT = 2;
    private final int MSG_REFRESH_SEARCH_LIST = 3;
    private final int MSG_SHOW_SEARCH_RESULT = 4;
    /**
     * Bound to the main looper, so every case runs on the UI thread regardless of which thread
     * sent the message.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_REFRESH_PROGRESS_PROMPT:{
                    // The prompt text is built on the worker thread in registerFaces and only
                    // displayed here.
                    String prompt = (String)msg.obj;
                    changeWaitingDialogMsg(prompt);
                }
                break;
                case MSG_REFRESH_LISTVIEW:{
                    // Reloads every row of the current SDK (and the names a batch checks against)
                    // and resets paging to the first page of PAGE_COUNT rows. When no rows exist,
                    // the list is swapped for the empty prompt.
                    mFaceLibInfoList.clear();
                    tbFaceLib.queryAllData(curSdkName, mFaceLibInfoList);//从数据库中读取数据
                    mNameArray = tbFaceLib.queryData(curSdkName);
                    mTotalCount = mFaceLibInfoList.size();//获取总长度
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                    adapter.resetDatas();
                    updateRecyclerView(0, PAGE_COUNT,false);
                    if(mFaceLibInfoList.size() == 0){
                        mRecyclerView.setVisibility(View.GONE);
                        mEmptyPromptView.setVisibility(View.VISIBLE);
                    }else{
                        mEmptyPromptView.setVisibility(View.GONE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                    }
                }
                break;
                case MSG_REGISTER_COUNT:{
                    // A batch may end after the fragment is detached, when getString would throw.
                    if (isAdded()) {
                        showRegisterCountDialog();
                    }
                }
                break;
                case MSG_REFRESH_SEARCH_LIST:{
                    // Fills the list only with rows matching the submitted name, so mTotalCount
                    // and paging then cover just the matches; mNameArray is left as it is, so a
                    // batch still checks against every stored name.
                    String name = (String) msg.obj;
                    mFaceLibInfoList.clear();
                    tbFaceLib.queryDataByName(curSdkName, mFaceLibInfoList, name);
                    mTotalCount = mFaceLibInfoList.size();
                    adapter.resetDatas();
                    updateRecyclerView(0, PAGE_COUNT,false);
                    if(mFaceLibInfoList.size() == 0){
                        mRecyclerView.setVisibility(View.GONE);
                        mEmptyPromptView.setVisibility(View.VISIBLE);
                    }else{
                        mEmptyPromptView.setVisibility(View.GONE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                    }
                }
                break;
                case MSG_SHOW_SEARCH_RESULT:{
                    if (isAdded()) {
                        showShortToast(getString(R.string.search_context));
                    }
                }
                break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the prompt and reload messages are dropped here; a register-count or search-result
        // message may still arrive afterwards, and those cases check isAdded before calling
        // getString.
        mHandler.removeMessages(MSG_REFRESH_PROGRESS_PROMPT);
        mHandler.removeMessages(MSG_REFRESH_LISTVIEW);
    }

    @Override
    protected View onCreateWorkView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each option view is tagged with its own string resource id, which onClick later reads
        // back to pick the action.
        setTitle(container, R.string.manage_info);
        int color = getResources().getColor(R.color.teal_200, null);
        //清空底库
        TextView clearAll = addOptView(container);
        clearAll.setText(R.string.clear_all);
        clearAll.setTextColor(color);
        clearAll.setTag(R.string.clear_all);
        clearAll.setOnClickListener(this);
        //批量注册
        TextView batchRegister = addOptView(container);
        batchRegister.setText(R.string.batch_register);
        batchRegister.setTextColor(color);
        batchRegister.setTag(R.string.batch_register);
        batchRegister.setOnClickListener(this);

        // Inflated without a parent, so the returned view is attached by the base fragment's own
        // container handling.
        View view = inflater.inflate(R.layout.fragment_facelib, null);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);

        mDeleteButton = view.findViewById(R.id.delete_face);
        mDeleteButton.setOnClickListener(this);
        mDeleteButton.setTag(R.string.delete_data);

        mSearchHint = view.findViewById(R.id.searchHint);
        mSearchView = view.findViewById(R.id.searchView);
        // Searching happens only on submit; typing does nothing until then.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // For example "ab12" passes every character and is searched, while "a b" stops at
                // the space, posts the hint toast and sends no search.
                for (int i = 0; i < query.length(); i++) {

                    Log.i(TAG, "query.length() = " + query.length());
                    char ch = query.charAt(i);
                    // The accepted characters are A–Z, a–z, 1–9 and the code points 0x4E00 up to
                    // but not including 0x9FA5. Any other character posts the search hint toast
                    // instead of the search.
                    if (((query.charAt(i) >= 'A') && (query.charAt(i) <= 'Z'))
                            || ((query.charAt(i) >= 'a') && (query.charAt(i) <= 'z'))
                            || ((query.charAt(i) >= '1') && (query.charAt(i) <= '9'))
                            || ((ch >= 0x4e00) && (ch < 0x9fa5))) {
                        continue;
                    } else {
                        mHandler.sendEmptyMessage(MSG_SHOW_SEARCH_RESULT);
                        return false;
                    }
                }
                // The whole query is searched once.
                mHandler.sendMessage(mHandler.obtainMessage(MSG_REFRESH_SEARCH_LIST, query));

                // Returning false leaves SearchView free to run its default submit action after
                // the search message is posted.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // No filtering while typing; the list changes only when a query is submitted or
                // the view is closed.
                return false;
            }
        });
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search restores the hint and reloads the full list of the current
                // SDK, undoing any search result.
                mSearchHint.setVisibility(View.VISIBLE);
                mHandler.sendEmptyMessage(MSG_REFRESH_LISTVIEW);
                return false;
            }
        });

        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hint is hidden while the search field is expanded so it does not overlap the
                // input.
                mSearchHint.setVisibility(View.GONE);
            }
        });

        // The adapter reports checkbox changes through ItemCheckChange, and mCheckItems is the map
        // the adapter returns, so deleteFaces reads the adapter's current selection.
        adapter = new FaceLibManageAdapter(getActivity(), mFaceLibInfoList, new ItemCheckChange());
        mCheckItems = adapter.getCheckedItems();
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Every row gets DP_5 of spacing on all four sides, so two neighbouring rows end up twice
        // that distance apart.
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                //设置控件四周的空隙
                Context context = getActivity();
                // When the fragment is detached there is no context to read the dimension from, so
                // the zero offsets set by the super call are kept.
                if(context == null){
                    return;
                }
                int spacing = context.getResources().getDimensionPixelSize(R.dimen.DP_5);
                outRect.left = spacing;
                outRect.top = spacing;
                outRect.right = spacing;
                outRect.bottom = spacing;
            }
        });

        mEmptyPromptView = view.findViewById(R.id.emptyPromptView);

        // refreshUI only starts the asynchronous load; the two init calls run synchronously right
        // after, so the layout manager and scroll listener exist before the Handler reloads the
        // list.
        refreshUI();
        initRefreshLayout();
        initRecyclerView();
        return view;
    }

    /**
     * Shows the delete button while at least one row is checked and hides it when the selection
     * becomes empty.
     */
    public class ItemCheckChange {
        public void onCheckChange() {
            if (adapter.getCheckedItems().size() > 0) {
                mDeleteButton.setVisibility(View.VISIBLE);
            } else {
                mDeleteButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Views without an Integer tag are ignored, and tags that match none of the three resource
        // ids fall through the switch with no action.
        if(v.getTag() instanceof Integer){
            int id = (int)v.getTag();
            switch(id){
                case R.string.clear_all:
                    clearAllFace();
                    break;
                case R.string.delete_data:
                    deleteFaces();
                    break;
                case R.string.batch_register:
                    startRegister();
                    break;
            }
        }
    }

    /**
     * Each map value is a row id passed to clearTable(long), one call per checked row; the keys
     * are not used. The selection is then cleared and the list reloaded, and an empty selection
     * only shows a toast.
     */
    private void deleteFaces() {
        if (mCheckItems.size() > 0) {
            Iterator iter = mCheckItems.entrySet().iterator();
            while(iter.hasNext()){
                Map.Entry entry = (Map.Entry) iter.next();
                long id =  (long)entry.getValue();
                tbFaceLib.clearTable(id);
                mDeleteButton.setVisibility(View.GONE);
            }
            adapter.clearCheckItems();
            mHandler.sendEmptyMessage(MSG_REFRESH_LISTVIEW);
        } else {
            showShortToast(getString(R.string.not_choose_data));
        }
    }

    /**
     * 清除底库
     */
    private void clearAllFace() {
        // A confirmation dialog with red text; only OK deletes, and it clears just the rows of
        // curSdkName before reloading, while cancel does nothing.
        final PromptDialog promptDialog = new PromptDialog(getActivity(), getString(R.string.prompt), null);
        SpannableString content = new SpannableString(getString(R.string.sure_to_delete));
        content.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red, null)),
                0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        promptDialog.setMessage(content);
        promptDialog.setOkListener(null, new PromptDialog.OnClickListener() {
            @Override
            public void onClick() {
                tbFaceLib.clearTable(curSdkName);
                mHandler.sendEmptyMessage(MSG_REFRESH_LISTVIEW);
            }
        });
        promptDialog.setCancelListener(null, new PromptDialog.OnClickListener() {
            @Override
            public void onClick() {

            }
        });
        promptDialog.show();
    }

    /**
     * 开始批量注册
     */
    private void startRegister() {
        // Two steps: a warning dialog, then a folder picker on OK. Registration starts with the
        // first selected path only.
        final PromptDialog promptDialog = new PromptDialog(getActivity(), getString(R.string.prompt), null);
        SpannableString content = new SpannableString(getString(R.string.prompt_power));
        content.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red, null)),
                0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        promptDialog.setMessage(content);
        promptDialog.setOkListener(null, new PromptDialog.OnClickListener(){
            @Override
            public void onClick() {
                FileSelectorDialog fsDialog = new FileSelectorDialog(getActivity(), getString(R.string.prompt_select_work_folder), FileSelectorDialog.MODE_FOLDER);
                fsDialog.setListener(new FileSelectorDialog.OnFileManagerListener() {
                    @Override
                    public boolean onConfirm(ArrayList<String> filePath) {
                        // With no folder chosen the callback returns false and no registration
                        // starts.
                        if(filePath == null || filePath.size() <= 0){
                            return false;
                        }
                        registerFaces(filePath.get(0));
                        return true;
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                fsDialog.show();
            }
        });

        promptDialog.setCancelListener(null, new PromptDialog.OnClickListener(){
            @Override
            public void onClick() {
                //取消按钮的操作，可以什么也不实现
            }
        });

        promptDialog.show();
    }

    private void registerFaces(final String workPath) {
        // The waiting dialog stays up for the whole batch and is closed only in onComplete or
        // onError.
        showWaitingDialog();
        setWaitingDialogGravity(Gravity.CENTER);

        // Registered through addObserver on subscribe and removed in both terminal callbacks. On
        // completion it also posts a reload so the new rows appear.
        ObserverExt observer = new ObserverExt<Object>(){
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

                cancelWaitingDialog();
                removeObserver(this);
            }

            @Override
            public void onComplete() {
                super.onComplete();
                cancelWaitingDialog();
                mHandler.sendEmptyMessage(MSG_REFRESH_LISTVIEW);

                removeObserver(this);
            }
        };

        // The loop runs on a computation thread and the observer callbacks run on the main thread,
        // as set by subscribeOn and observeOn below.
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Throwable {
                if (emitter.isDisposed()) {
                    return;
                }
                FaceLibManager faceLibManager = FaceLibManager.getInstance();
                TB_faceLib tb_faceLib = TB_faceLib.getInstance();
                FaceApi curFaceApi = FaceSdkManager.getInstance().getCurFaceApi();
                File workFolder = new File(workPath);
                // File.listFiles returns null when the path is not a readable directory; the loop
                // is then skipped, both counters stay zero, no count dialog appears, and the task
                // simply completes.
                File[] files = workFolder.listFiles();
                if(files != null) {
                    // fileCount includes non-image entries, so for an image that is the third of
                    // 12 entries the progress prompt shows 3 of 12 even when some entries are
                    // skipped.
                    int fileCount = files.length;
                    String sdkName = curFaceApi.getSdkName();
                    for (int i = 0; i < fileCount; i++) {
                        String filePath = files[i].getAbsolutePath();
                        if(!ImageUtils.isImage(filePath)){//不是图片
                            continue;
                        }
                        // The record's name and id come from the file name, and sdkName is set
                        // from the current API so the row belongs to that SDK.
                        FaceLibInfo newInfo = parseFaceLibInfo(files[i].getName());
                        newInfo.sdkName = sdkName;
                        String progressPrompt = String.format(getString(R.string.prompt_register_progress), newInfo.name, i+1, fileCount);
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_REFRESH_PROGRESS_PROMPT, progressPrompt));

                        PrintLog.i(TIMETAG, "fileName = " + files[i].getName());
                        Date registerAllStartTime = new Date();
                        // mNameArray holds the names of curSdkName as of the last list load, plus
                        // those registered since. A file whose parsed name is already there goes to
                        // the fail folder without being decoded or detected.
                        if (!mNameArray.contains(newInfo.name)){
                            Bitmap sourceBitmap = ImageUtils.fetchBitmapFromPath(filePath);
                            Date loadBitmapEndTime = new Date();
                            PrintLog.i(TIMETAG, "pathToBitmap = " + ((float)(loadBitmapEndTime.getTime() - registerAllStartTime.getTime())));
                            // The image is scaled to the screen size before detection, and that
                            // scaled bitmap is what detection, info extraction and registration
                            // all receive.
                            Point point = ComUtils.getScreenSize();
                            Bitmap scaleBitmap = ImageUtils.scaledBitmap(sourceBitmap, point.x, point.y);
                            Date scaleBitmapTime = new Date();
                            PrintLog.i(TIMETAG, "scaleBitmap = " + ((float)(scaleBitmapTime.getTime() - loadBitmapEndTime.getTime())));
                            // When detection returns null or an empty list, the file falls through
                            // all branches without being counted or saved.
                            List<Rect> faceRect = curFaceApi.faceDetectB(scaleBitmap, 0);
                            Date detectFaceEndTime = new Date();
                            PrintLog.i(TIMETAG, "detectFace = " + ((float)(detectFaceEndTime.getTime() - scaleBitmapTime.getTime())));
                            if(faceRect != null && faceRect.size() != 0) {
                                // Only the first rectangle is inspected, and the value 2 is tested
                                // before 1, so a rectangle carrying both goes down the no-face
                                // branch.
                                if(faceRect.get(0).top == 2 || faceRect.get(0).right == 2
                                        || faceRect.get(0).bottom == 2 || faceRect.get(0).left == 2) {//表示图片没有人脸
                                    PrintLog.i(TAG, files[i].getName() + ", no detect face, register fail");
                                    //存入人脸库失败文件夹
                                    faceLibManager.saveFailFace(files[i].getName(), ImageUtils.fetchBitmapFromPath(filePath));
                                    mFailRegisterCount++;
                                    continue;
                                }

                                if (faceRect.get(0).top == 1 || faceRect.get(0).right == 1
                                        || faceRect.get(0).bottom == 1 || faceRect.get(0).left == 1) {//表示图片不清晰
                                    PrintLog.i(TAG, files[i].getName() + ", quality not clear, register fail");
                                    //存入人脸库失败文件夹
                                    faceLibManager.saveFailFace(files[i].getName(), ImageUtils.fetchBitmapFromPath(filePath));
                                    mFailRegisterCount++;
                                    continue;
                                }

                                //获取人脸信息
                                FaceLibInfo firstInfo = curFaceApi.getFaceLibInfo(scaleBitmap, 0, faceRect.get(0));
                                Date getFaceInfoEndTime = new Date();
                                PrintLog.i(TIMETAG, "getFaceInfo = " + ((float)(getFaceInfoEndTime.getTime() - detectFaceEndTime.getTime())));
                                long registerTime = faceLibManager.registerFaceB(scaleBitmap, 0, faceRect.get(0));
                                // The scaled bitmap is recycled right after registration, which is
                                // why the failure branch below reloads the original file from its
                                // path instead of reusing it.
                                scaleBitmap.recycle();
                                PrintLog.i(TIMETAG, "registerFaceLib = " + ((float)(new Date().getTime() - getFaceInfoEndTime.getTime())));
                                if (registerTime > 0 && firstInfo != null) {
                                    newInfo.registerTime = registerTime;
                                    newInfo.age = firstInfo.age;
                                    newInfo.gender = firstInfo.gender;
                                    tb_faceLib.addData(newInfo);
                                    // Adding the name here also blocks a second file with the same
                                    // name in the same folder; for example "guest-1.jpg"
                                    // registers, then "guest-2.jpg" parses to "guest" and fails as
                                    // a duplicate.
                                    mNameArray.add(newInfo.name);
                                    mSuccessRegisterCount++;
                                    PrintLog.i(TIMETAG, "registerTotalTime = " + ((float)(new Date().getTime() - registerAllStartTime.getTime())));
                                } else {
                                    PrintLog.i(TAG, "registerTime = " + registerTime + ", register fail");
                                    //存入人脸库失败文件夹
                                    faceLibManager.saveFailFace(files[i].getName(), ImageUtils.fetchBitmapFromPath(filePath));
                                    mFailRegisterCount++;
                                }
                            }
                        }else{
                            PrintLog.i(TAG, files[i].getName() + ", Name already exists, register fail");
                            //存入人脸库失败文件夹
                            faceLibManager.saveFailFace(files[i].getName(), ImageUtils.fetchBitmapFromPath(filePath));
                            mFailRegisterCount++;
                        }
                    }
                }

                // The count dialog is requested only when at least one file was counted as a
                // success or a failure.
                if(mFailRegisterCount != 0 || mSuccessRegisterCount != 0){
                    mHandler.sendEmptyMessage(MSG_REGISTER_COUNT);
                }
                if (!emitter.isDisposed()) {
                    emitter.onComplete();
                }
            }
        }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    /**
     * 展示成功/失败照片数
     */
    private void showRegisterCountDialog() {
        // The counts come from the fields the batch incremented, and both are reset once the
        // dialog is shown so the next batch starts from zero.
        final PromptDialog dialog = new PromptDialog(getActivity(), getString(R.string.prompt), null);
        dialog.setMessage(getString(R.string.prompt_success_register_count) + "：" + mSuccessRegisterCount + "张， " +
                getString(R.string.prompt_fail_register_count) + "：" + mFailRegisterCount + "张");
        dialog.show();

        mFailRegisterCount = 0;
        mSuccessRegisterCount = 0;
    }

    /**
     * 解析文件名，如果文件名通过'-'区隔，则认为前面是姓名、后面是工号，如果没有'-'则认为只有姓名
     */
    private FaceLibInfo parseFaceLibInfo(String fileName){
        // For example "guest-1024.jpg" gives name "guest" and id "1024", "x-y-z.png" gives name
        // "x" and id "y-z", and "guest.jpg" gives only the name, leaving id unset.
        FaceLibInfo newInfo = new FaceLibInfo();

        //去掉文件扩展名
        int dotIndex = fileName.lastIndexOf(".");
        // Only the last dot is cut, so "a.b-c.png" becomes "a.b-c", giving name "a.b" and id "c".
        if(dotIndex != -1){
            fileName = fileName.substring(0, dotIndex);
        }

        //分别解析姓名和ID
        int interIndex = fileName.indexOf("-");
        if(interIndex == -1){
            newInfo.name = fileName.trim();
        }else{
            newInfo.name = fileName.substring(0, interIndex).trim();
            newInfo.id = fileName.substring(interIndex + 1).trim();
        }
        return newInfo;
    }

    /**
     * Initialises the table, the SDK manager, the current SDK name and the known names off the
     * main thread, and on completion closes the waiting dialog and posts the first full list load.
     */
    private void refreshUI() {
        Log.i("bjq", "refresh");
        showWaitingDialog();
        ObserverExt observer = new ObserverExt<Object>(){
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
                mHandler.sendEmptyMessage(MSG_REFRESH_LISTVIEW);
            }
        };

        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Throwable {
                if (emitter.isDisposed()) {
                    return;
                }
                mFaceLibInfoList.clear();
                tbFaceLib = TB_faceLib.getInstance();
                faceSdkManager = FaceSdkManager.getInstance();
                curSdkName = faceSdkManager.getCurFaceApi().getSdkName();
                mNameArray = tbFaceLib.queryData(curSdkName);
                if (!emitter.isDisposed()) {
                    emitter.onComplete();
                }
            }
        }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    /**
     * Pull-to-refresh shows the spinner in these four colours and calls onRefresh on this
     * fragment.
     */
    private void initRefreshLayout() {
        // 设置下拉进度的背景颜色，默认就是白色的
        mRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        // 设置下拉刷新监听器
        mRefreshLayout.setOnRefreshListener(this);

    }

    /**
     * mLayoutManager is created here and set on the RecyclerView again, and the scroll listener
     * below reads it to find the first fully visible row.
     */
    private void initRecyclerView() {
        // 设置布局管理器,默认展示样式为线性列表
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // 设置适配器
        mRecyclerView.setAdapter(adapter);
        // 设置item的增加和删除动画
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // 给recycleView设置滚动监听
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            /**
             * 根据newState的状态判断滚动是否停止
             */
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // When scrolling stops and row 0 is not fully visible, the next page is requested
                // starting at adapter.getRealLastPosition() and spanning PAGE_COUNT rows; resting
                // at the very top loads nothing.
                if (newState == RecyclerView.SCROLL_STATE_IDLE){
                    //判断滚动停止后，列表是否在顶部
                    int firstItem = mLayoutManager.findFirstCompletelyVisibleItemPosition();
                    if (firstItem != 0){
                        updateRecyclerView(adapter.getRealLastPosition(), adapter.getRealLastPosition() + PAGE_COUNT,true);
                    }
                }

            }

            /**
             * @param dx 水平滚动距离
             * @param dy 垂直滚动距离
             *           dx,dy 手指向右(下)滑动为负，向左(上)滑动为正 ; 且值的大小为手指划过的像素点;
             */
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * 更新数据
     *
     * @param fromIndex 开始位置
     * @param toIndex   终止位置
     * @param isScroll  是否向下滚动
     */
    private void updateRecyclerView(int fromIndex, int toIndex, boolean isScroll) {
        // The window is kept in fields because the delayed runnable reads it only when it runs.
        this.mFromIndex = fromIndex;
        this.mToIndex = toIndex;
        // Removing the pending runnable first means that when scroll stops arrive within a second
        // of each other, only the last requested window gets loaded.
        mHandler.removeCallbacks(runnable);
        if (isScroll) {
            adapter.setIsScroll(true);
            adapter.updateBottom(true, true);
            // For a scroll, the adapter first shows its bottom loading state, and the page is
            // appended one second later by runnable.
            mHandler.postDelayed(runnable, 1000);// 1000毫秒后加载内容
        } else {
            // The second updateList argument is true only when at least PAGE_COUNT rows exist; for
            // example 7 rows passes false and 25 rows passes true, while zero rows passes a null
            // list.
            CopyOnWriteArrayList<FaceLibItemInfo> newDatas = getDatas(fromIndex, toIndex);
            if (mTotalCount > 0) {
                if (mTotalCount >= PAGE_COUNT) {
                    adapter.updateList(newDatas, true);
                } else {
                    adapter.updateList(newDatas, false);
                }
            } else {
                adapter.updateList(null,false);
            }
        }
    }

    /**
     * 加载更新内容
     */
    {
        // Assigned in an instance initializer, so runnable is set before any method can pass it to
        // removeCallbacks or postDelayed.
        runnable = new Runnable() {
            @Override
            public void run() {
                // Reads mFromIndex and mToIndex when it runs, not when it is posted, so it always
                // loads the most recently requested window.
                CopyOnWriteArrayList<FaceLibItemInfo> newData = getDatas(mFromIndex, mToIndex);
                adapter.updateBottom(false, false);
                adapter.updateList(newData, true);
            }
        };
    }

    /**
     * 每页数据的获取
     *
     * @param fromIndex 开始位置
     * @param toIndex   终止位置
     */
    private CopyOnWriteArrayList<FaceLibItemInfo> getDatas(int fromIndex, int toIndex) {
        // Indices past the end are skipped, so with 25 rows getDatas(20, 30) returns rows 20 to 24
        // and getDatas(30, 40) returns an empty list.
        CopyOnWriteArrayList<FaceLibItemInfo> lists = new CopyOnWriteArrayList<>();
        for (int i = fromIndex; i < toIndex; i++) {
            //超出总数的位置跳过
            if (i < mFaceLibInfoList.size()) {
                lists.add(mFaceLibInfoList.get(i));
            }
        }
        return lists;
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh re-pages the rows already held in mFaceLibInfoList without querying the
        // database, then hides the spinner and the bottom loading state after one second.
        adapter.setIsScroll(false);
        mRefreshLayout.setRefreshing(true);
        adapter.resetDatas();

        updateRecyclerView(0,PAGE_COUNT,false);
        adapter.updateBottom(true, true);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 跟新完成后将刷新布局的圆形进度条给隐藏掉
                mRefreshLayout.setRefreshing(false);
                // 去掉正在加载....布局
                adapter.updateBottom(false, true);
            }
        }, 1000);
    }
}
