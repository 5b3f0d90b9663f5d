/*
 * Static entry points for the pay SDK: account and balance queries, pay-password actions, order
 * history, and the pay, merge-pay, card and bound-channel payment steps. Nearly every method reads
 * the login user from the BDPlatformPassportContext singleton and returns false without sending
 * anything when there is none or it is pay-restricted. Otherwise it builds a request from a
 * factory, often with the singleton's access token, fills in optional activity, extra and
 * merge-channel data, and hands it to ProtocolClient.getInstance().send with the caller's
 * callback. Several methods overwrite the caller's PayOrder pay amount with its total first.
 * PayChannelResult, delivered by the channel-order and card-info methods, is the input that the
 * confirm and detail methods take.
 */
package com.baidu.platformsdk.action;

import android.content.Context;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.UICallback;
import com.baidu.platformsdk.account.BDPlatformPassportContext;
import com.baidu.platformsdk.account.BasicConfigLoader;
import com.baidu.platformsdk.account.coder.LoginUser;
import com.baidu.platformsdk.pay.channel.ChannelEntry;
import com.baidu.platformsdk.pay.channel.gamecard.GameCardChannel;
import com.baidu.platformsdk.pay.channel.mobilecard.MobileCardChannel;
import com.baidu.platformsdk.pay.channel.qqwallet.QqWalletRequest;
import com.baidu.platformsdk.pay.channel.qqwallet.QqWalletResult;
import com.baidu.platformsdk.pay.channel.weixin.WeixinRequest;
import com.baidu.platformsdk.pay.channel.weixin.WeixinResult;
import com.baidu.platformsdk.pay.coder.ActivityItem;
import com.baidu.platformsdk.pay.coder.ActivityListCoder;
import com.baidu.platformsdk.pay.coder.AccountInfoResult;
import com.baidu.platformsdk.pay.coder.BalancePayRequest;
import com.baidu.platformsdk.pay.coder.BalancePayResult;
import com.baidu.platformsdk.pay.coder.BalanceRequestFactory;
import com.baidu.platformsdk.pay.coder.BaiduBeanBalance;
import com.baidu.platformsdk.pay.coder.BaiduBeanOrderPage;
import com.baidu.platformsdk.pay.coder.BaiduBeanOrderRequest;
import com.baidu.platformsdk.pay.coder.BeanPayCoder;
import com.baidu.platformsdk.pay.coder.BeanPayOrder;
import com.baidu.platformsdk.pay.coder.Bean91Balance;
import com.baidu.platformsdk.pay.coder.CardPayRequest;
import com.baidu.platformsdk.pay.coder.CardPayResult;
import com.baidu.platformsdk.pay.coder.ChannelOrderRequest;
import com.baidu.platformsdk.pay.coder.ConsumeOrderListCoder;
import com.baidu.platformsdk.pay.coder.ConsumeOrderPage;
import com.baidu.platformsdk.pay.coder.GameCardRequest;
import com.baidu.platformsdk.pay.coder.JumpUrlCoder;
import com.baidu.platformsdk.pay.coder.JumpUrlResult;
import com.baidu.platformsdk.pay.coder.MergePayBaiduBeanRequest;
import com.baidu.platformsdk.pay.coder.MergePayBaiduBeanResult;
import com.baidu.platformsdk.pay.coder.MergePayChargeRequest;
import com.baidu.platformsdk.pay.coder.MergePayChargeResult;
import com.baidu.platformsdk.pay.coder.MergePayKudianRequest;
import com.baidu.platformsdk.pay.coder.MergePayKudianResult;
import com.baidu.platformsdk.pay.coder.MergePayThirdRequest;
import com.baidu.platformsdk.pay.coder.MergePayThirdResult;
import com.baidu.platformsdk.pay.coder.MergePayVoucherRequest;
import com.baidu.platformsdk.pay.coder.MergePayVoucherResult;
import com.baidu.platformsdk.pay.coder.MobileCardRequest;
import com.baidu.platformsdk.pay.coder.PasswordCoder;
import com.baidu.platformsdk.pay.coder.PayChannelItem;
import com.baidu.platformsdk.pay.coder.PayChannelListRequest;
import com.baidu.platformsdk.pay.coder.PayChannelResult;
import com.baidu.platformsdk.pay.coder.PayChannelUnbindRequest;
import com.baidu.platformsdk.pay.coder.PayLimitRequest;
import com.baidu.platformsdk.pay.coder.PayLimitResult;
import com.baidu.platformsdk.pay.coder.PaymentConfirmRequest;
import com.baidu.platformsdk.pay.coder.PaymentDetailRequest;
import com.baidu.platformsdk.pay.coder.PrepaidCardRequest;
import com.baidu.platformsdk.pay.coder.PrepaidCardResult;
import com.baidu.platformsdk.pay.coder.UserCenterRequest;
import com.baidu.platformsdk.pay.coder.UserCenterResult;
import com.baidu.platformsdk.pay.model.AccountBalance;
import com.baidu.platformsdk.pay.model.ActivityParam;
import com.baidu.platformsdk.pay.model.MergePayChannel;
import com.baidu.platformsdk.pay.model.PayExtra;
import com.baidu.platformsdk.pay.model.PayOrder;
import com.baidu.platformsdk.pay.model.PayUser;
import com.baidu.platformsdk.protocol.ProtocolClient;

