/*
 * A dialog for browsing the device's external storage that lets the user pick a folder, one file
 * or several files, or choose a folder plus a name and suffix to save under. The current location
 * is kept in mCurPath as a path relative to mRootPath. The constructor, enterFolder, goBack and
 * setCurFolder change that location, updatedPathIndicator shows it, and refresh lists the folder
 * on a computation thread into mFileInfoList, the list handed to the adapter. Item taps, selection
 * changes and the OK button all end in confirm, which builds absolute paths as mRootPath +
 * mCurPath + separator + name and hands them to the listener. Each running Rx observer registers
 * itself in mObserverList so that onStop can dispose it.
 */
package com.lorrevan.idatalib.widget.file_manager_dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Point;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrevan.idatalib.R;
import com.lorrevan.idatalib.common.ComUtils;
import com.lorrevan.idatalib.common.ObserverExt;
import com.lorrevan.idatalib.log.PrintLibLog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The dialog is its own click listener for the buttons, and it also receives the adapter's
 * item-tap and selection-change callbacks.
 */
public class FileSelectorDialog extends Dialog implements View.OnClickListener,
        FileSelectorAdapter.OnItemClicked, FileSelectorAdapter.OnFileSelectStateChanged {

    /**
     * Used only for the wrong-mode log line in confirm.
     */
    private static final String TAG = "FileManagerDialog";

    /** Select folder only. **/
    public final static int MODE_FOLDER = 0;

    /** Select one file only. **/
    public final static int MODE_SINGLE_FILE = 1;

    /** Multiple selection is allowed. **/
    public final static int MODE_MULTI_FILE = 2;

    /** Save one file only. **/
    public final static int MODE_FOLDER_FILE = 3;

    /**
     * Set by the constructor. It decides the title, which views are shown, which entries refresh
     * keeps, and how confirm builds its result.
     */
    private int mCurMode = MODE_SINGLE_FILE;

    /**
     * Semicolon-separated suffixes such as ".jpg; .png". refresh lowercases this field in place
     * before matching, so the match ignores case.
     */
    private String mSuffixFilter = null;

    private ImageView mBtBack = null;

    private Button mBtOk = null;

    private Button mBtCancel = null;

    private TextView mPathIndicator = null;

    private ImageView mBtClear = null;

    private EditText mEtLocate = null;

    /**
     * Built lazily and shared by refresh and locateFile, so overlapping work shows one dialog, and
     * the first job to finish closes it.
     */
    private AlertDialog mWaitingDialog = null;

    /**
     * The absolute external storage path, or null when none is found. All listing and result paths
     * start with it.
     */
    private final String mRootPath;

    // current path
    private StringBuffer mCurPath = new StringBuffer("");

    private RecyclerView mRecyclerView = null;

    /**
     * Rebuilt by refresh on a background thread and read on the main thread. Adapter positions
     * index directly into it.
     */
    private CopyOnWriteArrayList<FileSelectorDataInfo> mFileInfoList = new CopyOnWriteArrayList<>();

    private FileSelectorAdapter mAdapter = null;

    /**
     * Holds the observers that are currently subscribed. Each one adds itself in onSubscribe and
     * removes itself on error or completion.
     */
    private CopyOnWriteArrayList<ObserverExt> mObserverList = new CopyOnWriteArrayList<>();

    /**
     * Absolute paths chosen in multi-file mode. It survives folder changes, so choices made in
     * several folders add up. It never holds duplicates because adds check contains first.
     */
    private CopyOnWriteArrayList<String> mMultiFileSelectedList = new CopyOnWriteArrayList<>();

    /**
     * Suffix choices in save mode. Its indexes match the spinner positions that confirm reads.
     */
    private String[] mFileSuffixList = null;

    private EditText mEtFileName  = null;

    private Spinner mSpFileSuffix = null;

    /**
     * dirPath is relative to the storage root. setContentView must run before any findViewById.
     * Mode-specific views are set up first, then the root is resolved. With no external storage,
     * the dialog cancels itself and never lists anything.
     */
    public FileSelectorDialog(Context context, String title, String dirPath, int mode, String suffixFilter) {
        super(context);

        // Pan the window when the keyboard shows.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Set dialog content.
        setContentView(R.layout.dialog_file_manager);

        // Fix dialog size.
        fixDialogSize();

        mCurMode = mode;
        mSuffixFilter = suffixFilter;

        // Path indicator.
        mPathIndicator = findViewById(R.id.fsd_indicator);

        // Title text view.
        final TextView tvTitle = findViewById(R.id.fsd_title);
        // An explicit title wins. Otherwise each known mode gets its default title, and an unknown
        // mode keeps the layout's own title.
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        } else if (mCurMode == MODE_FOLDER) {
            tvTitle.setText(R.string.title_select_folder);
        } else if (mCurMode == MODE_SINGLE_FILE) {
            tvTitle.setText(R.string.title_select_single_file);
        } else if (mCurMode == MODE_MULTI_FILE) {
            tvTitle.setText(R.string.title_select_multi_file);
        } else if (mCurMode == MODE_FOLDER_FILE) {
            tvTitle.setText(R.string.title_save_file);
        }

        // Back button.
        mBtBack = findViewById(R.id.fsd_btBack);
        mBtBack.setOnClickListener(this);

        // OK button.
        mBtOk = findViewById(R.id.fsd_btOk);
        mBtOk.setOnClickListener(this);

        // Cancel button.
        mBtCancel = findViewById(R.id.fsd_btCancle);
        mBtCancel.setOnClickListener(this);

        // Quickly locate.
        mEtLocate = findViewById(R.id.fsd_quickLocation);
        // Every edit, including the clear button's setText(""), starts a new search through
        // locateFile.
        mEtLocate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                locateFile();
            }
        });
        // The list is still empty here, so the zone starts hidden. notifyDataSetChanged
        // re-evaluates it after each refresh.
        enabledQuickLocationView();

        // Clear button.
        mBtClear = findViewById(R.id.fsd_btClear);
        mBtClear.setOnClickListener(this);

        // Single-file mode hides the OK row, because tapping a file already confirms through
        // onItemClicked.
        if (mCurMode == MODE_SINGLE_FILE) {
            findViewById(R.id.fsd_btOkParent).setVisibility(View.GONE);
        } else if (mCurMode == MODE_FOLDER_FILE) {
            mEtFileName = findViewById(R.id.fsd_etFileName);
            mSpFileSuffix = findViewById(R.id.fsd_spFileSuffix);
            // Save mode offers the filter entries as suffix choices, split on ";" and trimmed.
            // With no filter, only ".txt" is offered.
            if (TextUtils.isEmpty(mSuffixFilter)) {
                mFileSuffixList = new String[]{".txt"};
            } else {
                // For example, " .jpg ; .png " becomes ".jpg ; .png" and splits into ".jpg" and
                // ".png".
                mFileSuffixList = mSuffixFilter.trim().split("\\s*;\\s*");
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                    android.R.layout.simple_list_item_1,
                    mFileSuffixList);
            mSpFileSuffix.setAdapter(adapter);
            // The first suffix is selected so confirm always reads a valid index into
            // mFileSuffixList.
            mSpFileSuffix.setSelection(0);

            findViewById(R.id.fsd_fileZone).setVisibility(View.VISIBLE);

            mEtFileName.requestFocus();
        }

        // File list recycler view.
        mRecyclerView = findViewById(R.id.fsd_recyclerView);
        mAdapter = new FileSelectorAdapter(getContext(), mFileInfoList, mCurMode);
        mAdapter.setOnItemClickedListener(this);
        // Only multi-file mode tracks toggles. The other modes rely on the mSelected flag that
        // confirm reads.
        if (mCurMode == MODE_MULTI_FILE) {
            mAdapter.setOnFileSelectStateChangedListener(this);
        }
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mAdapter);

        // Set dialog listener.
        setOnCancelListener(onCancelListener);

        final File externalDir = ComUtils.getExternalStorageDirectory();

        // With no storage, mRootPath stays null, refresh is never run, and the list stays empty.
        if (externalDir == null) {
            mRootPath = null;
            Toast toast = Toast.makeText(getContext(), R.string.not_found_external_storage, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            cancel();

        } else {
            mRootPath = externalDir.getAbsolutePath();

            // Set current path to the initial path.
            setCurFolder(dirPath);

            // Refresh file list.
            refresh();
        }

        // Runs in both branches. With no storage, mCurPath is empty, so the root label is shown
        // and Back is hidden.
        updatedPathIndicator();
    }

    /**
     * Starts at the root with an empty filter, which means no filtering in the selection modes and
     * ".txt" as the only suffix in save mode.
     */
    public FileSelectorDialog(Context context, String title, int mode) {
        this(context, title, mode, "");
    }

    /**
     * Same as the full constructor but starting at the storage root.
     */
    public FileSelectorDialog(Context context, String title, int mode, String suffixFilter) {
        this(context, title, "", mode, suffixFilter);
    }

    /** Cancel all subscribes.. **/
    private void disposeSubscribe() {
        // Disposes each registered observer, then clears the list, so that later terminal
        // callbacks do not find stale entries.
        for (ObserverExt observerExt : mObserverList) {
            observerExt.dispose();
        }
        mObserverList.clear();
    }

    /**
     * Shown only in the single- and multi-file modes, and only above 100 entries. For example, 100
     * entries keep it hidden and 101 show it.
     */
    private void enabledQuickLocationView() {
        LinearLayout llQuickLocationZone = findViewById(R.id.fsd_quickLocationZone);
        if (llQuickLocationZone != null) {
            if ((mCurMode == MODE_MULTI_FILE || mCurMode == MODE_SINGLE_FILE)
                    && mFileInfoList.size() > 100) {
                llQuickLocationZone.setVisibility(View.VISIBLE);
            } else {
                llQuickLocationZone.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Disposing here stops pending refresh or locate results from touching the views after the
     * dialog stops.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Cancel all subscribes.
        disposeSubscribe();
    }

    /**
     * Dispatches on the view id of the four buttons.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.fsd_btBack) {
            goBack();

        } else if (id == R.id.fsd_btOk) {
            confirm();

        } else if (id == R.id.fsd_btCancle) {
            cancel();

        } else if (id == R.id.fsd_btClear) {
            // Clearing the text also triggers locateFile with empty text, which emits index 0.
            if (mEtLocate != null) {
                mEtLocate.setText("");
            }

            // The size check skips scrolling an empty list.
            if (mRecyclerView != null && mFileInfoList.size() > 0) {
                mRecyclerView.smoothScrollToPosition(0);
            }

        }
    }

    /**
     * position indexes mFileInfoList. A file tap marks the entry and confirms at once. A folder
     * tap appends its name to mCurPath and reloads the list.
     */
    @Override
    public void onItemClicked(View view, int position) {
        FileSelectorDataInfo info = mFileInfoList.get(position);

        if (info.mType == FileSelectorDataInfo.TYPE_FILE) { // If files clicked, then the current file is selected, and confirm save.
            info.mSelected = true;
            confirm();

        } else if (info.mType == FileSelectorDataInfo.TYPE_FOLDER) { // If folder clicked, refresh list.
            enterFolder(info.mName);
        }
    }

    // Only common file are processed.
    @Override
    public synchronized void onFileSelectStateChanged(int position, boolean isSelected) {
        FileSelectorDataInfo info = mFileInfoList.get(position);

        StringBuilder path = new StringBuilder(mRootPath);
        path.append(mCurPath);
        path.append(File.separator);
        path.append(info.mName);

        if (isSelected) {
            if (!mMultiFileSelectedList.contains(path.toString())) {
                mMultiFileSelectedList.add(path.toString());
            }
        } else {
            if (mMultiFileSelectedList.contains(path.toString())) {
                mMultiFileSelectedList.remove(path.toString());
            }
        }
    }

    /** Show waiting dialog. **/
    private void showWaitingDialog() {
        if (mWaitingDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.refreshing);
            builder.setCancelable(false);
            mWaitingDialog = builder.create();
        }

        if (mWaitingDialog.isShowing()) {
            return;
        }

        mWaitingDialog.show();
    }

    /** Cancel waiting dialog. **/
    private void cancelWaitingDialog() {
        // Safe to call before the dialog is ever built, or after it is already closed.
        if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
            mWaitingDialog.dismiss();
        }
    }

    /** Set hint information for waiting dialog.. **/
    private void setWaitingDialogMsg(String msg) {
        if (mWaitingDialog != null) {
            mWaitingDialog.setMessage(msg);
        }
    }

    /**
     * Finds the first file entry (folders are skipped) whose name starts with the typed text,
     * ignoring case, and scrolls it to the top. Empty text gives index 0. No match emits nothing
     * and only completes, which closes the waiting dialog.
     */
    private void locateFile() {
        if (mEtLocate == null) {
            return;
        }

        showWaitingDialog();

        final ObserverExt<Object> locateObserver = new ObserverExt<Object>() {
            @Override
            public void onSubscribe(@io.reactivex.rxjava3.annotations.NonNull Disposable d) {
                super.onSubscribe(d);
                // Registering here lets onStop dispose a search that is still in flight.
                mObserverList.add(this);
            }

            @Override
            public void onNext(@io.reactivex.rxjava3.annotations.NonNull Object o) {
                super.onNext(o);

                if (o instanceof Integer) {
                    // Re-checking the size guards against a refresh that emptied the list between
                    // the search and this delivery.
                    if (mFileInfoList.size() > 0) {
                        int position = (int) o;

                        LinearLayoutManager layoutManager = (LinearLayoutManager)mRecyclerView.getLayoutManager();
                        // Offset 0 pins the matched row to the top edge.
                        layoutManager.scrollToPositionWithOffset(position, 0);
                    }
                }
            }

            @Override
            public void onError(@io.reactivex.rxjava3.annotations.NonNull Throwable e) {
                super.onError(e);
                mObserverList.remove(this);
                cancelWaitingDialog();
            }

            @Override
            public void onComplete() {
                super.onComplete();
                mObserverList.remove(this);
                cancelWaitingDialog();
            }
        };

        // With no subscribeOn, the search in subscribe runs on the thread that calls locateFile.
        // The two observeOn steps only move delivery, ending on the main thread where scrolling is
        // allowed.
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(@io.reactivex.rxjava3.annotations.NonNull ObservableEmitter<Object> emitter) throws Throwable {
                final String fileName = mEtLocate.getText().toString().trim();

                int fileIndex = 0;
                if (!TextUtils.isEmpty(fileName)) {
                    int nameLength = fileName.length();
                    for (fileIndex = 0; fileIndex < mFileInfoList.size(); fileIndex++) {
                        FileSelectorDataInfo  info = mFileInfoList.get(fileIndex);
                        if (info.mType == FileSelectorDataInfo.TYPE_FILE) {
                            // Compare the name prefix of the shorter length.
                            int compareLength = info.mName.length();
                            // Only the first min(typed, name) characters of the name are compared
                            // with the whole typed text, so a match needs the typed text to be no
                            // longer than the name. For example, "rep" matches "Report.doc"
                            // because "Rep" equals "rep" ignoring case.
                            if (nameLength < compareLength) {
                                compareLength = nameLength;
                            }
                            if (fileName.equalsIgnoreCase(info.mName.substring(0, compareLength))) {
                                break;
                            }
                        }
                    }
                }

                // If no entry matched, the loop left fileIndex equal to the size, so nothing is
                // emitted.
                if (fileIndex < mFileInfoList.size()) {
                    emitter.onNext(fileIndex);
                    // Thread take a break.
                    ComUtils.sleepCurThread(100);
                }

                emitter.onComplete();
            }
        }).observeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(locateObserver);
    }

    /**
     * Collects result paths by mode. Folder and single-file modes take only the first entry marked
     * selected. Multi-file mode takes every collected path from any folder. Save mode appends the
     * chosen suffix to the typed name, so "notes" with ".txt" gives root + mCurPath +
     * "/notes.txt", and an empty name adds nothing. An empty result shows a mode-specific hint and
     * keeps the dialog open.
     */
    private void confirm() {
        ArrayList<String> filePathList = new ArrayList<>();
        if (mCurMode == MODE_FOLDER || mCurMode == MODE_SINGLE_FILE) {
            for (FileSelectorDataInfo info : mFileInfoList) {
                if (info.mSelected) {
                    String filePath = mRootPath + mCurPath + File.separator + info.mName;
                    filePathList.add(filePath);
                    break;
                }
            }
        } else if (mCurMode == MODE_MULTI_FILE) {
            filePathList.addAll(mMultiFileSelectedList);
        } else if (mCurMode == MODE_FOLDER_FILE) {
            String fileName = mEtFileName.getText().toString();
            if (!TextUtils.isEmpty(fileName)) {
                int position = mSpFileSuffix.getSelectedItemPosition();
                String filePath = mRootPath + mCurPath + File.separator + fileName + mFileSuffixList[position];
                filePathList.add(filePath);
            }
        } else {
            // An unknown mode returns here without any hint and without closing the dialog.
            PrintLibLog.i(TAG, "wrong mode!");
            return;
        }

        if (filePathList.size() == 0) {
            String tip = "";
            if (mCurMode == MODE_FOLDER) {
                tip = getContext().getString(R.string.select_folder);
            } else if (mCurMode == MODE_FOLDER_FILE) {
                tip = getContext().getString(R.string.input_filename);
            } else {
                tip = getContext().getString(R.string.select_file);
            }

            Toast toast = Toast.makeText(getContext(), tip, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

        } else {
            boolean isSuccess = true;
            // With no listener the dialog just closes. A listener returning false keeps it open,
            // for example to reject a path.
            if (mOnFileManagerListener != null) {
                isSuccess = mOnFileManagerListener.onConfirm(filePathList);
            }
            if (isSuccess) {
                dismiss();
            }
        }
    }

    /** Fix dialog size. **/
    private void fixDialogSize() {
        final Window window = getWindow();
        if (window != null) {
            final Context context = getContext();
            if (context == null) {
                return;
            }

            final Point screenPoint = ComUtils.getScreenSize();
            final Resources resources = context.getResources();
            // Standard size
            int finalWidth = resources.getDimensionPixelSize(R.dimen.file_manager_dialog_max_width);
            final int minWidth = resources.getDimensionPixelSize(R.dimen.file_manager_dialog_min_width);

            int dynamicWidth = screenPoint.x;

            if (dynamicWidth <= finalWidth) {
                if (dynamicWidth < minWidth) {
                    finalWidth = minWidth;
                } else {
                    finalWidth = dynamicWidth;
                }
            }

            if (finalWidth >= screenPoint.x) {
                finalWidth = screenPoint.x * 5 / 6;
            }

            final float sizeRatio = 0.7f;
            int finalHeight = (int) (finalWidth / sizeRatio);
            if (finalHeight >= screenPoint.y) {
                finalHeight = screenPoint.y * 5 / 6;
            }

            window.setLayout(finalWidth, finalHeight);
        }
    }

    private void updatedPathIndicator() {
        // Back is made INVISIBLE rather than GONE at the root, so the header keeps its layout.
        if (TextUtils.isEmpty(mCurPath)) {
            // At the root: show the full root path if it ends with "documents", otherwise the root label.
            if (!TextUtils.isEmpty(mRootPath) && mRootPath.toLowerCase().endsWith("documents")) {
                mPathIndicator.setText(mRootPath);
                mPathIndicator.setSingleLine(false);
            } else {
                mPathIndicator.setText(R.string.root_path);
                mPathIndicator.setSingleLine(true);
            }
            mBtBack.setVisibility(View.INVISIBLE);
        } else {
            mBtBack.setVisibility(View.VISIBLE);
            // Shows the path relative to the root, such as "/docs/2", rather than the absolute
            // path.
            mPathIndicator.setText(mCurPath.toString());
            mPathIndicator.setSingleLine(true);
        }
    }

    /**
     * Rebuilds mFileInfoList for mRootPath + mCurPath. Hidden entries are dropped. Folders are
     * always kept, while files are kept only in the single- and multi-file modes and only if they
     * pass the suffix filter. The "clearList" emission makes the main thread redraw the emptied
     * list before the slow listing finishes. Completion or error redraws again and closes the
     * waiting dialog.
     */
    private void refresh() {
        showWaitingDialog();

        final ObserverExt<String> notifyObserver = new ObserverExt<String>() {
            @Override
            public void onSubscribe(@io.reactivex.rxjava3.annotations.NonNull Disposable d) {
                super.onSubscribe(d);
                mObserverList.add(this);
            }

            @Override
            public void onNext(@io.reactivex.rxjava3.annotations.NonNull String s) {
                super.onNext(s);
                notifyDataSetChanged();
            }

            @Override
            public void onError(@io.reactivex.rxjava3.annotations.NonNull Throwable e) {
                super.onError(e);
                mObserverList.remove(this);
                notifyDataSetChanged();
                cancelWaitingDialog();
            }

            @Override
            public void onComplete() {
                super.onComplete();
                mObserverList.remove(this);
                notifyDataSetChanged();
                cancelWaitingDialog();
            }
        };

        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(@io.reactivex.rxjava3.annotations.NonNull ObservableEmitter<String> emitter) throws Throwable {
                // A subscription that is already disposed does no work.
                if (emitter.isDisposed()) {
                    return;
                }

                // Locking on the class object serializes refreshes, even across dialog instances.
                synchronized (FileSelectorDialog.class) {
                    try {
                        mFileInfoList.clear();

                        emitter.onNext("clearList");

                        final String fullPath = mRootPath + mCurPath;

                        final File curFolder = new File(fullPath);
                        if (curFolder.exists()) {
                            final File[] fileList = curFolder.listFiles();
                            if (fileList.length > 0) {
                                for (File file : fileList) {
                                    FileSelectorDataInfo info = new FileSelectorDataInfo();
                                    // The entry object is created before this check, so a skipped
                                    // hidden file simply discards it.
                                    if (file.isHidden()) {
                                        continue;
                                    }

                                    if (file.isDirectory()) {
                                        info.mType = FileSelectorDataInfo.TYPE_FOLDER;
                                    } else if (mCurMode != MODE_FOLDER && mCurMode != MODE_FOLDER_FILE && file.isFile()) {
                                        info.mType = FileSelectorDataInfo.TYPE_FILE;
                                    } else {
                                        continue;
                                    }

                                    info.mName = file.getName();
                                    info.mSelected = false;

                                    // For example, the filter ".JPG;.png" becomes ".jpg;.png".
                                    // "Photo.JPG", lowercased, ends with ".jpg" and passes, while
                                    // "a.gif" is skipped. Each piece is trimmed, so spaces around
                                    // ";" do not matter.
                                    if (!TextUtils.isEmpty(mSuffixFilter) && info.mType == FileSelectorDataInfo.TYPE_FILE) {
                                        mSuffixFilter = mSuffixFilter.toLowerCase();
                                        final String[] suffixArray = mSuffixFilter.split(";");

                                        boolean isFilterPass = false;
                                        for (String suffix : suffixArray) {
                                            if (info.mName.toLowerCase().endsWith(suffix.trim())) {
                                                isFilterPass = true;
                                                break;
                                            }
                                        }

                                        if (!isFilterPass) {
                                            continue;
                                        }
                                    }

                                    // Restores checkmarks from the selected paths, so choices
                                    // survive leaving and re-entering a folder.
                                    if (mCurMode == MODE_MULTI_FILE && info.mType == FileSelectorDataInfo.TYPE_FILE) {
                                        StringBuilder path = new StringBuilder(mRootPath);
                                        path.append(mCurPath);
                                        path.append(File.separator);
                                        path.append(info.mName);

                                        for (String selectedPath : mMultiFileSelectedList) {
                                            if (selectedPath.equals(path.toString())) {
                                                info.mSelected = true;
                                                break;
                                            }
                                        }
                                    }

                                    mFileInfoList.add(info);
                                }

                                // sort
                                if (mFileInfoList.size() > 0) {
                                    Collections.sort(mFileInfoList, new Comparator<FileSelectorDataInfo>() {
                                        @Override
                                        public int compare(FileSelectorDataInfo o1, FileSelectorDataInfo o2) {
                                            // Groups entries by ascending mType value, then orders
                                            // names alphabetically ignoring case.
                                            int ret = o1.mType - o2.mType;
                                            if (ret == 0) {
                                                ret = o1.mName.compareToIgnoreCase(o2.mName);
                                            }
                                            return ret;
                                        }
                                    });
                                }
                            }
                        }

                        emitter.onComplete();
                    } catch (Exception e) {
                        e.printStackTrace();

                        emitter.onError(e);
                    }
                } // synchronized
            }
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(notifyObserver);
    }

    /**
     * Re-checks the quick-location threshold against the new size before redrawing the whole list.
     */
    private void notifyDataSetChanged() {
        enabledQuickLocationView();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Removes the last "/segment" from mCurPath. For example, "/a/b" becomes "/a" and "/a" becomes
     * "" (the root). At the root there is no "/", so nothing happens.
     */
    private void goBack() {
        final int lastSplashIndex = mCurPath.lastIndexOf("/");
        if (lastSplashIndex != -1) {
            mCurPath.delete(lastSplashIndex, mCurPath.length());
            updatedPathIndicator();
            refresh();
        }
    }

    /**
     * Appends "/name". For example, "" becomes "/docs" and "/docs" becomes "/docs/img".
     */
    private void enterFolder(String fileName) {
        mCurPath.append("/");
        mCurPath.append(fileName);
        updatedPathIndicator();
        refresh();
    }

    /**
     * Has an effect only in save mode, the only mode that looks up mEtFileName.
     */
    public void setEditHint(String tip) {
        if (mCurMode != MODE_FOLDER_FILE) {
            return;
        }

        if (mEtFileName != null) {
            mEtFileName.setHint(tip);
        }
    }

    /**
     * Pre-fills the file name, and only in save mode.
     */
    public void setEditText(String text) {
        if (mCurMode != MODE_FOLDER_FILE) {
            return;
        }

        if (mEtFileName != null) {
            mEtFileName.setText(text);
        }
    }

    /** Set the initial path. **/
    private void setCurFolder(String path) {
        if (!TextUtils.isEmpty(path) && !path.equals(File.separator)) {
            StringBuilder tmpPath = new StringBuilder(mRootPath);
            if (!path.startsWith(File.separator)) {
                tmpPath.append(File.separator);
            }
            tmpPath.append(path);

            File folder = new File(tmpPath.toString());
            if (folder.exists() && folder.isDirectory()) {
                int idx = path.startsWith(File.separator) ? 1 : 0;
                String[] arrayPath = path.split(File.separator);
                int end = arrayPath.length;

                // Clears any previous value so the normalized path replaces it instead of being
                // appended.
                mCurPath.delete(0, mCurPath.length());
                mCurPath.append(File.separator);
                for ( ; idx < end; idx++) {
                    mCurPath.append(arrayPath[idx]);
                    if (idx < end - 1) { // If current directory is not last directory, split it.
                        mCurPath.append(File.separator);
                    }
                }
            }
        }
    }

    /**
     * Runs on cancel(), whether from the Cancel button, the back key or the constructor. It does
     * not run on the dismiss() that follows a successful confirm.
     */
    private DialogInterface.OnCancelListener onCancelListener = new OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            if (mOnFileManagerListener != null) {
                mOnFileManagerListener.onCancel();
            }
        }
    };

    /**
     * onConfirm receives absolute paths, and its return value decides whether the dialog closes.
     */
    public interface OnFileManagerListener {
        public boolean onConfirm(ArrayList<String> filePathList);
        public void onCancel();
    }

    /**
     * Read when confirm or cancel happens, so it can be set at any time after construction.
     */
    private OnFileManagerListener mOnFileManagerListener = null;

    public void setListener(OnFileManagerListener listener) {
        mOnFileManagerListener = listener;
    }
}
