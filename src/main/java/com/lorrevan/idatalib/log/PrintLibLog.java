/*
 * Forwards info, debug and error messages to android.util.Log, prefixing each tag with the fixed
 * "idataLib/" marker, so tag "Cam" becomes "idataLib/Cam".
 */
package com.lorrevan.idatalib.log;

import android.util.Log;

public class PrintLibLog {
    private static String TAG_FLAG = "idataLib/";

    public static void i(String tag, String msg) {
        Log.i(TAG_FLAG + tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(TAG_FLAG + tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(TAG_FLAG + tag, msg);
    }
}
