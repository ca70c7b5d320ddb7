package com.soltavex.production.check.base;

/**
 * The server's reply envelope: a code (200 when the call succeeded) and its data.
 */
public class BaseBean<T> {

    private int code;
    private T data;

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    public boolean isSuccess() {
        return code == 200;
    }
}
