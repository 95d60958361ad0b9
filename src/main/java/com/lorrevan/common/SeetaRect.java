/*
 * Integer box in image pixels, built empty for its fields to be filled, or copied from an Android
 * Rect.
 */
package com.lorrevan.common;

import android.graphics.Rect;

/**
 * Top-left corner plus size, in image pixels.
 */
public class SeetaRect {
    public int x;
    public int y;
    public int width;
    public int height;

    public SeetaRect() {
    }

    /**
     * left/top become x/y, right-left and bottom-top become width/height.
     */
    public SeetaRect(Rect rect) {
        this.x = rect.left;
        this.y = rect.top;
        // Example: left 10 and right 50 give width 40; a Rect whose right is left of its left
        // gives a negative width.
        this.width = rect.right - rect.left;
        this.height = rect.bottom - rect.top;
    }
}
