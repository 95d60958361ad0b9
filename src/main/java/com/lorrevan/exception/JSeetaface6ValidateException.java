/*
 * Unchecked exception for validation failures, optionally carrying an integer error code such as
 * NATIVE_ID_NULL or PARAMS_NULL.
 */
package com.lorrevan.exception;

public class JSeetaface6ValidateException extends RuntimeException {
    private static final long serialVersionUID = -6043854326657008674L;
    //本地库状态为NULL
    public static final int NATIVE_ID_NULL = 1404;
    //参数检测失败
    public static final int PARAMS_NULL = 1403;

    /**
     * Stays -1 unless the two-argument constructor supplies a code.
     */
    private int errCode = -1;

    public JSeetaface6ValidateException() {
        super();
    }

    public JSeetaface6ValidateException(String message) {
        super(message);
    }

    public JSeetaface6ValidateException(int errCode, String message) {
        super(message);
        this.errCode = errCode;
    }

    public int getErrCode() {
        return this.errCode;
    }

}
