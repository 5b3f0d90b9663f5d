package com.baidu.platformsdk.protocol;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One server command: builds the request body and parses the answer. ProtocolClient sends it and
 * keeps the outcome in it (getResultCode/getResultDesc).
 */
public abstract class ProtocolCoder<T>
{
    private Context context;
    private String url;
    private ProtocolContext protocolContext;
    private short commandId;
    private int requestType;
    /**
     * Integer.MIN_VALUE marks "not sent yet" and differs from the client codes -1 and -2.
     */
    private int resultCode = Integer.MIN_VALUE;
    private String resultDesc;

    public ProtocolCoder(Context context, String url, ProtocolContext protocolContext)
    {
        this.context = context;
        this.url = url;
        this.protocolContext = protocolContext;
    }

    /**
     * 0 for a plain body, 4 for a body that carries a token or a password.
     */
    public void setRequestType(int requestType)
    {
        this.requestType = requestType;
    }

    public int getRequestType()
    {
        return requestType;
    }

    public void setCommandId(short commandId)
    {
        this.commandId = commandId;
    }

    /**
     * The short is widened to int, so the envelope carries a plain JSON number.
     */
    public int getCommandId()
    {
        return commandId;
    }

    protected Context getContext()
    {
        return context;
    }

    ProtocolContext getProtocolContext()
    {
        return protocolContext;
    }

    protected String getUrl()
    {
        return url;
    }

    /**
     * Body of the request; empty unless the command overrides it.
     */
    protected JSONObject buildRequestBody(ProtocolContext context) throws JSONException
    {
        return new JSONObject();
    }

    /**
     * Reads the answer's data into result.second (and a message into result.first). Called for
     * every status; false means the data was not as expected.
     */
    protected boolean parseResponse(ProtocolContext context, int status, Pair<String, T> result, JSONObject dataRoot)
    {
        // The default accepts any answer and leaves result.second null.
        return true;
    }

    /**
     * Called after the outcome is known, before the callback.
     */
    protected void onFinish(int resultCode, String url, T data)
    {
    }

    /**
     * Messages for result.first when parseResponse returns false. ProtocolClient reports them with
     * RESULT_FORMAT_ERROR, for example "SessionID: missing".
     */
    protected String missingFieldMessage(String field)
    {
        return field + ": missing";
    }

    protected String invalidFieldMessage(String field)
    {
        return field + ": format error";
    }

    /**
     * This is set before onFinish and the callback run, and each send overwrites it.
     */
    void setResult(int resultCode, String resultDesc)
    {
        this.resultCode = resultCode;
        this.resultDesc = resultDesc;
    }

    /**
     * Outcome of the last send: the server's status, or a negative client code; Integer.MIN_VALUE
     * before it was sent.
     */
    public int getResultCode()
    {
        return resultCode;
    }

    public String getResultDesc()
    {
        return resultDesc;
    }
}
