/*
 * Forwards messages to android.util.Log with a tag prefix that is empty until init is called;
 * init("App") turns tag "Main" into "App/Main".
 */
package com.lorrevan.idatalib.log;

import android.util.Log;

public class PrintLog {
    private static String TAG_FLAG = "";

    public static void init(String tag){
        TAG_FLAG = tag + "/";
    }

    public static void i(String tag, String msg){
        Log.i(TAG_FLAG+tag, msg);
    }

    public static void d(String tag, String msg){
        Log.d(TAG_FLAG+tag, msg);
    }

    public static void e(String tag, String msg){
        Log.e(TAG_FLAG + tag, msg);
    }
}
