/*
 * Plain holder for three integer blur-related readings, printed together by toString for logging.
 */
package com.lorrevan.common;

public class BlurInfo {
    public int light;
    public int blur;
    public int noise;

    @Override
    public String toString() {
        return "BlurInfo{" +
                "light=" + light +
                ", blur=" + blur +
                ", noise=" + noise +
                '}';
    }
}
