/*
 * Runs a BaseAction after an optional pre-action made of two network requests, and reports each
 * stage to the action through its dispatch methods. start decides on the calling thread whether
 * the pre-action is needed. If it is, the work moves to the shared action executor: a handshake
 * request is retried, then a CoderRequest is sent, and only when both return code 0 does the
 * action get success and post-action notifications. If no pre-action is needed, skip and
 * post-action are dispatched at once on the calling thread. cancel may come from another thread;
 * it flags the runner and cancels the current client and the action.
 */
package com.baidu.platformsdk.action;

import android.content.Context;

import com.baidu.platformsdk.account.coder.CoderRequest;
import com.baidu.platformsdk.protocol.ProtocolClient;
import com.baidu.platformsdk.protocol.ProtocolContext;
import com.baidu.platformsdk.protocol.ProtocolRequest;

public class ActionRunner implements Cancelable {

    /**
     * Read and written only under this object's lock through cancel and isCancelled, since the
     * worker thread reads it while callers set it.
     */
    private boolean cancelled = false;

    private Context context;

    /**
     * Holds the most recent client; each request replaces it, so cancel reaches only the one in
     * flight.
     */
    private ProtocolClient executor;

    private BaseAction action;

    /**
     * Counts retries after the first attempt, so up to four handshake requests are sent in total.
     */
    private static final int MAX_RETRY_COUNT = 3;

    public ActionRunner(Context context, BaseAction action) {
        this.context = context;
        this.action = action;
    }

    @Override
    public synchronized void cancel() {
        this.cancelled = true;
        if (executor != null) {
            executor.cancel();
        }
        if (action != null) {
            action.cancel();
        }
    }

    private synchronized boolean isCancelled() {
        return cancelled;
    }

    public void start() {
        if (ProtocolContext.getInstance().needPreAction()) {
            // 需要执行前置动作
            ProtocolClient.getActionExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    if (isCancelled()) {
                        return;
                    }

                    // Checked again on the worker because the pre-action state may have changed
                    // while the task waited in the queue.
                    if (ProtocolContext.getInstance().needPreAction()) {
                        // 执行前置请求
                        final boolean handshakeDone = performRequestWithRetry();

                        // No failure is dispatched here: a failed handshake already reported
                        // inside performRequestWithRetry, a failing checkRequest reports its own,
                        // and cancellation reports nothing.
                        if (handshakeDone) {
                            if (checkRequest()) {
                                // 前置动作成功
                                notifyPreActionSuccess();
                                // 通知后置动作
                                notifyPostAction();
                            }
                        }
                    } else {
                        // 无需前置动作, 直接执行后置动作
                        notifyPreActionSkip();
                        notifyPostAction();
                    }
                }
            });
        } else {
            // 无需前置动作, 直接执行后置动作
            notifyPreActionSkip();
            notifyPostAction();
        }
    }

    /**
     * 获取一个请求执行器
     */
    private synchronized ProtocolClient obtainExecutor() {
        executor = ProtocolClient.newInstance();
        return executor;
    }

    /**
     * 执行前置请求, 可重试时最多重试MAX_RETRY_COUNT次
     */
    private boolean performRequestWithRetry() {
        boolean succeeded = false;
        boolean retryFlag = false;
        int retryCount = 0;

        do {
            final ProtocolClient executor = obtainExecutor();

            // retryFlag starts false; after that, each attempt is created with the flag the
            // previous request returned.
            final ProtocolRequest request = ProtocolRequest.create(context, retryFlag);
            executor.execute(request, null);

            // Checked right after execute, so a cancel during the request ends the loop without
            // any fail notification.
            if (isCancelled()) {
                succeeded = false;
                break;
            }

            retryFlag = request.getRetryFlag();

            if (request.getResultCode() == 0) {
                // 请求成功, 跳出循环
                succeeded = true;
                break;
            }
            if (!request.canRetry()) {
                // 不可重试
                notifyPreActionFail(request.getResultCode(), request.getResultDesc());
                succeeded = false;
                break;
            }
            // The counter is raised before the check. After failures one, two and three it is 1 to
            // 3 and the loop retries; the fourth failure makes it 4 > 3 and reports that request's
            // code and description.
            if (++retryCount > MAX_RETRY_COUNT) {
                // 重试次数达到上限
                notifyPreActionFail(request.getResultCode(), request.getResultDesc());
                succeeded = false;
                break;
            }
        } while (true);

        return succeeded;
    }

    private void notifyPreActionFail(int code, String desc) {
        action.dispatchPreActionFail(code, desc);
    }

    private void notifyPreActionSuccess() {
        action.dispatchPreActionSuccess();
    }

    private void notifyPreActionSkip() {
        action.dispatchSkipPreAction();
    }

    private void notifyPostAction() {
        action.dispatchPostAction();
    }

    private boolean checkRequest() {
        // Takes a fresh client stored in executor, so cancel() can stop this second request too.
        final ProtocolClient executor = obtainExecutor();

        final CoderRequest request = CoderRequest.create(context);
        executor.execute(request, null);

        if (isCancelled()) {
            return false;
        }

        if (request.getResultCode() == 0) {
            return true;
        }
        notifyPreActionFail(request.getResultCode(), request.getResultDesc());

        return false;
    }

}
