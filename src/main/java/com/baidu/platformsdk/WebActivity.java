/*
 * Shows a titled web page. show() puts the title and URL in the intent, and onCreate inflates the
 * layout, sets the title text and loads the URL. The on-screen back image and the system back key
 * both go through onBackPressed, which walks the page's history before closing.
 */
package com.baidu.platformsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.baidu.platformsdk.resource.ResourceHelper;

/**
 * A web page under a title bar with a back button (e.g. the mail login page).
 */
public class WebActivity extends BaseActivity
{
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_URL = "url";

    private WebView webView;

    public static void show(Context context, String title, String url)
    {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        // Starting an activity from a non-Activity context, such as the application, needs
        // FLAG_ACTIVITY_NEW_TASK, or Android throws.
        if (!(context instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getLayoutId(this, "bdp_activity_web"));
        ((TextView) findViewById(ResourceHelper.getId(this, "txtTitle"))).setText(getIntent().getStringExtra(EXTRA_TITLE));
        findViewById(ResourceHelper.getId(this, "imgBack")).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        webView = (WebView) findViewById(ResourceHelper.getId(this, "webView"));
        // With a plain WebViewClient set, links open inside this WebView instead of being handed
        // to a browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    public void onBackPressed()
    {
        // Back finishes the activity only once there is no earlier page to return to.
        if (webView.canGoBack())
        {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }
}
