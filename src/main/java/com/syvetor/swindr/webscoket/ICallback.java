/*
 * Caller-side result callback for sendReq; onFail receives the failed request back.
 */
package com.syvetor.swindr.webscoket;

public interface ICallback<T> {
    void onSuccess(T data);

    void onFail(WsSendInfo reqInfo, String error);
}
