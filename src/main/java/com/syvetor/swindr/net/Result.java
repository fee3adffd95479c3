/*
 * Generic response wrapper; isSuccessful depends only on the result string, never on status.
 */
package com.syvetor.swindr.net;

/**
 * The server's envelope: {"status":200,"result":"success","data":...} or
 * {"result":"fail","error":"..."}.
 */
public class Result<T> {
    public int status;
    public String result;
    public String error;
    public T data;

    public boolean isSuccessful() {
        return "success".equals(result);
    }
}
