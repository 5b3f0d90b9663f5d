/*
 * Drives the two web-page channels for an order whose amount the user types: the cashier checks
 * the typed amount against each channel's limits with a toast, then opens a WebView on the
 * server's pay page. The test ends that page by handing its result address to the WebView's
 * client, and checks what the cashier screen and the game callback show.
 */
package com.baidu.platformsdk.pay.channel.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.baidu.platformsdk.pay.channel.ChannelTestBase;
import com.baidu.platformsdk.pay.result.PayResultStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebPayTest extends ChannelTestBase
{
    /**
     * Depth-first search of the view tree, returning the first WebView met, or null when there is
     * none.
     */
    private static WebView findWebView(View view)
    {
        if (view instanceof WebView)
        {
            return (WebView) view;
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /** The pay page, once it shows. */
    private WebView payPage(Activity activity) throws InterruptedException
    {
        View root = activity.getWindow().getDecorView();
        waitUntil(() -> findWebView(root) != null);
        return findWebView(root);
    }

    /** The pay page ends by going to its result address. */
    private static void pageGoesTo(WebView page, String url)
    {
        // Calls the client's shouldOverrideUrlLoading directly, as the WebView would when the page
        // navigates, then runs what it posted on the main looper.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mo9TakesAnAmountWithinItsLimitsAndShowsTheSubmittedResult() throws Exception
    {
        Activity activity = openCashier(0);
        payWith(activity, "Mo9先玩后付");
        type(find(activity, "bdp_paycenter_et_amount"), "600");
        click(find(activity, "bdp_paycenter_btn_pay"));
        // 600 元 is over Mo9's 500 元 single-payment maximum and 0.5 元 is under its 1 元 minimum;
        // each attempt only shows a toast.
        assertEquals("单笔最多 500 元", ShadowToast.getTextOfLatestToast());
        type(find(activity, "bdp_paycenter_et_amount"), "0.5");
        click(find(activity, "bdp_paycenter_btn_pay"));
        assertEquals("单笔最少 1 元", ShadowToast.getTextOfLatestToast());

        ViewGroup options = find(activity, "bdp_paycenter_layout_amount_options");
        // The second preset amount button fills the amount field with 50.
        click(options.getChildAt(1));
        assertEquals("50", text(find(activity, "bdp_paycenter_et_amount")));
        click(find(activity, "bdp_paycenter_btn_pay"));
        WebView page = payPage(activity);
        // The page is loaded from the server with an order id that begins with C.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(server.getUrl() + "pay/7?order=C"));

        pageGoesTo(page, server.getUrl() + "return?PayResult=1000&PayMessage=ok");
        // PayResult 1000 shows a submitted status, and the game is told nothing until the user
        // taps done.
        assertEquals("支付已提交，请稍后查看结果", text(find(activity, "bdp_paycenter_tv_result_status")));
        assertTrue(results.isEmpty());
        click(find(activity, "bdp_paycenter_btn_result_done"));
        waitUntil(() -> !results.isEmpty());
        // Tapping done reports the submit code to the game.
        assertEquals(PayResultStatus.submit.getCode(), results.get(0)[0]);
    }

    @Test
    public void tenpayTakesAnAmountWithinItsLimitsAndAPageThatSaysUnpaidFails() throws Exception
    {
        Activity activity = openCashier(0);
        payWith(activity, "财付通");
        type(find(activity, "bdp_paycenter_et_money_input"), "2500");
        click(find(activity, "bdp_paycenter_btn_money_pay"));
        // 2500 元 is outside the 1 to 2000 元 range; 6.5 元 is accepted with its fraction.
        assertEquals("金额需在 1 到 2000 元之间", ShadowToast.getTextOfLatestToast());
        type(find(activity, "bdp_paycenter_et_money_input"), "6.5");
        click(find(activity, "bdp_paycenter_btn_money_pay"));
        WebView page = payPage(activity);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(server.getUrl() + "pay/3?order=C"));
        // PayResult 0 ends as a failure, and the percent-encoded PayMessage reaches the callback
        // decoded as its description.
        pageGoesTo(page, server.getUrl() + "return?PayResult=0&PayMessage=%E6%9C%AA%E6%94%AF%E4%BB%98");
        waitUntil(() -> !results.isEmpty());
        assertEquals(PayResultStatus.fail.getCode(), results.get(0)[0]);
        assertEquals("未支付", results.get(0)[1]);
    }
}
