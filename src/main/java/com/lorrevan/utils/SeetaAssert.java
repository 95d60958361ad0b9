/*
 * Guards a call: it throws JSeetaface6ValidateException with NATIVE_ID_NULL when isFree is set,
 * otherwise with PARAMS_NULL at the first null argument, and passes when there are no arguments.
 */
package com.lorrevan.utils;

import com.lorrevan.exception.JSeetaface6ValidateException;

public class SeetaAssert {
    public static void validate(boolean isFree,Object ...params) {
        if (isFree){
            throw new JSeetaface6ValidateException(JSeetaface6ValidateException.NATIVE_ID_NULL,"该类已被释放无法使用.");
        }
        for (Object param : params) {
            if (param == null) {
                throw new JSeetaface6ValidateException(JSeetaface6ValidateException.PARAMS_NULL,"参数不能为空.");
            }
        }
    }
}
