/*
 * Turns a payment configuration packet into a list of PayChannel groups, each holding the
 * ChannelEntry items a payment can go through. parseChannels walks the PaymentChannel array, picks
 * a GroupParser from a static map by the group's ID, and keeps only the groups that parser
 * returns. GroupParser.parseGroup checks the group-level fields, then calls parseChannel for each
 * child. parseChannel runs the shared parseChannelBase first and the subclass's parseChannelDetail
 * second, and a false from either drops that child. Subclasses differ in which child IDs they
 * accept and in the detail object and channel key they attach. Static helpers parse
 * comma-separated amount ranges and number lists into sorted values, with failure reported in the
 * Boolean half of a Pair.
 */
package com.baidu.platformsdk.pay.channel;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.platformsdk.pay.channel.gamecard.GameCardChannel;
import com.baidu.platformsdk.pay.channel.mobilecard.MobileCardChannel;
import com.baidu.platformsdk.pay.channel.yibao.common.CardLimitConfig;
import com.baidu.platformsdk.pay.model.AmountConverter;
import com.baidu.platformsdk.pay.model.PayMethod;
import com.baidu.platformsdk.protocol.Pair;
import com.baidu.platformsdk.utils.JsonUtils;
import com.baidu.platformsdk.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayChannelParser {
    /**
     * Maps a group's ID to the parser for that group; it is filled once in the static block and
     * only read afterwards, so one parser instance serves every call. A group whose ID has no key
     * here is skipped, not rejected with an error.
     */
    private static Map<String, GroupParser> parsers = new HashMap<String, GroupParser>();
    static {
        parsers.put("AliPay", new Ali());
        parsers.put("TencentPay", new Tencent());
        parsers.put("Mo9Pay", new Mo9());
        parsers.put("RechargeCardPay", new YiBaoMobileCard());
        parsers.put("Bean91Pay", new Bean91());
        parsers.put("KubiPay", new KuBi());
        parsers.put("BaiduBeanPay", new BaiduBean());
        parsers.put("GameCardPay", new GameCard());
        parsers.put("QuickPay", new QuickPay());
        parsers.put("QQWalletPay", new QQWalletPay());
        parsers.put("YiBaoCashCardPay", new YiBaoCashCardPay());
        parsers.put("WeixinWallet", new WeiXinPay());
    }

    /**
     * Returns the groups in packet order, leaving out each group that lacks an ID, has no parser
     * or fails parseGroup; a missing PaymentChannel array gives an empty list, never null.
     */
    public List<PayChannel> parseChannels(Context context, JSONObject packet) {
        List<PayChannel> out = new ArrayList<PayChannel>();
        try {
            JSONArray channels = packet.optJSONArray("PaymentChannel");
            if ( channels == null ) {
                LogUtils.logVerbose(PayChannelParser.class.getSimpleName(), "PaymentChannel absent");
                return out;
            }
            // getJSONObject throws for a non-object element, and the catch sits outside the loop,
            // so such an element ends the walk and only the groups parsed before it are returned.
            for ( int idx = 0; idx < channels.length(); idx++) {
                JSONObject node = channels.getJSONObject(idx);
                String id = JsonUtils.getString(node, "ID");
                if ( TextUtils.isEmpty(id) ) {
                    LogUtils.logVerbose(PayChannelParser.class.getSimpleName(), "ID absent:" + node.toString());
                    continue;
                }
                // Matching is exact and case-sensitive, e.g. "alipay" finds no parser and the
                // group is skipped.
                GroupParser parser = parsers.get(id);
                if ( parser == null ) {
                    LogUtils.logVerbose(PayChannelParser.class.getSimpleName(), "Parser absent:" + id);
                    continue;
                }
                // A null result means the group failed validation or kept no valid child, so
                // nothing is added.
                PayChannel channel = parser.parseGroup(context, id, node);
                if ( channel != null ) {
                    out.add(channel);
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }


        return out;
    }

    /**
     * Base for the per-group parsers; T is the type of detail object each ChannelEntry carries,
     * e.g. PayMethod for the wallet groups or MobileCardChannel for recharge cards.
     */
    abstract static class GroupParser<T> {
        /**
         * Builds the PayChannel for one group and returns null when Name or the Channel array is
         * missing or when no child survives parseChannel. A single bad child is dropped and logged
         * without failing the group.
         */
        PayChannel parseGroup(Context context, String id, JSONObject node) {
            PayChannel channel = new PayChannel();
            channel.setId(id);

            String s = JsonUtils.getString(node, "Name");
            if (TextUtils.isEmpty(s)) {
                LogUtils.logVerbose(GroupParser.class.getSimpleName(), "Name absent:" + node.toString());
                return null;
            }
            channel.setName(s);

            // Optional; when it is empty the channel's offer text is left as PayChannel sets it by
            // default.
            s = JsonUtils.getString(node, "SpecialOfferDesc");
            if (!TextUtils.isEmpty(s)) {
                channel.setSpecialOfferDesc(s);
            }
            
            // Only 0 through 4 are accepted as given, e.g. "3" is stored as 3 while "7" is stored
            // as 0. A non-numeric value such as "x" is logged and leaves the action type
            // untouched.
            s = JsonUtils.getString(node, "ActionType");
            if (!TextUtils.isEmpty(s)) {
            	try {
            		int actionType = Integer.parseInt(s); // bad result throw exception
            		if (actionType == 0 || actionType == 1 || actionType == 2 || actionType == 3
            				|| actionType == 4) {
            			channel.setActionType(actionType);
            		} else {
            			channel.setActionType(0);
            			LogUtils.logVerbose(GroupParser.class.getSimpleName(), "ActionType format mismatch:" + node.toString());
            		}
            	} catch (Exception e) {
            		LogUtils.logVerbose(GroupParser.class.getSimpleName(), "ActionType format mismatch:" + node.toString());
            	}
            }

            // The array is required even if empty, but an empty one still fails at the size check
            // below because no child can be added.
            JSONArray channelsNode = node.optJSONArray("Channel");
            if (channelsNode == null) {
                LogUtils.logVerbose(GroupParser.class.getSimpleName(), "Channel absent:" + node.toString());
                return null;
            }

            List<ChannelEntry<T>> channels = new ArrayList<ChannelEntry<T>>(1);
            for (int index = 0; index < channelsNode.length(); index++) {
                // The try is inside the loop, so a child that is not a JSON object is logged and
                // skipped while later children are still parsed.
                try {
                    JSONObject childNode = channelsNode.getJSONObject(index);
                    ChannelEntry<T> child = parseChannel(context, childNode);
                    if (child != null) {
                        channels.add(child);
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    LogUtils.logVerbose(GroupParser.class.getSimpleName(), "Channel mismatch:" + node.toString());
                }
            }

            // A group whose children were all rejected is dropped entirely, so a group is never
            // returned without at least one entry.
            if (channels.size() <= 0) {
                LogUtils.logVerbose(GroupParser.class.getSimpleName(), "Channel absent:" + node.toString());
                return null;
            }

            channel.setEntries(channels);

            return channel;
        }

        /**
         * Fills the fields common to every child entry and returns false on the first required
         * field that is missing or malformed. It must run before parseChannelDetail, since detail
         * parsers read the ID set here and may overwrite the max amount.
         */
        boolean parseChannelBase(Context context, JSONObject node, ChannelEntry<?> channel) {
            // optString yields an empty string when the key is absent, so ID and Name are never
            // rejected here; an empty ID is instead refused later by every detail parser, because
            // each compares it against a fixed name.
            channel.setId(node.optString("ID"));
            channel.setName(node.optString("Name"));

            // PayID and PayType are required; either one being empty rejects the child.
            String s = JsonUtils.getString(node, "PayID");
            if ( TextUtils.isEmpty(s) ) {
                LogUtils.logVerbose(PayChannelParser.class.getSimpleName(), "PayID absent:" + node.toString());
                return false;
            }
            channel.setPayId(s);

            s = JsonUtils.getString(node, "PayType");
            if ( TextUtils.isEmpty(s) ) {
                LogUtils.logVerbose(PayChannelParser.class.getSimpleName(), "PayType absent:" + node.toString());
                return false;
            }
            channel.setPayType(s);

            // A missing AmountLimit is not an error: parseAmountRange then gives 0 to
            // Long.MAX_VALUE. Only a value without a comma or with an unparsable side fails.
            s = JsonUtils.getString(node, "AmountLimit");
            Pair<Boolean, Pair<Long, Long>> range = parseAmountRange(s);
            if ( range.first == Boolean.FALSE ) {
                LogUtils.logVerbose(PayChannelParser.class.getSimpleName(), "AmountLimit format error:" + s);
                return false;
            }
            // These bounds can be replaced by the detail parser, e.g. the card groups set the max
            // to the largest entry of their amount list.
            channel.setMinAmount(range.second.first);
            channel.setMaxAmount(range.second.second);

            // Trimmed before parsing, so " 30 " becomes 30, while "30s" or "1.5" rejects the whole
            // child instead of being ignored.
            s = JsonUtils.getString(node, "QueryTime");
            if (!TextUtils.isEmpty(s)) {
                s = s.trim();
                try {
                    channel.setQueryTime(Integer.parseInt(s));
                }catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.logVerbose(PayChannelParser.class.getSimpleName(), "QueryTime format error:" + s);
                    return false;
                }
            }

            // Normalised to an empty string so later readers of the hint never get null from this
            // entry.
            s = JsonUtils.getString(node, "HintText");
            if (!TextUtils.isEmpty(s)) {
                channel.setHintText(s);
            } else {
                channel.setHintText("");
            }

            // Optional here, but once present it must parse: "10,abc" rejects the child. The card
            // detail parsers read the same key again into their own object.
            s = JsonUtils.getString(node, "AmountList");
            s = (s==null ? s : s.trim());
            if (!TextUtils.isEmpty(s)) {
                Pair<Boolean, List<Long>> amountList = parseLongList(s);
                if (amountList.first == Boolean.FALSE) {
                    LogUtils.logVerbose(PayChannelParser.class.getSimpleName(), "AmountList format error:" + s);
                    return false;
                }
                channel.setAmountList(amountList.second);
            }

            // The card channels' fee in whole yuan; optional.
            s = JsonUtils.getString(node, "Fee");
            // Whole-number text only, after trimming; "5" gives 5, while "5.5" throws
            // NumberFormatException and rejects the child.
            if (!TextUtils.isEmpty(s)) {
                try {
                    channel.setFee(Long.parseLong(s.trim()));
                } catch (NumberFormatException e) {
                    LogUtils.logVerbose(PayChannelParser.class.getSimpleName(), "Fee format error:" + s);
                    return false;
                }
            }

            return true;
        }

        /**
         * Returns a filled entry or null; the detail step receives the ID read by
         * parseChannelBase, so a child with no ID reaches parseChannelDetail with an empty string.
         */
        ChannelEntry<T> parseChannel(Context context, JSONObject node) {
            ChannelEntry<T> channel = new ChannelEntry<T>();
            if ( !parseChannelBase(context, node, channel) ) {
                return null;
            }
            if ( !parseChannelDetail(context, channel.getId(), node, channel) ) {
                return null;
            }
            return channel;
        }

        /**
         * The base version rejects everything, so a subclass must override it to accept any child.
         */
        boolean parseChannelDetail(Context context, String id, JSONObject node, ChannelEntry<T> channel) {
            return false;
        }
    }


    /**
     * Accepts two child IDs, AliKuai and AliFast, which are treated alike: both get the default
     * method and the AliPay key. Any other child ID under this group is dropped.
     */
    static class Ali extends GroupParser<PayMethod> {
        @Override
        boolean parseChannelDetail(Context context, String id, JSONObject node, ChannelEntry<PayMethod> channel) {
            if ( "AliKuai".equals(id) ) {
                channel.setChannel(PayMethod.DEFAULT);
                channel.setChannelKey("AliPay");
                return true;
            }else if ( "AliFast".equals(id) ){
            	channel.setChannel(PayMethod.DEFAULT);
            	channel.setChannelKey("AliPay");
            	return true;
            }else {
                return false;
            }
        }
    }


    /**
     * Accepts only the TencentWap child and gives it the default method under the TencentPay key.
     */
    static class Tencent extends GroupParser<PayMethod> {
        @Override
        boolean parseChannelDetail(Context context, String id, JSONObject node, ChannelEntry<PayMethod> channel) {
            if ( "TencentWap".equals(id) ) {
                channel.setChannel(PayMethod.DEFAULT);
                channel.setChannelKey("TencentPay");
                return true;
            }else {
                return false;
            }
        }
    }

    /**
     * Accepts only the Mo9Credit child, keyed as Mo9Pay.
     */
    static class Mo9 extends GroupParser<PayMethod> {
        @Override
        boolean parseChannelDetail(Context context, String id, JSONObject node, ChannelEntry<PayMethod> channel) {
            if ( "Mo9Credit".equals(id) ) {
                channel.setChannel(PayMethod.DEFAULT);
                channel.setChannelKey("Mo9Pay");
                return true;
            }else {
                return false;
            }
        }
    }

    /**
     * Recharge card entries need a BankID and a non-empty amount list, and may carry card number
     * and password length limits.
     */
    static class YiBaoMobileCard extends GroupParser<MobileCardChannel> {
        @Override
        boolean parseChannelDetail(Context context, String id, JSONObject node, ChannelEntry<MobileCardChannel> channel) {
            if ( !"RechargeCard".equals(id) ) {
                return false;
            }

            MobileCardChannel detail = new MobileCardChannel();

            String s = JsonUtils.getString(node, "BankID");
            if ( TextUtils.isEmpty(s) ) {
                LogUtils.logVerbose(YiBaoMobileCard.class.getSimpleName(), "BankID absent:" + node.toString());
                return false;
            }
            detail.setBankId(s);

            // Unlike the base step, the amount list is required here.
            s = JsonUtils.getString(node, "AmountList");
            s = (s==null ? s : s.trim());
            if ( TextUtils.isEmpty(s) ) {
                LogUtils.logVerbose(YiBaoMobileCard.class.getSimpleName(), "AmountList absent:" + node.toString());
                return false;
            }
            Pair<Boolean, List<Long>> amountList = parseLongList(s);
            // The size check matters for input such as ",": split drops trailing empty strings, so
            // it yields no elements and parseLongList reports success with an empty list.
            if (amountList.first == Boolean.FALSE || amountList.second.size() <= 0) {
                LogUtils.logVerbose(YiBaoMobileCard.class.getSimpleName(), "AmountList format error:" + s);
                return false;
            }
            detail.setAmountList(amountList.second);
            // The list comes back sorted, so the last element is the largest; "50,10,30" gives a
            // max of the converted 50, replacing the AmountLimit max.
            channel.setMaxAmount(amountList.second.get(amountList.second.size() - 1));

            // Optional; when present it must be a non-empty list of whole numbers, and elements
            // are not trimmed, so "16, 19" fails on " 19".
            s = JsonUtils.getString(node, "CardNoLengthLimit");
            s = (s==null ? s : s.trim());
            if (!TextUtils.isEmpty(s)) {
                Pair<Boolean, List<Integer>> cardNoLengthLimit = parseIntList(s);
                if (cardNoLengthLimit.first == Boolean.FALSE || cardNoLengthLimit.second.size() <= 0) {
                    LogUtils.logVerbose(YiBaoMobileCard.class.getSimpleName(), "CardNoLengthLimit format error:" + s);
                    return false;
                }
                detail.setCardNoLengthLimit(cardNoLengthLimit.second);
            }

            s = JsonUtils.getString(node, "CardPswLengthLimit");
            s = (s==null ? s : s.trim());
            if (!TextUtils.isEmpty(s)) {
                Pair<Boolean, List<Integer>> cardPwLengthLimit = parseIntList(s);
                if (cardPwLengthLimit.first == Boolean.FALSE || cardPwLengthLimit.second.size() <= 0) {
                    LogUtils.logVerbose(YiBaoMobileCard.class.getSimpleName(), "CardPswLengthLimit format error:" + s);
                    return false;
                }
                detail.setCardPswLengthLimit(cardPwLengthLimit.second);
            }

            // Attached only after every check passed, so a rejected child never leaves a
            // half-filled detail on the entry.
            channel.setChannel(detail);
            channel.setChannelKey("RechargeCardPay");

            return true;
        }
    }

    /**
     * Accepts only the Bean91 child, keyed as Bean91Pay.
     */
    static class Bean91 extends GroupParser<PayMethod> {
        @Override
        boolean parseChannelDetail(Context context, String id, JSONObject node, ChannelEntry<PayMethod> channel) {
            if ( "Bean91".equals(id) ) {
                channel.setChannel(PayMethod.DEFAULT);
                channel.setChannelKey("Bean91Pay");
                return true;
            }else {
                return false;
            }
        }
    }

    /**
     * Accepts only the Kubi child, keyed as KubiPay.
     */
    static class KuBi extends GroupParser<PayMethod> {
        @Override
        boolean parseChannelDetail(Context context, String id, JSONObject node, ChannelEntry<PayMethod> channel) {
            if ( "Kubi".equals(id) ) {
                channel.setChannel(PayMethod.DEFAULT);
                channel.setChannelKey("KubiPay");
                return true;
            }else {
                return false;
            }
        }
    }

    /**
     * Accepts only the BaiduBean child, keyed as BaiduBeanPay.
     */
    static class BaiduBean extends GroupParser<PayMethod> {
        @Override
        boolean parseChannelDetail(Context context, String id, JSONObject node, ChannelEntry<PayMethod> channel) {
            if ( "BaiduBean".equals(id) ) {
                channel.setChannel(PayMethod.DEFAULT);
                channel.setChannelKey("BaiduBeanPay");
                return true;
            }else {
                return false;
            }
        }
    }

    /**
     * Game card entries need a BankID, an amount list and a Ratio, and may carry card number and
     * password length limits.
     */
    static class GameCard extends GroupParser<GameCardChannel> {
        @Override
        boolean parseChannelDetail(Context context, String id, JSONObject node, ChannelEntry<GameCardChannel> channel) {
            if ( !"GameCard".equals(id) ) {
                return false;
            }

            GameCardChannel detail = new GameCardChannel();

            String s = JsonUtils.getString(node, "BankID");
            if ( TextUtils.isEmpty(s) ) {
                LogUtils.logVerbose(GameCard.class.getSimpleName(), "BankID absent:" + node.toString());
                return false;
            }
            detail.setBankId(s);

            // Not trimmed before the empty check, but parseLongList trims, so "  " passes this
            // check and then fails in parsing because splitting the trimmed empty string leaves
            // one empty element.
            s = JsonUtils.getString(node, "AmountList");
            if ( TextUtils.isEmpty(s) ) {
                LogUtils.logVerbose(GameCard.class.getSimpleName(), "AmountList absent:" + node.toString());
                return false;
            }
            Pair<Boolean, List<Long>> amountList = parseLongList(s);
            if (amountList.first == Boolean.FALSE || amountList.second.size() <= 0) {
                LogUtils.logVerbose(GameCard.class.getSimpleName(), "AmountList format error:" + s);
                return false;
            }
            detail.setAmountList(amountList.second);
            // As in the recharge card parser, the largest sorted amount becomes the entry's max.
            channel.setMaxAmount(amountList.second.get(amountList.second.size()-1));

            // Required; parsed as a double, so "0.8" or "1" are both valid while "80%" rejects the
            // child.
            s = JsonUtils.getString(node, "Ratio");
            if (TextUtils.isEmpty(s)) {
                LogUtils.logVerbose(GameCard.class.getSimpleName(), "Ratio absent:" + node.toString());
                return false;
            }
            try {
                detail.setRatio(Double.parseDouble(s));
            }catch (Exception e) {
                e.printStackTrace();
                LogUtils.logVerbose(GameCard.class.getSimpleName(), "Ratio format error:" + s);
                return false;
            }

            s = JsonUtils.getString(node, "CardNoLengthLimit");
            s = (s==null ? s : s.trim());
            if (!TextUtils.isEmpty(s)) {
                Pair<Boolean, List<Integer>> cardNoLengthLimit = parseIntList(s);
                if (cardNoLengthLimit.first == Boolean.FALSE || cardNoLengthLimit.second.size() <= 0) {
                    LogUtils.logVerbose(GameCard.class.getSimpleName(), "CardNoLengthLimit format error:" + s);
                    return false;
                }
                detail.setCardNoLengthLimit(cardNoLengthLimit.second);
            }

            // Unlike the other limits, an empty password length list is accepted here.
            s = JsonUtils.getString(node, "CardPswLengthLimit");
            s = (s==null ? s : s.trim());
            if (!TextUtils.isEmpty(s)) {
                // Input "," gives success with an empty list here, and that empty list is stored.
                Pair<Boolean, List<Integer>> cardPwLengthLimit = parseIntList(s);
                if (cardPwLengthLimit.first == Boolean.FALSE) {
                    LogUtils.logVerbose(GameCard.class.getSimpleName(), "CardPswLengthLimit format error:" + s);
                    return false;
                }
                detail.setCardPswLengthLimit(cardPwLengthLimit.second);
            }

            channel.setChannel(detail);
            channel.setChannelKey("GameCardPay");

            return true;
        }
    }

    /**
     * The CreditCard child carries up to three optional length limits for card number, validity
     * and checksum; each limit is kept only when it parses to a non-empty list.
     */
    static class QuickPay extends GroupParser<CardLimitConfig> {
        @Override
        boolean parseChannelDetail(Context context, String id, JSONObject node, ChannelEntry<CardLimitConfig> channel) {
            if ( !"CreditCard".equals(id)) {
                return false;
            }

            CardLimitConfig detail = new CardLimitConfig();
            
            String s = JsonUtils.getString(node, "CardNoLengthLimit");
            s = (s==null ? s : s.trim());
            if (!TextUtils.isEmpty(s)) {
                Pair<Boolean, List<Integer>> cardNoLengthLimit = parseIntList(s);
                if (cardNoLengthLimit.first == Boolean.FALSE || cardNoLengthLimit.second.size() <= 0) {
                    LogUtils.logVerbose(QuickPay.class.getSimpleName(), "CardNoLengthLimit format error:" + s);
                    return false;
                }
                detail.setCardNoLengthLimit(cardNoLengthLimit.second);
            }
            
            // A malformed validity limit rejects the child just like a malformed card number
            // limit.
            s = JsonUtils.getString(node, "CardValidLengthLimit");
            s = (s==null ? s : s.trim());
            if (!TextUtils.isEmpty(s)) {
                Pair<Boolean, List<Integer>> cardValidLengthLimit = parseIntList(s);
                if (cardValidLengthLimit.first == Boolean.FALSE || cardValidLengthLimit.second.size() <= 0) {
                    LogUtils.logVerbose(QuickPay.class.getSimpleName(), "CardNoLengthLimit format error:" + s);
                    return false;
                }
                detail.setCardValidLengthLimit(cardValidLengthLimit.second);
            }
            
            s = JsonUtils.getString(node, "CardChecksumLengthLimit");
            s = (s==null ? s : s.trim());
            if (!TextUtils.isEmpty(s)) {
                Pair<Boolean, List<Integer>> cardChecksumLengthLimit = parseIntList(s);
                if (cardChecksumLengthLimit.first == Boolean.FALSE || cardChecksumLengthLimit.second.size() <= 0) {
                    LogUtils.logVerbose(QuickPay.class.getSimpleName(), "CardChecksumLengthLimit format error:" + s);
                    return false;
                }
                detail.setCardChecksumLengthLimit(cardChecksumLengthLimit.second);
            }
            
            // Reached even when none of the three limits is present, leaving a CardLimitConfig
            // with no limits set.
            channel.setChannel(detail);
            channel.setChannelKey("QuickPay");

            return true;
        }
    }
    
    /**
     * Accepts only the QQWallet child, keyed as QQWalletPay.
     */
    static class QQWalletPay extends GroupParser<PayMethod> {

		@Override
		boolean parseChannelDetail(Context context, String id,
				JSONObject node, ChannelEntry<PayMethod> channel) {
			if ("QQWallet".equals(id)) {
                channel.setChannel(PayMethod.DEFAULT);
                channel.setChannelKey("QQWalletPay");
                return true;
            }else {
                return false;
            }
		}
    }
    
    /**
     * Accepts only the YiBaoCashCard child, with one optional card number length limit.
     */
    static class YiBaoCashCardPay extends GroupParser<CardLimitConfig> {

		@Override
		boolean parseChannelDetail(Context context, String id,
				JSONObject node, ChannelEntry<CardLimitConfig> channel) {
				if (!"YiBaoCashCard".equals(id))
					return false;
				
				CardLimitConfig obj = new CardLimitConfig();
			
				String s = JsonUtils.getString(node, "CardNoLengthLimit");
				s = (s==null ? s : s.trim());
				if (!TextUtils.isEmpty(s)) {
					Pair<Boolean, List<Integer>> cardNoLengthLimit = parseIntList(s);
					if (cardNoLengthLimit.first == Boolean.FALSE || cardNoLengthLimit.second.size() <= 0) {
						LogUtils.logVerbose(QuickPay.class.getSimpleName(), "CardNoLengthLimit format error:" + s);
						return false;
					}
					obj.setCardNoLengthLimit(cardNoLengthLimit.second);
				}
				
	            channel.setChannel(obj);
	            channel.setChannelKey("YiBaoCashCardPay");
	            return true;
		}
		
    	
    }
    
    /**
     * Accepts only the WeixinWallet child; its channel key is the same string as its group ID.
     */
    static class WeiXinPay extends GroupParser<PayMethod> {

		@Override
		boolean parseChannelDetail(Context context, String id,
				JSONObject node, ChannelEntry<PayMethod> channel) {
			if ("WeixinWallet".equals(id)) {
                channel.setChannel(PayMethod.DEFAULT);
                channel.setChannelKey("WeixinWallet");
                return true;
            }else {
                return false;
            }
		}
    	
    }


    /**
     * Parses "min,max" into a range, e.g. "10,100" gives toCents(10) and toCents(100). Either side
     * may be blank: ",50" keeps min 0 and "10," keeps max Long.MAX_VALUE. The Boolean is FALSE
     * with a null range when there is no comma or a side does not parse.
     */
    private static Pair<Boolean, Pair<Long, Long>> parseAmountRange(String s) {
        s = (s == null ? s : s.trim());
        if (TextUtils.isEmpty(s)) {
            return new Pair<Boolean, Pair<Long, Long>>(Boolean.TRUE, new Pair<Long, Long>(0l, Long.MAX_VALUE));
        }

        // Only the first comma splits, so "1,2,3" leaves "2,3" as the max, which fails to parse
        // and rejects the range.
        int i = s.indexOf(",");
        if ( i == -1 ) {
            return new Pair<Boolean, Pair<Long,Long>>(Boolean.FALSE, null);
        }
        long min = 0;
        // The whole string was trimmed above, so the min part has no leading space but may end in
        // spaces, which are trimmed before parsing.
        String minstr = s.substring(0, i);
        if ( !TextUtils.isEmpty(minstr) ) {
            minstr = minstr.trim();
            try {
                min = AmountConverter.toCents(Double.parseDouble(minstr));
            }catch ( Exception e ) {
                e.printStackTrace();
                return new Pair<Boolean, Pair<Long,Long>>(Boolean.FALSE, null);
            }
        }

        long max = Long.MAX_VALUE;
        String maxstr = s.substring(i+1);
        if ( !TextUtils.isEmpty(maxstr) ) {
            maxstr = maxstr.trim();
            try {
                max = AmountConverter.toCents(Double.parseDouble(maxstr));
            }catch ( Exception e ) {
                e.printStackTrace();
                return new Pair<Boolean, Pair<Long,Long>>(Boolean.FALSE, null);
            }
        }

        return new Pair<Boolean, Pair<Long,Long>>(Boolean.TRUE, new Pair<Long, Long>(min, max));
    }

    /**
     * Parses a comma-separated list of amounts, converting each one with AmountConverter.toCents,
     * and returns it sorted ascending. Double.parseDouble ignores surrounding spaces, so "5, 10"
     * works, but an empty element as in "5,,10" fails the whole list. The caller must not pass
     * null, since trim is called at once.
     */
    private static Pair<Boolean, List<Long>> parseLongList(String s) {
        s = s.trim();
        List<Long> out = new ArrayList<Long>(1);
        String[] sArr = s.split(",");

        for (int index = 0; index < sArr.length; index++) {
            try {
                out.add(AmountConverter.toCents(Double.parseDouble(sArr[index])));
            }catch (Exception e) {
                e.printStackTrace();
                return new Pair<Boolean, List<Long>>(Boolean.FALSE, null);
            }
        }

        // Sorting is what lets callers take the last element as the largest amount.
        Collections.sort(out);
        return new Pair<Boolean, List<Long>>(Boolean.TRUE, out);
    }


    /**
     * Same shape as parseLongList but for whole numbers with no conversion. Integer.parseInt
     * accepts no spaces or decimals, so "6, 8" and "6.0" both fail, while "8,6" gives [6, 8].
     */
    private static Pair<Boolean, List<Integer>> parseIntList(String s) {
        s = s.trim();
        List<Integer> out = new ArrayList<Integer>(1);
        String[] sArr = s.split(",");

        for (int index = 0; index < sArr.length; index++) {
            try {
                out.add(Integer.parseInt(sArr[index]));
            }catch (Exception e) {
                e.printStackTrace();
                return new Pair<Boolean, List<Integer>>(Boolean.FALSE, null);
            }
        }

        Collections.sort(out);
        return new Pair<Boolean, List<Integer>>(Boolean.TRUE, out);
    }
    
}
