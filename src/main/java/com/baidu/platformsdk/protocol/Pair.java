package com.baidu.platformsdk.protocol;

/**
 * Two values, both open to change (a coder fills the second on a parse).
 */
public class Pair<F, S>
{
    /**
     * The fields are public and mutable so that parseResponse can fill the Pair it is given.
     */
    public F first;
    public S second;

    public Pair(F first, S second)
    {
        this.first = first;
        this.second = second;
    }
}
