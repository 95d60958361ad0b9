/*
 * Shows a modal message dialog with a title, a message, and OK and Cancel buttons whose zones are
 * made visible when their listeners are set. The constructor inflates the layout, sizes the window
 * with the same rules and dimension resources as the input dialog, and routes both buttons to one
 * onClick. Listeners here return nothing and cannot keep the dialog open: the callback runs, then
 * the dialog closes. Title and message can be replaced later as plain or styled text.
 */
package com.lorrevan.idatalib.widget.prompt_dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorrevan.idatalib.R;
import com.lorrevan.idatalib.common.ComUtils;

public class PromptDialog extends Dialog implements View.OnClickListener {
    /**
     * Callback with no arguments and no result; closing the dialog is not up to it.
     */
    public interface OnClickListener{
        void onClick();
    }

    private OnClickListener mOkListener = null;
    private OnClickListener mCancelListener = null;

    private Button mBtOk = null;
    private Button mBtCancel = null;

    /**
     * A null or empty title or message leaves the layout's own text in place.
     */
    public PromptDialog(Context context, String title, String message) {
        super(context);
        setContentView(R.layout.dialog_prompt);
        fixDialogSize();

        TextView bar = findViewById(R.id.dp_titleBar);
        if(!TextUtils.isEmpty(title))bar.setText(title);

        TextView msg = findViewById(R.id.dp_message);
        if(!TextUtils.isEmpty(message))msg.setText(message);

        mBtOk = findViewById(R.id.dp_btOk);
        mBtOk.setOnClickListener(this);

        mBtCancel = findViewById(R.id.dp_btCancle);
        mBtCancel.setOnClickListener(this);
    }

    /**
     * The callback runs before closing, so it can still read the dialog's views. OK ends with
     * dismiss(), and Cancel with cancel(), which also fires any OnCancelListener.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.dp_btOk) {
            if (mOkListener != null) mOkListener.onClick();
            dismiss();
        }else if(id == R.id.dp_btCancle){
            if(mCancelListener != null) mCancelListener.onClick();
            cancel();
        }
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
        int dialogWidth = res.getDimensionPixelSize(R.dimen.input_dialog_max_width);
        int dialogMinWidth = res.getDimensionPixelSize(R.dimen.input_dialog_min_width);
        // Same sizing as the input dialog, including its input_dialog dimensions. With max 600 and
        // min 300, a 1080-wide screen gives 600 by 420, and a 500-wide one gives 416 by 291.
        if(screenSize.x <= dialogWidth) {
            if(screenSize.x < dialogMinWidth){
                dialogWidth = dialogMinWidth;
            }else {
                dialogWidth = screenSize.x;
            }
        }
        if (dialogWidth >= screenSize.x) dialogWidth = screenSize.x * 5 / 6;

        int dialogHeight = (int) (dialogWidth * 0.7f);
        if (dialogHeight >= screenSize.y) dialogHeight = screenSize.y * 5 / 6;

        win.setLayout(dialogWidth, dialogHeight);
    }

    /**
     * 设置标题
     * @param title
     *  标题内容字符串
     */
    public void setTitle(String title){
        // Dialog's own setTitle(CharSequence) targets the window title. These overloads are chosen
        // for String and spannable arguments and write into the layout's title view instead.
        // Unlike the constructor, they apply empty text too.
        TextView bar = findViewById(R.id.dp_titleBar);
        if(bar != null) bar.setText(title);
    }
    /**
     * 设置标题
     * @param title
     *  标题内容SpannableString对象
     */
    public void setTitle(SpannableString title){
        TextView bar = findViewById(R.id.dp_titleBar);
        if(bar != null) bar.setText(title);
    }
    /**
     * 设置标题
     * @param title
     *  标题内容SpannableStringBuilder对象
     */
    public void setTitle(SpannableStringBuilder title){
        TextView bar = findViewById(R.id.dp_titleBar);
        if(bar != null) bar.setText(title);
    }
    /**
     * 设置消息框显示文本
     * @param msg
     *  消息框显示文本字符串
     */
    public void setMessage(String msg){
        // Unlike the constructor, these setters apply empty or null text as well, clearing the
        // message.
        TextView message = findViewById(R.id.dp_message);
        if(message != null) message.setText(msg);
    }
    /**
     * 设置消息框显示文本
     * @param msg
     *  消息框显示文本SpannableString对象
     */
    public void setMessage(SpannableString msg){
        TextView message = findViewById(R.id.dp_message);
        if(message != null) message.setText(msg);
    }
    /**
     * 设置消息框显示文本
     * @param msg
     *  消息框显示文本SpannableStringBuilder对象
     */
    public void setMessage(SpannableStringBuilder msg){
        TextView message = findViewById(R.id.dp_message);
        if(message != null) message.setText(msg);
    }
    /**
     * 设置“确定”按钮的监听事件
     * @param btText
     *  “确定”按钮的名字
     * @param listener
     *  监听接口
     */
    public void setOkListener(String btText, OnClickListener listener){
        // An empty label falls back to the ok string resource rather than keeping the current
        // text. The OK zone is shown even for a null listener, in which case the button just
        // closes the dialog.
        if(!TextUtils.isEmpty(btText))mBtOk.setText(btText);
        else {
            mBtOk.setText(R.string.ok);
        }
        FrameLayout okZone = findViewById(R.id.dp_okBtZone);
        if(okZone != null) okZone.setVisibility(View.VISIBLE);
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
        // An empty label falls back to the cancel string resource, and the zone is shown whatever
        // the listener.
        if(!TextUtils.isEmpty(btText))mBtCancel.setText(btText);
        else mBtCancel.setText(R.string.cancel);
        FrameLayout cancelZone = findViewById(R.id.dp_cancelBtZone);
        if(cancelZone != null) cancelZone.setVisibility(View.VISIBLE);
        mCancelListener = listener;
    }
}
