package com.baidu.platformsdk.pay.channel;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.UICallback;
import com.baidu.platformsdk.account.BDPlatformPassportContext;
import com.baidu.platformsdk.account.coder.LoginUser;
import com.baidu.platformsdk.pay.channel.gamecard.GameCardChannel;
import com.baidu.platformsdk.protocol.ProtocolConfig;
import com.baidu.platformsdk.utils.AppUtils;
import com.baidu.platformsdk.utils.ScreenUtils;
import com.baidu.platformsdk.wxpay.BDPWXPaySDK;

import java.util.ArrayList;
import java.util.List;

/**
 * 支付渠道列表过滤。
 */
public final class PayChannelFilter {
    private PayChannelFilter() {
    }

    /**
     * 加载可用的支付方式列表。
     *
     * @param context  上下文
     * @param callback 加载结果回调
     */
    public static void loadPayChannels(final Context context, final ICallback<PayChannelList> callback) {
        PayChannelConfigLoader loader = new PayChannelConfigLoader();
        // The filters run in place on the loaded list, so their order matters: the local and
        // BaiduBeanPay channels are pulled out only after the login, telephony and Weixin filters,
        // so a removed channel can never come back as the local or bean channel.
        loader.loadConfig(context, new ICallback<List<PayChannel>>() {
            @Override
            public void onCallback(int resultCode, String message, List<PayChannel> channels) {
                // A null list reports Integer.MIN_VALUE with no data; an empty but non-null list
                // still succeeds with code 0.
                if (channels != null) {
                    PayChannelList channelList = new PayChannelList();
                    removeKubiPayChannels(context, channels);
                    removeBean91Channels(context, channels);
                    removeCardPaysWithoutSim(context, channels);
                    removeWeixinWalletIfUnavailable(context, channels);
                    // Extraction removes the matched channel from channels, so the list passed to
                    // deliverResult no longer holds the local or bean channel.
                    channelList.setLocalChannel(extractLocalChannel(context, channels));
                    channelList.setBeanChannel(extractBaiduBeanChannel(context, channels));
                    deliverResult(context, channelList, channels, callback);
                } else {
                    UICallback.wrap(callback).onCallback(Integer.MIN_VALUE, null, null);
                }
            }
        });
    }

    /**
     * 对 channels 按 getPriority() 是否为0进行排序，为0的放在最后，并且保持次序。<br />
     * 类似于快速排序的分割过程。
     *
     * @param channels 支付方式列表
     * @return 排序后的列表对象
     */
    private static List<PayChannel> sortChannels(List<PayChannel> channels) {
        List<PayChannel> hasSet = new ArrayList<PayChannel>();
        List<PayChannel> noSet = new ArrayList<PayChannel>();
        PayChannel channel = null;

        for (int i = 0; i < channels.size(); i++) {
            channel = channels.get(i);
            if (channel.getPriority() != 0) {
                hasSet.add(channel);
            } else {
                noSet.add(channel);
            }
        }
        hasSet.addAll(noSet);
        return hasSet;
    }

    /**
     * 将结果数据通过回调返回。
     */
    private static void deliverResult(Context context, PayChannelList channelList, List<PayChannel> filteredChannels,
            ICallback<PayChannelList> callback) {
        // The callback always reports code 0 here; the result goes through UICallback.wrap.
        channelList.setChannels(filteredChannels);

        UICallback uiCallback = UICallback.wrap(callback);
        uiCallback.onCallback(0, null, channelList);
    }

    /**
     * 记录指定的支付方式。
     * <p>若为 {@link #isFreeBaiduBean(Context,PayChannel) 免费百度币} 支付方式，则不做处理。</p>
     *
     * @param context 上下文
     * @param channel 支付方式描述对象
     */
    public static void launchChannel(Context context, PayChannel channel) {
        // Free-bean payments never overwrite the stored local channel, so the last real channel is
        // the one preselected next time.
        if (isFreeBaiduBean(context, channel)) {
            return;
        }
        AppUtils.setLocalPayChannel(context, channel.getName());
    }

    /**
     * 判断指定支付方式是否是免费百度币支付功能。
     *
     * @param context 上下文
     * @param channel 支付方式描述对象
     * @return 支付方式是免费百度币支付功能时返回true，否则返回false
     */
    public static boolean isFreeBaiduBean(Context context, PayChannel channel) {
        return isChannel(context, "FreeBaiduBean", channel);
    }

