/*
 * Creates and starts the pay flows the cashier asks for and passes their results back to it. Each
 * flow start builds a PayFlowChannel, fills its shared fields through fill, and runs startPay. It
 * runs at once, or only after the pay password check when the payment draws on the account.
 * Channel payments choose the flow class by the channel group's id. Voucher and Kudian merge
 * payments use no flow class and call the server directly. Flows report back through
 * onPayFinished, which ends the cashier's payment, or onPayNotified, which only passes the result
 * on.
 */
package com.baidu.platformsdk.pay.channel.flow;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.action.PaymentActions;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.pay.cashier.PaymodeViewControllerDispatcher;
import com.baidu.platformsdk.pay.cashier.verfiypwd.OnVerifyResultListener;
import com.baidu.platformsdk.pay.channel.PayChannel;
import com.baidu.platformsdk.pay.channel.PayChannelFilter;
import com.baidu.platformsdk.pay.channel.ali.AlipayPayFlow;
import com.baidu.platformsdk.pay.channel.baidubean.BaiduBeanPayFlow;
import com.baidu.platformsdk.pay.channel.kucoin91bean.Bean91PayFlow;
import com.baidu.platformsdk.pay.channel.kucoin91bean.KubiPayFlow;
import com.baidu.platformsdk.pay.channel.mo9.Mo9PayFlow;
import com.baidu.platformsdk.pay.channel.tencent.TencentWapPayFlow;
import com.baidu.platformsdk.pay.channel.voucher.VoucherPayFlow;
import com.baidu.platformsdk.pay.channel.weixin.WeixinWalletPayFlow;
import com.baidu.platformsdk.pay.channel.yibao.cashcard.CashCardPayFlow;
import com.baidu.platformsdk.pay.channel.yibao.creditcard.CreditCardPayFlow;
import com.baidu.platformsdk.pay.coder.BeanPayOrder;
import com.baidu.platformsdk.pay.model.ActivityParam;
import com.baidu.platformsdk.pay.model.MergePayChannel;
import com.baidu.platformsdk.pay.model.PayErrorChecker;
import com.baidu.platformsdk.pay.model.PayExtra;
import com.baidu.platformsdk.pay.model.PayModelUtils;
import com.baidu.platformsdk.pay.model.PayOrder;
import com.baidu.platformsdk.pay.result.PayResultStatus;
import com.baidu.platformsdk.utils.LogUtils;

/**
 * Starts the payments the cashier chooses and hands their results to it. Payments from the
 * account (Baidu beans, vouchers, Kudian) ask for the pay password first.
 */
public class PayFlowCenter
{
    /**
     * The cashier given at construction; startChannelPay and the result callbacks use it, while
     * the voucher, Kudian and bean starts use the dispatcher passed to them.
     */
    private final PaymodeViewControllerDispatcher cashier;

    public PayFlowCenter(PaymodeViewControllerDispatcher cashier)
    {
        this.cashier = cashier;
    }

    public void startVoucherPay(PaymodeViewControllerDispatcher dispatcher, PayOrder order, PayExtra extra,
            ActivityParam activityParam, ViewControllerManager manager)
    {
        // Whether the password is needed comes from the flow's own isBalancePay.
        PayFlowChannel flow = new VoucherPayFlow(dispatcher, VoucherPayFlow.TYPE_VOUCHER);
        fill(flow, order, null, extra, activityParam, manager);
        start(dispatcher, flow, flow.isBalancePay());
    }

    public void startKudianPay(PaymodeViewControllerDispatcher dispatcher, PayOrder order, PayExtra extra,
            ActivityParam activityParam, ViewControllerManager manager)
    {
        PayFlowChannel flow = new VoucherPayFlow(dispatcher, VoucherPayFlow.TYPE_KUDIAN);
        fill(flow, order, null, extra, activityParam, manager);
        start(dispatcher, flow, flow.isBalancePay());
    }

