/*
 * Shows a modal text-entry dialog with a title, one edit field, OK and Cancel buttons and an
 * optional third button. The constructor inflates the layout, sizes the window from the screen and
 * dimension resources, fills in the title, default text and hint, and routes all three buttons to
 * one onClick. Callers then attach per-button listeners; each listener receives the dialog, the
 * field and its current text, and returns whether the dialog should close. A tag object can travel
 * with the dialog for use inside those callbacks.
 */
package com.lorrevan.idatalib.widget.input_dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorrevan.idatalib.R;
import com.lorrevan.idatalib.common.ComUtils;

/**
 * 输入提示框
 */
public class InputDialog extends Dialog implements View.OnClickListener{
    private EditText mEditText = null;
    /**
     * Per-button callbacks; when one is null, its button closes the dialog without asking.
     */
    private OnClickListener mOkListener = null;
    private OnClickListener mCancelListener = null;
    private OnClickListener mOtherListener = null;

    private Button mBtOk = null;
    private Button mBtCancel = null;
    private FrameLayout mOtherParent = null;
    private Button mBtOther = null;

    /**
     * Caller-owned data carried with the dialog; the dialog itself never reads it.
     */
    private Object mTag = null;
    public InputDialog(Context context, String title){
        this(context, title, null, null);
    }
    public InputDialog(Context context, String title, String hint){
        this(context, title, null, hint);
    }
    /**
     * Title, default value and hint are applied only when non-empty, so null or empty keeps
     * whatever the layout defines.
     */
    public InputDialog(Context context, String title, String defValue, String hint){
        super(context);

        Window win = getWindow();
        // Panning instead of resizing keeps the focused field in view when the soft keyboard
        // opens.
        win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        setContentView(R.layout.dialog_input);
        fixDialogSize();

        TextView bar = findViewById(R.id.di_titleBar);
        if(!TextUtils.isEmpty(title))bar.setText(title);

        mEditText = findViewById(R.id.di_editText);
        mEditText.requestFocus();
        if(!TextUtils.isEmpty(defValue))mEditText.setText(defValue);
        if(!TextUtils.isEmpty(hint))mEditText.setHint(hint);

        mBtOk = findViewById(R.id.di_btOk);
        mBtOk.setOnClickListener(this);

        mBtCancel = findViewById(R.id.di_btCancle);
        mBtCancel.setOnClickListener(this);

        mOtherParent = findViewById(R.id.di_otherParent);
        mBtOther = findViewById(R.id.di_btOther);
        mBtOther.setOnClickListener(this);
    }

    /**
     * 输入框点击监听接口器
     */
    public interface OnClickListener{
        /**
         * 输入框点击监听接口方法
         * @param dialog
         *  dialog句柄
         * @param editText
         *  输入框
         * @param input
         *  输入的内容
         * @return
         */
        boolean onClick(InputDialog dialog, EditText editText, String input);
    }

    /**
     * A listener that returns false vetoes closing: the method returns before dismiss or cancel
     * and the dialog stays open, for example to reject invalid input. OK closes with dismiss();
     * Cancel and the other button close with cancel(), which also fires any OnCancelListener set
     * on the dialog.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.di_btOk) {
            if (mOkListener != null) {
                if (!mOkListener.onClick(this, mEditText, mEditText.getText().toString())) return;
            }
            dismiss();
        }else if(id == R.id.di_btCancle){
            if(mCancelListener != null) {
                if(!mCancelListener.onClick(this, mEditText, mEditText.getText().toString()))return;
            }
            cancel();
        }else if(id == R.id.di_btOther){
            if(mOtherListener != null) {
                if(!mOtherListener.onClick(this, mEditText, mEditText.getText().toString()))return;
            }
            cancel();
        }
    }

    /**
     * 设置dialog上关联的一个tag数据对象
     * @param tag
     */
    public void setTag(Object tag){mTag = tag;}

    /**
     * 获得dialog关联的tag数据对象
     * @return
     */
    public Object getTag(){return mTag;}

    /**
     * 设置默认显示的字符串
     * @param str
     */
    public void setDefault(String str){
        if(mEditText != null)mEditText.setText(str);
    }

    /**
     * 设置输入框为输入数字类型
     */
    public void setNumberInputMethod(){
        // Numeric keyboard with a decimal point allowed; without the signed flag, no minus sign is
        // offered.
        if(mEditText != null)mEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    /**
     * 调整对话框大小
     */
    private void fixDialogSize(){
        Window win = getWindow();
        if(win == null) return;

        Context context = getContext();
        if(context == null)return;

        Point screenSize = ComUtils.getScreenSize();
        Resources res = context.getResources();
        // Width starts at the max dimension. A screen no wider than that gives the screen width,
        // or the min width if the screen is narrower still. The next check turns any width at or
        // above the screen width into five sixths of it. With max 600 and min 300, a 1080 screen
        // keeps 600, a 500 screen becomes 500 then 416, and a 200 screen becomes 300 then 166.
        int dialogWidth = res.getDimensionPixelSize(R.dimen.input_dialog_max_width);
        int dialogMinWidth = res.getDimensionPixelSize(R.dimen.input_dialog_min_width);
        if(screenSize.x <= dialogWidth) {
            if(screenSize.x < dialogMinWidth){
                dialogWidth = dialogMinWidth;
            }else {
                dialogWidth = screenSize.x;
            }
        }
        if (dialogWidth >= screenSize.x) dialogWidth = screenSize.x * 5 / 6;

        // Height is 70% of the width, so 600 gives 420; it is cut to five sixths of the screen
        // height only when it reaches the full height.
        int dialogHeight = (int) (dialogWidth * 0.7f);
        if (dialogHeight >= screenSize.y) dialogHeight = screenSize.y * 5 / 6;

        win.setLayout(dialogWidth, dialogHeight);
    }
    /**
     * 设置“确定”按钮的监听事件
     * @param btText
     *  “确定”按钮的名字
     * @param listener
     *  监听接口
     */
    public void setOkListener(String btText, OnClickListener listener){
        // An empty label keeps the current button text; a null listener makes OK close the dialog
        // directly.
        if(!TextUtils.isEmpty(btText))mBtOk.setText(btText);
        mOkListener = listener;
    }
    /**
     * 设置“取消”按钮点击事件
     * @param btText
     *  “取消”按钮的名字
     * @param listener
     *  监听接口
     */
    public void setCancelListener(String btText, OnClickListener listener){
        if(!TextUtils.isEmpty(btText))mBtCancel.setText(btText);
        mCancelListener = listener;
    }
    /**
     * 设置“其他”按钮点击事件
     * @param btText
     *  “其他”按钮的名字
     * @param listener
     *  监听接口
     */
    public void setOtherListener(String btText, OnClickListener listener){
        // Setting this listener is what shows the third button's container; nothing here hides it
        // again.
        mOtherParent.setVisibility(View.VISIBLE);
        if(!TextUtils.isEmpty(btText))mBtOther.setText(btText);
        mOtherListener = listener;
    }
}
