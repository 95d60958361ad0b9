/*
 * Shows a modal, non-cancelable dialog with a single message view, which stays up until code
 * dismisses it. The constructor inflates the layout, keeps the message view for the setters, sizes
 * the window and then disables both back-key and outside-touch cancelling.
 */
package com.lorrevan.idatalib.widget.waiting_dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.lorrevan.idatalib.R;
import com.lorrevan.idatalib.common.ComUtils;

/**
 * 等待对话框
 */
public class WaitingDialog extends Dialog {
    private TextView mMsgView = null;

    public WaitingDialog(Context context) {
        super(context);

        setContentView(R.layout.dialog_waiting);
        mMsgView = findViewById(R.id.dw_msgView);

        fixDialogSize();

        // Without these, Back or a touch outside would close it; now only a call such as dismiss()
        // does.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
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
        // Width is the max dimension, or the screen width less 10 when the screen is no wider, so
        // 500 gives 490; height wraps the content.
        if(screenSize.x <= dialogWidth)dialogWidth = screenSize.x - 10;

        win.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

    }

    /**
     * 设置消息框显示文本
     * @param msg
     *  消息框显示文本字符串
     */
    public void setMessage(String msg){
        mMsgView.setText(msg);
    }
    /**
     * 设置消息框显示文本
     * @param msg
     *  消息框显示文本SpannableString对象
     */
    public void setMessage(SpannableString msg){
        mMsgView.setText(msg);
    }
    /**
     * 设置消息框显示文本
     * @param msg
     *  消息框显示文本SpannableStringBuilder对象
     */
    public void setMessage(SpannableStringBuilder msg){
        mMsgView.setText(msg);
    }
    /**
     * 设置布局排列方式
     * @param gravity
     *  排列方式
     */
    public void setLayoutGravity(int gravity){
        // Positions the whole window on screen, while setGravity only aligns the text inside the
        // message view.
        Window win = getWindow();
        win.setGravity(gravity);
    }
    /**
     * 设置消息框内字符串的排放方式
     * @param gravity
     *  排放方式
     */
    public void setGravity(int gravity){
        mMsgView.setGravity(gravity);
    }
}
