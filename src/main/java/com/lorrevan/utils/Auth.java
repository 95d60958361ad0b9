/*
 * Checks whether this device is authorised to run a given package, returning 0 when it is and -2
 * when it is not. startSnAuth reads the device serial, IMEI and app version, accepts a stored
 * authorisation for the serial and package, and otherwise tries online authorisation. getAuthState
 * only checks the stored authorisation and never goes online.
 */
package com.lorrevan.utils;

import android.content.Context;
import android.util.Log;

import com.lorrevan.mdm.app.auth.AppAuthUtil;
import com.lorrevan.mdm.app.auth.DeviceUtils;

public class Auth {
    private static String TAG = "FacePredictor-auth";

    public static int startSnAuth(Context context, String packageName) {
        // Set before the first AppAuthUtil call below.
        AppAuthUtil.isDebug = true;
        String deviceSN = DeviceUtils.getSN(context);
        String deviceImei = DeviceUtils.GetImei(context);
        String appVersionName = DeviceUtils.getVersionName(context);
        int appVersionCode = DeviceUtils.getVersionCode(context);
        Log.d(TAG, "startSnAuth: sn=" + deviceSN + ";imei=" + deviceImei + ";packageName=" + packageName + ";versionName=" + appVersionName + ";versionCode:=" + appVersionCode);
        if(AppAuthUtil.isAuth(deviceSN, packageName, context)) {
            Log.d(TAG, "doSNAuth SN already auth");
            return 0;
        }
        else {
            // Reached only when no stored authorisation matches; a true result counts as success
            // just like a stored one.
            boolean isOnline = AppAuthUtil.onlineAuth(deviceSN, deviceImei, packageName, appVersionName, appVersionCode, context);
            if(isOnline) {
                return 0;
            }
            else {
                Log.e(TAG, "doSNAuth SN auth failed");
                return -2;
            }
        }
    }

    public static int getAuthState(Context context, String packageName) {
        String deviceSN = DeviceUtils.getSN(context);
        Log.d(TAG, "getAuthState: " + packageName + "/" + deviceSN);
        boolean isAuth = AppAuthUtil.isAuth(deviceSN, packageName, context);
        if(isAuth) {
            return 0;
        }
        else {
            return -2;
        }
    }
}
