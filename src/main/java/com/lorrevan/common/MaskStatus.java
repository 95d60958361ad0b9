/*
 * Holds a mask verdict and its score, as returned by MaskDetector.detect.
 */
package com.lorrevan.common;

public class MaskStatus {

    public boolean status;
    public float score;
}
