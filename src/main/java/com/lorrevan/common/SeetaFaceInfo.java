/*
 * Plain holder with two public fields; nothing here sets or checks them.
 */
package com.lorrevan.common;

/**
 * One detected face: its box and the detector's score.
 */
public class SeetaFaceInfo {
    public SeetaRect pos;
    public float score;
}
