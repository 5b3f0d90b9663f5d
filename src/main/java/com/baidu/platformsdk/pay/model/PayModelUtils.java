package com.baidu.platformsdk.pay.model;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.utils.LogUtils;
import com.baidu.platformsdk.utils.ToastUtils;

/**
 * Tips and logging shared by the pay screens and flows.
 */
public class PayModelUtils
{
    /**
     * Shows the string resource of that name as a toast.
     */
    public static void showTip(Context context, String resName)
    {
        // The resource is looked up by name at runtime, so a renamed string is not caught at
        // compile time.
        ToastUtils.showToast(context, ResourceHelper.getString(context, resName));
    }

    /** The request could not be sent. */
    public static void showNetworkError(Context context)
    {
        showTip(context, "bdp_paycenter_tips_network_error");
    }

    /** The request got no usable answer. */
    public static void showRequestError(Context context)
    {
        showTip(context, "bdp_paycenter_tips_request_error");
    }

    /** The pay request got no usable answer. */
    public static void showPayFailure(Context context)
    {
        showTip(context, "bdp_paycenter_tips_pay_failure");
    }

    /** The pay request could not be sent. */
    public static void showStartFailure(Context context)
    {
        showTip(context, "bdp_paycenter_tips_start_failure");
    }

    /** The typed amount is not a number. */
    public static void showFormatErrorTip(Context context)
    {
        showTip(context, "bdp_paycenter_tips_format_error");
    }

    /** The typed amount is empty or not a whole number. */
    public static void showInvalidInputTip(Context context)
    {
        showTip(context, "bdp_paycenter_tips_invalid_input");
    }

    /** The typed amount is 0. */
    public static void showMoneyInvalidTip(Context context)
    {
        showTip(context, "bdp_paycenter_tips_money_invalid");
    }

    /** The page was opened without the order it shows. */
    public static void showPayInfoError(Activity activity)
    {
        showTip(activity, "bdp_paycenter_tips_pay_info_error");
    }

    /**
     * Shows text with the characters from start to end in the colour.
     */
    public static void highlightText(TextView view, String text, int color, int start, int end)
    {
        SpannableString span = new SpannableString(text);
        // end is exclusive and both indexes must lie within text with start not above end;
        // otherwise setSpan throws IndexOutOfBoundsException.
        span.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(span);
    }

    /**
     * Logs the order a flow starts to pay.
     */
    public static void logPayParams(Class<?> cls, PayOrder order)
    {
        // Amounts are logged as raw cents; order must be non-null.
        LogUtils.logWithClass(cls, "order " + order.getOrderId() + " total " + order.getTotalAmount() + " pay "
                + order.getPayAmount() + " balance " + order.getBalanceAmount());
    }
}
