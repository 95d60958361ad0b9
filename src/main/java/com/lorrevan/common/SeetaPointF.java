/*
 * Two public double coordinates with no behaviour; callers fill them directly.
 */
package com.lorrevan.common;

/**
 * A point in image pixels; landmarks are handed around as arrays of these.
 */
public class SeetaPointF {
    public double x;
    public double y;
}
