package com.lorrevan.faceAPI;

/**
 * Face tracker. The app only declares a field of this type and never sets it.
 */
public class FaceTracker {
}
