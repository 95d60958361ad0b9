/*
 * Builds a menu row in code: an optional square icon on the left, then a vertical column of a bold
 * single-line title and an optional single-line summary, each cut with an ellipsis when too long.
 * Heights, margins and text sizes come from dimension resources, and the row takes the theme's
 * selectable-item background for touch feedback. setImage and setSummary update the row later, and
 * the tag is held in this class's own field.
 */
package com.lorrevan.idatalib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrevan.idatalib.R;

/**
 * ProjectName:P00_Class
 * Description：主界面上的菜单View
 **/
public class MainMenuView extends LinearLayout {
    private Drawable mImage = null;
    private ImageView mImageView = null;
    private Object mTag = null;
    TextView mSummaryView = null;


    public MainMenuView(Context context, Drawable image, String title){
        this(context, image, title,null);
    }

    public MainMenuView(Context context, Drawable image, String title, String summary) {
        super(context);

        mImage = image;
        int height = getResources().getDimensionPixelSize(R.dimen.mainmenu_view_height);
        // Row height comes from a dimension resource and the width matches the parent.
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,height));
        this.setOrientation(HORIZONTAL);
        //图片区域
        mImageView = new ImageView(context);
        int margin = getResources().getDimensionPixelSize(R.dimen.mainmenu_view_margin);
        // The icon is a square that fills the height less its top and bottom margins: a height of
        // 80 px with 10 px margins gives a 60 px icon.
        int imageSize = height - margin*2;
        LayoutParams imageParams = new LayoutParams(imageSize, imageSize);
        imageParams.gravity = Gravity.CENTER_VERTICAL;
        imageParams.setMargins(margin, margin, margin, margin);
        mImageView.setLayoutParams(imageParams);
        mImageView.setAdjustViewBounds(true);// 调整View自适应图片的宽高
        this.addView(mImageView);
        if(mImage!=null){
            mImageView.setImageDrawable(mImage);
        }else{
            // With no image the icon view is hidden and takes no space, so the text starts at the
            // left edge.
            mImageView.setVisibility(GONE);
        }

        //内容区域
        LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textParams.setMargins(getResources().getDimensionPixelSize(R.dimen.mainmenu_view_title_left_margin), 0, 0, 0);
        textParams.gravity = Gravity.CENTER_VERTICAL;
        // Title and summary stack vertically, centered in the row after the left margin.
        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setLayoutParams(textParams);
        textLayout.setOrientation(VERTICAL);
        textLayout.setGravity(Gravity.CENTER_VERTICAL);
        //标题区域
        TextView titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.mainmenu_view_title_text_size));
        LayoutParams titleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(titleParams);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setText(title);
        textLayout.addView(titleView);
        //描述区域
        mSummaryView = new TextView(context);
        // Sizes are read as pixels and passed with COMPLEX_UNIT_PX so they are not scaled a second
        // time.
        mSummaryView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.mainmenu_view_summary_size));
        LayoutParams summaryParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        summaryParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.mainmenu_view_title_summary_gap), 0, 0);
        mSummaryView.setLayoutParams(summaryParams);
        mSummaryView.setSingleLine(true);
        mSummaryView.setEllipsize(TextUtils.TruncateAt.END);
        mSummaryView.setText(summary);
        textLayout.addView(mSummaryView);
        this.addView(textLayout);
        //如果没有描述，则隐藏
        if(TextUtils.isEmpty(summary)){
            mSummaryView.setVisibility(GONE);
        }

        // Reads the theme's selectableItemBackground; getIndexCount is 0 when the theme gives it
        // no value, which leaves the background unset, and recycle hands the array back for reuse.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        if(a.getIndexCount()>0){
            this.setBackground(a.getDrawable(0));
        }
        a.recycle();
    }

    public Drawable getImage(){
        return mImage;
    }

    public void setImage(Drawable image){
        // A null image is ignored and the current icon stays; a non-null one also shows an icon
        // the constructor hid.
        if(mImageView==null || image==null){
            return;
        }
        mImage = image;
        mImageView.setVisibility(VISIBLE);
        mImageView.setImageDrawable(mImage);
    }

    /**
     * The tag lives in this class's field; keyed tags set with setTag(int, Object) are kept
     * separately.
     */
    @Override
    public Object getTag() {
        return mTag;
    }

    @Override
    public void setTag(Object tag) {
        this.mTag = tag;
    }

    public void setSummary(String message){
        if(mSummaryView!=null){
            mSummaryView.setText(message);
            // Summary visibility follows the text, so an empty message removes the line and a
            // non-empty one shows it again.
            if(TextUtils.isEmpty(message)){
                mSummaryView.setVisibility(GONE);
            }else{
                mSummaryView.setVisibility(VISIBLE);
            }
        }
    }
}
