/*
 * Fetches the cards bound to a card channel. Unlike PayRequestCoder it sends no order: the body
 * holds only the caller's access token and the channel's pay id and type. parseResponse walks
 * CardList, builds one PayChannelItem per entry, and fails the whole answer at the first entry
 * that has no card number.
 */
package com.baidu.platformsdk.pay.coder;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.platformsdk.pay.channel.ChannelEntry;
import com.baidu.platformsdk.protocol.Pair;
import com.baidu.platformsdk.protocol.ProtocolCoder;
import com.baidu.platformsdk.protocol.ProtocolConfig;
import com.baidu.platformsdk.protocol.ProtocolContext;
import com.baidu.platformsdk.utils.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the cards the user bound to a card channel: create for credit cards, createForCashCard for
 * cash cards.
 */
public class PayChannelListRequest extends ProtocolCoder<List<PayChannelItem>>
{
    private final ChannelEntry<?> channelEntry;
    /**
     * Passed in by the caller rather than read from the passport context when the body is built.
     */
    private final String accessToken;

    /**
     * Private; create and createForCashCard differ only in the command id, 397 or 398.
     */
    private PayChannelListRequest(Context context, ChannelEntry<?> channelEntry, String accessToken, short commandId)
    {
        super(context, ProtocolConfig.payUrl, ProtocolContext.getInstance());
        this.channelEntry = channelEntry;
        this.accessToken = accessToken;
        setRequestType(4);
        setCommandId(commandId);
    }

    public static PayChannelListRequest create(Context context, ChannelEntry<?> channelEntry, String accessToken)
    {
        return new PayChannelListRequest(context, channelEntry, accessToken, (short) 397);
    }

    public static PayChannelListRequest createForCashCard(Context context, ChannelEntry<?> channelEntry,
            String accessToken)
    {
        return new PayChannelListRequest(context, channelEntry, accessToken, (short) 398);
    }

    @Override
    protected JSONObject buildRequestBody(ProtocolContext ctx) throws JSONException
    {
        JSONObject body = new JSONObject();
        body.put("AccessToken", accessToken);
        body.put("PayID", channelEntry.getPayId());
        body.put("PayType", channelEntry.getPayType());
        return body;
    }

    /**
     * {"CardList": [{"BankName", "CardNo", "Phone", "IDCardNo", "ValidDate"}]}; a card without a
     * number fails the answer; the other fields default to "".
     */
    @Override
    protected boolean parseResponse(ProtocolContext context, int status, Pair<String, List<PayChannelItem>> result,
            JSONObject data)
    {
        if (status != 0)
        {
            return true;
        }
        JSONArray array = JsonUtils.getJSONArray(data, "CardList");
        // A missing CardList fails, but an empty array succeeds with an empty list.
        if (array == null)
        {
            result.first = missingFieldMessage("CardList");
            return false;
        }
        List<PayChannelItem> cards = new ArrayList<PayChannelItem>();
        // The list keeps the order of the server's array.
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject node = array.optJSONObject(i);
            String cardNo = JsonUtils.getString(node, "CardNo");
            // Cards already read are dropped along with the faulty one: result.second stays unset
            // and result.first names CardNo.
            if (TextUtils.isEmpty(cardNo))
            {
                result.first = missingFieldMessage("CardNo");
                return false;
            }
            // BankName is read through JsonUtils, while the other three use optString with "" as
            // default, so a card without a phone, id number or validity date is still built.
            cards.add(new PayChannelItem(JsonUtils.getString(node, "BankName"), cardNo,
                    node.optString("Phone", ""), node.optString("IDCardNo", ""), node.optString("ValidDate", "")));
        }
        result.second = cards;
        return true;
    }
}
