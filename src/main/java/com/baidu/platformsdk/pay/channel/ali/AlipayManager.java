/*
 * Runs an Alipay payment for an order string and turns the SDK's reply into a PayViewCallback
 * result. pay() checks the order, builds a manager and calls startPay(), which shows a loading
 * view and calls PayTask.pay on a new thread. That thread posts the raw result (what 1) or a
 * failure marker (what 5) to messageHandler, which hides the loading view, reads the resultStatus,
 * and reports success, submit, cancel or fail. checkAccount() is separate: it builds a PayTask on
 * its own thread and reports readiness.
 */
package com.baidu.platformsdk.pay.channel.ali;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.pay.channel.controller.PayViewCallback;
import com.baidu.platformsdk.pay.result.PayResultStatus;
import com.baidu.platformsdk.utils.LogUtils;

/**
 * 支付宝支付接口封装.
 */
@SuppressLint("HandlerLeak")
public class AlipayManager {

    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * creates the manager; pay() must run on a thread that has a Looper, and results are delivered
     * on that thread.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                try {
                    // Pairs with the loadingShow in startPay, so the loading view is hidden before
                    // any result is reported, whatever the message type.
                    callback.loadingHide();

                    String tradeStatus = "";
                    String jsonRtn = (String) msg.obj;
                    switch (msg.what) {
                    // 通知接口回调.
                    case 1: {

                        try {
                            LogUtils.logDebug("Alipay trade message", jsonRtn);

                            // 跳过 "resultStatus=" 之后的 "{"
                            int indexOfStatus = jsonRtn.indexOf("resultStatus=") + "resultStatus=".length() + 1;
                            int lastIndexOfStatus = jsonRtn.indexOf("};memo=");
                            tradeStatus = jsonRtn.substring(indexOfStatus, lastIndexOfStatus);
                            LogUtils.log("Alipay trade status", tradeStatus);

                            if (tradeStatus.equals("9000")) {
                                callback.callback(PayResultStatus.success, activity.getResources().getString(
                                        ResourceHelper.getStringId(activity, "bdp_passport_pay")));
                            } else if (tradeStatus.equals("8000")) {
                                // 8000 is reported as submit, not success, so the caller treats
                                // the order as still pending.
                                callback.callback(PayResultStatus.submit, activity.getResources().getString(
                                        ResourceHelper.getStringId(activity, "bdp_passport_pay_submit")));
                            } else if (tradeStatus.equals("6001")) {
                                // Takes the text between the first "{" after "memo=" and the next
                                // "}". If that parse throws, the result is still reported, with a
                                // null message.
                                String memo = null;
                                try {
                                    int startIdxOfMemo = jsonRtn.indexOf("memo=");
                                    int startIdxofMessage = jsonRtn.indexOf("{", startIdxOfMemo);
                                    memo = jsonRtn.substring(startIdxofMessage + 1,
                                            jsonRtn.indexOf("}", startIdxofMessage));
                                } catch (Exception e) {
                                    // memo 解析失败时以 null 回调
                                }
                                callback.callback(PayResultStatus.cancel, memo);
                            } else {
                                String memo = null;
                                try {
                                    int startIdxOfMemo = jsonRtn.indexOf("memo=");
                                    int startIdxofMessage = jsonRtn.indexOf("{", startIdxOfMemo);
                                    memo = jsonRtn.substring(startIdxofMessage + 1,
                                            jsonRtn.indexOf("}", startIdxofMessage));
                                } catch (Exception e) {
                                    // memo 解析失败时以 null 回调
                                }
                                callback.callback(PayResultStatus.fail, memo);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            // If the reply can't be parsed, for example because "};memo=" is
                            // missing, the result is reported as submit rather than fail, so the
                            // order stays open.
                            callback.callback(PayResultStatus.submit, null);
                        }
                        break;
                    }
                    // Posted by the pay thread when PayTask throws.
                    case 5:
                        callback.callback(PayResultStatus.fail, null);
                        break;
                    default:
                        callback.callback(PayResultStatus.submit, null);
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                // Reached only when the switch finishes without an exception, because the inner
                // catch returns first.
                super.handleMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    private Activity activity;
    private String orderInfo;
    private PayViewCallback<String> callback;

    /**
     * 构造函数.
     * 
     * @param activity
     *            活动实例
     * @param orderInfo
     *            订单信息
     * @param payCallback
     *            支付回调
     */
    private AlipayManager(Activity activity, String orderInfo, PayViewCallback<String> payCallback) {
        this.activity = activity;
        this.orderInfo = orderInfo;
        // The three fields are set only here. The handler and the pay thread both read them later.
        callback = payCallback;

    }

    /*
     * 调用支付接口
     */
    public static synchronized void pay(Activity activity, String orderInfo, PayViewCallback<String> payCallback) {

        // An empty order fails at once with a localized message and no manager is built. With a
        // null callback, it just returns.
        if (TextUtils.isEmpty(orderInfo)) {
            if (payCallback != null) {
                payCallback.callback(PayResultStatus.fail,
                        activity.getResources().getString(ResourceHelper.getStringId(activity, "bdp_null_orderinfo")));
            }
            return;
        }

        (new AlipayManager(activity, orderInfo, payCallback)).startPay();

    }

    /**
     * 支付接口.
     */
    private void startPay() {

        if (TextUtils.isEmpty(orderInfo)) {
            callback.callback(PayResultStatus.fail,
                    activity.getResources().getString(ResourceHelper.getStringId(activity, "bdp_null_orderinfo")));
            return;
        }

        // With no callback, nothing is shown and no payment is started.
        if (null == callback) {
            return;
        }

        callback.loadingShow(activity.getResources().getString(
                ResourceHelper.getStringId(activity, "bdp_payment_process_paying")));

        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                try {
                    PayTask alipay = new PayTask(activity);
                    // Blocks the worker thread until Alipay returns. That is why the result comes
                    // back through messageHandler and not from a return value.
                    String result = alipay.pay(orderInfo, true);

                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = result;
                    messageHandler.sendMessage(msg);
                } catch (Exception e) {
                    messageHandler.sendEmptyMessage(5);
                }
            }
        };

        // 在子线程中调用支付
        Thread payThread = new Thread(payRunnable);
        // The thread is not joined, so startPay returns at once. The static pay lock is released
        // before the payment finishes.
        payThread.start();
    }

    /**
     * Alipay account status check callback
     */
    public interface OnAlipayAccountCheck {
        public void onAccountStatus(boolean isReady);
    }

    /**
     * 在子线程中创建 PayTask 后回调账号状态 true.
     * 
     * @param activity
     *            相关联的activity
     * @param accountCheck
     *            运行结果回调函数
     */
    public static void checkAccount(final Activity activity, final OnAlipayAccountCheck accountCheck) {

        Runnable checkRunnable = new Runnable() {

            @Override
            public void run() {
                // The accountCheck callback below runs on this worker thread, not the caller's,
                // and always reports true.
                PayTask alipay = new PayTask(activity);

                if (null != accountCheck) {
                    accountCheck.onAccountStatus(true);
                }

            }
        };

        Thread checkThread = new Thread(checkRunnable);
        checkThread.start();
    }
}
