/*
 * Holds an integer level and a float score, both printed by toString.
 */
package com.lorrevan.common;

public class QualityResult {
    public int level;
    public float score;

    @Override
    public String toString() {
        return "QualityResult{" +
                "level=" + level +
                ", score=" + score +
                '}';
    }
}
