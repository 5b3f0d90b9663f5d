package com.baidu.platformsdk.analytics;

/**
 * A numbered funnel event, with an optional success flag, for {@link TagRecorder}.
 */
public class TagBuilder
{
    final int id;

    /**
     * Null until withResult is called. The tag is then counted without a result suffix.
     */
    Boolean result;

    TagBuilder(int id)
    {
        this.id = id;
    }

    public TagBuilder withResult(boolean success)
    {
        result = success;
        return this;
    }
}
