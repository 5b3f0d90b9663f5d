/*
 * Checks AmountConverter's yuan and cent conversions, its amount text, and its bean-count check.
 */
package com.baidu.platformsdk.pay.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AmountConverterTest
{
    @Test
    public void yuanAndCentsConvertBothWays()
    {
        // 0.29 * 100 is 28.999... in floating point
        assertEquals(29, AmountConverter.toCents(0.29));
        // 605 cents become "6.05", while whole yuan such as 1000 cents lose the decimals.
        assertEquals("6.05", AmountConverter.formatAmount(605));
        assertEquals("10", AmountConverter.formatAmount(1000));
        // a typed number of beans must be above 0
        assertTrue(AmountConverter.checkBalance(RuntimeEnvironment.getApplication(), 3));
        assertFalse(AmountConverter.checkBalance(RuntimeEnvironment.getApplication(), 0));
    }
}
