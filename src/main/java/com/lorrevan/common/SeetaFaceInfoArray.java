/*
 * Wraps the detector's list of faces in one public field that is filled elsewhere.
 */
package com.lorrevan.common;

/**
 * Result of FaceDetector.detect; data is empty, never null, when no face is found.
 */
public class SeetaFaceInfoArray {
    public SeetaFaceInfo[] data;
}
