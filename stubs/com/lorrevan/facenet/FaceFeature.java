/*
 * Stand-in for a face-model library (FaceNet), which cannot be had here: the feature type that
 * Facenet.recognizeImage would return. Only the member the app calls exists.
 */
package com.lorrevan.facenet;

public class FaceFeature {

    private float[] feature;

    public float[] getFeature() {
        return feature;
    }
}
