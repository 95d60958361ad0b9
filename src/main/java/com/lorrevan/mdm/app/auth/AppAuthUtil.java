/*
 * Decides whether the app holds a valid license, either by asking a remote service or by checking
 * an activation code. onlineAuth sends a signed GET request and decrypts the returned payload with
 * a key derived from appKey. If checkActive accepts that payload's validity window, the
 * still-encrypted payload is stored in the "authconfig" preferences under "active", with "type" 1.
 * offlineAppAuth splits an activation code into a device code and date fields and compares the
 * device code with one derived from appKey and a device identifier; if the window covers now, it
 * stores the code with type 0. The isAuth(String, String, Context) method later reads "type" and
 * "active" back and repeats the matching check without the network.
 */
package com.lorrevan.mdm.app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

public class AppAuthUtil {

    private static final String TAG = AppAuthUtil.class.getSimpleName();
    /**
     * Set while onlineAuth is running; a call that sees it true returns false without sending
     * anything. The isAuth(...) method of the same name never reads it.
     */
    public static volatile boolean isAuth = false;
    /**
     * Values stored under the "type" preference; getSPType returns -1 when neither has been saved.
     */
    private static final int auth_type_online = 1;
    private static final int auth_type_offline = 0;
    /**
     * Gates only the logs wrapped in an isDebug check here and in DeviceUtils; the other Log calls
     * always print.
     */
    public static boolean isDebug = false; // 是否显示日志
    /**
     * Compares by parsing String.valueOf of each argument as an int, so "9" sorts before "10"
     * where string order would not; a non-numeric value throws NumberFormatException.
     */
    class IntegerComparator<T> implements Comparator<T> {
        @Override
        public int compare(T s, T e) {
            int s1 = Integer.parseInt(String.valueOf(s));
            int s2 = Integer.parseInt(String.valueOf(e));
            if (s1 > s2)
                return 1;//正序按照从小到大排列
            else if (s1 < s2)
                return -1;
            else
                return 0;
        }
    }
    public static boolean local_Verified = false;



