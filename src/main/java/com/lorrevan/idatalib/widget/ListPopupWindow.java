/*
 * Shows a dialog-like popup with an optional title and a list of strings, centered over an
 * activity. Tapping a row reports the row position and the matching entry of a parallel int array
 * to the listener, then closes the popup. show lowers the host window's alpha to 0.5 before
 * displaying, and the dismiss listener set in the constructor restores full alpha, so the dimming
 * lasts only while the popup is open.
 */
package com.lorrevan.idatalib.widget;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorrevan.idatalib.R;

/**
 * ProjectName: idataLib
 * Description：模拟弹出一个Dialog
 **/
public class ListPopupWindow extends PopupWindow {
    private Activity mContext = null;

    private ListView mListView = null;
    private String[] mTitles = null;
    private int[] mValues = null;
    private Object mTag = null;
    private OnItemClickedListener mOnItemClickedListener = null;
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(mOnItemClickedListener!=null){
                // titles and values are parallel arrays: the row at position reports
                // values[position], so values must be at least as long as titles.
                mOnItemClickedListener.onClicked(ListPopupWindow.this, view, position, mValues[position]);
            }
            // Closes after every click, with or without a listener, which runs the dismiss
            // listener that restores the window.
            dismiss();
        }
    };

    public ListPopupWindow(Activity context, int width, int height, String title, String[] titles, int[] values) {
        super(width, height);
        this.mContext = context;
        this.mTitles = titles;
        this.mValues = values;
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.listpopupwindow, null);
        TextView textView = view.findViewById(R.id.lpw_title);
        // A null or empty title hides the title view, leaving only the list.
        if(!TextUtils.isEmpty(title)){
            textView.setText(title);
        }else{
            textView.setVisibility(View.GONE);
        }

        mListView = view.findViewById(R.id.lpw_list);
        // Each row shows one titles entry in the lpwi_textView of the item layout.
        mListView.setAdapter(new ArrayAdapter<String>(context,R.layout.listpopupwindow_item,R.id.lpwi_textView,mTitles));
        mListView.setClickable(true);
        mListView.setOnItemClickListener(mOnItemClickListener);

        setBackgroundDrawable(this.mContext.getDrawable(R.drawable.shape_rect_black));
        // With a background set, a focusable and outside-touchable popup closes on a touch outside
        // it or on Back.
        setOutsideTouchable(true);
        setFocusable(true);
        view.setFocusable(true);
        setContentView(view);

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // Undoes the dimming from show by restoring full window alpha, and also clears the
                // dim-behind flag.
                Window window = mContext.getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                params.alpha = 1.0f;
                window.setAttributes(params);
                mContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        });
    }

    /**
     * 设置tag
     * @param tag
     */
    public void setTag(Object tag){
        // The tag is kept in this object's own field.
        this.mTag = tag;
    }

    public Object getTag(){
        return this.mTag;
    }

    /**
     * 显示
     */
    public void show() {
        Window window = mContext.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Dims the host activity to half opacity before the popup appears; the dismiss listener
        // restores it.
        params.alpha = 0.5f;
        window.setAttributes(params);
        // Centers the popup on the activity's decor view, so the activity window must already be
        // attached.
        this.showAtLocation(mContext.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    public void setOnItemClickedListener(OnItemClickedListener listener){
        this.mOnItemClickedListener = listener;
    }

    /**
     * 条目点击事件
     */
    public interface OnItemClickedListener{
        /**
         * 条目点击事件
         * @param window
         * @param view
         * @param position
         * @param value
         */
        void onClicked(ListPopupWindow window, View view, int position, int value);
    }
}
