/*
 * Plain record with public fields and two setters; code that loads or shows a record writes and
 * reads the fields directly.
 */
package com.lorrevan.iface_demo.database.info;

/**
 * One face-library record as stored in TB_faceLib. registerTime is the table's primary key and
 * also names the feature and thumbnail files of the record. mask is not a table column, so it is
 * only carried in memory.
 */
public class FaceLibInfo {
    public long registerTime;
    public String id;
    public String name;
    /** GenderPredictor.Gender ordinal: 0 male, 1 female. */
    public int gender;
    public int age;
    public String post;
    public String organization;
    public String sdkName;
    /** 1 with a mask, 0 without, as FacePredictor's mask check returns. */
    public int mask;

    public FaceLibInfo() {
    }

    /**
     * The setters only assign; no range is checked, so any int is kept.
     */
    public void setAge(int age) {
        this.age = age;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }
}
