/*
 * Builds the pay-server request for one page of the user's Baidu bean orders, as command 384 with
 * request type 4. It sends the token, status, type, page index and page size as strings. A
 * successful answer yields an empty BaiduBeanOrderPage, since nothing is read from the response
 * data.
 */
package com.baidu.platformsdk.pay.coder;

import android.content.Context;

import com.baidu.platformsdk.protocol.Pair;
import com.baidu.platformsdk.protocol.ProtocolCoder;
import com.baidu.platformsdk.protocol.ProtocolConfig;
import com.baidu.platformsdk.protocol.ProtocolContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks one page of the user's Baidu bean orders.
 */
public class BaiduBeanOrderRequest extends ProtocolCoder<BaiduBeanOrderPage>
{
    private final String accessToken;
    private final String orderStatus;
    private final String orderType;
    private final String pageIndex;
    private final String pageSize;

    /**
     * Private so that create fixes the command id. Every field is set once here and never changed.
     */
    private BaiduBeanOrderRequest(Context context, String accessToken, String orderStatus, String orderType, String pageIndex, String pageSize, short commandId)
    {
        super(context, ProtocolConfig.payUrl, ProtocolContext.getInstance());
        this.accessToken = accessToken;
        this.orderStatus = orderStatus;
        this.orderType = orderType;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
        setRequestType(4);
        setCommandId(commandId);
    }

    /**
     * Orders of the status and type; page index and size as decimal text.
     */
    public static BaiduBeanOrderRequest create(Context context, String accessToken, String orderStatus, String orderType, String pageIndex, String pageSize)
    {
        return new BaiduBeanOrderRequest(context, accessToken, orderStatus, orderType, pageIndex, pageSize, (short) 384);
    }

    @Override
    protected JSONObject buildRequestBody(ProtocolContext ctx) throws JSONException
    {
        JSONObject body = new JSONObject();
        // Values are put exactly as given. pageIndex and pageSize stay strings such as "1" and
        // "20" rather than numbers.
        body.put("AccessToken", accessToken);
        body.put("OrderStatus", orderStatus);
        body.put("OrderType", orderType);
        body.put("PageIndex", pageIndex);
        body.put("PageSize", pageSize);
        return body;
    }

    @Override
    protected boolean parseResponse(ProtocolContext context, int status, Pair<String, BaiduBeanOrderPage> result, JSONObject data)
    {
        if (status != 0)
        {
            // A non-zero status returns true with neither a page nor a message. A missing field
            // elsewhere in these coders returns false with a message in result.first instead.
            return true;
        }
        // No field of data is read, so any successful answer, even an empty one, produces the same
        // empty page.
        result.second = new BaiduBeanOrderPage();
        return true;
    }
}
