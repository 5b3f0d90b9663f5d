/*
 * Stand-in for the passport sign-in SDK's configuration (com.baidu.sapi2), which cannot be had.
 * Written from the SDK's callers: a builder that keeps the settings PassportAction gives.
 */
package com.baidu.sapi2;

import android.content.Context;

import com.baidu.sapi2.utils.enums.RegistMode;
import com.baidu.sapi2.utils.enums.Switch;

public class SapiConfiguration
{
    private Context context;
    private String tpl;
    private String appId;
    private String appSignKey;
    private String sofireAppKey;
    private String sofireSecretKey;
    private int sofireHostId;
    private boolean debug;
    private SmsLoginConfig smsLoginConfig;
    private RegistMode registMode;

    private SapiConfiguration(Builder builder)
    {
        context = builder.context;
        tpl = builder.tpl;
        appId = builder.appId;
        appSignKey = builder.appSignKey;
        sofireAppKey = builder.sofireAppKey;
        sofireSecretKey = builder.sofireSecretKey;
        sofireHostId = builder.sofireHostId;
        debug = builder.debug;
        smsLoginConfig = builder.smsLoginConfig;
        registMode = builder.registMode;
    }

    /**
     * Which SMS login parts are on.
     */
    public static class SmsLoginConfig
    {
        private Switch[] switches;

        public SmsLoginConfig(Switch first, Switch second, Switch third, Switch fourth)
        {
            switches = new Switch[] {first, second, third, fourth};
        }
    }

    public static class Builder
    {
        private Context context;
        private String tpl;
        private String appId;
        private String appSignKey;
        private String sofireAppKey;
        private String sofireSecretKey;
        private int sofireHostId;
        private boolean debug;
        private SmsLoginConfig smsLoginConfig;
        private RegistMode registMode;

        public Builder(Context context)
        {
            this.context = context;
        }

        public Builder setProductLineInfo(String tpl, String appId, String appSignKey)
        {
            this.tpl = tpl;
            this.appId = appId;
            this.appSignKey = appSignKey;
            return this;
        }

        public Builder sofireSdkConfig(String appKey, String secretKey, int hostId)
        {
            this.sofireAppKey = appKey;
            this.sofireSecretKey = secretKey;
            this.sofireHostId = hostId;
            return this;
        }

        public Builder debug(boolean debug)
        {
            this.debug = debug;
            return this;
        }

        public Builder smsLoginConfig(SmsLoginConfig smsLoginConfig)
        {
            this.smsLoginConfig = smsLoginConfig;
            return this;
        }

        public Builder registMode(RegistMode registMode)
        {
            this.registMode = registMode;
            return this;
        }

        public SapiConfiguration build()
        {
            return new SapiConfiguration(this);
        }
    }
}
