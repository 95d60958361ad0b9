package com.lorrevan.faceAPI;

/**
 * Face attribute model. The app only declares a field of this type and never sets it.
 */
public class FaceAttr {
}
