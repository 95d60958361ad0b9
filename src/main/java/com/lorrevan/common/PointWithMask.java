/*
 * One landmark point with a mask flag; FaceLandmarker.mark returns arrays of these.
 */
package com.lorrevan.common;

public class PointWithMask{
    public SeetaPointF point;
    public boolean mask;
}