    /**
     * 判断指定支付方式是否是91豆支付功能。
     *
     * @param context 上下文
     * @param channel 支付方式描述对象
     * @return 支付方式是91豆支付功能时返回true，否则返回false
     */
    public static boolean isBean91Pay(Context context, PayChannel channel) {
        return isChannel(context, "Bean91Pay", channel);
    }

    /**
     * 判断指定支付方式的ID是否与给定名称匹配（忽略大小写）。<br />
     *
     * @param channelName 匹配用的频道名
     * @param channel     用户选择的频道
     * @return 支付方式是指定支付方式时返回true，否则返回false
     */
    private static boolean isChannel(Context context, String channelName, PayChannel channel) {
        // A channel with a null or empty id never matches any type; matching ignores case, so
        // "weixinwallet" counts as WeixinWallet.
        String payName = channel.getId();
        if (TextUtils.isEmpty(payName)) {
            return false;
        }
        return channelName.equalsIgnoreCase(payName);
    }

    /**
     * 判断指定支付方式是否是库币支付功能。
     *
     * @param context 上下文
     * @param channel 支付方式描述对象
     * @return 支付方式是库币支付功能时返回true，否则返回false
     */
    public static boolean isKubiPay(Context context, PayChannel channel) {
        return isChannel(context, "KubiPay", channel);
    }

    /**
     * 判断指定支付方式是否是快捷支付功能。
     *
     * @param context 上下文
     * @param channel 支付方式描述对象
     * @return 支付方式是快捷支付功能时返回true，否则返回false
     */
    public static boolean isQuickPay(Context context, PayChannel channel) {
        return isChannel(context, "QuickPay", channel);
    }

    /**
     * 判断指定支付方式是否是易宝卡券支付功能。
     *
     * @param context 上下文
     * @param channel 支付方式描述对象
     * @return 支付方式是易宝卡券支付功能时返回true，否则返回false
     */
    public static boolean isYiBaoCashCardPay(Context context, PayChannel channel) {
        return isChannel(context, "YiBaoCashCardPay", channel);
    }

    /**
     * 判断指定支付方式是否是微信钱包。
     *
     * @param context 上下文
     * @param channel 支付方式描述对象
     * @return 支付方式是微信钱包时返回true，否则返回false
     */
    public static boolean isWeixinWallet(Context context, PayChannel channel) {
        return isChannel(context, "WeixinWallet", channel);
    }

