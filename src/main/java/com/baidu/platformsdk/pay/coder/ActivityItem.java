package com.baidu.platformsdk.pay.coder;

/**
 * One activity or announcement the server lists: its name and the page it opens.
 */
public class ActivityItem
{
    private String name;
    /**
     * May be absent, because announcement entries require only a name.
     */
    private String url;

    public void setName(String name)
    {
        this.name = name;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getName()
    {
        return name;
    }

    public String getUrl()
    {
        return url;
    }
}
