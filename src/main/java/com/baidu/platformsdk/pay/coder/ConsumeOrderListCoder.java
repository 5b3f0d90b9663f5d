/*
 * Requests one page of the user's consumption records and converts the reply into a
 * ConsumeOrderPage. The factory stores the token, order type, order time and paging values, and
 * buildRequestBody sends them unchanged. parseResponse checks TotalPage, the OrderList array and
 * nine required string fields per order. Any missing field fails the whole page, so a caller gets
 * either every order of the page or none.
 */
package com.baidu.platformsdk.pay.coder;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.platformsdk.protocol.Pair;
import com.baidu.platformsdk.protocol.ProtocolCoder;
import com.baidu.platformsdk.protocol.ProtocolConfig;
import com.baidu.platformsdk.protocol.ProtocolContext;
import com.baidu.platformsdk.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取消费记录列表的Coder
 */
public class ConsumeOrderListCoder extends ProtocolCoder<ConsumeOrderPage>
{
    /**
     * Command id used by newOrderListInstance.
     */
    private static final short ORDER_LIST_CODE = 303;

    private String accessToken;         // AccessToken
    private String orderType;           // 订单类型
    private String orderTime;           // 订单时间
    /**
     * Paging values are passed to the server as given. Nothing here checks their range.
     */
    private int pageSize;               // 页面size
    private int pageIndex;              // 页面index

    /**
     * Protected, unlike the constructors of the other coders shown, so subclasses can reuse this
     * request and parsing.
     */
    protected ConsumeOrderListCoder(Context context, String url, ProtocolContext ctx) {
        super(context, url, ctx);
    }

    public static ConsumeOrderListCoder newOrderListInstance(Context context, String accessToken,
                                                             String orderType, String orderTime,
                                                             int pageSize, int pageIndex) {
        ProtocolContext pc = ProtocolContext.getInstance();
        ConsumeOrderListCoder coder = new ConsumeOrderListCoder(context, ProtocolConfig.payUrl, pc);
        coder.setRequestType(4);
        coder.setCommandId(ORDER_LIST_CODE);
        coder.accessToken = accessToken;
        coder.orderType = orderType;
        coder.orderTime = orderTime;
        coder.pageSize = pageSize;
        coder.pageIndex = pageIndex;

        return coder;
    }

    @Override
    protected JSONObject buildRequestBody(ProtocolContext ctx) throws JSONException {
        JSONObject postData = new JSONObject();

        postData.put("AccessToken", accessToken);
        postData.put("OrderType", orderType);
        postData.put("OrderTime", orderTime);
        // PageSize and PageIndex go out as JSON numbers, while the other three fields stay
        // strings.
        postData.put("PageSize", pageSize);
        postData.put("PageIndex", pageIndex);

        return postData;
    }

    @Override
    protected boolean parseResponse(ProtocolContext context, int responseCode, Pair<String, ConsumeOrderPage> result,
                                    JSONObject responseObject) {
        // Do not parse response data if response code returned is not zero
        if (responseCode != 0) {
            return true;
        }
        // 解析结果
        Number totalPage = JsonUtils.getNumber(responseObject, "TotalPage");
        // TotalPage must be a number. A missing value fails before OrderList is examined.
        if (totalPage == null) {
            result.first = missingFieldMessage("TotalPage");
            return false;
        }
        JSONArray array = JsonUtils.getJSONArray(responseObject, "OrderList");
        // A missing OrderList fails the parse, but an empty array is accepted and yields a page
        // with no orders.
        if (array == null) {
            result.first = missingFieldMessage("OrderList");
            return false;
        }
        // 解析orderList
        List<ConsumeOrder> orders = new ArrayList<ConsumeOrder>();
        if (array.length() > 0) {
            for (int i = 0; i < array.length(); ++i) {
                try {
                    // getJSONObject throws for an element that is not an object. The catch below
                    // turns that into an invalid OrderList message.
                    JSONObject jsonObject = array.getJSONObject(i);
                    String appName = JsonUtils.getString(jsonObject, "AppName");
                    // Fields are checked in a fixed order, and the first empty one is the one
                    // reported. Orders already parsed are discarded.
                    if (TextUtils.isEmpty(appName)) {
                        result.first = missingFieldMessage("AppName");
                        return false;
                    }
                    String orderType = JsonUtils.getString(jsonObject, "OrderType");
                    if (TextUtils.isEmpty(orderType)) {
                        result.first = missingFieldMessage("OrderType");
                        return false;
                    }
                    String cashOrderSerial = JsonUtils.getString(jsonObject, "CashOrderSerial");
                    if (TextUtils.isEmpty(cashOrderSerial)) {
                        result.first = missingFieldMessage("CashOrderSerial");
                        return false;
                    }
                    String itemName = JsonUtils.getString(jsonObject, "ItemName");
                    if (TextUtils.isEmpty(itemName)) {
                        result.first = missingFieldMessage("ItemName");
                        return false;
                    }
                    String amount = JsonUtils.getString(jsonObject, "Amount");
                    if (TextUtils.isEmpty(amount)) {
                        result.first = missingFieldMessage("Amount");
                        return false;
                    }
                    String startDateTime = JsonUtils.getString(jsonObject, "StartDateTime");
                    if (TextUtils.isEmpty(startDateTime)) {
                        result.first = missingFieldMessage("StartDateTime");
                        return false;
                    }
                    String orderStatus = JsonUtils.getString(jsonObject, "OrderStatus");
                    if (TextUtils.isEmpty(orderStatus)) {
                        result.first = missingFieldMessage("OrderStatus");
                        return false;
                    }
                    String stateMsg = JsonUtils.getString(jsonObject, "StateMsg");
                    if (TextUtils.isEmpty(stateMsg)) {
                        result.first = missingFieldMessage("StateMsg");
                        return false;
                    }
                    String payName = JsonUtils.getString(jsonObject, "PayName");
                    if (TextUtils.isEmpty(payName)) {
                        result.first = missingFieldMessage("PayName");
                        return false;
                    }

                    // Amount and StartDateTime are kept as raw strings. No number or date parsing
                    // happens here.
                    orders.add(new ConsumeOrder(appName, orderType, cashOrderSerial, itemName, amount, startDateTime, orderStatus, stateMsg, payName));
                } catch (JSONException e) {
                    result.first = invalidFieldMessage("OrderList");
                    return false;
                }
            }
        }
        // intValue drops any fraction, so a TotalPage of 3.7 becomes 3.
        result.second = new ConsumeOrderPage(orders, totalPage.intValue());

        return true;
    }

    @Override
    protected String getUrl() {
        // payUrl is read at call time. When it is empty, the base class URL is used.
        if (!TextUtils.isEmpty(ProtocolConfig.payUrl))
            return ProtocolConfig.payUrl;
        return super.getUrl();
    }
}
