/*
 * Draws a translucent tint over the whole view with a transparent rounded-rectangle window cut out
 * of its centre. It can also draw a stroke around that window, a line of prompt text above it and
 * a frame along the view's edges. The window is sized by width and height ratios of the view.
 * onDraw recomputes all geometry from the current size on every pass, and the getInnerRect*
 * methods repeat the same formula so callers can find where the window sits. The setters only
 * store values, so a change shows on the next redraw.
 */
package com.lorrevan.idatalib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.lorrevan.idatalib.R;

public class MaskView extends View {

    /**
     * A colour of 0 means unset: for the mask no fill is drawn, and for the two strokes the paint
     * keeps its default black.
     */
    private int mInnerRectColor = 0;
    private int mOuterRectColor = 0;
    private int mMaskColor = 0;

    private int mInnerRectStrokeWidth = 0;
    private int mOuterRectStrokeWidth = 0;
    /**
     * Fraction of the view's width and height that the window takes. Each must be above 0 for
     * anything inside the view to be drawn or cut out.
     */
    private float mInnerRectWidthRatio = 0;
    private float mInnerRectHeightRatio = 0;
    private int mInnerRectRoundCornerRadius = 0;

    private String mPromptText = null;
    private int mPromptTextColor = 0;
    /**
     * Size in pixels, also used as the gap between the window top and the text baseline.
     */
    private int mPromptTextSize = 20;

