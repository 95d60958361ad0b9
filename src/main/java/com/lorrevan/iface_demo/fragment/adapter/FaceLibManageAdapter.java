/*
 * Backs a RecyclerView that lists face-library rows of two kinds, heading rows and registered
 * entries, plus one extra footer row showing loading or end-of-data text. The adapter works on the
 * list passed in, appends pages through updateList, and swaps in a fresh list in resetDatas. Entry
 * rows fetch their id from TB_faceLib by the current SDK name and registration time. Their
 * checkboxes fill a position-to-registration-time map and report each change to the fragment
 * callback. updateBottom, setIsScroll and the showTip flag decide what the footer shows when it is
 * bound.
 */
package com.lorrevan.iface_demo.fragment.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrevan.idatalib.common.ComUtils;
import com.lorrevan.iface_demo.R;
import com.lorrevan.iface_demo.api_interface.FaceSdkManager;
import com.lorrevan.iface_demo.database.info.FaceLibInfo;
import com.lorrevan.iface_demo.database.table.TB_faceLib;
import com.lorrevan.iface_demo.fragment.FaceLibManageFragment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FaceLibManageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements CompoundButton.OnCheckedChangeListener {
    private Context mContext = null;
    private CopyOnWriteArrayList<FaceLibItemInfo> mFaceLibInfoList = null;
    private FaceLibManageFragment.ItemCheckChange mItemCheckChange;
    /**
     * Ticked rows keyed by adapter position, each holding that row's registerTime.
     */
    private Map<Integer, Long> mCheckItems = new HashMap<Integer, Long>();
    /**
     * While true the footer shows the download text, otherwise the no-more-data text.
     */
    private boolean mIsRefresh = true;
    /**
     * When true, a footer bound in the no-more-data state is not hidden, and mIsRefresh flips back
     * to true instead.
     */
    private boolean mIsScroll = false;
    private boolean mShowTip = true;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private TB_faceLib tbFaceLib;

    public FaceLibManageAdapter(Context context, CopyOnWriteArrayList<FaceLibItemInfo> list,
                                FaceLibManageFragment.ItemCheckChange itemCheckChange) {
        super();
        mContext = context;
        mFaceLibInfoList = list;
        mItemCheckChange = itemCheckChange;
    }

    @Override
    public int getItemViewType(int position) {
        // The extra last row is the footer.
        if ((position == (getItemCount() - 1))) {
            return FaceLibItemInfo.TYPE_FOOT;
        } else {
            return mFaceLibInfoList.get(position).type;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        LayoutInflater inflater = LayoutInflater.from(mContext);

        if (viewType == FaceLibItemInfo.TYPE_IDX) {
            v = inflater.inflate(R.layout.facelib_adapter_item_idx, parent, false);
        } else if (viewType == FaceLibItemInfo.TYPE_INFO) {
            v = inflater.inflate(R.layout.facelib_adapter_item_info, parent, false);
            CheckBox checkboxFace = v.findViewById(R.id.checkboxFace);
            checkboxFace.setOnCheckedChangeListener(this);
        } else if (viewType == FaceLibItemInfo.TYPE_FOOT) {
            v = inflater.inflate(R.layout.facelib_adapter_item_footview, parent, false);
            return new FootHolder(v);
        }
        return new FaceLibViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FaceLibViewHolder faceLibViewHolder = null;

        if (holder instanceof FaceLibViewHolder) {
            faceLibViewHolder = (FaceLibViewHolder) holder;
        } else {
            // Footer binding: hidden when showTip is off, otherwise its text follows mIsRefresh.
            if (!mShowTip) {
                ((FootHolder) holder).tips.setVisibility(View.GONE);
            } else {
                if (mIsRefresh) {
                    ((FootHolder) holder).tips.setVisibility(View.VISIBLE);
                    ((FootHolder) holder).tips.setText(R.string.download);
                } else {
                    ((FootHolder) holder).tips.setText(R.string.no_more_data);
                    if (!mIsScroll) {
                        // Not scrolling: the no-more-data text is hidden 500 ms later on the main
                        // thread.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((FootHolder) holder).tips.setVisibility(View.GONE);
                            }
                        }, 500);
                    } else {
                        // The next footer bind will show the download text again.
                        mIsRefresh = true;
                    }
                }
            }
        }

        if (faceLibViewHolder != null) {
            FaceLibItemInfo faceLibItemInfo = mFaceLibInfoList.get(position);
            if (faceLibItemInfo.type == FaceLibItemInfo.TYPE_IDX) {
                faceLibViewHolder.mTitle.setText(faceLibItemInfo.name);
            } else if (faceLibItemInfo.type == FaceLibItemInfo.TYPE_INFO) {
                faceLibViewHolder.mTitle.setText(faceLibItemInfo.name);

                tbFaceLib = TB_faceLib.getInstance();
                // The shown id comes from the database row matching the current SDK name and this
                // row's registration time, looked up on every bind.
                FaceLibInfo faceLibInfo = tbFaceLib.queryItemData(FaceSdkManager.getInstance().getCurFaceApi().getSdkName(), faceLibItemInfo.registerTime);
                faceLibViewHolder.mTitle0.setText(faceLibInfo.id);

                faceLibViewHolder.mSummary.setText(mContext.getResources().getString(R.string.regiter_time) + ComUtils.convertLong2Time(faceLibItemInfo.registerTime));

                // The tag must be set before setChecked, because a state change there fires
                // onCheckedChanged, which reads this tag to update mCheckItems.
                faceLibViewHolder.mCheckBox.setTag(Integer.valueOf(position));
                // The tick follows the position, not the recycled view.
                faceLibViewHolder.mCheckBox.setChecked(mCheckItems.containsKey(position));
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer: with five items the count is 6 and position 5 is the
        // footer.
        return mFaceLibInfoList.size() + 1;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int position = (int) buttonView.getTag();
        if (isChecked) {
            // Stores registerTime so callers can act on ticked entries without reading the list.
            mCheckItems.put(position, mFaceLibInfoList.get(position).registerTime);
        } else {
            if (mCheckItems.containsKey(position)) {
                mCheckItems.remove(position);
            }
        }
        // Fires on every state change, including those caused by setChecked while a row is bound.
        mItemCheckChange.onCheckChange();
    }

    public Map<Integer, Long> getCheckedItems() {
        // Returns the live map, so later ticks and clearCheckItems show in what the caller holds.
        return mCheckItems;
    }

    public void clearCheckItems() {
        mCheckItems.clear();
    }

    public void updateBottom(boolean canPull, boolean isNotify) {
        // canPull becomes the footer state; this call rebinds rows only when isNotify is true.
        mIsRefresh = canPull;
        if (isNotify) {
            notifyDataSetChanged();
        }
    }

    public void setIsScroll(boolean isScroll) {
        mIsScroll = isScroll;
    }

    public void updateList(CopyOnWriteArrayList<FaceLibItemInfo> addlist, boolean showTip) {
        if (addlist != null) {
            // Appends to the current list; null adds nothing but still rebinds.
            mFaceLibInfoList.addAll(addlist);
        }
        notifyDataSetChanged();
        mShowTip = showTip;
    }

    public int getRealLastPosition() {
        // Number of list items, which equals the footer's position.
        return mFaceLibInfoList.size();
    }

    /**
     * Replaces the list rather than clearing it, so the caller's list is no longer shared. The
     * ticks belonged to the replaced rows: they are cleared and the delete button hides.
     */
    public void resetDatas() {
        mFaceLibInfoList = new CopyOnWriteArrayList<FaceLibItemInfo>();
        clearCheckItems();
        mItemCheckChange.onCheckChange();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class FaceLibViewHolder extends RecyclerView.ViewHolder {
        private View mItemView = null;
        private ImageView mImageView = null;
        private TextView mTitle = null;
        private TextView mTitle0 = null;
        private TextView mSummary = null;
        private CheckBox mCheckBox = null;

        public FaceLibViewHolder(View view) {
            super(view);
            int type = getItemViewType();
            if (type == FaceLibItemInfo.TYPE_IDX) {
                mTitle = view.findViewById(R.id.title);
            } else {
                mItemView = view;
                mTitle = view.findViewById(R.id.title);
                mTitle0 = view.findViewById(R.id.title0);
                mSummary = view.findViewById(R.id.summary);
                mCheckBox = view.findViewById(R.id.checkboxFace);
            }
        }
    }

    class FootHolder extends RecyclerView.ViewHolder {
        private TextView tips;

        public FootHolder(View itemView) {
            super(itemView);
            tips = itemView.findViewById(R.id.tips);
        }
    }

    public static class FaceLibItemInfo {
        public static final int TYPE_IDX = 0;
        public static final int TYPE_INFO = 1;
        /**
         * Returned by getItemViewType for the row after the last list item.
         */
        public static final int TYPE_FOOT = 2;

        public int type = TYPE_INFO;
        public String name;
        /**
         * Used as the database lookup key and as the value stored for ticked rows.
         */
        public long registerTime;
    }
}
