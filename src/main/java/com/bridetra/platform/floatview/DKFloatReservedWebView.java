/*
 * Hosts a single page in a WebView with JavaScript, DOM storage and app cache enabled, and exposes
 * an HtmlJavascriptInterface bridge that is given an AES-encrypted JSON payload. initWithData
 * inflates the layout, wires the retry button, configures settings and the bridge, and starts
 * loading. It then installs clients that hide the loading indicator, reveal the page when loading
 * completes, and switch to an error panel on HTTP failures. Links with other schemes open external
 * apps only when the scheme appears in the SDK's supported list. mFailUrl and mNetError are shared
 * by the error callback, the progress callback and the retry button. onDestroy unregisters the
 * bridge callback.
 */
package com.bridetra.platform.floatview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.platformsdk.BDPlatformSDK;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.bridetra.platform.DKPlatformInternal;
import com.bridetra.platform.controllermanager.EventType;
import com.bridetra.platform.json.JSONManager;
import com.bridetra.platform.util.AES;
import com.bridetra.platform.view.DKBaseView;
import com.bridetra.platform.view.DialogView;

import java.util.HashMap;
import java.util.Map;

/**
 * Silences lint for enabling JavaScript and for the non-static Handler subclass below.
 */
@SuppressLint({"SetJavaScriptEnabled", "HandlerLeak"})
public class DKFloatReservedWebView extends DKBaseView implements HtmlJavascriptInterface.JsBridgeListener {

    public ScrollView mScrollView;
    private WebView mWebView;
    private View mLoadingView;
    private String operateUrl;
    private String postData;
    // Last URL reported by onReceivedError; null until the first error. Retry reloads it.
    private String mFailUrl = null;
    private View mWebErrorView = null;
    private Button mBtnRetry;
    private DialogView mProgressDialog = null;
    private View mProgressSmall = null;
    private TextView mProgressSmallTitle = null;
    // Set on an HTTP load error so that reaching 100% progress does not reveal the WebView over
    // the error panel; cleared by retry.
    private boolean mNetError = false;
    private View toastView;
    private Activity mContext;
    private LayoutInflater layoutInflater;
    private HtmlJavascriptInterface mJsInterface;

