package com.baidu.platformsdk.pay.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The promotion a payment takes part in: the voucher or Kudian used (coupon id) and the
 * activity the server named.
 */
public class ActivityParam
{
    private String couponId;
    private String activityId;

    public String getCouponId()
    {
        return couponId;
    }

    public void setCouponId(String couponId)
    {
        this.couponId = couponId;
    }

    public String getActivityId()
    {
        return activityId;
    }

    /**
     * Reads {"ActivityID", "CouponID"} as the server sends it in ActionInfo; null when the text is
     * not a JSON object.
     */
    public static ActivityParam parse(String json)
    {
        try
        {
            JSONObject object = new JSONObject(json);
            ActivityParam param = new ActivityParam();
            // optString gives "" for a missing key, so a missing or empty id both become null.
            String activityId = object.optString("ActivityID");
            param.activityId = TextUtils.isEmpty(activityId) ? null : activityId;
            String couponId = object.optString("CouponID");
            param.couponId = TextUtils.isEmpty(couponId) ? null : couponId;
            return param;
        }
        catch (JSONException e)
        {
            // Text that is not a JSON object gives null, not an empty param, so callers must check
            // for null.
            return null;
        }
    }
}
