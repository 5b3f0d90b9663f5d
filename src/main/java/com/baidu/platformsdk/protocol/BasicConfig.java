package com.baidu.platformsdk.protocol;

import com.baidu.platformsdk.utils.JsonUtils;

import org.json.JSONObject;

/**
 * The server's basic config: named string items (find-password URLs, service phone, announcement
 * interval ...).
 */
public class BasicConfig
{
    private JSONObject json;

    public BasicConfig(JSONObject json)
    {
        // The object is kept as given. getJson returns this same object, so changes made through
        // it show in getValue.
        this.json = json;
    }

    /**
     * The item's text, null when the config has none.
     */
    public String getValue(String key)
    {
        return JsonUtils.getString(json, key);
    }

    public JSONObject getJson()
    {
        return json;
    }
}
