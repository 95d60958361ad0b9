/*
 * Runs once per process before any activity: it registers the SDK context and logging tag, then
 * calls Config.init.
 */
package com.lorrevan.iface_demo;

import android.app.Application;

import com.lorrevan.idatalib.common.ComUtils;
import com.lorrevan.idatalib.log.PrintLog;
import com.lorrevan.iface_demo.common.Config;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ComUtils.initSdk(this);
        PrintLog.init("iFaceDemo");

        Config.init(this);
    }
}
