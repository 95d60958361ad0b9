/*
 * Derives device-bound keys and request signatures, and reads device identity and time strings. A
 * serial, from Build or injected through setSn, is hashed into a 6-character key.
 * getGetRequestBody flattens request parameters into a sorted key=value string.
 * generateRequestSignature MD5-hashes that string and passes it with the key to AesUtil.encrypt.
 * The serial and IMEI live in static fields shared by every caller, so on releases before O a
 * value given to setSn is what every Context-based signature uses.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

class DroidUtils {
    public static final String IDATA_LICENSE_LOG = "idata_auth_log";
    /**
     * Last known serial; on releases before O it stays whatever setSn stored, or empty if nothing
     * was set.
     */
    private  static  String mSn = "";

    //获取设备sn号(序列号)
    public static String getSN(Context context) {

        // From O onward the serial is read fresh on every call and overwrites the cached value;
        // getSerial needs the phone-state permission, and a SecurityException from it propagates
        // to the caller.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            mSn = android.os.Build.getSerial();
        }

        Log.d(DroidUtils.IDATA_LICENSE_LOG, "getSN():"  + mSn);
        // Trimmed on return, so surrounding whitespace never reaches key derivation.
        return mSn.trim();
    }

    public static void setSn(String sn){
        mSn = sn;
    }

    public static String getApkPackageName(Context context) {
        return context.getPackageName();
    }


    /**
     * Builds a 6-character key from the serial's 32-character lowercase MD5 hex: its first 3 and
     * last 3 characters, sorted ascending. For example, a hash starting "a1f" and ending "09c"
     * yields a,1,f,0,9,c and the key "019acf".
     */
    public static String getRequestEncryptionKey(String sn) {
        String md5Follow = new String(Hex.encodeHex(DigestUtils.md5(sn)));
        String keyMd5 =
                md5Follow.substring(0, 3) +
                        md5Follow.substring(md5Follow.length() - 3,
                                md5Follow.length());

        String reStr = "";
        List<String> s = new ArrayList<String>();
        // Splitting on the empty string gives one-character strings, and on some Java versions a
        // leading empty element; the isNotBlank filter drops it, so only the six hex characters
        // remain.
        String[] ss = keyMd5.split("");
        for (String sss : ss) {
            if (StringUtils.isNotBlank(sss)) {
                s.add(sss);
            }
        }
        // Natural String order puts digits before the lowercase hex letters.
        Collections.sort(s);// 对字符排序

        for (String mss : s) {
            reStr += mss;
        }
        return reStr;
    }

    /**
     * Uses the same six characters as getRequestEncryptionKey but joins them in descending order,
     * so the example hash above gives "fca910" instead of "019acf".
     */
    public static String getResponseEncryptionKey(String sn) {
        String md5Follow = new String(Hex.encodeHex(DigestUtils.md5(sn)));
        String keyMd5 =
                md5Follow.substring(0, 3) +
                        md5Follow.substring(md5Follow.length() - 3,
                                md5Follow.length());

        String reStr = "";
        List<String> s = new ArrayList<String>();
        String[] ss = keyMd5.split("");
        for (String sss : ss) {
            if (StringUtils.isNotBlank(sss)) {
                s.add(sss);
            }
        }
        Collections.sort(s);// 对字符排序
        // 按降序拼接
        int length = s.size();
        // Walks the ascending list from its end to produce the reversed order.
        for (int i = length -1 ; i > -1 ; -- i){
            reStr += s.get(i);
        }

        return reStr;
    }


    /**
     * Signs a single localTime=sysTime parameter under the given serial; any exception, including
     * one from AesUtil.encrypt or from trimming a null result, is logged and turns into a null
     * return.
     */
    public static String getTimeSignature(String sn, String sysTime) {
        try {
            Map<String, String[]> params = new HashMap<>();
            String[] localTime = {sysTime};
            params.put("localTime", localTime);

            String sig = generateRequestSignature(sn, getGetRequestBody(params));
            System.out.println("sig:" + sig);
            return sig.trim();

        } catch (Exception e) {
            Log.e("getApkSignature", e.getLocalizedMessage());
        }
        return null;
    }


    /**
     * Same as the serial overload, but reads the serial through getSN first, so a
     * SecurityException there also ends in a null return.
     */
    public static String getTimeSignature(Context context, String sysTime) {
        try {
            String sn = getSN(context);

            Map<String, String[]> params = new HashMap<>();
            String[] localTime = {sysTime};
            params.put("localTime", localTime);

            String sig = generateRequestSignature(sn, getGetRequestBody(params));
            System.out.println("sig:" + sig);
            return sig.trim();

        } catch (Exception e) {
            Log.e("getApkSignature", e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Because getGetRequestBody sorts keys, the signed string always runs activationCode, imei,
     * meid, packageName, requestTime, versionCode, versionName, whatever the insertion order. A
     * null field in rp is signed as "key=null", and a null rp ends in a null return.
     */
    public static String getApkSignature(String sn, RequestPara rp, String sysTime) {
        try {
            Map<String, String[]> params = new HashMap<>();
            String[] packageName = {rp.packageName};
            String[] versionName = {rp.versionName};
            String[] versionCode = {rp.versionCode + ""};
            String[] activationCode = {rp.activationCode};
            String[] imei = {rp.imei};
            String[] meid = {rp.meid};

            params.put("packageName", packageName);
            params.put("versionName", versionName);
            params.put("versionCode", versionCode);
            params.put("activationCode", activationCode);
            params.put("imei", imei);
            params.put("meid", meid);

            params.put("requestTime", new String[]{sysTime});

            String sig = generateRequestSignature(sn, getGetRequestBody(params));
            System.out.println("sig:" + sig);
            return sig.trim();

        } catch (Exception e) {
            Log.e("getApkSignature", e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Context variant of the serial overload; both must build the same parameter set to give the
     * same signature for the same serial.
     */
    public static String getApkSignature(Context context, RequestPara rp, String sysTime) {
        try {
            String sn = getSN(context);

            Map<String, String[]> params = new HashMap<>();
            String[] packageName = {rp.packageName};
            String[] versionName = {rp.versionName};
            String[] versionCode = {rp.versionCode + ""};
            String[] activationCode = {rp.activationCode};
            String[] imei = {rp.imei};
            String[] meid = {rp.meid};

            params.put("packageName", packageName);
            params.put("versionName", versionName);
            params.put("versionCode", versionCode);
            params.put("activationCode", activationCode);
            params.put("imei", imei);
            params.put("meid", meid);

            params.put("requestTime", new String[]{sysTime});

            String sig = generateRequestSignature(sn, getGetRequestBody(params));
            System.out.println("sig:" + sig);
            return sig.trim();

        } catch (Exception e) {
            Log.e("getApkSignature", e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * The message is the lowercase MD5 hex of the request string and the key is the ascending
     * 6-character request key for deviceSn; whatever AesUtil.encrypt returns is the signature.
     */
    public static String generateRequestSignature(String deviceSn, String request) {
        String sigKey = getRequestEncryptionKey(deviceSn);
        String sigMsg = new String(Hex.encodeHex(DigestUtils.md5(request)));
        return AesUtil.encrypt(sigMsg, sigKey);
    }

    /**
     * Produces a query-style string with keys in ascending order; for example {b:["2"], a:["1"]}
     * becomes "a=1&b=2". Only the first array element is used: a null or empty array gives "key=",
     * and an empty map gives "". Values are not URL-encoded.
     */
    public static String getGetRequestBody(Map<String, String[]> map) {
        StringBuffer buf = new StringBuffer();

        Set<String> set = map.keySet();
        //按照英文字母升序对key重新排序
        List<String> sortList = new ArrayList<String>(set);
        Collections.sort(sortList);
        int count = sortList.size();
        for (int i = 0; i < count; ++i) {
            String key = sortList.get(i);
            String[] value = map.get(key);
            String value1 = "";
            if (value != null && value.length > 0) {
                value1 = value[0];
            }
            buf.append(key + "=" + value1);
            // The separator goes between pairs only, never after the last.
            if (i != count - 1) {
                buf.append("&");
            }
        }
        return buf.toString();
    }

    public static String getSysTime() {
        final Calendar c = Calendar.getInstance();

        // Local time from the default Calendar with a literal Z suffix. Fields are not
        // zero-padded, and the month gets 1 added because Calendar months start at 0, so month
        // index 2, day 5, 9:07:03 prints as "-3-5T9:7:3Z".
        String time = String.format("%d-%d-%dT%d:%d:%dZ", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));

        return time;
    }


    public static String getSysTime2() {
        // Zero-padded 24-hour local time; a new formatter per call avoids sharing a
        // SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date());
    }

    public static String getSysYMD() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        Date d1 = new Date();
        // Formats one Date instance for both the log and the return value, so both show the same
        // day.
        Log.d(DroidUtils.IDATA_LICENSE_LOG, "sys ymd:" + sdf.format(d1));

        return sdf.format(d1);
    }


    /**
     * 获取apk包中的版本名
     */
    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    /**
     * 获取apk包中的版本号
     */
    public static int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }


    /**
     * 获得PackageInfo
     */
    private static PackageInfo getPackageInfo(Context context) {
        // Returns null if the lookup throws; the GET_CONFIGURATIONS flag only adds configuration
        // data, which neither version getter reads.
        PackageInfo pi = null;

        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            return pi;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pi;
    }

    /**
     * Cached IMEI, filled only by setImei; GetImei returns it unchanged when non-empty and never
     * writes it.
     */
    private static String imei = "";

    public static String GetImei(Context context) {
        String imei = "";

        // With no cached value, the device is queried on every call.
        if (TextUtils.isEmpty(DroidUtils.imei)) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {

                    // getDeviceId is tried first; if it is empty, each active subscription's SIM
                    // slot is queried through getImei(int), and the first non-empty result wins.
                    imei = tm.getDeviceId();
                    if (TextUtils.isEmpty(imei)) {

                        tm.getPhoneCount();
                        SubscriptionManager sub_mgr = SubscriptionManager.from(context);
                        List<SubscriptionInfo> sub_list = sub_mgr.getActiveSubscriptionInfoList();
                        if (sub_list != null) {
                            for (SubscriptionInfo subinfo : sub_list) {

                                // If the reflective lookup or call throws, the search ends and the
                                // value found so far is used.
                                Method meth = tm.getClass().getMethod("getImei", int.class);
                                String result = (String) meth.invoke(tm, subinfo.getSimSlotIndex());
                                if (!TextUtils.isEmpty(result)) {
                                    imei = result;
                                    break;
                                }
                            }
                        } else {
                            imei = "";
                        }
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.d(DroidUtils.IDATA_LICENSE_LOG, "IMEI:" + imei);

            // A null from getDeviceId is mapped to empty, so callers always receive a string.
            return imei != null ? imei : "";
        } else {
            return DroidUtils.imei;
        }
    }

    public static void setImei(String imei) {
        DroidUtils.imei = imei;
    }
}
