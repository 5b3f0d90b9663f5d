/*
 * Follows a WeChat payment through the plugin check: with WeChat installed, the cashier asks for
 * the plugin while it is missing or too old, and hands the order to it once version 2 is
 * installed. BDPWXPaySDK's static user-pays flag decides whether that payment is cancelled or
 * succeeds, and is reset after the test.
 */
package com.baidu.platformsdk.pay.channel.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.baidu.platformsdk.pay.channel.ChannelTestBase;
import com.baidu.platformsdk.pay.result.PayResultStatus;
import com.baidu.platformsdk.wxpay.BDPWXPaySDK;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeixinWalletPayTest extends ChannelTestBase
{
    @After
    public void userStopsPaying()
    {
        BDPWXPaySDK.setUserPays(false);
    }

    private void install(String packageName, int versionCode)
    {
        // Adds a package with that name and version code to Robolectric's package manager, so the
        // cashier finds it installed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Pays with WeChat; the plugin dialog that comes up when the server wants another plugin. */
    private Dialog pluginDialog(Activity activity) throws Exception
    {
        payWith(activity, "微信支付");
        return dialogWith("txtContent");
    }

    @Test
    public void weChatNeedsTheServersPluginThenHandsTheOrderToIt() throws Exception
    {
        install("com.tencent.mm", 1800);
        Activity activity = openCashier(600);

        Dialog missing = pluginDialog(activity);
        assertEquals("未安装微信支付插件", text(find(missing, "txtContent")));
        // btnB on the missing-plugin dialog starts an intent whose data is the server's download
        // address for plugin version 2, the version installed later.
        click(find(missing, "btnB"));
        Intent download = shadowOf(app).getNextStartedActivity();
        assertEquals(server.getUrl() + "plugin/wxpay-2.apk", download.getDataString());

        install("com.baidu.platformsdk.wxpay", 1);
        Dialog old = pluginDialog(activity);
        assertEquals("微信支付插件版本过低，请更新", text(find(old, "txtContent")));
        // btnA closes the too-old dialog without calling the game back.
        click(find(old, "btnA"));
        assertTrue(results.isEmpty());

        install("com.baidu.platformsdk.wxpay", 2);
        payWith(activity, "微信支付");
        waitUntil(() -> !results.isEmpty());
        // With the flag off, the plugin's answer is a cancel.
        assertEquals(PayResultStatus.cancel.getCode(), results.get(0)[0]);

        BDPWXPaySDK.setUserPays(true);
        results.clear();
        // A new cashier is opened for the second payment, which succeeds with an order id
        // beginning with C.
        Activity again = openCashier(600);
        payWith(again, "微信支付");
        waitUntil(() -> !results.isEmpty());
        assertEquals(0, results.get(0)[0]);
        assertTrue(((String) results.get(0)[2]).startsWith("C"));
    }
}
