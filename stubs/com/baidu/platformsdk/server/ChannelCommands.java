/*
 * Part of the stand-in server (see StandInServer): the order commands of the pay channels (Kubi and
 * 91 bean balances and payments, Mo9, Tenpay, Alipay and WeChat orders, bank cards with their SMS
 * check), answered from what is kept in memory. Billing answers unpaid: no account has Kubi or 91
 * beans and no bank card has money until the caller's own setCoins/setCardBalance gives some. The
 * pay pages and apps of Mo9, Tenpay, Alipay and WeChat answer for themselves (see their stand-ins);
 * this server only makes their orders, with pay pages on its own loopback address. install also
 * lists the Mo9 and YiBao cash card channel groups with PayCommands' channels.
 */
package com.baidu.platformsdk.server;

import com.baidu.platformsdk.server.Accounts.Account;
import com.baidu.platformsdk.server.StandInServer.CommandHandler;
import com.baidu.platformsdk.server.StandInServer.Reply;
import com.baidu.platformsdk.server.StandInServer.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelCommands
{
    public static final int JUMP_URL = 354;
    public static final int BEAN91_PAY = 365;
    public static final int KUBI_PAY = 366;
    public static final int KUBI_BALANCE = 381;
    public static final int BEAN91_BALANCE = 382;
    public static final int THIRD_ORDER = 390;
    public static final int WEIXIN_ORDER = 396;
    public static final int CREDIT_CARDS = 397;
    public static final int CASH_CARDS = 398;
    public static final int CREDIT_ORDER = 402;
    public static final int CASH_ORDER = 403;
    public static final int CREDIT_NEW_CARD = 404;
    public static final int CASH_NEW_CARD = 405;
    public static final int CREDIT_SEND_SMS = 406;
    public static final int CASH_SEND_SMS = 407;
    public static final int CREDIT_CONFIRM = 408;
    public static final int CASH_CONFIRM = 409;
    public static final int CREDIT_UNBIND = 410;
    public static final int CASH_UNBIND = 411;

    public static final int STATUS_NOT_ENOUGH = 36001;
    public static final int STATUS_CARD_INVALID = 36010;
    public static final int STATUS_ORDER_UNKNOWN = 36011;
    /** WeChat or its pay plugin is missing or older than the orders need. */
    public static final int STATUS_WEIXIN_PLUGIN = 386101;

    /** Oldest WeChat pay plugin the orders work with. */
    private static final int MIN_PLUGIN_VERSION = 2;
    private static final String ALIPAY_PAY_TYPE = "2";

    private static class Card
    {
        String accountId;
        boolean credit;
        String bankName;
        String cardNo;
        String phone;
        String idNumber = "";
        String validDate = "";
    }

    private static class CardOrder
    {
        Card card;
        boolean newCard;
        long amount;
        String smsCode;
    }

    private final StandInServer server;
    private final Accounts accounts;
    private final PayCommands pay;
    private final Map<String, Long> coins = new HashMap<String, Long>();
    private final List<Card> cards = new ArrayList<Card>();
    private final Map<String, Long> cardFunds = new HashMap<String, Long>();
    private final Map<String, CardOrder> cardOrders = new HashMap<String, CardOrder>();
    private final Map<String, String> sentCodes = new HashMap<String, String>();
    private final SecureRandom random = new SecureRandom();
    private int nextOrder = 1;

    private ChannelCommands(StandInServer server, PayCommands pay)
    {
        this.server = server;
        this.accounts = server.getAccounts();
        this.pay = pay;
    }

    /**
     * Adds the commands to the server, and the Mo9 and cash card groups to pay's channel list.
     */
    public static ChannelCommands install(StandInServer server, PayCommands pay) throws JSONException
    {
        final ChannelCommands c = new ChannelCommands(server, pay);
        JSONObject mo9 = PayCommands.group("Mo9Pay", "Mo9先玩后付", "Mo9Credit", "7", "1,500");
        mo9.getJSONArray("Channel").getJSONObject(0).put("AmountList", "10,50,100");
        pay.addChannel(mo9);
        JSONObject cash = PayCommands.group("YiBaoCashCardPay", "储蓄卡", "YiBaoCashCard", "9", "1,5000");
        cash.getJSONArray("Channel").getJSONObject(0).put("CardNoLengthLimit", "16,17,18,19");
        pay.addChannel(cash);

        int[] ids = {JUMP_URL, BEAN91_PAY, KUBI_PAY, KUBI_BALANCE, BEAN91_BALANCE, THIRD_ORDER, WEIXIN_ORDER,
            CREDIT_CARDS, CASH_CARDS, CREDIT_ORDER, CASH_ORDER, CREDIT_NEW_CARD, CASH_NEW_CARD, CREDIT_SEND_SMS,
            CASH_SEND_SMS, CREDIT_CONFIRM, CASH_CONFIRM, CREDIT_UNBIND, CASH_UNBIND};
        for (final int id : ids)
        {
            server.register(id, new CommandHandler()
            {
                @Override
                public Reply handle(Request request) throws JSONException
                {
                    return c.answer(id, request);
                }
            });
        }
        return c;
    }

    /**
     * Gives the account Kubi (currency 1) or 91 beans (currency 2), in cents.
     */
    public synchronized void setCoins(String accountId, int currency, long cents)
    {
        coins.put(accountId + "/" + currency, cents);
    }

    public synchronized long getCoins(String accountId, int currency)
    {
        Long cents = coins.get(accountId + "/" + currency);
        return cents != null ? cents : 0;
    }

    /**
     * Binds a bank card to the account, as an earlier payment with it would have.
     */
    public synchronized void bindCard(String accountId, boolean credit, String bankName, String cardNo, String phone)
    {
        Card card = new Card();
        card.accountId = accountId;
        card.credit = credit;
        card.bankName = bankName;
        card.cardNo = cardNo;
        card.phone = phone;
        cards.add(card);
    }

    public synchronized boolean isBound(String accountId, String cardNo)
    {
        return findCard(accountId, cardNo) != null;
    }

    /**
     * Puts money (cents) on a bank card; cards have none otherwise.
     */
    public synchronized void setCardBalance(String cardNo, long cents)
    {
        cardFunds.put(cardNo, cents);
    }

    /**
     * The last SMS code sent to the phone, or null.
     */
    public synchronized String getSentCode(String phone)
    {
        return sentCodes.get(phone);
    }

    private synchronized Reply answer(int id, Request request) throws JSONException
    {
        Account account = accounts.findByAccessToken(request.get("AccessToken"));
        if (account == null)
        {
            return AccountCommands.tokenInvalid();
        }
        switch (id)
        {
            case KUBI_BALANCE:
            case BEAN91_BALANCE:
                return balance(account, id == KUBI_BALANCE ? 1 : 2);
            case KUBI_PAY:
            case BEAN91_PAY:
                return coinPay(account, id == KUBI_PAY ? 1 : 2, request);
            case JUMP_URL:
                return thirdOrder(request, "JumpURL");
            case THIRD_ORDER:
                return thirdOrder(request, ALIPAY_PAY_TYPE.equals(request.get("PayType")) ? "PayInfo" : "PayUrl");
            case WEIXIN_ORDER:
                return weixinOrder(request);
            case CREDIT_CARDS:
            case CASH_CARDS:
                return cardList(account, id == CREDIT_CARDS);
            case CREDIT_ORDER:
            case CASH_ORDER:
                return boundCardOrder(account, request);
            case CREDIT_NEW_CARD:
            case CASH_NEW_CARD:
                return newCardOrder(account, id == CREDIT_NEW_CARD, request);
            case CREDIT_SEND_SMS:
            case CASH_SEND_SMS:
                return sendSms(request);
            case CREDIT_CONFIRM:
            case CASH_CONFIRM:
                return confirm(request);
            default:
                return unbind(account, request);
        }
    }

    private Reply unbind(Account account, Request request)
    {
        Card card = findCard(account.id, request.get("CardNo"));
        if (card == null)
        {
            return Reply.fail(STATUS_CARD_INVALID, "未绑定此卡");
        }
        cards.remove(card);
        return Reply.ok(null);
    }

    private Reply balance(Account account, int currency) throws JSONException
    {
        JSONObject content = new JSONObject();
        content.put("AccountMoney", PayCommands.yuan(getCoins(account.id, currency)));
        content.put("PasswordRequired", pay.hasPayPassword(account.id) ? "1" : "0");
        return Reply.ok(content);
    }

    private Reply coinPay(Account account, int currency, Request request) throws JSONException
    {
        long amount = PayCommands.cents(request.get("PayAmount"));
        if (amount <= 0)
        {
            return Reply.missing("PayAmount");
        }
        long left = getCoins(account.id, currency) - amount;
        if (left < 0)
        {
            return Reply.fail(STATUS_NOT_ENOUGH, "余额不足");
        }
        setCoins(account.id, currency, left);
        JSONObject content = new JSONObject();
        content.put("CashOrderSerial", newSerial());
        content.put("AccountMoney", PayCommands.yuan(left));
        return Reply.ok(content);
    }

    /**
     * An order paid outside (a pay page on this server's address, or the order text of a pay app).
     */
    private Reply thirdOrder(Request request, String payField) throws JSONException
    {
        if (PayCommands.cents(request.get("PayAmount")) <= 0)
        {
            return Reply.missing("PayAmount");
        }
        String serial = newSerial();
        JSONObject content = new JSONObject();
        content.put("CashOrderSerial", serial);
        if ("PayInfo".equals(payField))
        {
            content.put(payField, "out_trade_no=\"" + serial + "\"&subject=\"" + request.get("ProductName")
                    + "\"&total_fee=\"" + request.get("PayAmount") + "\"");
        }
        else
        {
            content.put(payField, server.getUrl() + "pay/" + request.get("PayType") + "?order=" + serial);
        }
        return Reply.ok(content);
    }

    private Reply weixinOrder(Request request) throws JSONException
    {
        if (request.content.optInt("WXVersion", 0) <= 0
                || request.content.optInt("WXPayPluginVersion", 0) < MIN_PLUGIN_VERSION)
        {
            JSONObject content = new JSONObject();
            content.put("PluginUrl", server.getUrl() + "plugin/wxpay-" + MIN_PLUGIN_VERSION + ".apk");
            content.put("PluginVersion", String.valueOf(MIN_PLUGIN_VERSION));
            return new Reply(STATUS_WEIXIN_PLUGIN, "请先安装微信支付插件", content);
        }
        if (PayCommands.cents(request.get("PayAmount")) <= 0)
        {
            return Reply.missing("PayAmount");
        }
        String serial = newSerial();
        JSONObject content = new JSONObject();
        content.put("CashOrderSerial", serial);
        content.put("PayInfo", "prepayid=" + serial + "&total_fee=" + request.get("PayAmount"));
        return Reply.ok(content);
    }

    private Reply cardList(Account account, boolean credit) throws JSONException
    {
        JSONArray list = new JSONArray();
        for (Card card : cards)
        {
            if (card.accountId.equals(account.id) && card.credit == credit)
            {
                JSONObject json = new JSONObject();
                json.put("BankName", card.bankName);
                json.put("CardNo", card.cardNo);
                json.put("Phone", card.phone);
                json.put("IDCardNo", card.idNumber);
                json.put("ValidDate", card.validDate);
                list.put(json);
            }
        }
        JSONObject content = new JSONObject();
        content.put("CardList", list);
        return Reply.ok(content);
    }

    private Reply boundCardOrder(Account account, Request request) throws JSONException
    {
        Card card = findCard(account.id, request.get("CardNo"));
        if (card == null)
        {
            return Reply.fail(STATUS_CARD_INVALID, "未绑定此卡");
        }
        return cardOrder(card, false, request);
    }

    /**
     * A card is a number of 16 to 19 digits and an 11-digit phone; a credit card also has a 4-digit
     * validity date and a 3-digit check code, a cash card an id number and a name.
     */
    private Reply newCardOrder(Account account, boolean credit, Request request) throws JSONException
    {
        Card card = new Card();
        card.accountId = account.id;
        card.credit = credit;
        card.bankName = "银行卡";
        card.cardNo = request.get("CardNo");
        card.phone = request.get("Phone");
        boolean valid = card.cardNo.matches("[0-9]{16,19}") && card.phone.matches("1[0-9]{10}");
        if (credit)
        {
            card.validDate = request.get("ValidDate");
            valid = valid && card.validDate.matches("[0-9]{4}") && request.get("CVV2").matches("[0-9]{3}");
        }
        else
        {
            card.idNumber = request.get("IDCardNo");
            valid = valid && card.idNumber.length() > 0 && request.get("RealName").length() > 0;
        }
        if (!valid)
        {
            return Reply.fail(STATUS_CARD_INVALID, "银行卡信息有误");
        }
        return cardOrder(card, true, request);
    }

    private Reply cardOrder(Card card, boolean newCard, Request request) throws JSONException
    {
        CardOrder order = new CardOrder();
        order.card = card;
        order.newCard = newCard;
        order.amount = PayCommands.cents(request.get("PayAmount"));
        if (order.amount <= 0)
        {
            return Reply.missing("PayAmount");
        }
        String serial = newSerial();
        cardOrders.put(serial, order);
        JSONObject content = new JSONObject();
        content.put("Message", serial);
        content.put("NeedVerify", "1");
        return Reply.ok(content);
    }

    /**
     * Sends a new 6-digit code for the order to the card's phone.
     */
    private Reply sendSms(Request request)
    {
        CardOrder order = cardOrders.get(request.get("Message"));
        if (order == null)
        {
            return Reply.fail(STATUS_ORDER_UNKNOWN, "订单不存在");
        }
        order.smsCode = String.format("%06d", random.nextInt(1000000));
        // No SMS goes out here, unlike a real pay server. The code is only kept per phone for
        // getSentCode, and a later order to the same phone replaces it.
        sentCodes.put(order.card.phone, order.smsCode);
        return Reply.ok(null);
    }

    /**
     * Pays the order from the card once the code is the one sent; a new card is bound then.
     */
    private Reply confirm(Request request)
    {
        String serial = request.get("Message");
        CardOrder order = cardOrders.get(serial);
        if (order == null)
        {
            return Reply.fail(STATUS_ORDER_UNKNOWN, "订单不存在");
        }
        if (order.smsCode == null || !order.smsCode.equals(request.get("SmsCode")))
        {
            return Reply.fail(StandInServer.STATUS_VERIFY_CODE_WRONG, "验证码错误");
        }
        Long funds = cardFunds.get(order.card.cardNo);
        if (funds == null || funds < order.amount)
        {
            return Reply.fail(STATUS_NOT_ENOUGH, "银行卡余额不足");
        }
        cardFunds.put(order.card.cardNo, funds - order.amount);
        cardOrders.remove(serial);
        if (order.newCard && findCard(order.card.accountId, order.card.cardNo) == null)
        {
            cards.add(order.card);
        }
        return Reply.ok(null);
    }

    private Card findCard(String accountId, String cardNo)
    {
        for (Card card : cards)
        {
            if (card.accountId.equals(accountId) && card.cardNo.equals(cardNo))
            {
                return card;
            }
        }
        return null;
    }

    private String newSerial()
    {
        return "C" + (100000 + nextOrder++);
    }
}