    public MaskView(Context context) {
        super(context);
        // A software layer gives the view its own bitmap, so the CLEAR draw in onDraw erases only
        // this view's pixels and what lies beneath shows through the window.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public MaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public MaskView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public MaskView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 绘制背景
        if (mMaskColor != 0) {
            canvas.drawColor(mMaskColor);
        }
        int vWidth = getWidth();
        int vHeight = getHeight();

        // 绘制 镂空圆角矩形
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);
        Path innerPath = new Path();
        // The window stroke, the cut-out and the prompt text all require all three values to be
        // positive; with a zero stroke width no window is cut either.
        if (mInnerRectWidthRatio > 0 && mInnerRectHeightRatio > 0 &&
                mInnerRectStrokeWidth > 0) {
            // The window is centred. For example, a width of 1080 with a ratio of 0.8 gives left =
            // 1080 * 0.2 / 2 = 108 and right = 972.
            int left = (int) (vWidth * (1 - mInnerRectWidthRatio) / 2);
            int top = (int) (vHeight * (1 - mInnerRectHeightRatio) / 2);
            int right = vWidth - left;
            int bottom = vHeight - top;
            fillRectRoundPath(innerPath, left, top, right, bottom);


            p.setStrokeWidth(mInnerRectStrokeWidth);
            if (mInnerRectColor != 0) {
                p.setColor(mInnerRectColor);
            }
            // The stroke is drawn first. The same path is then filled with CLEAR, which erases the
            // interior and the inner half of the stroke, so only the outer half of the border
            // stays visible.
            canvas.drawPath(innerPath, p);

            Paint ps = new Paint();
            ps.setAntiAlias(true);
            ps.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawPath(innerPath, ps);

            //绘制文字
            if (!TextUtils.isEmpty(mPromptText)) {
                Paint pt = new Paint();
                pt.setTextAlign(Paint.Align.CENTER);
                pt.setColor(mPromptTextColor);
                pt.setTextSize(mPromptTextSize);
                pt.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.DP_1));
                // The text is centred horizontally, with its baseline mPromptTextSize pixels above
                // the window. For example, a top of 300 and a size of 40 put the baseline at y =
                // 260.
                canvas.drawText(mPromptText, vWidth / 2, top - mPromptTextSize, pt);
            }
        }
        // 绘制外圈矩形框
        if (mOuterRectStrokeWidth > 0) {
            // Reset drops the window stroke's colour and width so they don't carry over into the
            // frame.
            p.reset();
            p.setAntiAlias(true);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(mOuterRectStrokeWidth);
            if (mOuterRectColor != 0) {
                p.setColor(mOuterRectColor);
            }
            canvas.drawRect(0, 0, vWidth, vHeight, p);
        }
    }


    /**
     * Builds a closed rounded rectangle whose corners are quadratic curves. It starts on the right
     * edge just below the top-right corner, then runs corner, edge, corner, edge around all four
     * sides using relative moves.
     */
    private void fillRectRoundPath(Path p, int left, int top, int right, int bottom) {
        int cornerRadius = mInnerRectRoundCornerRadius;
        // A negative radius becomes 0, which makes every quad zero-length and gives square
        // corners.
        if (cornerRadius < 0) {
            cornerRadius = 0;
        }
        int width = right - left;
        int height = bottom - top;

        // The radius is capped at half the shorter side so no straight edge is ever negative.
        if (cornerRadius > Math.min(width, height) / 2) {
            cornerRadius = Math.min(width, height) / 2;
        }

        int widthMinusCorners = (width - (2 * cornerRadius));
        int heightMinusCorners = (height - (2 * cornerRadius));

        p.moveTo(right, top + cornerRadius);
        p.rQuadTo(0, -cornerRadius, -cornerRadius, -cornerRadius);
        p.rLineTo(-widthMinusCorners, 0);
        p.rQuadTo(-cornerRadius, 0, -cornerRadius, cornerRadius);
        p.rLineTo(0, heightMinusCorners);

        p.rQuadTo(0, cornerRadius, cornerRadius, cornerRadius);
        p.rLineTo(widthMinusCorners, 0);
        p.rQuadTo(cornerRadius, 0, cornerRadius, -cornerRadius);
        p.rLineTo(0, -heightMinusCorners);

        p.close();
    }


    public void setInnerRectColor(int mInnerRectColor) {
        this.mInnerRectColor = mInnerRectColor;
    }

    public int getInnerRectColor() {
        return mInnerRectColor;
    }

    public void setInnerRectStrokeWidth(int mInnerRectStrokeWidth) {
        this.mInnerRectStrokeWidth = mInnerRectStrokeWidth;
    }

    public int getInnerRectStrokeWidth() {
        return this.mInnerRectStrokeWidth;
    }

    public void setOuterRectColor(int mOuterRectColor) {
        this.mOuterRectColor = mOuterRectColor;
    }

    public int getOuterRectColor() {
        return this.mOuterRectColor;
    }

    public void setOuterRectStrokeWidth(int mFrameWidth) {
        this.mOuterRectStrokeWidth = mFrameWidth;
    }

    public int getOuterRectStrokeWidth() {
        return this.mOuterRectStrokeWidth;
    }

    public void setMaskColor(int mMaskColor) {
        this.mMaskColor = mMaskColor;
    }

    public int getMaskColor() {
        return this.mMaskColor;
    }

    public void setInnerRectWidthRatio(float ratio) {
        mInnerRectWidthRatio = ratio;
    }

    public void setInnerRectHeightRatio(float ratio) {
        mInnerRectHeightRatio = ratio;
    }

    public void setInnerRectRoundCornerRadius(int radius) {
        mInnerRectRoundCornerRadius = radius;
    }

    public int getInnerRectRoundCornerRadius() {
        return mInnerRectRoundCornerRadius;
    }

    /**
     * Same formula as onDraw, so these match the drawn window. Before layout the width is 0 and
     * all return 0; with a ratio of 0, left and right both equal half the width.
     */
    public int getInnerRectLeft() {
        return (int) (getWidth() * (1 - mInnerRectWidthRatio) / 2);
    }

    public int getInnerRectTop() {
        return (int) (getHeight() * (1 - mInnerRectHeightRatio) / 2);
    }

    public int getInnerRectRight() {
        return getWidth() - getInnerRectLeft();
    }

    public int getInnerRectBottom() {
        return getHeight() - getInnerRectTop();
    }

    public void setPromptText(String text) {
        mPromptText = text;
    }

    public void setPrompTextColor(int color) {
        mPromptTextColor = color;
    }

    /**
     * The value is taken as raw pixels, with no density scaling.
     */
    public void setPromptTextPxSize(int textSize) {
        mPromptTextSize = textSize;
    }
}