    /**
     * Pays the whole order from the Baidu bean balance.
     */
    public void startBeanPay(PaymodeViewControllerDispatcher dispatcher, PayOrder order, PayChannel beanChannel,
            PayExtra extra, ActivityParam activityParam, ViewControllerManager manager)
    {
        BaiduBeanPayFlow flow = new BaiduBeanPayFlow(dispatcher);
        fill(flow, order, beanChannel, extra, activityParam, manager);
        // Bean payments go through the password check whatever isBalancePay returns.
        start(dispatcher, flow, true);
    }

    /**
     * Pays the order with the voucher named in activityParam and the order's pay amount of Baidu
     * beans.
     */
    public void startVoucherMergePay(PaymodeViewControllerDispatcher dispatcher, PayOrder order,
            PayChannel beanChannel, PayExtra extra, ActivityParam activityParam, ViewControllerManager manager)
    {
        // Both merge starts run the same request; the promotion it pays with comes from
        // activityParam.
        startMergePay(dispatcher, order, beanChannel, extra, activityParam);
    }

    /**
     * Pays the order with the Kudian named in activityParam and the order's pay amount of Baidu
     * beans.
     */
    public void startKudianMergePay(PaymodeViewControllerDispatcher dispatcher, PayOrder order,
            PayChannel beanChannel, PayExtra extra, ActivityParam activityParam, ViewControllerManager manager)
    {
        startMergePay(dispatcher, order, beanChannel, extra, activityParam);
    }

    /**
     * Pays through a channel group: the whole order, or with hasMergeSelection only selectedAmount
     * (what the balance, voucher or Kudian chosen in the cashier leave). The group is remembered
     * as the one to offer first next time.
     */
    public void startChannelPay(PayOrder order, PayChannel channel, PayExtra extra, ActivityParam activityParam,
            boolean hasMergeSelection, MergePayChannel mergePayChannel, long selectedAmount,
            ViewControllerManager manager)
    {
        // Runs before the flow lookup, so it happens even for a group that no flow supports.
        PayChannelFilter.launchChannel(cashier.getContext(), channel);
        // Sets the part this channel pays. For example, a 1000-cent order with selectedAmount 700
        // left by the balance pays 700; without a merge selection it pays all 1000.
        order.setPayAmount(hasMergeSelection ? selectedAmount : order.getTotalAmount());
        PayFlowChannel flow = createChannelFlow(channel);
        if (flow == null)
        {
            PayModelUtils.showTip(cashier.getContext(), "bdp_paycenter_tips_channel_unsupported");
            return;
        }
        fill(flow, order, channel, extra, activityParam, manager);
        // Needs at least one entry: the flow pays through entry 0.
        flow.channelInfo = channel.getEntries().get(0);
        flow.mergePayChannel = mergePayChannel;
        start(cashier, flow, flow.isBalancePay());
    }

    /**
     * The flow that pays through the channel group, or null while the group has none.
     */
    private PayFlowChannel createChannelFlow(PayChannel channel)
    {
        String id = channel.getId();
        // Ids match ignoring case, so "alipay" picks AlipayPayFlow; an unknown id is logged and
        // gives null.
        if ("Bean91Pay".equalsIgnoreCase(id))
        {
            return new Bean91PayFlow();
        }
        if ("KubiPay".equalsIgnoreCase(id))
        {
            return new KubiPayFlow();
        }
        if ("Mo9Pay".equalsIgnoreCase(id))
        {
            return new Mo9PayFlow();
        }
        if ("TencentPay".equalsIgnoreCase(id))
        {
            return new TencentWapPayFlow();
        }
        if ("WeixinWallet".equalsIgnoreCase(id))
        {
            return new WeixinWalletPayFlow();
        }
        if ("QuickPay".equalsIgnoreCase(id))
        {
            return new CreditCardPayFlow();
        }
        if ("YiBaoCashCardPay".equalsIgnoreCase(id))
        {
            return new CashCardPayFlow();
        }
        if ("AliPay".equalsIgnoreCase(id))
        {
            return new AlipayPayFlow();
        }
        LogUtils.logWithClass(getClass(), "no pay flow for channel " + id);
        return null;
    }

    /**
     * The cashier the flows pay for.
     */
    public PaymodeViewControllerDispatcher getDispatcher()
    {
        return cashier;
    }

