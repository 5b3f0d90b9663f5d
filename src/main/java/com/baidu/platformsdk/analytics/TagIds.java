package com.baidu.platformsdk.analytics;

/**
 * Makes the numbered funnel events for {@link TagRecorder}.
 */
public class TagIds
{
    public static TagBuilder getTag(int id)
    {
        // Each call makes a new builder. The id is not checked.
        return new TagBuilder(id);
    }
}
