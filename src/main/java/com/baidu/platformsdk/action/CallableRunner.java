/*
 * Runs a Callable on the shared task executor and reports its result to an ICallback on that
 * worker thread. A non-null result yields code 0 with message "ok"; a null result yields
 * Integer.MIN_VALUE with null message and data. If call() throws, the stack trace is printed and
 * the callback is not called. Without a callback the callable still runs and its result is
 * dropped.
 */
package com.baidu.platformsdk.action;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.protocol.ProtocolClient;

import java.util.concurrent.Callable;

public class CallableRunner<T> {

    private Callable<T> callable;
    private ICallback<T> callback;

    public CallableRunner(Callable<T> callable, ICallback<T> callback) {
        this.callable = callable;
        this.callback = callback;
    }

    public void start() {
        ProtocolClient.getTaskExecutor().submit(new Runnable() {
            @Override
            public void run() {
                runCallable();
            }

        });
    }

    private void runCallable() {
        try {
            T result = callable.call();
            if (null == callback) {
                return;
            }
            if (null == result) {
                callback.onCallback(Integer.MIN_VALUE, null, null);
            } else {
                callback.onCallback(0, "ok", result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
