/*
 * Polls the "authconfig" preferences every 500 ms in the background, first until "type" holds a
 * value and then until "active" is non-empty. When "active" appears, or the attempts run out, it
 * posts one message with the given what code. The message is the same on success and timeout, so
 * the receiver must reread the preferences to tell them apart.
 */
package com.lorrevan.mdm.app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

class InitDataThread extends Thread {

    private int num = 0;
    private Handler handler;
    private int what;
    private boolean goon = true;
    private Context context;

    public InitDataThread(Context context, Handler handler, int what) {
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.what = what;
    }

    @Override
    public void run() {
        SharedPreferences sp = context.getSharedPreferences("authconfig", Context.MODE_PRIVATE);
        // -1 marks that no type has been stored yet.
        int type = sp.getInt("type", -1);

        while (goon) {
            if (type == -1) {
                type = sp.getInt("type", -1);
                Log.d(DroidUtils.IDATA_LICENSE_LOG, "type:" + type);

                if (increaseAndGoon()) {
                    sleep();
                } else {
                    finish();
                }
                continue;
            }

            String data = sp.getString("active", "");

            Log.d(DroidUtils.IDATA_LICENSE_LOG, "data:" + data);

            if (!TextUtils.isEmpty(data)) {
                finish();
            } else {
                if (increaseAndGoon()) {
                    sleep();
                } else {
                    finish();
                }
            }

        }
    }

    /**
     * Clearing goon ends the run loop after the current pass; the message is sent from this worker
     * thread and delivered on the Handler's looper.
     */
    private void finish() {
        goon = false;
        Message msg = new Message();
        msg.what = what;
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    /**
     * One counter spans both waiting phases, so at most nine sleeps (about 4.5 s) happen in total;
     * the tenth call returns false.
     */
    private boolean increaseAndGoon(){
        if (++num < 10) {
            return true;
        } else {
            return false;
        }
    }

    private void sleep(){
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
