/*
 * Plain mutable pair of integer width and height values.
 */
package com.lorrevan.common;

public class SeetaSize {

    public int width;
    public int height;

}
