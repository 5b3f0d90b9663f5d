package com.baidu.platformsdk.utils;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * E-mail addresses.
 */
public class EmailAddressUtils
{
    private static final Pattern EMAIL_ADDRESS = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    public static boolean isEmailAddress(String text)
    {
        return text != null && EMAIL_ADDRESS.matcher(text).matches();
    }

    /** Web mail page of the address's domain ("http://mail." + domain), or null for no address. */
    public static String getMailLoginUrl(String address)
    {
        if (!isEmailAddress(address))
        {
            return null;
        }
        // Locale.US keeps lower-casing the same under every device locale.
        String domain = address.substring(address.indexOf('@') + 1).toLowerCase(Locale.US);
        return "http://mail." + domain + "/";
    }
}
