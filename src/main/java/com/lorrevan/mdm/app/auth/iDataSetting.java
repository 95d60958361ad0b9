/*
 * Asks the system to set its clock by sending two broadcasts: one carrying the time string, and
 * one MDM request with Cmd 6 and the time in milliseconds.
 */
package com.lorrevan.mdm.app.auth;

import android.content.Context;
import android.content.Intent;

import java.util.Date;

class iDataSetting {

    public iDataSetting(){
    }

    public static void SetSystemTime(Context context, String time){
        if (context != null) {
            Intent intent = new Intent("com.android.set.system.time");
            intent.putExtra("com.android.set.system.time", time);
            context.sendBroadcast(intent);

            // new Date(String) uses the legacy Date.parse rules and throws
            // IllegalArgumentException on unparseable text, after the first broadcast has already
            // gone out.
            SendBroadcast(context, new Date().getTime(), 6, "Milliseconds", new Date(time).getTime());
        }
    }

    /**
     * Unlike SnProvider's version, this stores the option extra as a long.
     */
    public static void SendBroadcast(Context context, long ts, int cmd, String optionName, long optionValue){
        Intent intent = new Intent("extra.mdm.request");
        intent.putExtra("Timestamp", ts);
        intent.putExtra("Cmd", cmd);
        intent.putExtra(optionName, optionValue);
        context.sendBroadcast(intent);
    }

}
