/*
 * Asks the account server for its basic config (command 3, plain body). When the status is 0, it
 * wraps the answer's whole Content object as a BasicConfig.
 */
package com.baidu.platformsdk.protocol;

import android.content.Context;

import org.json.JSONObject;

/**
 * Fetches the server's basic config.
 */
public class BasicConfigRequest extends ProtocolCoder<BasicConfig>
{
    private static final short COMMAND_ID = 3;

    private BasicConfigRequest(Context context, String url, ProtocolContext protocolContext)
    {
        super(context, url, protocolContext);
    }

    public static BasicConfigRequest create(Context context)
    {
        BasicConfigRequest request = new BasicConfigRequest(context, ProtocolConfig.accountUrl, ProtocolContext.getInstance());
        request.setRequestType(0);
        request.setCommandId(COMMAND_ID);
        return request;
    }

    @Override
    protected boolean parseResponse(ProtocolContext context, int status, Pair<String, BasicConfig> result, JSONObject dataRoot)
    {
        // Any other status leaves result.second null but still returns true, so the callback gets
        // the server's own code and message rather than a format error.
        if (status == 0)
        {
            result.second = new BasicConfig(dataRoot);
        }
        return true;
    }
}
