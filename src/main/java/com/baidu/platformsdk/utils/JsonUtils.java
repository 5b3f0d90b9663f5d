/*
 * Reads single fields of a JSONObject, giving null for a null object, a missing key or a JSON
 * null; getNumber also parses numeric text.
 */
package com.baidu.platformsdk.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads fields of a server answer; an absent or null field gives null.
 */
public class JsonUtils
{
    public static String getString(JSONObject json, String name)
    {
        if (json == null || !json.has(name) || json.isNull(name))
        {
            return null;
        }
        // A value that is not a string comes back as its toString, so the number 5 gives "5" and a
        // nested object gives its JSON text.
        return json.opt(name).toString();
    }

    public static Number getNumber(JSONObject json, String name)
    {
        if (json == null || !json.has(name) || json.isNull(name))
        {
            return null;
        }
        Object value = json.opt(name);
        if (value instanceof Number)
        {
            return (Number) value;
        }
        try
        {
            // A string field such as "12.5" is parsed as a Double, and text that is not a number
            // gives null.
            return Double.valueOf(value.toString());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    public static JSONArray getJSONArray(JSONObject json, String name)
    {
        return json == null ? null : json.optJSONArray(name);
    }
}
