/*
 * Pairs an integer status with a string data payload.
 */
package com.lorrevan.mdm.app.auth;

class ResultData {
    public int status;
    public String data;
}
