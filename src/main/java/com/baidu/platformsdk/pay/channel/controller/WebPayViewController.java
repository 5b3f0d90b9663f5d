/*
 * Shows a channel's pay page in a WebView with JavaScript on and watches each address the page
 * navigates to. An address whose query has PayResult is not loaded; instead, its code and
 * PayMessage go to the listener, at most once. Back first steps back through the page's history.
 * With no history left and no result yet, Back reports a failure and consumes the press.
 */
package com.baidu.platformsdk.pay.channel.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.pay.result.OnPayResultListener;
import com.baidu.platformsdk.resource.ResourceHelper;

/**
 * Shows a channel's pay page. The page ends by going to an address whose query holds PayResult
 * (0 failed, 1 paid, 1000 submitted) and PayMessage; leaving the page with Back before that
 * counts as failed.
 */
public class WebPayViewController extends ViewController
{
    private static final int RESULT_FAIL = 0;

    private String payUrl;
    private OnPayResultListener payResultListener;
    private WebView webView;
    /**
     * Set by the first report, so later result addresses and Back presses report nothing more.
     */
    private boolean reported;

    public WebPayViewController(ViewControllerManager manager)
    {
        super(manager);
    }

    public void setPayUrl(String payUrl)
    {
        this.payUrl = payUrl;
    }

    public void setOnPayResultListener(OnPayResultListener listener)
    {
        payResultListener = listener;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected View onCreateView(Activity activity)
    {
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning true keeps the WebView from loading a result address.
                return checkResult(url);
            }
        });
        webView.loadUrl(payUrl);
        return webView;
    }

    /**
     * @return true when the address carries the page's result (it is not loaded then)
     */
    private boolean checkResult(String url)
    {
        Uri uri = Uri.parse(url);
        // Opaque addresses, such as mailto:, have no query to read, so only hierarchical ones are
        // checked.
        String code = uri.isHierarchical() ? uri.getQueryParameter("PayResult") : null;
        if (code == null)
        {
            return false;
        }
        int resultCode;
        try
        {
            // For example, "PayResult= 1 " trims to 1, while "abc" falls to the catch and is
            // reported as 1000.
            resultCode = Integer.parseInt(code.trim());
        }
        catch (NumberFormatException e)
        {
            // an unreadable result leaves the outcome open
            resultCode = 1000;
        }
        report(resultCode, uri.getQueryParameter("PayMessage"));
        return true;
    }

    private void report(int code, String message)
    {
        // Without a listener, nothing is reported and reported stays false.
        if (reported || payResultListener == null)
        {
            return;
        }
        reported = true;
        payResultListener.onResult(code, message);
    }

    @Override
    public boolean onBackPressed()
    {
        if (webView != null && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        if (!reported)
        {
            report(RESULT_FAIL, ResourceHelper.getString(context, "bdp_paycenter_tips_pay_page_left"));
            return true;
        }
        // Once a result was reported, Back is left to the default handling.
        return false;
    }
}
