/*
 * Holds the request fields that getApkSignature signs.
 */
package com.lorrevan.mdm.app.auth;

class RequestPara {
    public String packageName;
    public String versionName;
    public int versionCode;
    public String activationCode;
    public String imei;
    public String meid;
}
