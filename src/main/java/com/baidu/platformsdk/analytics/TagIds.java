package com.baidu.platformsdk.analytics;

/**
 * Funnel events that carry no success flag.
 */
public class TagIds
{
    public static TagBuilder getTag(int id)
    {
        return TagBuilder.create(id);
    }
}
