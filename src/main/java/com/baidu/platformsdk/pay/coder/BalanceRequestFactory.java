/*
 * Builds one request type for three balances: Baidu beans (command 380), Kubi (381) and 91 beans
 * (382). Each sends the token and the order amount. All three read AccountMoney from a successful
 * answer and turn it into cents, and the kind chosen by the factory method then decides the result
 * object. Baidu beans also get the account's flags and the voucher and Kudian lists, and one
 * unreadable entry fails the whole answer. Kubi and 91 beans share an AccountBalance built from
 * the cents; the 91 bean balance is wrapped together with its password flag.
 */
package com.baidu.platformsdk.pay.coder;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.platformsdk.pay.model.AccountBalance;
import com.baidu.platformsdk.pay.model.AmountConverter;
import com.baidu.platformsdk.protocol.Pair;
import com.baidu.platformsdk.protocol.ProtocolCoder;
import com.baidu.platformsdk.protocol.ProtocolConfig;
import com.baidu.platformsdk.protocol.ProtocolContext;
import com.baidu.platformsdk.utils.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the balance of one currency for an order of the given amount. The answer is a
 * BaiduBeanBalance (Baidu beans, with the vouchers and Kudian usable for the order), an
 * AccountBalance (Kubi) or a Bean91Balance (91 beans).
 */
public class BalanceRequestFactory extends ProtocolCoder<Object>
{
    /**
     * The kind is also stored as the AccountBalance currency type. Kubi results therefore carry
     * currency type 1 and 91 bean results carry 2.
     */
    private static final int KIND_BAIDU_BEAN = 0;
    private static final int KIND_KUBI = 1;
    private static final int KIND_BEAN91 = 2;

    private final int kind;
    private String accessToken;
    private long amount;

    private BalanceRequestFactory(Context context, int kind)
    {
        super(context, ProtocolConfig.payUrl, ProtocolContext.getInstance());
        this.kind = kind;
    }

    /**
     * The single place where the request type, command id, token and amount are set. The public
     * factories differ only in kind and command.
     */
    private static BalanceRequestFactory create(Context context, int kind, short commandId, String accessToken,
            long amount)
    {
        BalanceRequestFactory coder = new BalanceRequestFactory(context, kind);
        coder.setRequestType(4);
        coder.setCommandId(commandId);
        coder.accessToken = accessToken;
        coder.amount = amount;
        return coder;
    }

    public static BalanceRequestFactory newBaiduBeanInstance(Context context, String accessToken, long amount)
    {
        return create(context, KIND_BAIDU_BEAN, (short) 380, accessToken, amount);
    }

    public static BalanceRequestFactory newKubiInstance(Context context, String accessToken, long amount)
    {
        return create(context, KIND_KUBI, (short) 381, accessToken, amount);
    }

    public static BalanceRequestFactory newBean91Instance(Context context, String accessToken, long amount)
    {
        return create(context, KIND_BEAN91, (short) 382, accessToken, amount);
    }

    @Override
    protected JSONObject buildRequestBody(ProtocolContext ctx) throws JSONException
    {
        JSONObject body = new JSONObject();
        body.put("AccessToken", accessToken);
        // The amount goes out through AmountConverter.formatAmount, not as the raw long.
        body.put("Amount", AmountConverter.formatAmount(amount));
        return body;
    }

