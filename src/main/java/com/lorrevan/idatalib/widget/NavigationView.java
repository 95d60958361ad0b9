/*
 * Draws a vertical index strip of the letters A to Z plus "#", highlights the one under the
 * finger, and reports changes to a listener. The height is split into length + 1 equal slots.
 * onDraw and work use the same slot height, so the drawn letter and the touched index agree.
 * mSelectedIdx is shared by the touch and draw paths, with -1 meaning no selection.
 */
package com.lorrevan.idatalib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

// 字母导航
public class NavigationView extends View {

    /**
     * 27 entries; their order fixes the index each touch position maps to.
     */
    private static final String[] CHAR_INDEXS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
    private int mDefaultColor = 0xFFCCD4E0;
    private int mSelectedColor = 0xFFFFA500;
    private int mSelectedIdx = -1;
    private OnTouchListener mOnTouchListener = null;

    public NavigationView(Context context) {
        super(context);
    }

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NavigationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int viewWidth = getWidth();
        // There are 28 slots for 27 letters, leaving half a slot of margin at the top and bottom.
        // For example, a height of 560 gives slot 20 and text size 16, and the first baseline is
        // at 10 + 20 - 2 = 28.
        int eachHeight = getHeight() / (CHAR_INDEXS.length + 1);
        int charTxtSize = eachHeight * 4 / 5;
        int y = eachHeight / 2;
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setTextSize(charTxtSize);
        for (int i = 0; i < CHAR_INDEXS.length; i++) {
            y += eachHeight;
            // Each letter is measured separately because glyph widths differ and each must be
            // centred.
            float txtLen = p.measureText(CHAR_INDEXS[i]);
            p.setColor(i == mSelectedIdx ? mSelectedColor : mDefaultColor);
            canvas.drawText(CHAR_INDEXS[i], (viewWidth - txtLen) / 2, y - (eachHeight - charTxtSize) / 2, p);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // There is no break here, so a touch down falls through to MOVE and the first touch
            // point also selects a letter.
            case MotionEvent.ACTION_DOWN:
                if (mOnTouchListener != null) {
                    mOnTouchListener.onStartTouch();
                }
            case MotionEvent.ACTION_MOVE:
                int y = (int) event.getY();
                work(y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                resumeNormal();
                break;
            default:
                break;
        }
        // Always returns true so the view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * Runs on UP or CANCEL, clearing the highlight before reporting the end of the touch.
     */
    private void resumeNormal() {
        mSelectedIdx = -1;
        invalidate();
        if (mOnTouchListener != null) {
            mOnTouchListener.onEndTouch();
        }
    }

    private void work(int y) {
        int oneCharHeight = getHeight() / (CHAR_INDEXS.length + 1);
        // Reverses the drawing layout by removing the half-slot top margin and then dividing. With
        // slot 20, y = 35 gives (35 - 10) / 20 = 1, which is "B". Integer division truncates
        // toward zero, so y = 5 gives 0 and the top margin also selects "A".
        int selectedIdx = (y - oneCharHeight / 2) / oneCharHeight;
        // The callback fires only when the index changes and is in range, so a finger below the
        // last letter keeps the previous selection.
        if (selectedIdx != mSelectedIdx && selectedIdx >= 0 && selectedIdx < CHAR_INDEXS.length) {
            mSelectedIdx = selectedIdx;
            invalidate();
            if (mOnTouchListener != null) {
                mOnTouchListener.onSelectedLetterChange(CHAR_INDEXS[mSelectedIdx]);
            }
        }
    }

    public void setDefaultColor(int color) {
        mDefaultColor = color;
    }

    public void setSelectedColor(int color) {
        mSelectedColor = color;
    }

    /**
     * This takes the nested listener type, so it overloads View's setOnTouchListener instead of
     * replacing it.
     */
    public void setOnTouchListener(OnTouchListener listener) {
        mOnTouchListener = listener;
    }

    public interface OnTouchListener {
        void onStartTouch();

        void onSelectedLetterChange(String letter);

        void onEndTouch();
    }
}
