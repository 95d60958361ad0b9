/*
 * Public-field holder for an activation code, its start and expiry times, and a type.
 */
package com.lorrevan.mdm.app.auth;

public class ActiveData {
    public int type = 0;
    public String activationCode;
    public String expireTime;
    public String startTime;
}
