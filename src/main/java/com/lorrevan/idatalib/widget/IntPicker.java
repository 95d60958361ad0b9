/*
 * Builds, in code, a horizontal row of a left button, a bold number and a right button, and keeps
 * an integer value with a minimum and a maximum. A button click steps the value by one only while
 * it stays inside the range, updates the text, then calls the listener. setCurValue and setRange
 * set state directly and neither notifies the listener nor checks the other. Min, max and value
 * all start at 1, so neither button changes anything until setRange widens the range.
 */
package com.lorrevan.idatalib.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrevan.idatalib.R;
import com.lorrevan.idatalib.common.ComUtils;

/**
 * Project: iDataLib
 * Description:自定义数值选择控件
 */
public class IntPicker extends LinearLayout implements  View.OnClickListener{
    /**左边的按钮*/
    private ImageButton mLeftButton = null;
    /**右边的按钮*/
    private ImageButton mRightButton = null;
    /**中间的文本显示*/
    private TextView mTextView = null;
    /**最小值*/
    private int mMinValue = 1;
    /**最大值*/
    private int mMaxValue = 1;
    /**当前值*/
    private int mCurValue = 1;
    /**值改变的监听*/
    private OnValueChangedListener mOnValueChangedListener = null;

    public IntPicker(Context context) {
        super(context);
        addLayout();
    }

    public IntPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        addLayout();
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by identity; at a bound a click neither changes the value nor
        // calls the listener, so with range 1..5 and value 5 the right button does nothing.
        if(v==mLeftButton){
            if(this.mCurValue>mMinValue){
                mCurValue--;
                mTextView.setText(String.valueOf(mCurValue));
                if(mOnValueChangedListener!=null){
                    // The listener runs after the text is updated and only for changes made by the
                    // buttons.
                    mOnValueChangedListener.onValueChanged(this, mCurValue);
                }
            }
        }else if(v==mRightButton){
            if(this.mCurValue<mMaxValue){
                mCurValue++;
                mTextView.setText(String.valueOf(mCurValue));
                if(mOnValueChangedListener!=null){
                    mOnValueChangedListener.onValueChanged(this, mCurValue);
                }
            }
        }
    }

    /**
     * 初始化布局
     */
    private void addLayout() {
        // Children are added as left button, number, right button, so the order of the addView
        // calls sets their left-to-right position.
        setOrientation(HORIZONTAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.DP_3);
        setPadding(padding, padding, padding, padding);
        ComUtils.setViewLayoutParams(this, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int buttonSize = getResources().getDimensionPixelSize(R.dimen.button_bounds);
        mLeftButton = new ImageButton(getContext());
        mLeftButton.setBackgroundResource(R.drawable.triangle_button_left);
        ComUtils.setViewLayoutParams(mLeftButton, buttonSize, buttonSize, Gravity.CENTER_VERTICAL);
        mLeftButton.setOnClickListener(this);
        this.addView(mLeftButton);

        mTextView = new TextView(getContext());
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mTextView.getPaint().setFakeBoldText(true);
        mTextView.setTextColor(Color.BLACK);
        ComUtils.setViewLayoutParams(mTextView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL, getResources().getDimensionPixelSize(R.dimen.DP_3));
        int textPadding = getResources().getDimensionPixelSize(R.dimen.DP_5);
        mTextView.setPadding(textPadding, textPadding, textPadding, textPadding);
        mTextView.setBackgroundResource(R.drawable.shape_rect);
        mTextView.setGravity(Gravity.CENTER);
        // Shows the default value 1 until setCurValue is called.
        mTextView.setText(String.valueOf(mCurValue));
        int textMinWidth = getResources().getDimensionPixelSize(R.dimen.textview_min_width);
        mTextView.setMinWidth(textMinWidth);
        this.addView(mTextView);

        mRightButton = new ImageButton(getContext());
        mRightButton.setBackgroundResource(R.drawable.triangle_button_right);
        ComUtils.setViewLayoutParams(mRightButton, buttonSize, buttonSize, Gravity.CENTER_VERTICAL);
        mRightButton.setOnClickListener(this);
        this.addView(mRightButton);
    }

    /**
     * 设置当前值
     * @param value 值
     */
    public void setCurValue(int value) {
        // The value is shown as given, without clamping to the range and without calling the
        // listener; a value of 7 in range 1..5 can still step down to 6 but cannot step up.
        this.mCurValue = value;
        mTextView.setText(String.valueOf(mCurValue));
    }

    /**
     * 获取当前值
     * @return  当前值
     */
    public int getCurValue(){
        return mCurValue;
    }
    /**
     * 设置范围
     * @param min
     * @param max
     */
    public void setRange(int min, int max){
        // min is not checked against max, and the current value is not moved into the new range.
        mMinValue = min;
        mMaxValue = max;
    }

    /**
     * 获取最小值
     * @return
     */
    public int getMinValue(){
        return mMinValue;
    }

    /**
     * 获取最大值
     * @return
     */
    public int getMaxValue(){
        return mMaxValue;
    }

    /**
     * 设置监听器
     * @param listener
     */
    public void setListener(OnValueChangedListener listener) {
        this.mOnValueChangedListener = listener;
    }

    /**
     * 自定义数值改变监听
     */
    public interface OnValueChangedListener{
        /**
         * 当数值改变的时候
         * @param picker
         * @param value
         */
        void onValueChanged(IntPicker picker, int value);
    }

}
