/*
 * Gathers device and app identity values (serial number, IMEI, package name and version) that are
 * passed to the license checks. GetImei tries getDeviceId first, then getImei on Android O and
 * later, then each active subscription's SIM slot through reflection. It accepts only a
 * 15-character value and falls back to an empty string, and all its exceptions are caught.
 */
package com.lorrevan.mdm.app.auth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;

/**
 *获取设备信息的工具类
 */
public class DeviceUtils {

    private static final String TAG = DeviceUtils.class.getSimpleName();

    /**
     * Below Android O, Build.getSerial is not called and the result stays empty. On O and later it
     * calls Build.getSerial without catching anything, so a SecurityException reaches the caller.
     */
    public static String getSN(Context context) {
        String sn = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sn = Build.getSerial();
        }
        if (com.lorrevan.mdm.app.auth.AppAuthUtil.isDebug)
            Log.d(TAG, "getSN():" + sn);
        return sn.trim();
    }

    public static String getApkPackageName(Context context) {
        return context.getPackageName();
    }

    public static String GetImei(Context context) {
        String imei = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != tm) {
                imei = tm.getDeviceId();
                if (com.lorrevan.mdm.app.auth.AppAuthUtil.isDebug)
                    Log.d(TAG, "GetImei: getDeviceId=" + imei);
                if (isImei(imei))
                    return imei;


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    imei = tm.getImei();
                }
                if (isImei(imei))
                    return imei;


                // phoneCount is only logged; the loop below walks active subscriptions instead.
                int phoneCount = tm.getPhoneCount();
                if (com.lorrevan.mdm.app.auth.AppAuthUtil.isDebug)
                    Log.d(TAG, "GetImei: phoneCount=" + phoneCount);


                SubscriptionManager sm = SubscriptionManager.from(context);
                List<SubscriptionInfo> mSubscriptionInfos = sm.getActiveSubscriptionInfoList();

                if (mSubscriptionInfos != null) {
                    for (SubscriptionInfo subScriptionInfo : mSubscriptionInfos) {
                        // The getImei(int) method is looked up by reflection on every pass. Its
                        // argument is the subscription's SIM slot index, and the first slot
                        // returning a 15-character value wins.
                        Method m_imei = tm.getClass().getMethod("getImei", int.class);
                        m_imei.setAccessible(true);

                        //获取slotId
                        String slotImei = (String) m_imei.invoke(tm, subScriptionInfo.getSimSlotIndex());
                        if (com.lorrevan.mdm.app.auth.AppAuthUtil.isDebug)
                            Log.d(TAG, "GetImei: " + slotImei);
                        if (isImei(slotImei))
                            return slotImei;
                    }
                } else {
                    imei = "";
                }
            } else {
                imei = "";
            }
        } catch (Exception e) {
            Log.e(TAG, "GetImei: ", e);
        }
        if (com.lorrevan.mdm.app.auth.AppAuthUtil.isDebug)
            Log.d(TAG, "IMEI:" + imei);
        // Always returns "" here, even if imei holds a rejected value.
        return "";
    }

    private static boolean isImei(String imei) {
        // Checks only that the value is non-empty and exactly 15 characters long; digits are not
        // checked.
        if (TextUtils.isEmpty(imei))
            return false;
        if (imei.length() == 15)
            return true;
        return false;
    }

    public static String getVersionName(Context context) {
        // If the package lookup fails, getPackageInfo returns null and this line throws
        // NullPointerException; the same holds for getVersionCode.
        return getPackageInfo(context).versionName;
    }

    public static int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }
}
