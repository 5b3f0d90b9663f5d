/*
 * Builds the request that fetches a user's activity list and turns the reply into an
 * AccountInfoResult. newActivityListInstance sets the command and stores the access token, and
 * buildRequestBody sends that token. parseResponse reads ActionType, the optional ActionInfo and
 * the ActivityList array, in that order. Requests go to ProtocolConfig.payUrl when that setting is
 * non-empty.
 */
package com.baidu.platformsdk.pay.coder;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.platformsdk.pay.model.ActivityParam;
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
 * 获取活动列表
 */
public class ActivityListCoder extends ProtocolCoder<AccountInfoResult> {
    /**
     * Sent as the only request field. It is set by the factory, since the constructor is private.
     */
    private String accessToken;         // AccessToken

    private ActivityListCoder(Context context, String url, ProtocolContext ctx) {
        super(context, url, ctx);
    }

    /**
     * 获取活动列表
     */
    public static ActivityListCoder newActivityListInstance(Context context, String accessToken) {
        // ProtocolContext.getInstance() supplies the shared context handed to the base coder.
        ProtocolContext pc = ProtocolContext.getInstance();
        ActivityListCoder coder = new ActivityListCoder(context, ProtocolConfig.payUrl, pc);
        coder.setRequestType(4);
        coder.setCommandId((short) 308);
        coder.accessToken = accessToken;

        return coder;
    }

    @Override
    protected boolean parseResponse(ProtocolContext context, int responseCode, Pair<String, AccountInfoResult> result,
                                    JSONObject responseObject) {
        // Do not parse response data if response code returned is not zero
        if (responseCode != 0) {
            // A nonzero code returns success without filling result, so no reply fields are read
            // for error replies.
            return true;
        }
        AccountInfoResult infoResult = new AccountInfoResult();
        // 解析actionType
        String actionType = JsonUtils.getString(responseObject, "ActionType");
        // ActionType is required. An absent or empty value fails the whole parse.
        if (TextUtils.isEmpty(actionType)) {
            result.first = missingFieldMessage("ActionType");
            return false;
        }
        try {
            int type = Integer.parseInt(actionType);
            // Any parsed number outside 0 to 4 is stored as 0, so "7" becomes 0. A non-numeric
            // value such as "abc" throws and ends in the invalid-field message below.
            if (type != 0 && type != 1 && type != 2 && type != 3 && type != 4) {
                type = 0;
            }
            infoResult.setActionType(type);
        } catch (Exception e) {
            result.first = invalidFieldMessage("ActionType");
            return false;
        }

        // 解析activityParam
        String actionInfo = JsonUtils.getString(responseObject, "ActionInfo");
        // ActionInfo is optional. When it is empty, setActionInfo is not called.
        if (!TextUtils.isEmpty(actionInfo))
            infoResult.setActionInfo(ActivityParam.parse(actionInfo));

        // 解析activity
        JSONArray array = responseObject.optJSONArray("ActivityList");
        List<ActivityItem> items = new ArrayList<ActivityItem>(2);
        // A missing ActivityList gives an empty list rather than a failure. Array entries that are
        // not objects are skipped.
        if (array != null) {
            for (int i = 0; i < array.length(); ++i) {
                JSONObject jsonObject = array.optJSONObject(i);
                if (jsonObject != null) {
                    String name = JsonUtils.getString(jsonObject, "ActivityName");
                    // 未取到则解析失败
                    if (TextUtils.isEmpty(name)) {
                        // One object without a name fails the parse and discards the entries
                        // already read. ActivityUrl may be empty and is stored as found.
                        result.first = invalidFieldMessage("ActivityName");
                        return false;
                    }
                    String url = JsonUtils.getString(jsonObject, "ActivityUrl");
                    ActivityItem activityItem = new ActivityItem();
                    activityItem.setName(name);
                    activityItem.setUrl(url);
                    items.add(activityItem);
                }
            }
        }

        infoResult.setActivityList(items);
        result.second = infoResult;
        return true;
    }

    @Override
    protected JSONObject buildRequestBody(ProtocolContext ctx) throws JSONException {
        JSONObject postData = new JSONObject();
        postData.put("AccessToken", accessToken);
        return postData;
    }

    @Override
    protected String getUrl() {
        // payUrl is read at call time, so a value set after the coder was built is still used.
        // When it is empty, the base URL is used.
        if (!TextUtils.isEmpty(ProtocolConfig.payUrl))
            return ProtocolConfig.payUrl;
        return super.getUrl();
    }
}
