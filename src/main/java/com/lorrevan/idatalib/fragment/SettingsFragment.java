/*
 * Shows a settings screen as a RecyclerView list driven by one shared list of DataInfo entries.
 * Subclasses fill or edit that list with the add, find and remove helpers, then call a notify
 * method so the adapter redraws. The adapter picks a row layout from each entry's mType, binds its
 * fields and forwards taps and check changes to listeners the subclass has set. Input-number rows
 * open an InputDialog and spinner rows open a ListPopupWindow sized from the screen width. The
 * notify helpers go through mRecyclerView, which is only set in onCreateWorkView, so they must be
 * called after the view exists.
 */
package com.lorrevan.idatalib.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrevan.idatalib.R;
import com.lorrevan.idatalib.common.ComUtils;
import com.lorrevan.idatalib.widget.ListPopupWindow;
import com.lorrevan.idatalib.widget.SwitchExt;
import com.lorrevan.idatalib.widget.input_dialog.InputDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 通用设置界面
 */
public class SettingsFragment extends BaseFragment {

	/**
	 * Set in onCreateWorkView; stays null before that.
	 */
	private RecyclerView mRecyclerView = null;

	/**
	 * The adapter holds this same list instance. It is copy-on-write, so removeDataInfo(String)
	 * can remove an entry while iterating without a ConcurrentModificationException, because each
	 * for-each walks a snapshot.
	 */
	private CopyOnWriteArrayList<DataInfo> mDataInfoList = new CopyOnWriteArrayList<>();

	/**
	 * Only button rows register a click listener that reaches the final else branch of onClick, so
	 * this fires for button taps.
	 */
	private OnCheckedListener mOnCheckedListener = null;

	/**
	 * Fired when the switch on a category or color-category row changes, or when the checkbox on a
	 * checkbox row changes.
	 */
	private OnCheckStateChangeListener mOnCheckStateChangeListener = null;

	private OnInputNumDialogClickedListener mOnInputNumDialogClickedListener = null;

	private OnSpinnerClickedListener mOnSpinnerClickedListener = null;

