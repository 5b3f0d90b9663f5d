/*
 * Part of the stand-in server (see StandInServer): the pay commands (channel list, balances with
 * vouchers, Baidu bean and voucher payments, the pay password, order history, announcements and
 * the promotion), answered from what is kept in memory per account. Billing answers unpaid: every
 * balance starts at 0 and the account has no vouchers (nor Kudian), until the caller's own
 * setBalance/addVoucher gives some; a payment goes through only when what it pays with covers it.
 * No announcement or promotion runs.
 */
package com.baidu.platformsdk.server;

import com.baidu.platformsdk.server.Accounts.Account;
import com.baidu.platformsdk.server.StandInServer.CommandHandler;
import com.baidu.platformsdk.server.StandInServer.Reply;
import com.baidu.platformsdk.server.StandInServer.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PayCommands
{
    public static final int CHANNEL_LIST = 300;
    public static final int CHANNEL_LIST_NEW = 400;
    public static final int ORDER_LIST = 303;
    public static final int SET_PASSWORD = 306;
    public static final int MODIFY_PASSWORD = 307;
    public static final int ACTIVITY_INFO = 308;
    public static final int BEAN_PAY = 350;
    public static final int VERIFY_PASSWORD = 368;
    public static final int ANNOUNCEMENTS = 371;
    public static final int MERGE_PAY = 376;
    public static final int BAIDU_BEAN_BALANCE = 380;
    public static final int BALANCE_PAY = 412;

    public static final int STATUS_BALANCE_NOT_ENOUGH = 36001;
    public static final int STATUS_COUPON_UNUSABLE = 36002;
    public static final int STATUS_PASSWORD_ALREADY_SET = 36003;
    public static final int STATUS_PASSWORD_NOT_SET = 36004;
    public static final int STATUS_PASSWORD_FORMAT = 36005;

    /** Order types of the history. */
    private static final String TYPE_BEAN = "1";
    private static final String TYPE_COUPON = "2";
    private static final String TYPE_MERGE = "3";

    private static class Coupon
    {
        String id;
        long amount;
        /** What is left above the order goes to the balance. */
        boolean balanceType;
        /** The order must cost at least this much. */
        long minOrder;
        boolean used;
    }

    private static class Wallet
    {
        long balance;
        String payPassword;
        final List<Coupon> coupons = new ArrayList<Coupon>();
    }

    private static class Order
    {
        String serial;
        String accountId;
        String type;
        String payName;
        String productName;
        long amount;
        long time;
    }

    /** The game every order is listed under. */
    private static final String APP_NAME = "游戏";

    private final Accounts accounts;
    private final Map<String, Wallet> wallets = new HashMap<String, Wallet>();
    private final List<Order> orders = new ArrayList<Order>();
    private final List<JSONObject> extraChannels = new ArrayList<JSONObject>();
    private int nextOrder = 1;

    private PayCommands(StandInServer server)
    {
        this.accounts = server.getAccounts();
    }

    /**
     * Adds the commands to the server and returns their state.
     */
    public static PayCommands install(StandInServer server)
    {
        final PayCommands commands = new PayCommands(server);
        CommandHandler channels = new CommandHandler()
        {
            @Override
            public Reply handle(Request request) throws JSONException
            {
                return commands.channelList(request);
            }
        };
        server.register(CHANNEL_LIST, channels);
        server.register(CHANNEL_LIST_NEW, channels);
        server.register(BAIDU_BEAN_BALANCE, new CommandHandler()
        {
            @Override
            public Reply handle(Request request) throws JSONException
            {
                return commands.baiduBeanBalance(request);
            }
        });
        server.register(BEAN_PAY, new CommandHandler()
        {
            @Override
            public Reply handle(Request request) throws JSONException
            {
                return commands.beanPay(request, false);
            }
        });
        server.register(MERGE_PAY, new CommandHandler()
        {
            @Override
            public Reply handle(Request request) throws JSONException
            {
                return commands.beanPay(request, true);
            }
        });
        server.register(BALANCE_PAY, new CommandHandler()
        {
            @Override
            public Reply handle(Request request) throws JSONException
            {
                return commands.balancePay(request);
            }
        });
        server.register(SET_PASSWORD, new CommandHandler()
        {
            @Override
            public Reply handle(Request request)
            {
                return commands.setPassword(request, false);
            }
        });
        server.register(MODIFY_PASSWORD, new CommandHandler()
        {
            @Override
            public Reply handle(Request request)
            {
                return commands.setPassword(request, true);
            }
        });
        server.register(VERIFY_PASSWORD, new CommandHandler()
        {
            @Override
            public Reply handle(Request request)
            {
                return commands.verifyPassword(request);
            }
        });
        server.register(ORDER_LIST, new CommandHandler()
        {
            @Override
            public Reply handle(Request request) throws JSONException
            {
                return commands.orderList(request);
            }
        });
        server.register(ANNOUNCEMENTS, new CommandHandler()
        {
            @Override
            public Reply handle(Request request) throws JSONException
            {
                return announcements();
            }
        });
        server.register(ACTIVITY_INFO, new CommandHandler()
        {
            @Override
            public Reply handle(Request request) throws JSONException
            {
                return commands.activityInfo(request);
            }
        });
        return commands;
    }

    /**
     * Gives the account a Baidu bean balance (cents).
     */
    public synchronized void setBalance(String accountId, long cents)
    {
        wallet(accountId).balance = cents;
    }

    public synchronized long getBalance(String accountId)
    {
        return wallet(accountId).balance;
    }

    public synchronized boolean hasPayPassword(String accountId)
    {
        return wallet(accountId).payPassword != null;
    }

    /**
     * Lists one more channel group (a PaymentChannel entry) after the others.
     */
    public synchronized void addChannel(JSONObject group)
    {
        extraChannels.add(group);
    }

    /**
     * Gives the account a voucher worth amount cents, usable for orders of at least minOrder cents.
     * A balance voucher puts what it is worth above the order into the balance.
     */
    public synchronized void addVoucher(String accountId, String id, long amount, long minOrder, boolean balanceType)
    {
        Coupon coupon = new Coupon();
        coupon.id = id;
        coupon.amount = amount;
        coupon.minOrder = minOrder;
        coupon.balanceType = balanceType;
        wallet(accountId).coupons.add(coupon);
    }

    public synchronized boolean isCouponUsed(String accountId, String id)
    {
        Coupon coupon = findCoupon(wallet(accountId), id);
        return coupon != null && coupon.used;
    }

    private Wallet wallet(String accountId)
    {
        Wallet wallet = wallets.get(accountId);
        if (wallet == null)
        {
            wallet = new Wallet();
            wallets.put(accountId, wallet);
        }
        return wallet;
    }

    private static Coupon findCoupon(Wallet wallet, String id)
    {
        for (Coupon coupon : wallet.coupons)
        {
            if (coupon.id.equals(id))
            {
                return coupon;
            }
        }
        return null;
    }

    static String yuan(long cents)
    {
        return BigDecimal.valueOf(cents, 2).toPlainString();
    }

    /**
     * Yuan text to cents; -1 when it is not a number.
     */
    static long cents(String yuan)
    {
        try
        {
            return new BigDecimal(yuan.trim()).movePointRight(2).longValue();
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    /**
     * The channel groups: the Baidu bean balance, Alipay, WeChat, Tenpay, credit cards and Kubi; 91
     * beans too when the game takes 91 accounts (account prefer type 0 or 2).
     */
    private Reply channelList(Request request) throws JSONException
    {
        String preferType = request.get("AccountPreferType");
        JSONArray groups = new JSONArray();
        groups.put(group("BaiduBeanPay", "百度币", "BaiduBean", "11", ""));
        groups.put(group("AliPay", "支付宝", "AliKuai", "2", "0.01,5000"));
        groups.put(group("WeixinWallet", "微信支付", "WeixinWallet", "13", "0.01,5000"));
        groups.put(group("TencentPay", "财付通", "TencentWap", "3", "1,2000"));
        groups.put(group("QuickPay", "信用卡", "CreditCard", "8", "1,5000"));
        groups.put(group("KubiPay", "库币", "Kubi", "1", ""));
        if ("0".equals(preferType) || "2".equals(preferType))
        {
            groups.put(group("Bean91Pay", "91豆", "Bean91", "10", ""));
        }
        synchronized (this)
        {
            for (JSONObject extra : extraChannels)
            {
                groups.put(extra);
            }
        }
        JSONObject content = new JSONObject();
        content.put("PaymentChannel", groups);
        return Reply.ok(content);
    }

    static JSONObject group(String id, String name, String childId, String payType, String amountLimit)
        throws JSONException
    {
        JSONObject child = new JSONObject();
        child.put("ID", childId);
        child.put("Name", childId);
        child.put("PayID", payType + "01");
        child.put("PayType", payType);
        child.put("AmountLimit", amountLimit);
        JSONObject group = new JSONObject();
        group.put("ID", id);
        group.put("Name", name);
        group.put("Channel", new JSONArray().put(child));
        return group;
    }

    /**
     * The balance and the unused vouchers, each marked usable or not for the order's amount; no
     * Kudian.
     */
    private synchronized Reply baiduBeanBalance(Request request) throws JSONException
    {
        Account account = accounts.findByAccessToken(request.get("AccessToken"));
        if (account == null)
        {
            return AccountCommands.tokenInvalid();
        }
        long amount = cents(request.get("Amount"));
        if (amount < 0)
        {
            return Reply.missing("Amount");
        }
        Wallet wallet = wallet(account.id);
        JSONArray vouchers = new JSONArray();
        for (Coupon coupon : wallet.coupons)
        {
            if (coupon.used)
            {
                continue;
            }
            JSONObject json = new JSONObject();
            json.put("ID", coupon.id);
            json.put("Amount", yuan(coupon.amount));
            json.put("Type", coupon.balanceType ? "1" : "0");
            long lacking = Math.max(0, coupon.minOrder - amount);
            json.put("Title", yuan(coupon.amount) + "元代金券");
            json.put("UnusableFlag", lacking > 0 ? "1" : "0");
            json.put("DiffConditionMoney", lacking > 0 ? yuan(lacking) : "0");
            json.put("ExpireEndFlag", "0");
            vouchers.put(json);
        }
        JSONObject content = new JSONObject();
        content.put("AccountMoney", yuan(wallet.balance));
        content.put("VoucherList", vouchers);
        content.put("KudianList", new JSONArray());
        content.put("PayPasswordSet", wallet.payPassword != null ? "1" : "0");
        return Reply.ok(content);
    }

    /**
     * Pays PayAmount from the balance (BalanceAmount for an order without a fixed price); with
     * merge, the coupon named by CouponID pays the rest of Amount.
     */
    private synchronized Reply beanPay(Request request, boolean merge) throws JSONException
    {
        Account account = accounts.findByAccessToken(request.get("AccessToken"));
        if (account == null)
        {
            return AccountCommands.tokenInvalid();
        }
        long amount = cents(request.get("Amount"));
        long payAmount = cents(request.get("PayAmount"));
        if (amount == 0 && !merge)
        {
            // no fixed price: the balance the user chose to pay
            amount = cents(request.get("BalanceAmount"));
            payAmount = amount;
        }
        if (amount <= 0 || payAmount < 0)
        {
            return Reply.missing("Amount");
        }
        Wallet wallet = wallet(account.id);
        Coupon coupon = null;
        if (merge)
        {
            coupon = findCoupon(wallet, request.get("CouponID"));
            if (coupon == null || coupon.used || coupon.minOrder > amount || coupon.amount < amount - payAmount)
            {
                return Reply.fail(STATUS_COUPON_UNUSABLE, "代金券不可用");
            }
        }
        if (wallet.balance < payAmount)
        {
            return Reply.fail(STATUS_BALANCE_NOT_ENOUGH, "余额不足");
        }
        wallet.balance -= payAmount;
        if (coupon != null)
        {
            coupon.used = true;
        }
        Order order = addOrder(account.id, merge ? TYPE_MERGE : TYPE_BEAN, merge ? "百度币+代金券" : "百度币",
                request.get("ProductName"), amount);
        JSONObject content = new JSONObject();
        content.put("CashOrderSerial", order.serial);
        content.put("AccountMoney", yuan(wallet.balance));
        return Reply.ok(content);
    }

    /**
     * Pays the whole order with the voucher named by CouponID.
     */
    private synchronized Reply balancePay(Request request) throws JSONException
    {
        Account account = accounts.findByAccessToken(request.get("AccessToken"));
        if (account == null)
        {
            return AccountCommands.tokenInvalid();
        }
        long amount = cents(request.get("PayAmount"));
        if (amount < 0)
        {
            return Reply.missing("PayAmount");
        }
        Wallet wallet = wallet(account.id);
        Coupon coupon = findCoupon(wallet, request.get("CouponID"));
        if (coupon == null || coupon.used || coupon.minOrder > amount)
        {
            return Reply.fail(STATUS_COUPON_UNUSABLE, "代金券不可用");
        }
        if (coupon.amount < amount)
        {
            return Reply.fail(STATUS_BALANCE_NOT_ENOUGH, "代金券金额不足");
        }
        coupon.used = true;
        if (coupon.balanceType)
        {
            wallet.balance += coupon.amount - amount;
        }
        Order order = addOrder(account.id, TYPE_COUPON, "代金券", request.get("ProductName"),
                amount);
        JSONObject content = new JSONObject();
        content.put("CashOrderSerial", order.serial);
        return Reply.ok(content);
    }

    private Order addOrder(String accountId, String type, String payName, String productName, long amount)
    {
        Order order = new Order();
        order.serial = "P" + (100000 + nextOrder++);
        order.accountId = accountId;
        order.type = type;
        order.payName = payName;
        order.productName = productName;
        order.amount = amount;
        order.time = System.currentTimeMillis();
        orders.add(order);
        return order;
    }

    /**
     * Sets (306: only when none is set) or changes (307: only when one is set) the pay password of
     * 6 to 16 characters.
     */
    private synchronized Reply setPassword(Request request, boolean modify)
    {
        Account account = accounts.findByAccessToken(request.get("AccessToken"));
        if (account == null)
        {
            return AccountCommands.tokenInvalid();
        }
        String password = request.get("PayPassword");
        if (password.length() < 6 || password.length() > 16)
        {
            return Reply.fail(STATUS_PASSWORD_FORMAT, "密码长度为6-16位");
        }
        Wallet wallet = wallet(account.id);
        if (!modify && wallet.payPassword != null)
        {
            return Reply.fail(STATUS_PASSWORD_ALREADY_SET, "已设置支付密码");
        }
        if (modify && wallet.payPassword == null)
        {
            return Reply.fail(STATUS_PASSWORD_NOT_SET, "未设置支付密码");
        }
        wallet.payPassword = password;
        return Reply.ok(null);
    }

    /**
     * Checks the pay password.
     */
    private synchronized Reply verifyPassword(Request request)
    {
        Account account = accounts.findByAccessToken(request.get("AccessToken"));
        if (account == null)
        {
            return AccountCommands.tokenInvalid();
        }
        Wallet wallet = wallet(account.id);
        if (wallet.payPassword == null)
        {
            return Reply.fail(STATUS_PASSWORD_NOT_SET, "未设置支付密码");
        }
        if (!wallet.payPassword.equals(request.get("PayPassword")))
        {
            return Reply.fail(StandInServer.STATUS_PASSWORD_WRONG, "支付密码错误");
        }
        return Reply.ok(null);
    }

    /**
     * The account's orders, newest first: OrderType "0" (or empty) for all, OrderTime the number
     * of days back ("0" or empty for all), PageIndex counted from 0.
     */
    private synchronized Reply orderList(Request request) throws JSONException
    {
        Account account = accounts.findByAccessToken(request.get("AccessToken"));
        if (account == null)
        {
            return AccountCommands.tokenInvalid();
        }
        String type = request.get("OrderType");
        int days = request.content.optInt("OrderTime", 0);
        int pageSize = request.content.optInt("PageSize", 10);
        int pageIndex = request.content.optInt("PageIndex", 0);
        if (pageSize <= 0 || pageIndex < 0)
        {
            return Reply.missing("PageSize");
        }
        long since = days > 0 ? System.currentTimeMillis() - days * 24L * 3600 * 1000 : 0;
        List<Order> found = new ArrayList<Order>();
        for (int i = orders.size() - 1; i >= 0; i--)
        {
            Order order = orders.get(i);
            if (order.accountId.equals(account.id) && order.time >= since
                    && (type.length() == 0 || "0".equals(type) || type.equals(order.type)))
            {
                found.add(order);
            }
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        JSONArray list = new JSONArray();
        for (int i = pageIndex * pageSize; i < found.size() && i < (pageIndex + 1) * pageSize; i++)
        {
            Order order = found.get(i);
            JSONObject json = new JSONObject();
            json.put("AppName", APP_NAME);
            json.put("OrderType", order.type);
            json.put("CashOrderSerial", order.serial);
            json.put("ItemName", order.productName);
            json.put("Amount", yuan(order.amount));
            json.put("StartDateTime", format.format(new Date(order.time)));
            json.put("OrderStatus", "1");
            json.put("StateMsg", "支付成功");
            json.put("PayName", order.payName);
            list.put(json);
        }
        JSONObject content = new JSONObject();
        content.put("TotalPage", (found.size() + pageSize - 1) / pageSize);
        content.put("OrderList", list);
        return Reply.ok(content);
    }

    private static Reply announcements() throws JSONException
    {
        JSONObject content = new JSONObject();
        content.put("AnnouncementList", new JSONArray());
        return Reply.ok(content);
    }

    /**
     * The promotion that runs: none (action type 0).
     */
    private Reply activityInfo(Request request) throws JSONException
    {
        if (accounts.findByAccessToken(request.get("AccessToken")) == null)
        {
            return AccountCommands.tokenInvalid();
        }
        JSONObject content = new JSONObject();
        content.put("ActionType", "0");
        content.put("ActivityList", new JSONArray());
        return Reply.ok(content);
    }
}
