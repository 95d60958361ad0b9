/*
 * Holds one face-library record plus the thumbnail path and comparison score a library search
 * attaches to a match; the copying constructor takes over the record's stored fields.
 */
package com.lorrevan.iface_demo.facelib;

import com.lorrevan.iface_demo.database.info.FaceLibInfo;

public class FaceInfoDetail extends FaceLibInfo {
    public String thumbnailPath = null;
    public float similarity = 0f;

    public FaceInfoDetail(){}

    public FaceInfoDetail(FaceLibInfo info) {
        registerTime = info.registerTime;
        id = info.id;
        name = info.name;
        gender = info.gender;
        age = info.age;
        post = info.post;
        organization = info.organization;
        sdkName = info.sdkName;
    }
}