	@Override
	protected final View onCreateWorkView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.fragment_settings, null);
		mRecyclerView = root.findViewById(R.id.fs_recyclerView);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(layoutManager);
		// The adapter gets the list itself rather than a copy, so later add and remove calls show
		// up once a notify method runs.
		SettingsAdapter  adapter = new SettingsAdapter(getActivity(), mDataInfoList);
		mRecyclerView.setAdapter(adapter);
		ViewGroup customViewContainer = root.findViewById(R.id.fs_customViewContainer);
		// Hook for subclasses; the default returns null, so nothing is added to the container.
		View customView = insertCustomBackgroundView(inflater, customViewContainer);
		if (customView != null) {
			customViewContainer.addView(customView);
		}
		return root;
	}

	protected void setOnCheckedListener(OnCheckedListener listener) {
		mOnCheckedListener = listener;
	}

	protected void setOnCheckStateChangeListener(OnCheckStateChangeListener listener) {
		mOnCheckStateChangeListener = listener;
	}

	protected void setOnInputNumDialogClickedListener(OnInputNumDialogClickedListener listener) {
		mOnInputNumDialogClickedListener = listener;
	}

	protected void setOnSpinnerClickedListener(OnSpinnerClickedListener listener) {
		mOnSpinnerClickedListener = listener;
	}

	/**
	 * Changes only the data; the list is not redrawn until a notify method is called.
	 */
	protected void addDataInfo(DataInfo info) {
		mDataInfoList.add(info);
	}

	protected void addDataInfo(List<DataInfo> infoList) {
		mDataInfoList.addAll(infoList);
	}

	/**
	 * Linear search that returns the first entry whose mFlag equals flag, or null if none does.
	 * flag must be non-null because equals is called on it.
	 */
	protected DataInfo findDataInfoByFlag(String flag) {
		DataInfo info = null;
		for (DataInfo item : mDataInfoList) {
			if (flag.equals(item.mFlag)) {
				info = item;
				break;
			}
		}
		return info;
	}

	/**
	 * Throws IndexOutOfBoundsException when position is outside 0..size-1.
	 */
	protected DataInfo findDataInfoByPosition(int position) {
		return mDataInfoList.get(position);
	}

	/**
	 * Returns -1 if absent. DataInfo does not override equals, so matching is by object identity.
	 */
	protected int findPositionByDataInfo(DataInfo info) {
		return mDataInfoList.indexOf(info);
	}

	/**
	 * Removes only the first entry with a matching flag, even if several share it.
	 */
	protected void removeDataInfo(String flag) {
		for (DataInfo info : mDataInfoList) {
			if (flag.equals(info.mFlag)) {
				mDataInfoList.remove(info);
				break;
			}
		}
	}

	protected void removeDataInfo(int position) {
		mDataInfoList.remove(position);
	}

	protected void clearDataInfo() {
		mDataInfoList.clear();
	}

	/**
	 * Uses the adapter set in onCreateWorkView.
	 */
	protected void notifyDataSetChanged() {
		mRecyclerView.getAdapter().notifyDataSetChanged();
	}

	protected void notifyItemRemoved(int position) {
		mRecyclerView.getAdapter().notifyItemRemoved(position);
	}

	protected void notifyItemChanged(int position) {
		mRecyclerView.getAdapter().notifyItemChanged(position);
	}

	protected void notifyItemInserted(int position) {
		mRecyclerView.getAdapter().notifyItemInserted(position);
	}

	/**
	 * Subclasses override this to return a view placed in the background container; the container
	 * is passed so the view can be inflated against it.
	 */
	protected View insertCustomBackgroundView(LayoutInflater inflater, ViewGroup customViewContainer) {
		return null;
	}

	/**
	 * One list row. mType selects one of the SettingsAdapter TYPE_* values, and mFlag identifies
	 * the entry in lookups and listener callbacks. mState is the checked state for switches and
	 * checkboxes. mEnabled hides the switch on category rows and disables the button or row on the
	 * other types.
	 */
	public static class DataInfo {
		public int mType;
		public String mTitle;
		public String mSummary;
		public String mFlag;
		public boolean mState = false;
		public boolean mEnabled = true;
	}

	public static class ColorCategoryDataInfo extends DataInfo {
		public SpannableString mColorTitle;
	}

	/**
	 * mDialogTitle, mDefaultValue and mHint go to the InputDialog. The adapter does not read
	 * mMaxValue or mMinValue itself; the listener receives the whole entry and can check the input
	 * against them.
	 */
	public static class InputNumDataInfo extends DataInfo {
		public String mDialogTitle = null;
		public String mHint = null;
		public String mDefaultValue = null;
		public float mMaxValue = 0f;
		public float mMinValue = 0f;
	}

	/**
	 * mDialogTitles and mDialogValues are parallel arrays handed to ListPopupWindow; the listener
	 * receives both the chosen index and its value.
	 */
	public static class SpinnerDataInfo extends DataInfo {
		public String mDialogTitle = null;
		public String[] mDialogTitles = null;
		public int[] mDialogValues = null;
	}

	public interface OnCheckedListener {
		void onChecked(View view, String flag, int position);
	}

	public interface OnCheckStateChangeListener {
		void onCheckStateChanged(View view, String flag, int position, boolean isChecked);
	}

	public interface OnInputNumDialogClickedListener {
		/**
		 * The result is returned unchanged to InputDialog's OK handler; when no listener is set,
		 * that handler returns true.
		 */
		boolean onOkClicked(InputDialog dialog, String newValue, InputNumDataInfo info);
		void onCancelClicked();
	}

	public interface OnSpinnerClickedListener {
		void onClicked(ListPopupWindow window, int which, int value, SpinnerDataInfo info);
	}

	public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.SettingsViewHolder> {

		/**
		 * These values are both DataInfo.mType codes and the RecyclerView view types, since
		 * getItemViewType returns mType directly.
		 */
		public static final int TYPE_CATEGORY = 0x0;
		public static final int TYPE_COLOR_CATEGORY = 0x1;
		public static final int TYPE_DETAIL = 0x2;
		public static final int TYPE_BUTTON = 0x3;
		public static final int TYPE_CHECKBOX = 0x4;
		public static final int TYPE_SPINNER = 0x5;
		public static final int TYPE_INPUT_NUM = 0x6;

		/**
		 * Same instance as mDataInfoList.
		 */
		private List<DataInfo> mDataList = null;
		private Context mContext = null;

		SettingsAdapter(Context context, List<DataInfo> dataList) {
			mContext = context;
			mDataList = dataList;
		}

		private class SettingsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
				CompoundButton.OnCheckedChangeListener {

			public View mRootView = null;
			public TextView mTitleView = null;
			public TextView mSummaryView = null;
			public Button mButton = null;
			public CheckBox mCheckBox = null;
			public SwitchExt mSwitchExt = null;

			/**
			 * The view type decides which control is wired to this holder. Detail rows get no
			 * listener, and checkbox rows report through onCheckedChanged rather than onClick.
			 */
			public SettingsViewHolder(View rootView, final int viewType) {
				super(rootView);
				mRootView = rootView;
				mTitleView = rootView.findViewById(R.id.fsi_title);
				mSummaryView = rootView.findViewById(R.id.fsi_summary);
				if (viewType == TYPE_BUTTON) {
					mButton = rootView.findViewById(R.id.fsi_btOpt);
					mButton.setOnClickListener(this);
				} else if (viewType == TYPE_CHECKBOX) {
					mCheckBox = rootView.findViewById(R.id.fsi_checkBox);
					mCheckBox.setOnCheckedChangeListener(this);
				} else if (viewType == TYPE_CATEGORY || viewType == TYPE_COLOR_CATEGORY) {
					mSwitchExt = rootView.findViewById(R.id.fsi_switchExt);
					mSwitchExt.setOnCheckedChangeListener(this);
				} else if (viewType == TYPE_DETAIL) {
					// detail items have no listener
				} else if (viewType == TYPE_INPUT_NUM) {
					rootView.setOnClickListener(this);
				} else if (viewType == TYPE_SPINNER) {
					rootView.setOnClickListener(this);
				}
			}

			@Override
			public void onClick(View v) {
				// Position is read at click time, so it reflects inserts and removals made after
				// the row was bound.
				final int position = getAdapterPosition();
				final DataInfo info = mDataList.get(position);
				if (info.mType == TYPE_INPUT_NUM) {
					InputNumDataInfo inputInfo = (InputNumDataInfo) info;
					InputDialog dialog = new InputDialog(mContext, inputInfo.mDialogTitle, inputInfo.mDefaultValue,
							inputInfo.mHint);
					dialog.setNumberInputMethod();
					// The tag carries the entry, so the callback gets the entry this dialog was
					// opened for.
					dialog.setTag(inputInfo);
					dialog.setOkListener(null, new InputDialog.OnClickListener() {
						@Override
						public boolean onClick(InputDialog dialog, EditText editText, String inputValue) {
							// Defaults to true when no listener is set.
							boolean valid = true;
							if (mOnInputNumDialogClickedListener != null) {
								valid = mOnInputNumDialogClickedListener.onOkClicked(dialog, editText.getText().toString(), (InputNumDataInfo) dialog.getTag());
							}
							return valid;
						}
					});
					dialog.setCancelListener(null, new InputDialog.OnClickListener() {
						@Override
						public boolean onClick(InputDialog dialog, EditText editText, String inputValue) {
							if (mOnInputNumDialogClickedListener != null) {
								mOnInputNumDialogClickedListener.onCancelClicked();
							}
							// Always returns true, whether or not a listener is set.
							return true;
						}
					});
					dialog.show();
				} else if (info.mType == TYPE_SPINNER) {
					Resources resources = getResources();
					int popupWindowMinWidth = resources.getDimensionPixelSize(R.dimen.listpopupwindow_min_width);
					int popupWindowMaxWidth = resources.getDimensionPixelSize(R.dimen.listpopupwindow_max_width);
					SpinnerDataInfo spinnerDataInfo = (SpinnerDataInfo) info;

					Point screenSize = ComUtils.getScreenSize();
					// Starts at two thirds of the screen width, then clamps to the min and max
					// dimens, then to the screen width, so the last clamp wins. Example: with a
					// 1080 screen, 720 is kept if it lies within the dimens. With a 600 screen and
					// an 800 minimum, 400 becomes 800 and is then cut back to 600.
					int width = screenSize.x * 2 / 3;
					if (width < popupWindowMinWidth) {
						width = popupWindowMinWidth;
					}
					if (width > popupWindowMaxWidth) {
						width = popupWindowMaxWidth;
					}
					if (width > screenSize.x) {
						width = screenSize.x;
					}
					ListPopupWindow popupWindow = new ListPopupWindow(getActivity(), width, ViewGroup.LayoutParams.WRAP_CONTENT,
							spinnerDataInfo.mDialogTitle, spinnerDataInfo.mDialogTitles, spinnerDataInfo.mDialogValues);
					// The tag lets the item callback hand back the entry this popup was built
					// from.
					popupWindow.setTag(spinnerDataInfo);
					popupWindow.setOnItemClickedListener(new ListPopupWindow.OnItemClickedListener() {
						@Override
						public void onClicked(ListPopupWindow window, View anchor, int which, int value) {
							if (mOnSpinnerClickedListener != null) {
								mOnSpinnerClickedListener.onClicked(window, which, value, (SpinnerDataInfo) window.getTag());
							}
						}
					});
					popupWindow.show();
				} else {
					// Reached for button rows; the view passed is the button.
					if (mOnCheckedListener != null) {
						mOnCheckedListener.onChecked(v, info.mFlag, position);
					}
				}
			}

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Shared by category switches and checkboxes; buttonView tells them apart.
				int position = getAdapterPosition();
				DataInfo info = mDataList.get(position);
				if (mOnCheckStateChangeListener != null) {
					mOnCheckStateChangeListener.onCheckStateChanged(buttonView, info.mFlag, position, isChecked);
				}
			}
		}

		@Override
		public SettingsViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			SettingsViewHolder holder = null;
			// A view type outside the TYPE_* values leaves holder null.
			switch (viewType) {
				case TYPE_CATEGORY:
					holder = new SettingsViewHolder(inflater.inflate(R.layout.fragment_settings_item_category, viewGroup, false), viewType);
					break;
				case TYPE_COLOR_CATEGORY:
					holder = new SettingsViewHolder(inflater.inflate(R.layout.fragment_settings_item_category, viewGroup, false), viewType);
					break;
				case TYPE_DETAIL:
					holder = new SettingsViewHolder(inflater.inflate(R.layout.fragment_settings_item_detail, viewGroup, false), viewType);
					break;
				case TYPE_BUTTON:
					holder = new SettingsViewHolder(inflater.inflate(R.layout.fragment_settings_item_button, viewGroup, false), viewType);
					break;
				case TYPE_CHECKBOX:
					holder = new SettingsViewHolder(inflater.inflate(R.layout.fragment_settings_item_checkbox, viewGroup, false), viewType);
					break;
				case TYPE_SPINNER:
					holder = new SettingsViewHolder(inflater.inflate(R.layout.fragment_settings_item_spinner, viewGroup, false), viewType);
					break;
				case TYPE_INPUT_NUM:
					holder = new SettingsViewHolder(inflater.inflate(R.layout.fragment_settings_item_input_num, viewGroup, false), viewType);
					break;
			}
			return holder;
		}

		@Override
		public void onBindViewHolder(final SettingsViewHolder holder, int position) {
			// Reads the fragment's list directly; it is the same instance as mDataList.
			DataInfo info = mDataInfoList.get(position);
			switch (info.mType) {
				case TYPE_CATEGORY:
					holder.mTitleView.setText(info.mTitle);
					holder.mSwitchExt.setVisibility(info.mEnabled ? View.VISIBLE : View.GONE);
					// The listener is detached before setChecked, so restoring the stored state on
					// a recycled row does not fire onCheckStateChanged, and it is reattached
					// afterwards.
					holder.mSwitchExt.setOnCheckedChangeListener(null);
					holder.mSwitchExt.setChecked(info.mState);
					holder.mSwitchExt.setOnCheckedChangeListener(holder);
					break;
				case TYPE_COLOR_CATEGORY:
					// Uses the SpannableString title, so mType must only be TYPE_COLOR_CATEGORY on
					// a ColorCategoryDataInfo, or this cast throws.
					holder.mTitleView.setText(((ColorCategoryDataInfo) info).mColorTitle);
					holder.mSwitchExt.setVisibility(info.mEnabled ? View.VISIBLE : View.GONE);
					holder.mSwitchExt.setOnCheckedChangeListener(null);
					holder.mSwitchExt.setChecked(info.mState);
					holder.mSwitchExt.setOnCheckedChangeListener(holder);
					break;
				case TYPE_DETAIL:
					// Empty or null title and summary are hidden rather than shown blank.
					if (!TextUtils.isEmpty(info.mTitle)) {
						holder.mTitleView.setText(info.mTitle);
						holder.mTitleView.setVisibility(View.VISIBLE);
					} else {
						holder.mTitleView.setVisibility(View.GONE);
					}
					if (!TextUtils.isEmpty(info.mSummary)) {
						holder.mSummaryView.setText(info.mSummary);
						holder.mSummaryView.setVisibility(View.VISIBLE);
					} else {
						holder.mSummaryView.setVisibility(View.GONE);
					}
					break;
				case TYPE_BUTTON:
					holder.mTitleView.setText(info.mTitle);
					holder.mSummaryView.setText(info.mSummary);
					// A disabled button does not fire onClick, so onChecked is not called for it.
					holder.mButton.setEnabled(info.mEnabled);
					break;
				case TYPE_CHECKBOX:
					holder.mTitleView.setText(info.mTitle);
					holder.mSummaryView.setText(info.mSummary);
					// Same detach, set, reattach order as the switch rows, for the same reason.
					holder.mCheckBox.setOnCheckedChangeListener(null);
					holder.mCheckBox.setChecked(info.mState);
					holder.mCheckBox.setOnCheckedChangeListener(holder);
					break;
				case TYPE_SPINNER:
					holder.mTitleView.setText(info.mTitle);
					holder.mSummaryView.setText(info.mSummary);
					// A disabled root view does not dispatch clicks, so the popup does not open.
					holder.mRootView.setEnabled(info.mEnabled);
					break;
				case TYPE_INPUT_NUM:
					holder.mTitleView.setText(info.mTitle);
					holder.mSummaryView.setText(info.mSummary);
					// As with spinner rows, a disabled root keeps the input dialog from opening.
					holder.mRootView.setEnabled(info.mEnabled);
					break;
			}
		}

		@Override
		public int getItemCount() {
			return mDataList.size();
		}

		@Override
		public int getItemViewType(int position) {
			// Lets RecyclerView keep holders apart by type, so a recycled holder always has the
			// controls its type wired up.
			return mDataList.get(position).mType;
		}

		@Override
		public long getItemId(int position) {
			// Item ids are just positions, so an id follows the position rather than the entry
			// when rows are inserted or removed.
			return position;
		}
	}
}
