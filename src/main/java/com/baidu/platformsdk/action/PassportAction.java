/*
 * Base for actions that need the passport SDK (SapiAccountManager) initialised before they run.
 * Whether the pre-action is skipped or succeeds, the manager is configured from the product info
 * held by ProtocolContext. Subclasses supply execute and the failure handler. cancel is final and
 * empty, so these actions ignore their own cancellation; ActionRunner's flag and client cancel
 * still apply.
 */
package com.baidu.platformsdk.action;

import android.content.Context;

import com.baidu.platformsdk.product.ProductInfo;
import com.baidu.platformsdk.protocol.ProtocolContext;
import com.baidu.platformsdk.utils.LogUtils;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.SapiConfiguration;
import com.baidu.sapi2.utils.enums.RegistMode;
import com.baidu.sapi2.utils.enums.Switch;

/**
 * 包含passport功能的Action
 */
public abstract class PassportAction extends BaseAction {

    public PassportAction(Context context) {
        super(context);
    }

    @Override
    public final void cancel() {

    }

    @Override
    protected abstract void execute(Context context);

    @Override
    protected void onPreActionSkip(Context context) {
        // 初始化passport
        initBaiduPassport(context);
    }

    @Override
    protected void onPreActionSuccess(Context context) {
        // 初始化passport
        initBaiduPassport(context);
    }

    @Override
    protected abstract void onPreActionFail(Context context, int code, String desc);

    /**
     * 初始化百度Passport功能
     *
     * @param context
     */
    private void initBaiduPassport(Context context) {
        // Without product info there is no tpl, app id or sign key to configure with, so the
        // method logs and returns without initialising.
        final ProductInfo productInfo = ProtocolContext.getInstance().getProductInfo();
        if (null == productInfo) {
            LogUtils.log("BaiduPlatformSDK", "baidu passport init failed");
            return;
        }
        // Reached only with product info. The configuration and init below run on every skip or
        // success, so each run of a PassportAction initialises the manager again, with tpl, app id
        // and sign key taken from ProductInfo.
        LogUtils.log("BaiduPlatformSDK", "baidu passport init");

        /***
         * 创建Passport的配置信息
         */
        final SapiConfiguration configuration = new SapiConfiguration.Builder(context)
                .setProductLineInfo(productInfo.getTpl(), productInfo.getAppId(), productInfo.getAppSignKey())
                .sofireSdkConfig("YOUR_SOFIRE_APP_KEY", "YOUR_SOFIRE_SECRET_KEY", 1)
                .debug(true) // 开启调试模式
                .smsLoginConfig(new SapiConfiguration.SmsLoginConfig(Switch.ON, Switch.ON, Switch.ON, Switch.ON))
                .registMode(RegistMode.FAST)
                .build();

        /***
         * 初始化Passport SDK
         */
        SapiAccountManager.getInstance().init(configuration);

    }
}