    /**
     * 判断所选支付方式是否接受所选金额。<br />
     *
     * @param context 上下文
     * @param amount  金额
     * @return 接受返回true，否则返回false
     */
    public static boolean hasAmountRange(Context context, PayChannel channel, long amount) {
        List<ChannelEntry> entries = channel.getEntries();

        for (int i = 0; i < entries.size(); i++) {
            ChannelEntry entry = entries.get(i);
            long maxAmount = entry.getMaxAmount();
            long minAmount = entry.getMinAmount();

            if (maxAmount >= amount && minAmount <= amount) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断点卡支付是否满足该金额范围。
     *
     * @param context 上下文
     * @param amount  指定金额
     * @return 满足时返回true，否则返回false
     */
    public static boolean hasGameCardAmountRange(Context context, PayChannel channel, long amount) {
        if (!isGameCardPay(context, channel)) {
            return false;
        }

        List<ChannelEntry> entries = channel.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            ChannelEntry entry = entries.get(i);
            if (entry.getMaxAmount() * ((GameCardChannel) entry.getExtraData()).getRatio() >= amount
                    && entry.getMinAmount() <= amount) {
                return true;
            }
        }

        return false;
    }

    /**
     * 判断该金额是否满足Mo9支付的金额范围；非Mo9支付时直接返回true。
     *
     * @param context 上下文
     * @param amount  指定金额
     * @return 满足时返回true，否则返回false
     */
    public static boolean isMo9AmountAllowed(Context context, PayChannel channel, long amount) {
        List<ChannelEntry> entries = channel.getEntries();
        if (!isChannel(context, "Mo9Pay", channel)) {
            return true;
        }

        for (int i = 0; i < entries.size(); i++) {
            ChannelEntry entry = entries.get(i);
            if (entry.getMaxAmount() >= amount) {
                return true;
            }
        }

        return false;
    }

    /**
     * 判断指定支付方式是否是点卡支付。
     *
     * @param context 上下文
     * @param channel 支付方式描述对象
     * @return 支付方式是点卡支付时返回true，否则返回false
     */
    public static boolean isGameCardPay(Context context, PayChannel channel) {
        return isChannel(context, "GameCardPay", channel);
    }

    /**
     * 从通道列表中抽取出 local channel。<br />
     * 若 channels 中的通道里有local channel，那么将其抽出，并在 channels 中删除此通道。
     *
     * @param context  上下文
     * @param channels 要处理的通道列表
     * @return 抽出的 local channel
     */
    private static PayChannel extractLocalChannel(Context context, List<PayChannel> channels) {
        for (int i = 0; i < channels.size(); i++) {
            if (isLocalDefaultChannel(context, channels.get(i))) {
                PayChannel localChannel = channels.get(i);
                channels.remove(i);
                return localChannel;
            }
        }
        return null;
    }

    /**
     * 从通道列表中抽取出 baidu bean channel。<br />
     * 若 channels 中的通道里有baidu bean channel，那么将其抽出，并在 channels 中删除此通道。
     *
     * @param context  上下文
     * @param channels 要处理的通道列表
     * @return 抽出的 baidu bean channel
     */
    private static PayChannel extractBaiduBeanChannel(Context context, List<PayChannel> channels) {
        for (int i = 0; i < channels.size(); i++) {
            if (isChannel(context, "BaiduBeanPay", channels.get(i))) {
                PayChannel beanChannel = channels.get(i);
                channels.remove(i);
                return beanChannel;
            }
        }
        return null;
    }

    /**
     * 移除库币支付方式。<br />
     * 若当前登录用户的登录类型为2，那么移除库币支付方式。
     *
     * @param context  上下文
     * @param channels 支付方式列表
     */
    private static void removeKubiPayChannels(Context context, List<PayChannel> channels) {
        BDPlatformPassportContext mgr = BDPlatformPassportContext.getInstance();
        LoginUser loginUser = mgr.getLoginUser();
        if (loginUser == null) {
            return;
        }

        int uidType = loginUser.getUidType().getValue();
        if (uidType == LoginUser.UidType.NINETYONE.getValue()) {
            for (int i = channels.size() - 1; i >= 0; i--) {
                if (isKubiPay(context, channels.get(i))) {
                    channels.remove(i);
                }
            }
        }
    }

    /**
     * 移除91豆支付方式。<br />
     * 若当前登录用户的登录类型为1，那么移除91豆支付方式。
     *
     * @param context  上下文
     * @param channels 支付方式列表
     */
    private static void removeBean91Channels(Context context, List<PayChannel> channels) {
        BDPlatformPassportContext mgr = BDPlatformPassportContext.getInstance();
        LoginUser loginUser = mgr.getLoginUser();
        if (loginUser == null) {
            return;
        }

        int uidType = loginUser.getUidType().getValue();
        if (uidType == LoginUser.UidType.BRIDETRA.getValue()) {
            for (int i = channels.size() - 1; i >= 0; i--) {
                if (isBean91Pay(context, channels.get(i))) {
                    channels.remove(i);
                }
            }
        }
    }

    /**
     * 当 {@link ScreenUtils#getTelephonyInfo(Context)} 返回空时，移除快捷支付和易宝卡券支付方式。
     *
     * @param context  上下文
     * @param channels 支付方式列表
     */
    private static void removeCardPaysWithoutSim(Context context, List<PayChannel> channels) {
        if (TextUtils.isEmpty(ScreenUtils.getTelephonyInfo(context))) {
            for (int i = channels.size() - 1; i >= 0; i--) {
                if (isQuickPay(context, channels.get(i)) || isYiBaoCashCardPay(context, channels.get(i))) {
                    channels.remove(i);
                }
            }
        }
    }

    /**
     * 若微信版本为0（未安装微信），那么移除微信钱包支付通道。
     *
     * @param context  上下文
     * @param channels 支付方式列表
     */
    private static void removeWeixinWalletIfUnavailable(Context context, List<PayChannel> channels) {
        // When skipWeixinCheck is set, WeixinWallet stays even if no Weixin version is found.
        if (ProtocolConfig.skipWeixinCheck) {
            return;
        }
        int wxVer = BDPWXPaySDK.getBDPWXPayVersion(context).getWeiXinVersion();
        if (wxVer == 0) {
            for (int i = channels.size() - 1; i >= 0; i--) {
                if (isWeixinWallet(context, channels.get(i))) {
                    channels.remove(i);
                }
            }
        }
    }

    /**
     * 判断指定支付方式是否为本地记录的默认支付方式。
     */
    private static boolean isLocalDefaultChannel(Context context, PayChannel channel) {
        String localName = AppUtils.getLocalPayChannel(context);
        if (TextUtils.isEmpty(localName)) {
            return false;
        }
        return localName.equalsIgnoreCase(channel.getName());
    }
}
