/*
 * Checks that text is exactly eleven digits starting with 1, and masks such numbers for display
 * while leaving any other input unchanged.
 */
package com.baidu.platformsdk.utils;

import java.util.regex.Pattern;

/**
 * Mainland mobile numbers: 11 digits starting with 1.
 */
public class PhoneNumberUtils
{
    private static final Pattern PHONE_NUMBER = Pattern.compile("^1\\d{10}$");

    public static boolean isPhoneNumber(String text)
    {
        return text != null && PHONE_NUMBER.matcher(text).matches();
    }

    /** Hides the middle four digits, e.g. 138****1234. */
    public static String maskPhoneNumber(String phoneNumber)
    {
        if (!isPhoneNumber(phoneNumber))
        {
            // Null or malformed input comes back as it was, so null stays null.
            return phoneNumber;
        }
        return phoneNumber.substring(0, 3) + "****" + phoneNumber.substring(7);
    }
}
