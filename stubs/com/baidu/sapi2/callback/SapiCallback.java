/*
 * Stand-in for the passport sign-in SDK's callback (com.baidu.sapi2), which cannot be had. Written
 * from its callers: onStart, then onSuccess or onFailure, then onFinish, all on the main thread.
 */
package com.baidu.sapi2.callback;

public interface SapiCallback<T>
{
    void onStart();

    void onFinish();

    void onSuccess(T result);

    void onFailure(T result);
}
