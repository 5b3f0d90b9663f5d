package com.baidu.platformsdk.pay.model;

/**
 * Detail of a channel entry that needs none beyond the common fields.
 */
public class PayMethod
{
    /**
     * The constructor is private, so DEFAULT is the only instance and can be compared with ==.
     */
    public static final PayMethod DEFAULT = new PayMethod();

    private PayMethod()
    {
    }
}
