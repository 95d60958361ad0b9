/*
 * Two public fields with no behaviour, filled and read by the JSON code that stores them.
 */
package com.lorrevan.mdm.app.auth;

/**
 * The day of the last online check, kept as JSON under "todayCheckInfo" in the "authconfig"
 * preferences. day has the DroidUtils.getSysYMD form, yyyy-MM-dd.
 */
class ActiveDay {
    public boolean isSuccess;
    public String day;
}
