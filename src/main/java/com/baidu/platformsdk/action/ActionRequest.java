/*
 * Sends one protocol request through this action's own ProtocolClient once BaseAction posts
 * execute to the main looper. If the pre-action fails, the same callback gets that failure with a
 * null result, so the caller hears one outcome either way.
 */
package com.baidu.platformsdk.action;

import android.content.Context;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.protocol.ProtocolClient;
import com.baidu.platformsdk.protocol.ProtocolCoder;

/**
 * An action that sends one command once the pre-action is done.
 */
public class ActionRequest<T> extends BaseAction
{
    private ProtocolCoder<T> coder;
    private ICallback<T> callback;
    private ProtocolClient client = ProtocolClient.newInstance();

    public ActionRequest(Context context, ProtocolCoder<T> coder, ICallback<T> callback)
    {
        super(context);
        this.coder = coder;
        this.callback = callback;
    }

    @Override
    protected void execute(Context context)
    {
        // Runs on the main looper, posted by BaseAction.dispatchPostAction, and the response goes
        // to the callback given at construction.
        client.send(coder, callback);
    }

    @Override
    public void cancel()
    {
        client.cancel();
    }

    @Override
    protected void onPreActionFail(Context context, int code, String desc)
    {
        // A null callback means a pre-action failure is dropped silently.
        if (callback != null)
        {
            callback.onCallback(code, desc, null);
        }
    }
}
