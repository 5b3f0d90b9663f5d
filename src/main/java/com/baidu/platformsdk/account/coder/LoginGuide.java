package com.baidu.platformsdk.account.coder;

/**
 * Title and text the server sends with a login that needs a further step (e.g. an upgrade to a
 * Baidu account).
 */
public class LoginGuide
{
    /**
     * Either the title or the body may be null or empty; AccountLinkCoder needs only one of them
     * to build a guide.
     */
    private String title;
    private String body;

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getBody()
    {
        return body;
    }

    public void setBody(String body)
    {
        this.body = body;
    }
}
