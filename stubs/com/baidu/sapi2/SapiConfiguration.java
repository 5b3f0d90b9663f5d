/*
 * Stand-in for the passport sign-in SDK's configuration (com.baidu.sapi2), which cannot be had.
 * Written from the SDK's callers: the builder PassportAction fills. The sign-in stand-in needs none
 * of the settings, so none is kept.
 */
package com.baidu.sapi2;

import android.content.Context;

import com.baidu.sapi2.utils.enums.RegistMode;
import com.baidu.sapi2.utils.enums.Switch;

public class SapiConfiguration
{
    /**
     * Which SMS login parts are on.
     */
    public static class SmsLoginConfig
    {
        public SmsLoginConfig(Switch first, Switch second, Switch third, Switch fourth)
        {
        }
    }

    public static class Builder
    {
        public Builder(Context context)
        {
        }

        public Builder setProductLineInfo(String tpl, String appId, String appSignKey)
        {
            return this;
        }

        public Builder sofireSdkConfig(String appKey, String secretKey, int hostId)
        {
            return this;
        }

        public Builder debug(boolean debug)
        {
            return this;
        }

        public Builder smsLoginConfig(SmsLoginConfig smsLoginConfig)
        {
            return this;
        }

        public Builder registMode(RegistMode registMode)
        {
            return this;
        }

        public SapiConfiguration build()
        {
            return new SapiConfiguration();
        }
    }
}
