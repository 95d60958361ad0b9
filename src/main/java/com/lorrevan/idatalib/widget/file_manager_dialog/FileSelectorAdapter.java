/*
 * Binds a caller-owned list of file and folder entries to RecyclerView rows, showing an icon, the
 * name and, depending on the dialog mode, a check box. The adapter writes each entry's mSelected
 * flag directly, so the list itself carries the selection state. Check changes go through the row
 * holder, which first clears other selections where the mode requires it, then updates the entry
 * and notifies the state listener. Row clicks go to the item listener.
 */
package com.lorrevan.idatalib.widget.file_manager_dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrevan.idatalib.R;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shows the entries of mDataInfoList; mCurMode picks the check box behaviour: 0 keeps a single
 * selection, 2 lets only files be checked, and any other value hides the check box. Modes 0 and 1
 * (single file) keep at most one entry flagged selected.
 */
class FileSelectorAdapter extends RecyclerView.Adapter<FileSelectorAdapter.FileManagerViewHolder>{

    private Context mContext = null;
    private int mCurMode = FileSelectorDialog.MODE_SINGLE_FILE;
    /**
     * Holds the caller's list reference rather than a copy: entries' mSelected flags are changed
     * here, and getItemCount reads the live size, so edits to the list need a notify call before
     * rows reflect them.
     */
    private CopyOnWriteArrayList<FileSelectorDataInfo> mDataInfoList = null;
    private OnItemClicked mOnItemClicked = null;
    private OnFileSelectStateChanged mOnFileSelectStateChanged = null;

    public FileSelectorAdapter(Context context, CopyOnWriteArrayList<FileSelectorDataInfo> dataInfoList, int curMode) {
        mContext = context;
        mDataInfoList = dataInfoList;
        mCurMode = curMode;
    }

    @Override
    public FileManagerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_file_manager_item, parent, false);
        return new FileManagerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FileManagerViewHolder holder, int position) {
        FileSelectorDataInfo dataInfo = mDataInfoList.get(position);
        if (dataInfo.mType == FileSelectorDataInfo.TYPE_FOLDER) {
            holder.mImageView.setImageResource(R.drawable.folder);
        } else {
            holder.mImageView.setImageResource(R.drawable.file);
        }
        holder.mName.setText(dataInfo.mName);

        // Mode 2: only files get a check box; mode 0: every item gets one; other modes: none
        if (mCurMode == FileSelectorDialog.MODE_MULTI_FILE) {
            if (dataInfo.mType == FileSelectorDataInfo.TYPE_FOLDER) {
                // In multi-file mode a folder can never be selected; the flag is reset on each
                // bind, so a folder entry never reports selected once shown.
                dataInfo.mSelected = false;
                // The listener is detached around setChecked because holders are recycled: without
                // this, restoring the entry's stored state would fire onCheckedChanged, write into
                // the entry now at this position and, in folder mode, clear other selections.
                holder.disableCheck();
                holder.mCheckBox.setChecked(dataInfo.mSelected);
                holder.enableCheck();
                holder.mCheckBox.setVisibility(View.INVISIBLE);
            } else {
                holder.disableCheck();
                holder.mCheckBox.setChecked(dataInfo.mSelected);
                holder.enableCheck();
                holder.mCheckBox.setVisibility(View.VISIBLE);
            }
        } else if (mCurMode == FileSelectorDialog.MODE_FOLDER) {
            // Every row shows a box here; single selection is kept by onCheckedChanged, which
            // clears all others before setting this one.
            holder.disableCheck();
            holder.mCheckBox.setChecked(dataInfo.mSelected);
            holder.enableCheck();
            holder.mCheckBox.setVisibility(View.VISIBLE);
        } else {
            // No check listener is attached in these modes (see the holder constructor), so the
            // hidden box never updates an entry.
            holder.mCheckBox.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mDataInfoList.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an entry's id changes whenever the list shifts.
        return position;
    }

    public class FileManagerViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener,
            View.OnClickListener {

        public ImageView mImageView = null;
        public TextView mName = null;
        public CheckBox mCheckBox = null;

        public FileManagerViewHolder(View view) {
            super(view);
            mImageView = view.findViewById(R.id.dfmi_imageView);
            mName = view.findViewById(R.id.dfmi_textView);
            mCheckBox = view.findViewById(R.id.dfmi_checkBox);
            if (mCurMode == FileSelectorDialog.MODE_MULTI_FILE ||
                    mCurMode == FileSelectorDialog.MODE_FOLDER) {
                mCheckBox.setOnCheckedChangeListener(this);
            }
            view.setOnClickListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
            // Clearing comes before the flag is set so that in MODE_FOLDER only this row stays
            // selected: with row 2 selected, checking row 5 clears row 2 and redraws it, then sets
            // row 5 true. In MODE_MULTI_FILE the call does nothing, so several files stay checked.
            clearCurFolderSelectedFlag(true);
            int position = getAdapterPosition();
            FileSelectorDataInfo dataInfo = mDataInfoList.get(position);
            dataInfo.mSelected = isChecked;
            if (mOnFileSelectStateChanged != null) {
                mOnFileSelectStateChanged.onFileSelectStateChanged(position, isChecked);
            }
        }

        @Override
        public void onClick(View view) {
            // A row click in modes 0 and 1 drops every selection without redrawing the rows.
            clearCurFolderSelectedFlag(false);
            // The position is read only when a listener is set; the clearing above has already run
            // either way.
            if (mOnItemClicked != null) {
                int position = getAdapterPosition();
                mOnItemClicked.onItemClicked(view, position);
            }
        }

        public void disableCheck() {
            mCheckBox.setOnCheckedChangeListener(null);
        }

        public void enableCheck() {
            mCheckBox.setOnCheckedChangeListener(this);
        }
    }

    /**
     * 清除当前文件夹的选中标志
     */
    private void clearCurFolderSelectedFlag(boolean isRefreshView) {
        // Only modes 0 and 1 clear; in the other modes selections are kept.
        if (mCurMode == FileSelectorDialog.MODE_FOLDER || mCurMode == FileSelectorDialog.MODE_SINGLE_FILE) {
            // With isRefreshView, only rows whose flag actually changed are redrawn;
            // onBindViewHolder sets their box with the listener detached, so the redraw does not
            // loop back into onCheckedChanged.
            for (int i=0; i<mDataInfoList.size(); ++i) {
                FileSelectorDataInfo dataInfo = mDataInfoList.get(i);
                if (dataInfo.mSelected) {
                    dataInfo.mSelected = false;
                    if (isRefreshView) {
                        notifyItemChanged(i);
                    }
                }
            }
        }
    }

    /**
     * Replaces any earlier listener; null switches click callbacks off, since onClick checks for
     * it.
     */
    public void setOnItemClickedListener(OnItemClicked onItemClicked) {
        mOnItemClicked = onItemClicked;
    }

    public void setOnFileSelectStateChangedListener(OnFileSelectStateChanged onFileSelectStateChanged) {
        mOnFileSelectStateChanged = onFileSelectStateChanged;
    }

    public interface OnItemClicked {
        void onItemClicked(View view, int position);
    }

    public interface OnFileSelectStateChanged {
        void onFileSelectStateChanged(int position, boolean isChecked);
    }
}
