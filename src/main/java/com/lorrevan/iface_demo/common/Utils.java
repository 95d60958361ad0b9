/*
 * Gives the external-storage folder under which the demo keeps its files, such as its database.
 */
package com.lorrevan.iface_demo.common;

import com.lorrevan.idatalib.common.ComUtils;

import java.io.File;

public class Utils {
    public static final String WORK_FOLDER = ComUtils.getExternalStorageDirectory() + File.separator + "idata/iFaceDemo";

    public static String getWorkFolder() {
        return WORK_FOLDER;
    }
}
