/*
 * Creates the session-check request through create. A passed check is recorded in the shared
 * ProtocolContext singleton, so the mark holds for every coder that uses that context.
 */
package com.baidu.platformsdk.account.coder;

import android.content.Context;

import com.baidu.platformsdk.protocol.Pair;
import com.baidu.platformsdk.protocol.ProtocolCoder;
import com.baidu.platformsdk.protocol.ProtocolConfig;
import com.baidu.platformsdk.protocol.ProtocolContext;

import org.json.JSONObject;

/**
 * The second pre-action: the account server checks the session the handshake opened. Once it
 * passed, actions no longer need a pre-action.
 */
public class CoderRequest extends ProtocolCoder<Void>
{
    private static final short COMMAND_ID = 2;

    private CoderRequest(Context context, String url, ProtocolContext protocolContext)
    {
        super(context, url, protocolContext);
    }

    public static CoderRequest create(Context context)
    {
        CoderRequest request = new CoderRequest(context, ProtocolConfig.accountUrl, ProtocolContext.getInstance());
        request.setRequestType(0);
        request.setCommandId(COMMAND_ID);
        return request;
    }

    @Override
    protected boolean parseResponse(ProtocolContext context, int status, Pair<String, Void> result, JSONObject dataRoot)
    {
        // A non-zero status leaves the context unmarked. True is returned for every status, so the
        // status itself stays the result the caller sees.
        if (status == 0)
        {
            context.setSessionChecked();
        }
        return true;
    }
}
