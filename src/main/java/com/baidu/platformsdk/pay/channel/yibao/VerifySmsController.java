/*
 * Owns one SMS verification-code dialog per activity and forwards send results to it. A show
 * method binds the current request and listeners to the dialog, then either clears it for a new
 * code or resumes a countdown that was saved earlier. The caller reports the outcome of each code
 * request through onSmsSent or onSmsFailed, and these only reach the dialog when the same request
 * object is still bound.
 */
package com.baidu.platformsdk.pay.channel.yibao;

import android.app.Activity;

import com.baidu.platformsdk.pay.channel.yibao.common.VerifyCodeRequestListener;
import com.baidu.platformsdk.pay.channel.yibao.common.VerifyCodeValidListener;
import com.baidu.platformsdk.pay.channel.yibao.common.VerifyCodeStoreListener;
import com.baidu.platformsdk.pay.coder.PayChannelResult;
import com.baidu.platformsdk.pay.model.PayModelUtils;

public class VerifySmsController {

    private Activity activity;

    /**
     * Created lazily on first show and reused afterwards, so input and timer state carry over
     * between shows until reset.
     */
    private VerifySmsVerifyCodeDialog dialog;

    public VerifySmsController(Activity activity) {
        this.activity = activity;
    }

    /**
     * Rebinds the request and listeners on every show, so callbacks from an earlier show are
     * replaced rather than kept.
     */
    private void ensureDialog(PayChannelResult request, VerifyCodeStoreListener storeListener,
                              VerifyCodeRequestListener requestListener) {
        if (dialog == null) {
            dialog = new VerifySmsVerifyCodeDialog(activity);
        }

        dialog.setCallbacks(request, storeListener, requestListener);
    }

    public void onSmsSent(PayChannelResult request) {
        PayModelUtils.showTip(activity,
                "bdp_paycenter_tips_verifycode_send_success");

        // Before any show method has created the dialog, only the tip appears.
        if (dialog != null) {
            dialog.resumeTimer(request);
        }
    }

    public void onSmsFailed(PayChannelResult request) {
        PayModelUtils.showTip(activity,
                "bdp_paycenter_tips_verifycode_send_fail");

        // A failed send stops the running countdown, so the get-code button does not keep counting
        // for a code that was never sent.
        pauseCountdown(request);
    }

    public void pauseCountdown(PayChannelResult request) {
        if (dialog != null) {
            dialog.pauseTimer(request);
        }
    }

    /**
     * Only re-shows an existing dialog; it does nothing before one of the show methods has been
     * called.
     */
    public void showDialog() {
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * 并非进入倒计时，需要重新获取验证码
     *
     * @param request           请求信息
     * @param storeListener     对话框关闭时触发该接口记录对话框验证码以及超时时间，参数分别为 请求信息，短信id，验证码超时时间（无单位）（通过 {@link VerifySmsVerifyCodeDialog#getInputCode()}
     *                          和 {@link VerifySmsVerifyCodeDialog#getCountdown()} 获取）, 当前的毫秒值
     * @param requestListener   请求验证码触发该接口，参数为 请求信息，请通过
     *                       {@link #onSmsSent(PayChannelResult)} 或
     *                       {@link #onSmsFailed(PayChannelResult)}
     *                       来响应请求是否正常发起。
     * @param validListener     验证短信验证码时触发该接口，参数为 请求信息 和 输入的验证码
     */
    public void showVerifyDialog(PayChannelResult request,
                                 VerifyCodeStoreListener storeListener,
                                 VerifyCodeRequestListener requestListener,
                                 VerifyCodeValidListener validListener) {
        ensureDialog(request, storeListener, requestListener);
        dialog.setValidListener(validListener);

        // Clearing first stops any old timer and sets the pending flag to false;
        // updatePendingState then sets it again only if the view has not been built.
        dialog.resetInput();
        dialog.updatePendingState();

        dialog.show();
    }

    /**
     * 直接进入倒计时，不立即请求验证码
     *
     * @param request         请求信息
     * @param storeListener   对话框关闭时触发该接口记录对话框验证码以及超时时间，参数分别为 请求信息，短信id，验证码超时时间（无单位）（通过 {@link VerifySmsVerifyCodeDialog#getInputCode()}
     *                        和 {@link VerifySmsVerifyCodeDialog#getCountdown()} 获取）, 当前的毫秒值
     * @param smsId           用户记录到UI上的短信id。
     * @param countdown       倒计时已计数的值，为 60 时不续接倒计时
     * @param requestListener 请求验证码触发该接口，参数为 请求信息，请通过
     *                     {@link #onSmsSent(PayChannelResult)} 或
     *                     {@link #onSmsFailed(PayChannelResult)}
     *                     来响应请求是否正常发起。
     * @param validListener   验证短信验证码时触发该接口，参数为 请求信息 和 输入的验证码
     */
    public void showVerifyDialogWithCountdown(PayChannelResult request,
                                              String smsId,
                                              int countdown,
                                              VerifyCodeStoreListener storeListener,
                                              VerifyCodeRequestListener requestListener,
                                              VerifyCodeValidListener validListener) {
        ensureDialog(request, storeListener, requestListener);
        dialog.setValidListener(validListener);

        // The saved SMS id and elapsed count are restored before showing, so the dialog opens with
        // the countdown already running.
        dialog.startCountdown(smsId, countdown);

        dialog.show();
    }

}
