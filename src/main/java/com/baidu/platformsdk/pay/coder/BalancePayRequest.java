/*
 * Builds the request that pays an order from the account, as command 412 with request type 4, on
 * top of PayRequestCoder, which receives the order. A successful answer must carry
 * CashOrderSerial, and its value becomes the BalancePayResult's order id.
 */
package com.baidu.platformsdk.pay.coder;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.platformsdk.pay.model.PayOrder;
import com.baidu.platformsdk.protocol.Pair;
import com.baidu.platformsdk.protocol.ProtocolContext;
import com.baidu.platformsdk.utils.JsonUtils;

import org.json.JSONObject;

/**
 * Pays an order from the account with the voucher or Kudian whose id the activity parameter
 * carries.
 */
public class BalancePayRequest extends PayRequestCoder<BalancePayResult>
{
    private BalancePayRequest(Context context, PayOrder payOrder)
    {
        // The null second argument is passed to PayRequestCoder as it is.
        super(context, null, payOrder);
    }

    public static BalancePayRequest create(Context context, PayOrder payOrder)
    {
        BalancePayRequest coder = new BalancePayRequest(context, payOrder);
        coder.setRequestType(4);
        coder.setCommandId((short) 412);
        return coder;
    }

    @Override
    protected boolean parseResponse(ProtocolContext context, int status, Pair<String, BalancePayResult> result,
            JSONObject data)
    {
        if (status != 0)
        {
            // A failed status returns with no result and no message.
            return true;
        }
        String orderId = JsonUtils.getString(data, "CashOrderSerial");
        if (TextUtils.isEmpty(orderId))
        {
            // An empty or missing serial fails the parse with a message naming the field, even
            // though the status was 0.
            result.first = missingFieldMessage("CashOrderSerial");
            return false;
        }
        result.second = new BalancePayResult(orderId);
        return true;
    }
}
