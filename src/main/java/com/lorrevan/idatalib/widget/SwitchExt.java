/*
 * A compound control that wraps a Switch and a hint TextView inflated from a layout. The hint
 * shows the on-text or off-text to match the switch state. The control listens to its own Switch,
 * updates the hint, then forwards the event to an optional outer listener. Tag and layout
 * direction calls are redirected to the inner views.
 */
package com.lorrevan.idatalib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.lorrevan.idatalib.R;

public class SwitchExt extends LinearLayout implements CompoundButton.OnCheckedChangeListener{

    private Context mContext = null;

    private String mTextOn = null;
    private String mTextOff = null;
    private Switch mSwitch = null;
    private TextView mHint = null;

    /**
     * Called after the hint has been updated; the inner Switch's listener always stays this class.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = null;

    public SwitchExt(Context context) {
        super(context);
        mContext = context;
        insertView();
    }

    public SwitchExt(Context context, AttributeSet attrs) {
        super(context,attrs);
        mContext = context;
        insertView();
    }

    private void insertView(){
        // A null parent means the layout root's layout attributes are not applied; addView then
        // gives it LinearLayout default params.
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.switch_ext,null);
        mSwitch = contentView.findViewById(R.id.switchBt);
        // The hint stays empty until the state changes or setTextOn or setTextOff is called.
        mSwitch.setOnCheckedChangeListener(this);
        mHint = contentView.findViewById(R.id.hint);
        addView(contentView);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if ( isChecked ){
            mHint.setText(mTextOn);
        }else {
            mHint.setText(mTextOff);
        }

        if ( mOnCheckedChangeListener != null){
            mOnCheckedChangeListener.onCheckedChanged(buttonView,isChecked);
        }
    }

    @Override
    public void setLayoutDirection(int layoutDirection) {
        // 只作用于内部的 workZone
        LinearLayout workZone = findViewById(R.id.workZone);
        if ( workZone != null){
            workZone.setLayoutDirection(layoutDirection);
        }
    }

    /**
     * The hint updates at once only when the current state matches; otherwise it updates on the
     * next toggle.
     */
    public void setTextOn(String text){
        mTextOn = text;
        if ( getStatus() ){
            mHint.setText(text);
        }
    }

    public void setTextOff(String text){
        mTextOff = text;
        if ( !getStatus() ){
            mHint.setText(text);
        }
    }

    public boolean getStatus(){
        return mSwitch.isChecked();
    }

    public void setChecked(boolean isChecked){
        mSwitch.setChecked(isChecked);
    }


    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener){
        mOnCheckedChangeListener = listener;
    }

    /**
     * The tag lives on the inner Switch, so the buttonView passed to the outer listener carries
     * it, and getTag on this control returns the same object.
     */
    public void setTag(Object tag){
        mSwitch.setTag(tag);
    }

    public Object getTag(){
        return mSwitch.getTag();
    }
}
