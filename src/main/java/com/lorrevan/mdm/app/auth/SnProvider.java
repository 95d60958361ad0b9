/*
 * Obtains the device serial and reports completion by posting one message with the given what
 * code. A valid serial cached under "device_sn" in "authconfig" is used directly. Otherwise a
 * receiver listens for the response action while a repeating task broadcasts requests every 2
 * seconds, first with the serial command and then the IMEI command, until a reply arrives or both
 * rounds time out. The receiver and the task share snReceived and the preferences. Every outcome
 * posts the same message, and DroidUtils.setSn is updated only when a serial was found.
 */
package com.lorrevan.mdm.app.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.Date;
import java.util.concurrent.TimeUnit;

class SnProvider {
    private Handler handler;
    private int what;
    private Context context;
    private SharedPreferences sp;
    private String deviceSn;
    /**
     * Written by the receiver on the main thread and read by the pooled task, hence volatile.
     */
    private volatile boolean snReceived = false;
    private volatile long getSnTime;
    private SnReceiver myReceiver;

    private final int CMD_GET_DEVICEIMEI = 0;
    private final int CMD_GET_DEVICESN = 1;
    /**
     * Option value sent with each request; it starts on the serial command and switches once to
     * the IMEI command.
     */
    private int CMD_FOR_GET = CMD_GET_DEVICESN;

    private final String REQUEST = "extra.mdm.request";
    private final String RESPONSE = "extra.mdm.respone";
    private final String STOPSELF = "extra.mdm.stopself";

    private final String snSpKey = "device_sn";

    public SnProvider(Handler handler, int what) {
        this.handler = handler;
        this.what = what;
    }

    private int requestSnTimes = 0;
    /**
     * When false, the serial comes from Build through DroidUtils.getSN without any broadcast.
     */
    private boolean isiData = true;

    public void requestSn(Context context) {

        // Reset so each call starts with the serial command.
        CMD_FOR_GET = CMD_GET_DEVICESN;
        this.context = context.getApplicationContext();
        sp = this.context.getSharedPreferences("authconfig", Context.MODE_PRIVATE);

        deviceSn = sp.getString(snSpKey, "");
        if (!checkSn(deviceSn)) {
            if (!isiData) {
                deviceSn = DroidUtils.getSN(context);
                DroidUtils.setSn(deviceSn);
                finish();
                return;
            }

            try {
                myReceiver = new SnReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(RESPONSE);
                // Registered before the first request goes out, so an early response is not
                // missed.
                this.context.registerReceiver(myReceiver, intentFilter);

                // 每2秒请求一次SN，10次后改为请求IMEI，再10次后放弃
                ThreadPoolExecutorUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (snReceived) {
                            unregisterBroadcast();
                            finish();
                            return;
                        }

                        // A reply stored by the receiver through saveSn is also detected here,
                        // since it writes this same key.
                        deviceSn = sp.getString(snSpKey, "");

                        if (!checkSn(deviceSn)) {
                            // Counts unanswered ticks. Ticks 1 to 9 send the serial command; tick
                            // 10 switches to the IMEI command and resets the count; ticks 10 to 19
                            // send the IMEI command; tick 20 gives up, about 40 seconds in all.
                            ++requestSnTimes;
                            if (requestSnTimes >= 10) {
                                if (CMD_FOR_GET == CMD_GET_DEVICESN) {
                                    requestSnTimes = 0;
                                    CMD_FOR_GET = CMD_GET_DEVICEIMEI;
                                } else {
                                    unregisterBroadcast();
                                    finish();
                                    return;
                                }
                            }

                            Date date = new Date();
                            getSnTime = date.getTime();
                            SendBroadcast(getSnTime, 3, "Option", CMD_FOR_GET, SnProvider.this.context);
                            // Reschedules the same Runnable, so only one request chain runs and
                            // its state lives in the fields.
                            ThreadPoolExecutorUtil.schedule(this, 2, TimeUnit.SECONDS);

                        } else {
                            unregisterBroadcast();
                            finish();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                unregisterBroadcast();
                finish();
            }

        } else {
            DroidUtils.setSn(deviceSn);
            finish();
        }
    }

    /**
     * Sends the stop broadcast before unregistering. Both the receiver and the task can reach
     * this, and a second unregisterReceiver throws IllegalArgumentException, which the catch
     * absorbs.
     */
    private void unregisterBroadcast(){
        try {
            Intent intentStop = new Intent(STOPSELF);
            context.sendBroadcast(intentStop);

            if (myReceiver != null){
                context.unregisterReceiver(myReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void finish() {

        Message msg = new Message();
        msg.what = what;
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    private void saveSn(String sn){
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(snSpKey, sn);
        // Uses apply on SDK 9 to 17 and the blocking commit on all other levels.
        if (Build.VERSION.SDK_INT >= 9 && Build.VERSION.SDK_INT <= 17) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    private boolean checkSn(String sn){
        // Rejects empty values and two fixed literal values.
        if (TextUtils.isEmpty(sn) || sn.equals("unknown") || sn.equals("0123456789ABCDE")){
            return false;
        }

        return true;
    }

    private class SnReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(DroidUtils.IDATA_LICENSE_LOG, "s111n:" + intent.getAction());
            if (intent.getAction().equals(RESPONSE)) {
                int cmd = intent.getIntExtra("Cmd", -1);
                // Only replies with Cmd 3, the command every request carries, are accepted; an
                // empty Data extra is ignored, so polling continues.
                if (cmd == 3) {
                    String data = intent.getStringExtra("Data");
                    Log.d(DroidUtils.IDATA_LICENSE_LOG, "on receive data:" + data);

                    if (!TextUtils.isEmpty(data)) {
                        DroidUtils.setSn(data);
                        saveSn(data);
                        Log.d(DroidUtils.IDATA_LICENSE_LOG, "receiver sn  :" + data);
                        snReceived = true;
                        unregisterBroadcast();
                    }
                }
            }
        }
    }

    /**
     * Cmd and the option extra together select the request; the timestamp is the sending time.
     */
    public void SendBroadcast(long ts, int cmd, String optionName, int optionValue, Context context){
        Intent intent = new Intent(REQUEST);
        intent.putExtra("Timestamp", ts);
        intent.putExtra("Cmd", cmd);
        intent.putExtra(optionName, optionValue);
        context.sendBroadcast(intent);
    }
}
