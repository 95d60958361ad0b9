/*
 * Keeps per-SDK demo settings in a private SharedPreferences file named after this class. init
 * must run before any getter or setter, because every accessor goes through mSharedPreferences.
 * The camera and liveness keys end with the current SDK flag, so calling setCurSdkFlag switches
 * which stored values later reads and writes use.
 */
package com.lorrevan.iface_demo.common;

import android.content.Context;
import android.content.SharedPreferences;

public class Config {

    private static  Context mContext;
    private static  SharedPreferences mSharedPreferences;

    private final static String ALIVE_TEST = "alive_test";
    private static final boolean DEFAULT_ALIVE_TEST = true;

    private static final String CUR_SDK_NAME = "cur_sdk_name";

    private static final int SETTING_SWITCH_CAMERA = 0;
    private static final int DEFAULT_BACK_CAMERA = SETTING_SWITCH_CAMERA;

    public static final boolean DEFAULT_USE_PROP = true;

    public static void init(Context context) {
        // The context is kept so later calls can use it; the preferences file is private to the
        // app.
        mSharedPreferences = context.getSharedPreferences(Config.class.getName(), Context.MODE_PRIVATE);
        mContext = context;
    }

    public static void setCurSdkFlag(String flag) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(CUR_SDK_NAME, flag);
        // commit writes to disk synchronously, so a getter called right after sees the new flag.
        editor.commit();
    }

    public static String getCurSdkFlag() {
        return mSharedPreferences.getString(CUR_SDK_NAME, "");
    }

    public static void setSwitchCamera(int camera) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // The key is the number 0 joined to the current flag, so with flag "abc" the key is
        // "0_abc"; each SDK flag keeps its own camera choice.
        editor.putInt(SETTING_SWITCH_CAMERA + "_" + getCurSdkFlag(), camera);
        editor.commit();
    }

    public static int getSwitchCamera() {
        return mSharedPreferences.getInt(SETTING_SWITCH_CAMERA + "_" + getCurSdkFlag(), DEFAULT_BACK_CAMERA);
    }


    public static void setLiveness(boolean bTest) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(ALIVE_TEST + "_" + getCurSdkFlag(), bTest);
        editor.commit();
    }

    public static boolean getLiveness() {
        // Returns true when nothing has been stored for the current flag.
        return mSharedPreferences.getBoolean(ALIVE_TEST + "_" + getCurSdkFlag(), DEFAULT_ALIVE_TEST);
    }
}