    // Closes the current UI controller screen; any exception is printed rather than thrown.
    private View.OnClickListener closeButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                DKPlatformInternal.getInstance().getControllerManager().getUIController().finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private View.OnClickListener backButtonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            back();
        }
    };

    // An Activity is needed for inflating layouts, package manager lookups and starting external
    // activities.
    public DKFloatReservedWebView(Activity context) {
        super(context);
        this.mContext = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    protected void setViewType() {

    }

    @Override
    public void setTitle(String title) {

    }

    @SuppressLint("NewApi")
    @Override
    public void initWithData(Object object) {
        if (object != null) {
            operateUrl = (String) object;
        }
        postData = JSONManager.getJsonBuilder().buildH5Data();
        postData = new AES().aesEncrypt(postData);
        mShowView = (ViewGroup) View.inflate(mContext, ResourceHelper.getLayoutId(mContext, "dk_floatview_reserved_h5"),
                null);
        mLoadingView = findViewById(ResourceHelper.getId(mContext, "float_web_view_loading"));
        mProgressSmall = layoutInflater.inflate(ResourceHelper.getLayoutId(mContext, "dk_common_progress_small"), null);
        mProgressSmallTitle = (TextView) mProgressSmall.findViewById(ResourceHelper.getId(mContext,
                "tv_progress_small_title"));
        mScrollView = (ScrollView) findViewById(ResourceHelper.getId(mContext, "dk_scrollview"));
        toastView = layoutInflater.inflate(ResourceHelper.getLayoutId(mContext, "dk_floatview_custom_toast"),
                null);
        mWebErrorView = (LinearLayout) findViewById(ResourceHelper.getId(mContext, "dk_layout_net_error"));
        mBtnRetry = (Button) findViewById(ResourceHelper.getId(mContext, "dk_btn_retry"));
        mBtnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the error panel and clears the flag before reloading, so a successful load
                // can show the WebView again.
                mWebErrorView.setVisibility(View.GONE);
                mNetError = false;
                if (mFailUrl != null) {
                    mWebView.loadUrl(mFailUrl);
                }
            }
        });

        mWebView = (WebView) findViewById(ResourceHelper.getId(mContext, "float_web_view"));
        // Remote debugging of page content is on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // 启用应用缓存
        settings.setAppCacheEnabled(true);
        // 开启DOM storage API功能
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        String ua = settings.getUserAgentString();
        // Appends a fixed product token to the device's default user agent, so every request from
        // this view carries it.
        settings.setUserAgentString(new StringBuffer(ua).append(" BaiduMgame/4.4.4").toString());
        settings.getUserAgentString();
        mJsInterface = new HtmlJavascriptInterface(mContext, mWebView, postData, this);
        // The bridge is added before loadUrl because an interface becomes visible to page script
        // only from the next page load on.
        mWebView.addJavascriptInterface(mJsInterface, "BaiDuMobileGameJsBridge");// 该接口监听该js函数
        if (!TextUtils.isEmpty(operateUrl)) {
            try {
                mWebView.loadUrl(operateUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The loading view goes away above 85%, but the WebView is revealed only at 100%
                // and only if no error was flagged.
                if (newProgress > 85) {
                    if (mLoadingView != null) {
                        if (mLoadingView.getVisibility() != View.GONE) {
                            mLoadingView.setVisibility(View.GONE);
                        }
                    }
                }
                if (newProgress == 100) {
                    if (mWebView != null) {
                        if (mWebView.getVisibility() != View.VISIBLE && !mNetError) {
                            mWebView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.getCookie(url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                mFailUrl = failingUrl;
                // Only URLs starting with "http" enter the error state: the cache is cleared, the
                // WebView is hidden and the error panel is shown. mFailUrl is stored before this
                // check, so it is set for every failure.
                if (mFailUrl.startsWith("http") || mFailUrl.startsWith("https")) {
                    mNetError = true;
                    if (mWebView != null) {
                        mWebView.clearCache(true);
                    }
                    view.setVisibility(View.GONE);
                    if (mWebErrorView != null) {
                        if (mWebErrorView.getVisibility() != View.VISIBLE) {
                            mWebErrorView.setVisibility(View.VISIBLE);
                        }
                    }
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // HTTP links are reloaded in this WebView with a Referer header equal to the
                // target URL and reported as handled.
                if (url.startsWith("http") || url.startsWith("https")) {
                    Map<String, String> refererMap = new HashMap<String, String>();
                    refererMap.put("Referer", url);
                    view.loadUrl(url, refererMap);
                    return true;
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // With no app able to handle the URL, returning false leaves it to the
                    // WebView.
                    if (intent.resolveActivity(mContext.getPackageManager()) == null) {
                        // 没有可处理该scheme的应用
                        return false;
                    }
                    String supportSchemes = BDPlatformSDK.getInstance().getSupportScheme(mContext);
                    if (!TextUtils.isEmpty(supportSchemes)) {
                        String[] schemes = supportSchemes.split("#");
                        if ((schemes != null) && (schemes.length > 0)) {
                            for (int i = 0; i < schemes.length; i++) {
                                String schemeStr = schemes[i];
                                if (!TextUtils.isEmpty(schemeStr) && url.startsWith(schemeStr)) {
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mContext.startActivity(intent);
                                    return true;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    return false;
                }
                return false;
            }

            @SuppressLint("NewApi")
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书校验失败时取消加载
                if (handler != null) {
                    // Any certificate error cancels the load, so such pages never display.
                    handler.cancel();
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // 使用HttpAuth设置认证信息
                handler.useHttpAuthUsernamePassword();
                // Stored HTTP auth credentials are handed to the handler before the default
                // handling runs.
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        });
    }

    @Override
    public void closeView() {

    }

    @Override
    protected void setListener() {


    }

    public WebView getWebView() {
        return mWebView;
    }

    Handler mHandler = new Handler() {
    };

    @Override
    public void updateWithData(EventType eventType, Object object) {

    }

    // Unregistering stops the bridge from calling back into this view after it is destroyed.
    @Override
    public void onDestroy() {
        if (mProgressDialog != null) {
            mProgressDialog = null;
        }
        if (mJsInterface != null) {
            mJsInterface.unregisterCallback();
        }
    }

    @Override
    public void onError(EventType eventType, int errCode) {

    }

    // Forwards to the base pause only once initWithData has created the WebView; a URL containing
    // "certification" takes the same base call.
    @Override
    public void onPause() {
        if (mWebView != null) {
            if (!TextUtils.isEmpty(mWebView.getUrl()) && mWebView.getUrl().contains("certification")) {
                super.onPause();
                return;
            }
            super.onPause();
        }
    }

    public void back() {

    }

}
