package com.baidu.platformsdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PhoneNumberUtilsTest {

    @Test
    public void tellsPhoneNumbersAndMailAddressesApart() {
        assertTrue(PhoneNumberUtils.isPhoneNumber("13812341234"));
        assertFalse(PhoneNumberUtils.isPhoneNumber("1381234123"));
        assertFalse(PhoneNumberUtils.isPhoneNumber("23812341234"));
        assertEquals("138****1234", PhoneNumberUtils.maskPhoneNumber("13812341234"));
        assertEquals("zhangsan", PhoneNumberUtils.maskPhoneNumber("zhangsan"));

        assertTrue(EmailAddressUtils.isEmailAddress("zhang.san@example.com"));
        assertFalse(EmailAddressUtils.isEmailAddress("zhangsan@"));
        assertEquals("http://mail.example.com/", EmailAddressUtils.getMailLoginUrl("zhangsan@Example.com"));
        assertNull(EmailAddressUtils.getMailLoginUrl("13812341234"));
    }
}