    @Override
    protected boolean parseResponse(ProtocolContext context, int status, Pair<String, Object> result,
            JSONObject data)
    {
        if (status != 0)
        {
            // A failed status returns with no balance and no message, leaving result.second null.
            return true;
        }
        String money = JsonUtils.getString(data, "AccountMoney");
        if (TextUtils.isEmpty(money))
        {
            result.first = missingFieldMessage("AccountMoney");
            return false;
        }
        long cents;
        try
        {
            // The text is trimmed, parsed as a double, then converted by AmountConverter.toCents.
            // Text such as "abc" throws NumberFormatException and fails with an invalid-field
            // message.
            cents = AmountConverter.toCents(Double.parseDouble(money.trim()));
        }
        catch (NumberFormatException e)
        {
            result.first = invalidFieldMessage("AccountMoney");
            return false;
        }

        if (kind == KIND_BAIDU_BEAN)
        {
            BaiduBeanBalance balance = new BaiduBeanBalance();
            balance.accountBalance = cents;
            // Each flag is true only for the exact text "1". Values such as "0", "true" or " 1",
            // or a missing field, all give false.
            balance.balanceVoucherUncontrolled = "1".equals(JsonUtils.getString(data, "BalanceVoucherUncontrolled"));
            balance.balanceKudianUncontrolled = "1".equals(JsonUtils.getString(data, "BalanceKudianUncontrolled"));
            balance.payDisabled = "1".equals(JsonUtils.getString(data, "PayDisabled"));
            balance.payPasswordSet = "1".equals(JsonUtils.getString(data, "PayPasswordSet"));
            // A missing list is not an error: the loop checks for null and the voucher list simply
            // stays empty.
            JSONArray vouchers = data.optJSONArray("VoucherList");
            for (int i = 0; vouchers != null && i < vouchers.length(); i++)
            {
                Voucher voucher = parseVoucher(vouchers.optJSONObject(i));
                if (voucher == null)
                {
                    // One bad voucher fails the whole answer, dropping the balance and any
                    // vouchers already read.
                    result.first = invalidFieldMessage("VoucherList");
                    return false;
                }
                balance.voucherList.add(voucher);
            }
            JSONArray kudians = data.optJSONArray("KudianList");
            for (int i = 0; kudians != null && i < kudians.length(); i++)
            {
                Kudian kudian = parseKudian(kudians.optJSONObject(i));
                if (kudian == null)
                {
                    // The same rule applies to Kudian: one bad entry fails the whole answer.
                    result.first = invalidFieldMessage("KudianList");
                    return false;
                }
                balance.kudianList.add(kudian);
            }
            result.second = balance;
            return true;
        }

        AccountBalance balance = new AccountBalance();
        // Rate 1.0 and precision 100 are fixed here for both Kubi and 91 beans, and the amount is
        // the cents parsed above.
        balance.setExchangeRate(1.0F);
        balance.setCurrencyType(kind);
        balance.setAmount(cents);
        balance.setPrecision(100);
        if (kind == KIND_KUBI)
        {
            result.second = balance;
        }
        else
        {
            // Only 91 beans read PasswordRequired; the Kubi result ignores that field.
            result.second = new Bean91Balance(balance, "1".equals(JsonUtils.getString(data, "PasswordRequired")));
        }
        return true;
    }

    /**
     * {"ID", "Amount" (yuan), "Type" ("1" balance voucher), "Title", "Category", "Description",
     * "ExpireDate", "ExpireEndFlag", "DiffConditionMoney", "UnusableFlag"}; null without an ID or a
     * numeric amount.
     */
    private static Voucher parseVoucher(JSONObject node)
    {
        String id = JsonUtils.getString(node, "ID");
        String amount = JsonUtils.getString(node, "Amount");
        // Both ID and Amount must be non-empty. For example, {"ID":"7","Amount":"x"} passes this
        // check but fails the parse below and returns null.
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(amount))
        {
            return null;
        }
        Voucher voucher = new Voucher();
        try
        {
            voucher.setAmount(Double.parseDouble(amount.trim()));
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        voucher.id = id;
        // Type "1" marks a balance voucher. Any other value, including a missing one, makes a
        // normal voucher.
        voucher.setType("1".equals(JsonUtils.getString(node, "Type")) ? Voucher.VoucherType.Balance_Voucher
                : Voucher.VoucherType.Normal_Voucher);
        // The remaining fields are copied as text without any checks.
        voucher.title = JsonUtils.getString(node, "Title");
        voucher.category = JsonUtils.getString(node, "Category");
        voucher.description = JsonUtils.getString(node, "Description");
        voucher.expireDate = JsonUtils.getString(node, "ExpireDate");
        voucher.expireEndFlag = JsonUtils.getString(node, "ExpireEndFlag");
        voucher.diffConditionMoney = JsonUtils.getString(node, "DiffConditionMoney");
        voucher.unusableFlag = JsonUtils.getString(node, "UnusableFlag");
        return voucher;
    }

    /**
     * {"ID", "Amount" (yuan), "Type" ("1" balance Kudian), "ExpireDate"}; null without an ID or a
     * numeric amount.
     */
    private static Kudian parseKudian(JSONObject node)
    {
        String id = JsonUtils.getString(node, "ID");
        String amount = JsonUtils.getString(node, "Amount");
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(amount))
        {
            return null;
        }
        Kudian kudian = new Kudian();
        try
        {
            // Unlike a voucher's amount, the Kudian amount is written straight to the field rather
            // than through a setter.
            kudian.amount = Double.parseDouble(amount.trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        kudian.id = id;
        // Type "1" marks a balance Kudian. Any other value, including a missing one, makes a
        // normal Kudian.
        kudian.type = "1".equals(JsonUtils.getString(node, "Type")) ? Kudian.KudianType.Balance_Kudian
                : Kudian.KudianType.Normal_Kudian;
        kudian.expireDate = JsonUtils.getString(node, "ExpireDate");
        return kudian;
    }
}