    /**
     * channelId goes only into the log; the cashier gets the status, message and order id.
     */
    void onPayFinished(PayResultStatus status, String message, String orderId, String channelId)
    {
        LogUtils.logWithClass(getClass(), "pay " + status + " channel " + channelId + " order " + orderId);
        cashier.finishPay(status, message, orderId);
    }

    /**
     * Unlike onPayFinished, this passes no order id and calls notifyPayResult instead of
     * finishPay.
     */
    void onPayNotified(PayResultStatus status, String message, String channelId)
    {
        LogUtils.logWithClass(getClass(), "pay " + status + " channel " + channelId + " shown");
        cashier.notifyPayResult(status, message);
    }

    private void fill(PayFlowChannel flow, PayOrder order, PayChannel channel, PayExtra extra,
            ActivityParam activityParam, ViewControllerManager manager)
    {
        // Sets the fields a flow reads before startPay; channelInfo and mergePayChannel are set
        // only by startChannelPay.
        flow.viewControllerManager = manager;
        flow.payOrder = order;
        flow.payChannel = channel;
        flow.payExtra = extra;
        flow.activityParam = activityParam;
        flow.flowCenter = this;
    }

    private void start(PaymodeViewControllerDispatcher dispatcher, final PayFlowChannel flow, boolean needPassword)
    {
        Runnable pay = new Runnable()
        {
            @Override
            public void run()
            {
                flow.startPay();
            }
        };
        if (needPassword)
        {
            runAfterPassword(dispatcher, pay);
        }
        else
        {
            pay.run();
        }
    }

    /**
     * Runs the payment once the pay password is verified (at once when it already was).
     */
    private void runAfterPassword(PaymodeViewControllerDispatcher dispatcher, final Runnable pay)
    {
        // A true return means no check is needed now, so pay runs at once below. Otherwise the
        // listener runs pay after a successful check, and a failed check starts nothing.
        boolean verified = dispatcher.verifyPayPassword(new OnVerifyResultListener()
        {
            @Override
            public void onVerifyResult(boolean success)
            {
                if (success)
                {
                    pay.run();
                }
            }
        });
        if (verified)
        {
            pay.run();
        }
    }

    /**
     * Sends one request that pays with the promotion in activityParam plus Baidu beans through the
     * bean group's first entry, and only after the password check.
     */
    private void startMergePay(final PaymodeViewControllerDispatcher dispatcher, final PayOrder order,
            final PayChannel beanChannel, final PayExtra extra, final ActivityParam activityParam)
    {
        Runnable pay = new Runnable()
        {
            @Override
            public void run()
            {
                dispatcher.showLoading();
                PayModelUtils.logPayParams(getClass(), order);
                if (!PaymentActions.payWithVoucherAndKudianMerge(dispatcher.getContext(),
                        beanChannel.getEntries().get(0), order, extra, activityParam, new ICallback<BeanPayOrder>()
                        {
                            @Override
                            public void onCallback(int resultCode, String message, BeanPayOrder data)
                            {
                                dispatcher.hideLoading();
                                if (resultCode == 0)
                                {
                                    // Success reports the returned order id, or an empty one when
                                    // no data came back; channelId is null for these payments.
                                    onPayFinished(PayResultStatus.success, message, data != null ? data.getOrderId()
                                            : "", null);
                                }
                                else if (PayErrorChecker.isBusinessError(resultCode))
                                {
                                    // A business error ends the payment as failed, without an
                                    // order id.
                                    onPayFinished(PayResultStatus.fail, message, "", null);
                                }
                                else
                                {
                                    // Other errors only show a tip and leave the cashier's payment
                                    // open.
                                    PayModelUtils.showPayFailure(dispatcher.getContext());
                                }
                            }
                        }))
                {
                    // A false return means the request did not start, so the loading is hidden and
                    // a start-failure tip is shown.
                    dispatcher.hideLoading();
                    PayModelUtils.showStartFailure(dispatcher.getContext());
                }
            }
        };
        runAfterPassword(dispatcher, pay);
    }
}
