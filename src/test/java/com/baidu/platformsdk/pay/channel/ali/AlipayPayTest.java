/*
 * Pays a 6 元 order through the Alipay channel twice, with PayTask's static user-pays flag off and
 * then on, and checks the game callback each time.
 */
package com.baidu.platformsdk.pay.channel.ali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.baidu.platformsdk.pay.channel.ChannelTestBase;
import com.baidu.platformsdk.pay.result.PayResultStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlipayPayTest extends ChannelTestBase
{
    @After
    public void userStopsPaying()
    {
        // The flag is static, so it is turned off after every test.
        PayTask.setUserPays(false);
    }

    @Test
    public void alipayGetsTheServersOrderAndItsAnswerEndsThePayment() throws Exception
    {
        Activity activity = openCashier(600);
        payWith(activity, "支付宝");
        waitUntil(() -> !results.isEmpty());
        assertEquals(PayResultStatus.cancel.getCode(), results.get(0)[0]);
        assertEquals("用户中途取消", results.get(0)[1]);
        String orderId = (String) results.get(0)[2];
        // The order info handed to PayTask begins with the server's order id as out_trade_no and
        // the product name given by startPay as subject.
        assertTrue(PayTask.getLastOrderInfo().startsWith("out_trade_no=\"" + orderId + "\"&subject=\"元宝\""));

        PayTask.setUserPays(true);
        results.clear();
        payWith(openCashier(600), "支付宝");
        waitUntil(() -> !results.isEmpty());
        assertEquals(0, results.get(0)[0]);
        assertEquals("支付成功", results.get(0)[1]);
    }
}
