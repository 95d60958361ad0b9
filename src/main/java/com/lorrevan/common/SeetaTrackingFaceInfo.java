/*
 * Holds one tracked face: rectangle, score, frame number, pid and step.
 */
package com.lorrevan.common;

public class SeetaTrackingFaceInfo {
    public SeetaRect pos;
    public float score;
    public int frameNo;
    public int pid;
    public int step;
}
