package com.baidu.platformsdk.pay.coder;

import android.text.TextUtils;

import com.baidu.platformsdk.utils.JsonUtils;

import org.json.JSONObject;

/**
 * A card-channel order: the server's order text and whether an SMS code must confirm it.
 */
public class PayChannelResult
{
    private final String message;
    private final boolean needsVerify;

    PayChannelResult(String message, boolean needsVerify)
    {
        this.message = message;
        this.needsVerify = needsVerify;
    }

    public String getMessage()
    {
        return message;
    }

    public boolean needsVerify()
    {
        return needsVerify;
    }

    /**
     * Reads {"Message", "NeedVerify" ("1" when an SMS code must confirm)}; null without a message.
     */
    static PayChannelResult parse(JSONObject data)
    {
        String message = JsonUtils.getString(data, "Message");
        // An empty message counts as missing, so parse never returns an order without text.
        if (TextUtils.isEmpty(message))
        {
            return null;
        }
        // Only the exact text "1" means an SMS code is needed. A missing field, "0" or "true" all
        // read as false.
        return new PayChannelResult(message, "1".equals(JsonUtils.getString(data, "NeedVerify")));
    }
}