import java.util.List;

/**
 * Holds no state of its own. Everything it needs comes from the two singletons,
 * BDPlatformPassportContext for the user and token and ProtocolClient for sending, so calls can be
 * made in any order from anywhere a Context is available.
 */
public class PaymentActions {

    /**
     * Public constant with the value 360101, kept here for callers to compare against.
     */
    public static final int PRIMARY_CODE = 360101;

    /**
     * Defined as PRIMARY_CODE, so both constants hold 360101 and a check against either one
     * matches the same value.
     */
    public static final int SECONDARY_CODE = PRIMARY_CODE;

    /**
     * Private constructor, so the class cannot be instantiated and is reached only through its
     * static methods.
     */
    private PaymentActions() {
    }

    /**
     * Builds a PayUser from the current login, or returns null. The null means either nobody is
     * logged in or the login is pay-restricted, and callers cannot tell which.
     */
    public static PayUser getCurrentPayUser(Context context) {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        // Both cases give the same result, so a logged-in but restricted user looks the same as no
        // user to the caller.
        if (loginUser == null || loginUser.isPayRestricted()) {
            return null;
        }
        return PayUser.fromLoginUser(loginUser);
    }

    /**
     * Starts loading the pay-password retrieval address for the given type through
     * BasicConfigLoader. Unlike most methods here it checks no login and returns nothing, so the
     * callback is the only sign of the outcome.
     */
    public static void requestPayPasswordRetrieval(Context context, int type, ICallback<String> callback) {
        // The loader receives the application context rather than the context passed in, so what
        // it gets outlives a short-lived caller such as an Activity.
        new BasicConfigLoader().getRetrievePayPasswordUrl(context.getApplicationContext(), type,
                UICallback.wrap(callback));
    }

    /**
     * Loads the announcement list through a new BasicConfigLoader, with no login check. The list
     * reaches the callback wrapped by UICallback.wrap.
     */
    public static void queryAnnouncements(Context context, ICallback<List<ActivityItem>> callback) {
        new BasicConfigLoader().getAnnouncementList(context.getApplicationContext(), UICallback.wrap(callback));
    }

    /**
     * Sends the request built by ActivityListCoder.newActivityListInstance and reports through an
     * ICallback typed for AccountInfoResult. A false return means nothing was sent and the
     * callback will never be invoked, so callers must handle false themselves.
     */
    public static boolean queryAccountInfo(Context context, ICallback<AccountInfoResult> callback) {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        // The first of the two guard checks every login-dependent method repeats. With no login
        // there is no token to send, so the method stops here.
        if (loginUser == null) {
            return false;
        }
        // A restricted login also stops the method, with the same false result as no login.
        if (loginUser.isPayRestricted()) {
            return false;
        }

        // The access token is read from the passport singleton at call time, not from the
        // LoginUser checked above, so the request carries whatever token the context holds now.
        ActivityListCoder request = ActivityListCoder.newActivityListInstance(context, BDPlatformPassportContext.getInstance()
                .getAccessToken());
        // The callback is wrapped with UICallback.wrap before ProtocolClient gets it, so results
        // reach the caller through that wrapper.
        ProtocolClient.getInstance().send(request, UICallback.wrap(callback));
        // True only means the request was handed to ProtocolClient. Success or failure of the
        // query itself arrives later through the callback.
        return true;
    }

    public static boolean queryUserCenterInfo(Context context, ICallback<UserCenterResult> callback) {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }

