/*
 * Stand-in for a face-model library (MTCNN face detector), which cannot be had here. The app only
 * declares a field of this type and never sets it.
 */
package com.lorrevan.facenet;

public class MTCNN {
}
