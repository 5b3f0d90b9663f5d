/*
 * Pairs one page's list of orders with the total page count; the list is stored and returned as
 * given, not copied.
 */
package com.baidu.platformsdk.pay.coder;

import java.util.List;

/**
 * One page of the user's order history.
 */
public class ConsumeOrderPage
{
    private final List<ConsumeOrder> orders;
    private final int totalPage;

    public ConsumeOrderPage(List<ConsumeOrder> orders, int totalPage)
    {
        this.orders = orders;
        this.totalPage = totalPage;
    }

    public List<ConsumeOrder> getOrders()
    {
        return orders;
    }
}