        UserCenterRequest request = UserCenterRequest.create(context, BDPlatformPassportContext.getInstance()
                .getAccessToken());
        ProtocolClient.getInstance().send(request, UICallback.wrap(callback));
        return true;
    }

    /**
     * Queries the Baidu bean balance for beanCode. beanCode is passed unchanged to
     * BalanceRequestFactory.newBaiduBeanInstance along with the current token.
     */
    public static boolean queryBaiduBeanBalance(Context context, long beanCode, ICallback<BaiduBeanBalance> callback) {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }

        BalanceRequestFactory request = BalanceRequestFactory.newBaiduBeanInstance(context,
                BDPlatformPassportContext.getInstance().getAccessToken(), beanCode);
        // The factory request delivers an untyped Object, so an ICallback<Object> adapter sits
        // between ProtocolClient and the typed callback.
        ProtocolClient.getInstance().send(request, new ICallback<Object>() {

            @Override
            public void onCallback(int errorCode, String message, Object data) {
                // The data is cast to BaiduBeanBalance before forwarding. A null passes through as
                // null, and any other type would throw ClassCastException here. A new UICallback
                // wrapper is made on each invocation rather than once up front.
                UICallback.wrap(callback).onCallback(errorCode, message, (BaiduBeanBalance) data);
            }
        });
        return true;
    }

    /**
     * The three pay password methods differ only in which PasswordCoder factory builds the
     * request. The value is forwarded unchanged, and success is reported with a Void result.
     */
    public static boolean setPayPassword(Context context, String value, ICallback<Void> callback) {
        // The login guard matches the other methods, so false again means no request was sent and
        // no callback will come.
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }

        PasswordCoder request = PasswordCoder.newSetPasswordInstance(context,
                BDPlatformPassportContext.getInstance().getAccessToken(), value);
        // The value goes to PasswordCoder as given. This method does no length or format check, so
        // any such rule rests with the coder or the server.
        ProtocolClient.getInstance().send(request, UICallback.wrap(callback));
        return true;
    }

    /**
     * Same guard and flow as setPayPassword, using PasswordCoder.newModifyPasswordInstance.
     */
    public static boolean modifyPayPassword(Context context, String value, ICallback<Void> callback) {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }

        // Only the factory method differs from setPayPassword.
        PasswordCoder request = PasswordCoder.newModifyPasswordInstance(context,
                BDPlatformPassportContext.getInstance().getAccessToken(), value);
        // Wrapped and sent exactly like the set variant, with the result reported as Void.
        ProtocolClient.getInstance().send(request, UICallback.wrap(callback));
        return true;
    }

    /**
     * Same guard and flow as setPayPassword, using PasswordCoder.newVerifyPasswordInstance.
     */
    public static boolean verifyPayPassword(Context context, String value, ICallback<Void> callback) {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }

        PasswordCoder request = PasswordCoder.newVerifyPasswordInstance(context,
                BDPlatformPassportContext.getInstance().getAccessToken(), value);
        // Same send path as the other password methods. Only the server's answer through the
        // callback says whether the password matched.
        ProtocolClient.getInstance().send(request, UICallback.wrap(callback));
        return true;
    }

    /**
     * Queries the Kubi balance with the same guard, token and adapter pattern as
     * queryBaiduBeanBalance. The only differences are the newKubiInstance factory and the
     * AccountBalance result type.
     */
    public static boolean queryKubiBalance(Context context, long beanCode, ICallback<AccountBalance> callback) {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }

        BalanceRequestFactory request = BalanceRequestFactory.newKubiInstance(context,
                BDPlatformPassportContext.getInstance().getAccessToken(), beanCode);
        ProtocolClient.getInstance().send(request, new ICallback<Object>() {

            @Override
            public void onCallback(int errorCode, String message, Object data) {
                // Same cast-and-forward as the Baidu bean balance adapter, here to AccountBalance.
                // Data of another type would throw ClassCastException.
                UICallback.wrap(callback).onCallback(errorCode, message, (AccountBalance) data);
            }
        });
        return true;
    }

    /**
     * Queries the 91 bean balance through newBean91Instance. It follows the same guard, token and
     * adapter flow as the other two balance queries.
     */
    public static boolean queryBean91Balance(Context context, long beanCode, ICallback<Bean91Balance> callback) {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }

        BalanceRequestFactory request = BalanceRequestFactory.newBean91Instance(context,
                BDPlatformPassportContext.getInstance().getAccessToken(), beanCode);
        ProtocolClient.getInstance().send(request, new ICallback<Object>() {

            @Override
            public void onCallback(int errorCode, String message, Object data) {
                // The untyped result is cast to Bean91Balance and forwarded through a fresh
                // UICallback wrapper.
                UICallback.wrap(callback).onCallback(errorCode, message, (Bean91Balance) data);
            }
        });
        return true;
    }

    /**
     * Pays the whole order in Baidu beans. The caller's PayOrder is changed before the request is
     * built, and activity and extra data are attached afterwards.
     */
    public static boolean payWithBaiduBean(Context context, ChannelEntry<?> channelEntry,
            PayOrder payOrder, PayExtra extra, ActivityParam activityParam,
            ICallback<BeanPayOrder> callback) {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }

        // Overwrites any amount the caller set with the total, on the caller's own object, so the
        // change stays visible after the call. For example, a total of 100 with a pay amount of 40
        // leaves both at 100 before the factory reads the order.
        payOrder.setPayAmount(payOrder.getTotalAmount());
        // Built from the order after the amount reset, so the full-pay request sees payAmount
        // equal to totalAmount.
        BeanPayCoder request = BeanPayCoder.newBaiduBeanInFullPayInstance(context, channelEntry, payOrder);
        // Activity and callback extra are set on the request before it is sent, so they go out as
        // part of the same send. A null here is simply passed to the setter.
        request.setActivityParameter(activityParam);
        request.setCallbackExtra(extra);
        ProtocolClient.getInstance().send(request, UICallback.wrap(callback));
        return true;
    }

    /**
     * The combined voucher-plus-Kudian bean payment. Unlike the full-pay bean methods, it does not
     * reset the pay amount, so whatever split the caller put in payOrder is what the factory
     * receives.
     */
    public static boolean payWithVoucherAndKudianMerge(Context context, ChannelEntry<?> channelEntry,
            PayOrder payOrder, PayExtra extra, ActivityParam activityParam,
            ICallback<BeanPayOrder> callback) {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }

        BeanPayCoder request = BeanPayCoder.newBaiduBeanVoucherAndKudianMergePayInstance(context,
                channelEntry,
                payOrder);
        request.setActivityParameter(activityParam);
        request.setCallbackExtra(extra);
        ProtocolClient.getInstance().send(request, UICallback.wrap(callback));
        return true;
    }

    /**
     * Full payment in 91 beans. It follows the same steps as payWithBaiduBean, including
     * overwriting the pay amount with the total, with new91BeanPayInstance as the only difference.
     */
    public static boolean payWith91Bean(Context context, ChannelEntry<?> channelEntry,
            PayOrder payOrder, PayExtra extra, ActivityParam activityParam,
            ICallback<BeanPayOrder> callback) {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }

        // Forces payAmount to totalAmount on the caller's PayOrder, as the other full-pay methods
        // do.
        payOrder.setPayAmount(payOrder.getTotalAmount());
        BeanPayCoder request = BeanPayCoder.new91BeanPayInstance(context, channelEntry, payOrder);
        request.setActivityParameter(activityParam);
        request.setCallbackExtra(extra);
        ProtocolClient.getInstance().send(request, UICallback.wrap(callback));
        return true;
    }

    /**
     * Full payment in Kubi, with the same amount reset, activity and extra handling, and the
     * newKubiPayInstance factory.
     */
    public static boolean payWithKubi(Context context, ChannelEntry<?> channelEntry,
            PayOrder payOrder, PayExtra extra, ActivityParam activityParam,
            ICallback<BeanPayOrder> callback) {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }

        payOrder.setPayAmount(payOrder.getTotalAmount());
        BeanPayCoder request = BeanPayCoder.newKubiPayInstance(context, channelEntry, payOrder);
        request.setActivityParameter(activityParam);
        request.setCallbackExtra(extra);
        ProtocolClient.getInstance().send(request, UICallback.wrap(callback));
        return true;
    }

    /**
     * Merge-pay with Baidu beans. The order is passed as the caller prepared it, with no amount
     * reset, and the MergePayChannel is attached as a third setting after activity and extra.
     */
    public static boolean mergePayBaiduBean(Context context, ChannelEntry<?> channelEntry,
            MergePayChannel mergePayChannel, PayExtra extra,
            ActivityParam activityParam, PayOrder payOrder,
            ICallback<MergePayBaiduBeanResult> callback) {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }
        MergePayBaiduBeanRequest request = MergePayBaiduBeanRequest.create(context, channelEntry, payOrder);
        request.setActivityParameter(activityParam);
        request.setCallbackExtra(extra);
        // Every merge and channel request gets the merge channel set before send. That is how the
        // request carries the merge-channel choice, since the factory call does not take it.
        request.setMergePayChannel(mergePayChannel);
        ProtocolClient.getInstance().send(request, UICallback.wrap(callback));
        return true;
    }

    /**
     * Merge-pay through Kudian. It has the same guard, setters and send as mergePayBaiduBean and
     * returns a MergePayKudianResult.
     */
    public static boolean mergePayKudian(Context context, ChannelEntry<?> channelEntry,
            MergePayChannel mergePayChannel, PayExtra extra,
            ActivityParam activityParam, PayOrder payOrder,
            ICallback<MergePayKudianResult> callback) {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }
        MergePayKudianRequest request = MergePayKudianRequest.create(context, channelEntry, payOrder);
        request.setActivityParameter(activityParam);
        request.setCallbackExtra(extra);
        request.setMergePayChannel(mergePayChannel);
        ProtocolClient.getInstance().send(request, UICallback.wrap(callback));
        return true;
    }

    /**
     * Merge-pay with vouchers, built by MergePayVoucherRequest.create and completed with the same
     * three setters.
     */
    public static boolean mergePayVoucher(Context context, ChannelEntry<?> channelEntry,
            MergePayChannel mergePayChannel, PayExtra extra,
            ActivityParam activityParam, PayOrder payOrder,
            ICallback<MergePayVoucherResult> callback) {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }
        MergePayVoucherRequest request = MergePayVoucherRequest.create(context, channelEntry, payOrder);
        request.setActivityParameter(activityParam);
        request.setCallbackExtra(extra);
        request.setMergePayChannel(mergePayChannel);
        ProtocolClient.getInstance().send(request, UICallback.wrap(callback));
        return true;
    }

    /**
     * The card merge-pay path builds its request with JumpUrlCoder.newJumpUrlInstance, and the
     * callback receives a JumpUrlResult rather than a merge-pay result type.
     */
    public static boolean mergePayCard(Context context, ChannelEntry<?> channelEntry,
            MergePayChannel mergePayChannel, PayExtra extra,
            ActivityParam activityParam, PayOrder payOrder,
            ICallback<JumpUrlResult> callback) {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }

        JumpUrlCoder request = JumpUrlCoder.newJumpUrlInstance(context, channelEntry, payOrder);
        request.setActivityParameter(activityParam);
        request.setCallbackExtra(extra);
        request.setMergePayChannel(mergePayChannel);
        ProtocolClient.getInstance().send(request, UICallback.wrap(callback));
        return true;
    }

    /**
     * Merge-pay through a third-party channel. It follows the same steps as the other merge
     * methods with MergePayThirdRequest.
     */
    public static boolean mergePayThird(Context context, ChannelEntry<?> channelEntry,
            MergePayChannel mergePayChannel, PayExtra extra,
            ActivityParam activityParam, PayOrder payOrder,
            ICallback<MergePayThirdResult> callback) {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }
        MergePayThirdRequest request = MergePayThirdRequest.create(context, channelEntry, payOrder);
        request.setActivityParameter(activityParam);
        request.setCallbackExtra(extra);
        request.setMergePayChannel(mergePayChannel);
        ProtocolClient.getInstance().send(request, UICallback.wrap(callback));
        return true;
    }

    /**
     * Merge-pay by charge, using MergePayChargeRequest and returning MergePayChargeResult.
     */
    public static boolean mergePayCharge(Context context, ChannelEntry<?> channelEntry,
            MergePayChannel mergePayChannel, PayExtra extra,
            ActivityParam activityParam, PayOrder payOrder,
            ICallback<MergePayChargeResult> callback) {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }
        MergePayChargeRequest request = MergePayChargeRequest.create(context, channelEntry, payOrder);
        request.setActivityParameter(activityParam);
        request.setCallbackExtra(extra);
        request.setMergePayChannel(mergePayChannel);
        ProtocolClient.getInstance().send(request, UICallback.wrap(callback));
        return true;
    }

    /**
     * Prepaid-card merge-pay. The request comes from PrepaidCardRequest.create and the result is a
     * PrepaidCardResult.
     */
    public static boolean mergePayPrepaid(Context context, ChannelEntry<?> channelEntry,
            MergePayChannel mergePayChannel, PayExtra extra,
            ActivityParam activityParam, PayOrder payOrder,
            ICallback<PrepaidCardResult> callback) {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }
        PrepaidCardRequest request = PrepaidCardRequest.create(context, channelEntry, payOrder);
        request.setActivityParameter(activityParam);
        request.setCallbackExtra(extra);
        request.setMergePayChannel(mergePayChannel);
        ProtocolClient.getInstance().send(request, UICallback.wrap(callback));
        return true;
    }

    /**
     * QQ Wallet payment. It takes the same inputs and does the same setter sequence as the
     * merge-pay methods, with the request from QqWalletRequest.create.
     */
    public static boolean payWithQqWallet(Context context, ChannelEntry<?> channelEntry,
            MergePayChannel mergePayChannel, PayExtra extra,
            ActivityParam activityParam, PayOrder payOrder,
            ICallback<QqWalletResult> callback) {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }
        QqWalletRequest request = QqWalletRequest.create(context, channelEntry, payOrder);
        request.setActivityParameter(activityParam);
        request.setCallbackExtra(extra);
        request.setMergePayChannel(mergePayChannel);
        ProtocolClient.getInstance().send(request, UICallback.wrap(callback));
        return true;
    }

    /**
     * The Weixin request also takes the pay plugin's SDK version, the plugin's version and WeChat's
     * version. These go to the factory unchanged, in that order.
     */
    public static boolean payWithWeixin(Context context, ChannelEntry<?> channelEntry,
            MergePayChannel mergePayChannel, PayExtra extra,
            ActivityParam activityParam, PayOrder payOrder,
            String sdkVersion, String pluginVersion, String weixinVersion,
            ICallback<WeixinResult> callback) {
        // Guarded the same way as the other payment methods. The three version strings reach the
        // factory only after both checks pass.
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }
        // Unlike the other channel factories, this one takes the three version strings after
        // payOrder.
        WeixinRequest request = WeixinRequest.create(context, channelEntry, payOrder, sdkVersion, pluginVersion,
                weixinVersion);
        request.setActivityParameter(activityParam);
        request.setCallbackExtra(extra);
        request.setMergePayChannel(mergePayChannel);
        ProtocolClient.getInstance().send(request, UICallback.wrap(callback));
        return true;
    }

    /**
     * Fetches one page of Baidu bean orders filtered by status and type. Both filters go to the
     * request factory unchanged.
     */
    public static boolean queryBaiduBeanOrders(Context context,
            String orderStatus,
            String orderType,
            int pageIndex,
            int pageSize,
            ICallback<BaiduBeanOrderPage> callback) {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }

        // The page index and size are turned into decimal strings with + "", so 2 becomes "2" and
        // a negative size such as -1 becomes "-1". This method does no range check.
        BaiduBeanOrderRequest request = BaiduBeanOrderRequest.create(
                context,
                BDPlatformPassportContext.getInstance().getAccessToken(),
                orderStatus,
                orderType,
                pageIndex + "",
                pageSize + "");

        // The callback goes to ProtocolClient as given, without UICallback.wrap, so it is invoked
        // however ProtocolClient itself delivers results.
        ProtocolClient.getInstance().send(request, callback);
        return true;
    }

    /**
     * Fetches consumption orders for an order code and time period, paged by offset and limit.
     */
    public static boolean queryConsumeOrders(Context context,
            String orderCode,
            String timePeriod,
            int offset,
            int limit,
            ICallback<ConsumeOrderPage> callback) {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }

        // The factory receives limit before offset, the reverse of this method's parameter order.
        // For offset 20 and limit 10, the call is (..., 10, 20).
        ConsumeOrderListCoder request = ConsumeOrderListCoder.newOrderListInstance(
                context,
                BDPlatformPassportContext.getInstance().getAccessToken(),
                orderCode,
                timePeriod,
                limit,
                offset);

        // Like queryBaiduBeanOrders, this passes the callback without UICallback.wrap.
        ProtocolClient.getInstance().send(request, callback);
        return true;

    }

    /**
     * Queries the pay limit for productCode with the current token. The code is passed unchanged
     * to PayLimitRequest.create.
     */
    public static boolean queryPayLimit(Context context, String productCode, ICallback<PayLimitResult> callback) {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }

        PayLimitRequest request = PayLimitRequest.create(context,
                BDPlatformPassportContext.getInstance().getAccessToken(),
                productCode);
        ProtocolClient.getInstance().send(request, UICallback.wrap(callback));
        return true;
    }

    /**
     * Same as queryPayLimit except for the createDetail factory. The result type is the same.
     */
    public static boolean queryPayLimitDetail(Context context, String productCode, ICallback<PayLimitResult> callback) {
        // Same guard as queryPayLimit. The detail variant is still reported as a PayLimitResult.
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }

        PayLimitRequest request = PayLimitRequest.createDetail(context,
                BDPlatformPassportContext.getInstance().getAccessToken(),
                productCode);
        ProtocolClient.getInstance().send(request, UICallback.wrap(callback));
        return true;
    }

    /**
     * Lists the pay channels for a channel entry. The PayChannelItem values it returns are the
     * type that payWithChannelOrder and unbindPayChannel take.
     */
    public static boolean queryPayChannels(Context context, ChannelEntry<?> channelEntry,
            ICallback<List<PayChannelItem>> listener) {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }

        // The token is the last factory argument here, after the context and channel entry.
        PayChannelListRequest request = PayChannelListRequest.create(context, channelEntry,
                BDPlatformPassportContext.getInstance().getAccessToken());
        ProtocolClient.getInstance().send(request, UICallback.wrap(listener));
        return true;
    }

    /**
     * Places an order through a chosen PayChannelItem. The PayChannelResult it returns is what
     * confirmPayment and submitPaymentDetail take as channelOrder.
     */
    public static boolean payWithChannelOrder(Context context, ChannelEntry<?> channelEntry,
            PayChannelItem payChannelItem, MergePayChannel mergePayChannel,
            PayExtra extra, ActivityParam activityParam, PayOrder payOrder,
            ICallback<PayChannelResult> listener) {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }

        // The channel item comes before channelEntry in this factory. Swapping those two arguments
        // in a change would not compile, since their types differ.
        ChannelOrderRequest request = ChannelOrderRequest.create(context, payChannelItem, channelEntry, payOrder);
        request.setActivityParameter(activityParam);
        request.setCallbackExtra(extra);
        request.setMergePayChannel(mergePayChannel);
        ProtocolClient.getInstance().send(request, UICallback.wrap(listener));
        return true;
    }

    /**
     * Pays with card details. payType, cardType, cardPass and cardMoney are all strings, so their
     * order matters and is not checked by the compiler.
     */
    public static boolean payWithCardInfo(Context context, ChannelEntry<?> channelEntry,
            String payType, String cardType, String cardPass, String cardMoney,
            MergePayChannel mergePayChannel,
            PayExtra extra, ActivityParam activityParam, PayOrder payOrder,
            ICallback<PayChannelResult> listener) {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }

        // The four card strings go to the factory in the same order as the parameters, before
        // channelEntry and payOrder.
        CardPayRequest request = CardPayRequest.create(context, payType, cardType, cardPass, cardMoney, channelEntry,
                payOrder);
        request.setActivityParameter(activityParam);
        request.setCallbackExtra(extra);
        request.setMergePayChannel(mergePayChannel);
        ProtocolClient.getInstance().send(request, UICallback.wrap(listener));
        return true;
    }

    /**
     * Confirms an order made through a channel, sending the channelOrder together with
     * channelEntry and the current token.
     */
    public static boolean confirmPayment(Context context, PayChannelResult channelOrder,
            ChannelEntry<?> channelEntry, PayOrder payOrder,
            ICallback<Void> listener) {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }

        PaymentConfirmRequest request = PaymentConfirmRequest.create(context,
                channelEntry,
                channelOrder,
                BDPlatformPassportContext.getInstance().getAccessToken());
        ProtocolClient.getInstance().send(request, UICallback.wrap(listener));
        return true;
    }

    /**
     * Sends the details for a channel order, including the SMS password typed by the user. The
     * request also gets the activity, extra and merge-channel settings before it is sent.
     */
    public static boolean submitPaymentDetail(Context context, ChannelEntry<?> channelEntry,
            MergePayChannel mergePayChannel, PayChannelResult channelOrder,
            String smsPassword, PayExtra extra, ActivityParam activityParam, PayOrder payOrder,
            ICallback<Void> callback) {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }

        // The token is read from the passport context between channelOrder and smsPassword in the
        // factory's argument list.
        PaymentDetailRequest request = PaymentDetailRequest.create(context, channelEntry,
                payOrder, channelOrder,
                BDPlatformPassportContext.getInstance().getAccessToken(), smsPassword);
        request.setActivityParameter(activityParam);
        request.setCallbackExtra(extra);
        request.setMergePayChannel(mergePayChannel);
        ProtocolClient.getInstance().send(request, UICallback.wrap(callback));
        return true;
    }

    /**
     * Unbinds a pay channel item from the user, using the channel entry and the current token.
     */
    public static boolean unbindPayChannel(Context context, ChannelEntry<?> channelEntry,
            PayChannelItem paymentChannel, ICallback<Void> callback) {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }

        PayChannelUnbindRequest request = PayChannelUnbindRequest.create(context, channelEntry, paymentChannel,
                BDPlatformPassportContext.getInstance().getAccessToken());
        ProtocolClient.getInstance().send(request, UICallback.wrap(callback));
        return true;
    }

    /**
     * Pays from the account balance. This is the only payment method here that takes no
     * ChannelEntry, and it does not set a merge channel.
     */
    public static boolean payWithBalance(Context context, PayExtra extra, ActivityParam activityParam,
            PayOrder payOrder, ICallback<BalancePayResult> callback) {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }

        // As with the full-pay bean methods, payAmount is forced to totalAmount on the caller's
        // PayOrder before the request is built.
        payOrder.setPayAmount(payOrder.getTotalAmount());
        BalancePayRequest request = BalancePayRequest.create(context, payOrder);
        request.setActivityParameter(activityParam);
        request.setCallbackExtra(extra);
        ProtocolClient.getInstance().send(request, UICallback.wrap(callback));
        return true;
    }

    /**
     * Same as queryPayChannels except for the createForCashCard factory.
     */
    public static boolean queryBoundPayChannels(Context context, ChannelEntry<?> channelEntry,
            ICallback<List<PayChannelItem>> listener) {
        // Uses the same guard and send as queryPayChannels. The list it returns is typed the same
        // way, so callers cannot tell the two apart by type.
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }

        PayChannelListRequest request = PayChannelListRequest.createForCashCard(context, channelEntry,
                BDPlatformPassportContext.getInstance().getAccessToken());
        ProtocolClient.getInstance().send(request, UICallback.wrap(listener));
        return true;
    }

    /**
     * Same as payWithChannelOrder except for the createForCashCard factory.
     */
    public static boolean payWithChannelOrderForCashCard(Context context, ChannelEntry<?> channelEntry,
            PayChannelItem payChannelItem, MergePayChannel mergePayChannel,
            PayExtra extra, ActivityParam activityParam, PayOrder payOrder,
            ICallback<PayChannelResult> listener) {
        // Guarded like payWithChannelOrder. It produces a PayChannelResult for the cash-card
        // confirm and detail methods.
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }

        ChannelOrderRequest request = ChannelOrderRequest.createForCashCard(context, payChannelItem, channelEntry,
                payOrder);
        request.setActivityParameter(activityParam);
        request.setCallbackExtra(extra);
        request.setMergePayChannel(mergePayChannel);
        ProtocolClient.getInstance().send(request, UICallback.wrap(listener));
        return true;
    }

    /**
     * Same as payWithCardInfo except for the createForCashCard factory.
     */
    public static boolean payWithCardInfoForCashCard(Context context, ChannelEntry<?> channelEntry,
            String payType, String cardType, String cardPass, String cardMoney,
            MergePayChannel mergePayChannel,
            PayExtra extra, ActivityParam activityParam, PayOrder payOrder,
            ICallback<PayChannelResult> listener) {
        // The card strings are forwarded in the same order as in payWithCardInfo. Only the factory
        // differs.
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }

        CardPayRequest request = CardPayRequest.createForCashCard(context, payType, cardType, cardPass, cardMoney,
                channelEntry, payOrder);
        request.setActivityParameter(activityParam);
        request.setCallbackExtra(extra);
        request.setMergePayChannel(mergePayChannel);
        ProtocolClient.getInstance().send(request, UICallback.wrap(listener));
        return true;
    }

    /**
     * Same as confirmPayment except for the createForCashCard factory. payOrder is again not used.
     */
    public static boolean confirmPaymentForCashCard(Context context, PayChannelResult channelOrder,
            ChannelEntry<?> channelEntry, PayOrder payOrder,
            ICallback<Void> listener) {
        // Guarded like confirmPayment, with the token again read at call time.
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }

        PaymentConfirmRequest request = PaymentConfirmRequest.createForCashCard(context,
                channelEntry,
                channelOrder,
                BDPlatformPassportContext.getInstance().getAccessToken());
        ProtocolClient.getInstance().send(request, UICallback.wrap(listener));
        return true;
    }

    /**
     * Same as submitPaymentDetail except for the createForCashCard factory.
     */
    public static boolean submitPaymentDetailForCashCard(Context context, ChannelEntry<?> channelEntry,
            MergePayChannel mergePayChannel, PayChannelResult channelOrder,
            String smsPassword, PayExtra extra, ActivityParam activityParam, PayOrder payOrder,
            ICallback<Void> callback) {
        // Same guard and setter sequence as submitPaymentDetail, so activity, extra and merge
        // channel are attached before send.
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }

        PaymentDetailRequest request = PaymentDetailRequest.createForCashCard(context, channelEntry,
                payOrder, channelOrder,
                BDPlatformPassportContext.getInstance().getAccessToken(), smsPassword);
        request.setActivityParameter(activityParam);
        request.setCallbackExtra(extra);
        request.setMergePayChannel(mergePayChannel);
        ProtocolClient.getInstance().send(request, UICallback.wrap(callback));
        return true;
    }

    /**
     * Same as unbindPayChannel except for the createForCashCard factory.
     */
    public static boolean unbindPayChannelForCashCard(Context context, ChannelEntry<?> channelEntry,
            PayChannelItem paymentChannel, ICallback<Void> callback) {
        // Same guard and token handling as unbindPayChannel.
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }

        PayChannelUnbindRequest request = PayChannelUnbindRequest.createForCashCard(context, channelEntry,
                paymentChannel, BDPlatformPassportContext.getInstance().getAccessToken());
        ProtocolClient.getInstance().send(request, UICallback.wrap(callback));
        return true;
    }

    /**
     * Pays with a mobile top-up card. The ChannelEntry<MobileCardChannel> parameter type means
     * only mobile-card entries compile here.
     */
    public static boolean payWithMobileCard(Context context, ChannelEntry<MobileCardChannel> channelEntry,
            MergePayChannel mergePayChannel, PayExtra extra, ActivityParam activityParam,
            PayOrder payOrder, String cardPass, String cardMoney, ICallback<CardPayResult> listener) {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }

        MobileCardRequest request = MobileCardRequest.create(context, channelEntry, payOrder);
        // The card password and amount are set on the request after creation rather than passed to
        // the factory. They are forwarded unchanged, with no format or amount check in this
        // method.
        request.setCardPass(cardPass);
        request.setCardMoney(cardMoney);

        // Activity, extra and merge channel are set last, the same way as for the other channel
        // requests.
        request.setActivityParameter(activityParam);
        request.setCallbackExtra(extra);
        request.setMergePayChannel(mergePayChannel);
        ProtocolClient.getInstance().send(request, UICallback.wrap(listener));
        return true;
    }

    /**
     * Pays with a game card. It follows the same steps as payWithMobileCard, with the entry
     * restricted to GameCardChannel at compile time.
     */
    public static boolean payWithGameCard(Context context, ChannelEntry<GameCardChannel> channelEntry,
            MergePayChannel mergePayChannel, PayExtra extra, ActivityParam activityParam,
            PayOrder payOrder, String cardPass, String cardMoney, ICallback<CardPayResult> listener) {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isPayRestricted()) {
            return false;
        }

        GameCardRequest request = GameCardRequest.create(context, channelEntry, payOrder);

        // The card password and amount are set after GameCardRequest.create, as in the mobile-card
        // path, and are sent as given.
        request.setCardPass(cardPass);
        request.setCardMoney(cardMoney);

        request.setActivityParameter(activityParam);
        request.setCallbackExtra(extra);
        request.setMergePayChannel(mergePayChannel);
        ProtocolClient.getInstance().send(request, UICallback.wrap(listener));
        return true;
    }

}
