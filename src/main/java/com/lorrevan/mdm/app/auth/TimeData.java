/*
 * Two public fields for the JSON parser to fill; the class has no behaviour of its own.
 */
package com.lorrevan.mdm.app.auth;

/**
 * Reply of the server-time request, in the same status/data envelope as ResultData.
 */
public class TimeData {
    public int status;
    public String data;
}
