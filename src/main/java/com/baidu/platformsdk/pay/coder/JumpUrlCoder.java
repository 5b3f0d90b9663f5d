/*
 * Builds the pay request for a channel that answers with a URL to open, and returns the order
 * serial together with that jump URL. The request body is PayRequestCoder's, since
 * buildRequestBody is not overridden here. parseResponse needs both CashOrderSerial and JumpURL to
 * be non-empty.
 */
package com.baidu.platformsdk.pay.coder;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.platformsdk.pay.channel.ChannelEntry;
import com.baidu.platformsdk.pay.model.PayOrder;
import com.baidu.platformsdk.protocol.Pair;
import com.baidu.platformsdk.protocol.ProtocolContext;
import com.baidu.platformsdk.utils.JsonUtils;

import org.json.JSONObject;

public class JumpUrlCoder extends PayRequestCoder<JumpUrlResult>
{

	private JumpUrlCoder(Context context, ChannelEntry<?> param, PayOrder order) {
		super(context, param, order);
	}

    public static JumpUrlCoder newJumpUrlInstance(Context context, ChannelEntry<?> param, PayOrder order) {
        JumpUrlCoder coder = new JumpUrlCoder(context, param, order);
        coder.setCommandId((short) 354);
        coder.setRequestType(4);
        coder.setPayChannelType(7);

        return coder;
    }

	@Override
	protected boolean parseResponse(ProtocolContext context, int statusCode,
			Pair<String, JumpUrlResult> result, JSONObject data) {
        // Do not parse response if returned statusCode is not zero
        if (statusCode != 0) {
        	// A nonzero status leaves result unset and still returns true. The fields below are
        	// read only for a zero status.
        	return true;
        }
        
        String orderSerialId = JsonUtils.getString(data, "CashOrderSerial");
        if (TextUtils.isEmpty(orderSerialId)) {
            result.first = missingFieldMessage("CashOrderSerial");
            return false;
        }
        
        // Checked after the serial, so when both are missing only CashOrderSerial is reported.
        String jumpUrl = JsonUtils.getString(data, "JumpURL");
        if (TextUtils.isEmpty(jumpUrl)) {
        	result.first = missingFieldMessage("JumpURL");
        	return false;
        }
        
        JumpUrlResult urlResult = new JumpUrlResult();
        urlResult.setCashOrderSerial(orderSerialId);
        urlResult.setJumpUrl(jumpUrl);
        
        result.second = urlResult;
		return true;
	}

}