    /**
     * True only for a non-null context whose active network exists and reports available; a null
     * context or no active network gives false.
     */
    private static boolean checkNetAlive(Context context)
    {
        if (context != null)
        {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null)
            {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Converts startTime and expireTime from UTC "yyyy-MM-dd'T'HH:mm:ss'Z'" strings into local
     * "yyyy-MM-dd HH:mm:ss" strings so they can be compared with DroidUtils.getSysTime2 through
     * getTimeDiff; on a UTC+8 device, 00:00:00Z becomes 08:00:00. A null argument or an unknown
     * type gives false.
     */
    private static boolean checkActive(ActiveData a)
    {
        if (a == null)
        {
            return false;
        }

        String beginDate = AppAuthUtil.utc2Local(a.startTime,
                "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss");
        String endDate = AppAuthUtil.utc2Local(a.expireTime,
                "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss");
        String currentTime = DroidUtils.getSysTime2();
        if(a.type == 0)
        {
            // Type 0 needs start < now < end. Both tests are strict, so a current time equal to
            // either bound counts as outside the window.
            if (getTimeDiff(beginDate, currentTime) > 0
                    && getTimeDiff(currentTime, endDate) > 0) {
                if (isDebug){
                    Log.d("test_auth", "todayOnlineChecked:");
                }
                    return true;
            }
            return false;
        }
        else if(a.type == 1)
        {
            // Type 1 ignores the start time and only requires that the expiry is still ahead.
            if (getTimeDiff(currentTime, endDate) > 0) {
                return true;
            }
            return false;
        }
        else
            return false;
    }

    /**
     * True when the JSON stored under "todayCheckInfo" has a day field equal to today's
     * DroidUtils.getSysYMD value; isSuccess is only logged, never tested. A missing or empty entry
     * gives false.
     */
    private static boolean todayOnlineChecked(Context context)
    {
        String json = context.getSharedPreferences("authconfig", Context.MODE_PRIVATE).getString("todayCheckInfo", "");
        if (json != null && !json.equals(""))
        {
            ActiveDay day = JSON.parseObject(json, ActiveDay.class);
            if (day != null)
            {
                String currentDay = DroidUtils.getSysYMD();
                Log.d("test_auth", "day.issuccuss:" + day.isSuccess + ":day.day:" + day.day);
                if (currentDay.equals(day.day))
                {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Parses in the device's default time zone. On a ParseException it returns 0, so an unparsable
     * string compares as the epoch.
     */
    private static long getTimeMillis(String datetime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date data = null;
        long timeData = 0;
        try {
            data = format.parse(datetime);
            timeData = data.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timeData;
    }

    /**
     * Returns 1 only when timeEnd is strictly later than timeStart, otherwise -1, including for
     * equal times. For example, "… 10:00:00" to "… 10:00:01" differs by 1000 ms and gives 1.
     * Because getTimeMillis returns 0 on a bad timeStart, any parsable later end then gives 1.
     */
    private static int getTimeDiff(String timeStart, String timeEnd) {
        long begin = getTimeMillis(timeStart);
        long end = getTimeMillis(timeEnd);
        if (end - begin > 0) {
            return 1;
        }
        else {
            return -1;
        }
    }

    /**
     * Requests the server time, passing the local time as the query parameter localTime with a
     * signature from DroidUtils.getTimeSignature. Returns the parsed TimeData only on HTTP 200
     * with a non-empty body. Any other status, an empty body, a parse failure or any exception
     * gives null, and the connection is always disconnected in finally.
     */
    public static TimeData getServerTime(String appKey, String sn, String packageName, String versionName, int versionCode)
    {
        HttpURLConnection connection = null;
        RequestPara para = new RequestPara();
        para.activationCode = "";
        para.packageName = packageName;
        para.versionCode = versionCode;
        para.versionName = versionName;
        para.imei = sn;
        para.meid = "";
        Map<String, String> hashMapHead = new HashMap<>();
        hashMapHead.put("activationCode", "");
        hashMapHead.put("packageName", packageName);
        hashMapHead.put("versionName", versionName);
        hashMapHead.put("versionCode", String.valueOf(versionCode));
        hashMapHead.put("imei", sn);
        hashMapHead.put("meid", "");
        hashMapHead.put("requestTime", DroidUtils.getSysTime());

        try {
            // The same time1 value is both signed and sent as localTime, so the signature and the
            // parameter always carry the same time.
            String time1 = DroidUtils.getSysTime();
            HashMap<String, String> hashMapHead1 = new HashMap<>();
            hashMapHead1.put("service-name", "commonService");
            hashMapHead1.put("service-version", "1.0");
            hashMapHead1.put("device-id", appKey);
            hashMapHead1.put("signature", DroidUtils.getTimeSignature(appKey, time1));
            HashMap<String, String> hashMapBody = new HashMap<>();
            hashMapBody.put("localTime", time1);


            // createGetHttpConn returns null on failure; connect() then throws, the outer catch
            // logs it, and the method returns null.
            connection = createGetHttpConn("http://mdm.vendor.example//mdm/services/idt-app-api/app/time/get/now", hashMapHead1, hashMapBody);

            connection.connect();

            if (connection.getResponseCode() == 200) {
                InputStream mInputStream = connection.getInputStream();//HTTP Success
                String result = streamToString(mInputStream);
                if (isDebug) {
                    Log.d("LibSSDroid", "ServerTime请求成功，result--->" + result);
                }
                if (StringUtils.isNotEmpty(result)) {
                    TimeData timeData;
                    try {
                        timeData = JSON.parseObject(result, TimeData.class);
                    } catch (Exception e) {
                        Log.e(TAG, "getServerTime: ", e);
                        return null;
                    }
                    if (timeData != null)
                        return timeData;
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "getServerTime: ", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Returns true only when the server answers 200 with status 1 and the decrypted data passes
     * checkActive. Every other path returns false, including a call made while another is still
     * running.
     */
    public static boolean onlineAuth(String appKey, String sn, String packageName, String versionName, int versionCode, Context context)
    {
        boolean result = false;

        if (isAuth) {
            return result;
        }

        // Cleared again in finally, so an exception or an early failure cannot leave later calls
        // blocked.
        isAuth = true;

        HttpURLConnection connection = null;

        Map<String, String> hashMapHead2 = new HashMap<>();
        hashMapHead2.put("activationCode", "");
        hashMapHead2.put("packageName", packageName);
        hashMapHead2.put("versionName", versionName);
        hashMapHead2.put("versionCode", String.valueOf(versionCode));
        hashMapHead2.put("imei", sn);
        hashMapHead2.put("meid", "");
        hashMapHead2.put("requestTime", DroidUtils.getSysTime());
        RequestPara para = new RequestPara();
        para.activationCode = "";
        para.packageName = packageName;
        para.versionCode = versionCode;
        para.versionName = versionName;
        para.imei = sn;
        para.meid = "";

        try
        {
            String time1 = DroidUtils.getSysTime();
            HashMap<String, String> hashMapHead1 = new HashMap<>();
            hashMapHead1.put("service-name", "appAuth");
            hashMapHead1.put("service-version", "1.0");
            hashMapHead1.put("device-id", appKey);
            // The signature covers appKey, para and time1. The query body below repeats para's
            // field values and sends the same time1 as requestTime.
            hashMapHead1.put("signature", DroidUtils.getApkSignature(appKey, para, time1));
            HashMap<String, String> hashMapBody2 = new HashMap<>();
            hashMapBody2.put("activationCode", "");
            hashMapBody2.put("packageName", packageName);
            hashMapBody2.put("versionName", versionName);
            hashMapBody2.put("versionCode", String.valueOf(versionCode));
            hashMapBody2.put("imei", sn);
            hashMapBody2.put("meid", "");
            hashMapBody2.put("requestTime", time1);

            Log.d("test_authority", "hashMapHead:" + hashMapHead1.toString() + ":hashMapBody:" + hashMapBody2);
            connection = createGetHttpConn("http://mdm.vendor.example//mdm/services/idt-app-api/app/auth/get/license", hashMapHead1, hashMapBody2);

            connection.connect();

            if (connection.getResponseCode() == 200)
            {
                InputStream mInputStream = connection.getInputStream();//HTTP Success
                String result1 = streamToString(mInputStream);
                if (isDebug) {
                    Log.d("LibSSDroid", "onlineAuth请求成功，result--->" + result1);
                }
                if (StringUtils.isNotEmpty(result1)) {
                    try
                    {
                        ResultData resultData = JSON.parseObject(result1, ResultData.class);
                        if (resultData != null)
                        {
                            if (resultData.status == 1) {
                                String data = resultData.data;
                                // getRealData returns "" when decryption fails. Any exception
                                // thrown while parsing here is caught below and leaves result
                                // false.
                                ActiveData activeData = JSON.parseObject(getRealData(resultData.data, appKey), ActiveData.class);
                                boolean authType = checkActive(activeData);
                                if (authType) {
                                    // Stores the encrypted form rather than the decrypted JSON;
                                    // isAuth and loadFromOnLineSP decrypt it again with the same
                                    // appKey.
                                    saveOnlineAuth(context, data);
                                    Log.d(TAG, "AppRegister: auth success");
                                    result = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "onlineAuth: ", e);
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "AppRegister: ", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            isAuth = false;
        }

        return result;
    }
    /**
     * Appends each body entry to the URL as key=value joined by '&', with no URL-encoding and in
     * HashMap order. For example, {localTime=T} gives url?localTime=T. It sets each header entry
     * as a request property and 60-second timeouts, but does not connect; callers must call
     * connect(). It returns null if the URL is malformed or the connection cannot be opened.
     */
    public static HttpURLConnection createGetHttpConn(String url, HashMap<String, String> hashMapHead, HashMap<String, String> hashMapBody) {
        HttpURLConnection connection = null;

        StringBuffer sb = new StringBuffer();
        if (hashMapBody != null) {
            for (Map.Entry<String, String> entry : hashMapBody.entrySet()) {
                sb.append(entry.getKey() + "=" + entry.getValue() + "&");
            }
            // An empty map leaves sb empty, so the URL stays unchanged and deleteCharAt, which
            // would throw on an empty buffer, is skipped.
            if (!sb.toString().trim().equals("")) {
                sb.deleteCharAt(sb.length()-1);
                url = url + "?" + sb;
            }
        }
        URL urlTmp = null;
        try {
            urlTmp = new URL(url);
            connection = (HttpURLConnection) urlTmp.openConnection();
            if (hashMapHead != null) {
                for (Map.Entry<String, String> entry : hashMapHead.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            connection.setConnectTimeout(60 * 1000);
            connection.setReadTimeout(60 * 1000);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return connection;
    }

    private static void saveOnlineAuth(Context context,String data)
    {
        saveToSP( context,  data,  auth_type_online);
    }
    private static void saveOfflineAuth(Context context,String data)
    {
        saveToSP( context,  data,  auth_type_offline);
    }
    private static void saveCheckInfo(Context context,String key,String data)
    {
        Log.d("test_auth", "save info:key:" + key + ":value:" + data);
        // commit() writes synchronously and blocks until the value is stored.
        context.getSharedPreferences("authconfig", Context.MODE_PRIVATE).edit().putString(key, data).commit();

    }
    /**
     * Repeats the last successful check from stored state. A type of -1 or an empty "active" entry
     * means nothing is saved, which gives false. Type 1 decrypts and re-runs checkActive. Any
     * other type goes to offlineAppAuth with sn as its mac argument, which saves the code again on
     * success.
     */
    public static boolean isAuth(String appKey, String sn,Context context) {
        int type = getSPType(context);
        if(-1 == type)
        {
            return false;
        }

        String dataSP = context.getSharedPreferences("authconfig", Context.MODE_PRIVATE).getString("active", "");
        if(dataSP == null || dataSP.isEmpty())
        {
            return false;
        }

        if(auth_type_online == type)
        {
            String real_activeCode = getRealData(dataSP, appKey);
            if(checkActive(JSON.parseObject(real_activeCode, ActiveData.class)))
            {
                return true;
            }
        }
        else
        {
           return offlineAppAuth(dataSP, appKey,sn,context);
        }
        return false;
    }

    private static void saveToSP(Context context,String data,int type)
    {
        // Type and data are written in two separate edits, each committed synchronously, with the
        // type first.
        context.getSharedPreferences("authconfig", Context.MODE_PRIVATE).edit().putInt("type", type).commit();
        context.getSharedPreferences("authconfig", Context.MODE_PRIVATE).edit().putString("active", data).commit();
    }

    private static int getSPType(Context context)
    {
       // A result of -1 means no license has been saved.
       return context.getSharedPreferences("authconfig", Context.MODE_PRIVATE).getInt("type", -1);
    }

    /**
     * Decrypts whatever is stored under "active" without checking the saved type. Returns null
     * when nothing is stored or decryption yields "".
     */
    public static ActiveData loadFromOnLineSP(String appKey,Context context)
    {
        String dataSP = context.getSharedPreferences("authconfig", Context.MODE_PRIVATE).getString("active", "");
        String real_activeCode = getRealData(dataSP, appKey);
        if(real_activeCode == null || real_activeCode.equals(""))
        {
            return null;
        }
        ActiveData activeData = JSON.parseObject(real_activeCode, ActiveData.class);
        return activeData;
    }

    /**
     * Parses the input in UTC and formats it in the device's default zone. If parsing fails it
     * returns the input unchanged, so callers still receive a usable-looking string.
     */
    private static String utc2Local(String utcTime, String utcTimePatters,
                                    String localTimePatters) {
        SimpleDateFormat utcFormater = new SimpleDateFormat(utcTimePatters);
        utcFormater.setTimeZone(TimeZone.getTimeZone("UTC"));//时区定义并进行时间获取
        Date gpsUTCDate = null;
        try {
            gpsUTCDate = utcFormater.parse(utcTime);
        } catch (ParseException e) {
            e.printStackTrace();
            return utcTime;
        }
        SimpleDateFormat localFormater = new SimpleDateFormat(localTimePatters);
        localFormater.setTimeZone(TimeZone.getDefault());
        String localTime = localFormater.format(gpsUTCDate.getTime());
        return localTime;
    }

    /**
     * After two characters are removed, the code is dealt by position: even indices form the
     * device code and odd indices the auth data. The device code must equal getDevCode(appKey,
     * mac), and the auth data must be exactly 10 characters. In the auth data, index 1 holds the
     * type, 2–5 a year offset, 6–7 a month offset and 8–9 a day offset; index 0 is read but never
     * used. Any exception, such as a non-numeric offset, gives false.
     */
    public static boolean offlineAppAuth(String active, String appKey, String mac, Context context) {
        try {
            if (active == null || active.equals("") || active.length() < 14) {
                return false;
            }

            //去掉激活码中第7位和第14位
            String active1 = active.substring(0, 6) + active.substring(7, 13) + active.substring(14);

            String localAuthData = "";
            String localDevCode = "";

            //激活码中本地验证数据和设备码
            for (int i = 0; i < active1.length(); i++) {
                String ch = "" + active1.charAt(i);

                //判断是否是空格
                if (ch.equals(" ")) {
                    // A skipped space still advances i, so each later character goes to the device
                    // code or the auth data by its position in active1, not by its position after
                    // spaces are removed. For example, "aXbY" gives the device code "ab" and the
                    // auth data "XY".
                    continue;
                }

                if (i % 2 == 0) {
                    localDevCode += active1.charAt(i);

                } else {
                    localAuthData += active1.charAt(i);
                }
            }

            //匹配设备码
            String realDevCode = getDevCode(appKey, mac);
            if (!realDevCode.equals(localDevCode)) {
                return false;
            }


            if (localAuthData == null || localAuthData.equals("") || localAuthData.length() != 10)
                return false;
            String str10 = "" + localAuthData.charAt(0);

            //获取授权类型
            String type = "" + localAuthData.charAt(1);

            //获取授权起始年份
            String startYear = localAuthData.substring(2, 6);

            //获取授权月份
            String month = localAuthData.substring(6, 8);

            //获取授权日期
            String day = localAuthData.substring(8, 10);
            if (startYear == null || startYear.equals("")
                    || month == null || month.equals("")
                    || day == null || day.equals(""))
            {
                Log.d("LibSSDroid", "589");
                return false;
            }

            int intStartYear = Integer.parseInt(startYear);
            int intMonth = Integer.parseInt(month);
            int intDay = Integer.parseInt(day);

            String startDate = "2017-01-01 00:00:00";
            String endDate;
            String currentTime = DroidUtils.getSysTime2();
            // Both patterns match, so the only effect is to shift the base time by the device's
            // UTC offset; on UTC+8, 00:00:00 becomes 08:00:00.
            startDate = AppAuthUtil.utc2Local(startDate, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss");


            Date date = StrToDate(startDate);

            //日历函数
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // The year, month and day offsets are added as numbers to the base year, the 1-based
            // base month and the base day of month; the time uses Calendar.HOUR, the 12-hour
            // field. For example, offsets 3, 2 and 5 on a base of January 1 of year Y give
            // "(Y+3)-3-6 …". The fields are not zero-padded, and getTimeMillis's default lenient
            // SimpleDateFormat accepts that and rolls a month above 12 into the next year.
            endDate = intStartYear + calendar.get(Calendar.YEAR) + "-" + (intMonth + (calendar.get(Calendar.MONTH) + 1)) + "-" + (intDay + calendar.get(Calendar.DAY_OF_MONTH)) + " " + calendar.get(Calendar.HOUR) + ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND);
            if (type.equals("0"))
            {
                if (getTimeDiff(startDate, currentTime) > 0
                        && getTimeDiff(currentTime, endDate) > 0) {

                    // Saves the original code, spaces and removed characters included, so a later
                    // isAuth call runs this same check on it.
                    saveOfflineAuth(context,active);
                    return true;

                } else {
                    Log.d("LibSSDroid", "622");
                    return false;
                }
            } else if (type.equals("1"))
            {
                if (getTimeDiff(currentTime, endDate) > 0) {
                    saveOfflineAuth(context,active);
                    return true;
                } else {
                    Log.d("LibSSDroid", "634");
                    return false;
                }

            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Parses in the device's default zone and returns null on a ParseException. A null result
     * makes calendar.setTime in offlineAppAuth throw, which is caught there as false.
     */
    public static Date StrToDate(String str) {

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = format.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    private static String getDevCode(String appKey, String mac) {
        // Hashes appKey + "@" + mac with SHA-256, using the platform's default charset for the
        // bytes. It keeps bytes 0, 1, 14, 15, 30 and 31, and Base64 encodes those 6 bytes as
        // exactly 8 characters. trim() removes the newline that Base64.DEFAULT appends, and
        // upper-casing means only upper-case device codes can match.
        byte[] digestResult = DigestUtils.sha256((appKey + "@" + mac).getBytes());

        byte[] b = new byte[6];
        b[0] = digestResult[0];
        b[1] = digestResult[1];
        b[2] = digestResult[14];
        b[3] = digestResult[15];
        b[4] = digestResult[30];
        b[5] = digestResult[31];

        String devCode = Base64.encodeToString(b, Base64.DEFAULT);
        devCode = devCode.trim().toUpperCase();
        return devCode;
    }

    /**
     * Decrypts with the key from DroidUtils.getResponseEncryptionKey(appKey). Returns "" for null
     * or empty input and whenever decryption throws.
     */
    private static String getRealData(String activeWithData, String appKey)
    {
        String realData = "";
        if (activeWithData != null && !activeWithData.equals(""))
        {
            try
            {
                realData = AesUtil.decrypt(activeWithData, DroidUtils.getResponseEncryptionKey(appKey));
            } catch (Exception e)
            {
                e.printStackTrace();
                realData = "";
            }
        }
        return realData;
    }

    /**
     * Reads to the end of the stream in 1 KB chunks, closes it, and decodes the bytes with the
     * platform's default charset. Returns null on an error, which the callers' isNotEmpty check
     * treats as no result.
     */
    public static String streamToString(InputStream is) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];

            int len = 0;

            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }

            baos.close();
            is.close();
            byte[] byteArray = baos.toByteArray();

            return new String(byteArray);

        } catch (Exception e) {
            Log.e("LibSSDroid", e.toString());
            return null;
        }
    }



}
