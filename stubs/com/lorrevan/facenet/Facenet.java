/*
 * Stand-in for a face-model library (FaceNet), which cannot be had here. The app never creates a
 * Facenet, so only the members it calls exist, and there is no model to run.
 */
package com.lorrevan.facenet;

import android.graphics.Bitmap;

public class Facenet {

    public FaceFeature recognizeImage(Bitmap bitmap) {
        throw new UnsupportedOperationException("Facenet stand-in: no face model here");
    }

    public void unloadModel() {
    }
}
