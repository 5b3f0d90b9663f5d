/*
 * Shows a square dialog window that cannot be dismissed with Back or an outside tap and that hosts
 * a web page whose URL comes from the launching intent, with SDK data appended as an encrypted
 * query parameter. A static flag lets only one instance run at a time. A second launch, or a
 * launch without a URL, finishes at once with a result code. The page talks back through a
 * JavaScript bridge that can close the dialog, show toasts, open other screens or apps, convert a
 * guest account, or end the process. A local broadcast can also close the dialog.
 */
package com.bridetra.platform.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.platformsdk.BDPlatformSDK;
import com.baidu.platformsdk.BDPlatformService;
import com.baidu.platformsdk.BDPlatformUser;
import com.baidu.platformsdk.BaseActivity;
import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.account.BDPlatformPassportContext;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.utils.BDNoProguard;
import com.baidu.platformsdk.utils.ScreenUtils;
import com.baidu.platformsdk.utils.ToastUtils;
import com.bridetra.platform.DKPlatformInternal;
import com.bridetra.platform.json.JSONManager;
import com.bridetra.platform.util.AES;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AntiAddictionDialogActivity extends BaseActivity implements BDNoProguard {

    /**
     * Intent extra key whose string value is the page to load. If it is absent, onCreate finishes
     * with code -5001.
     */
    public static final String URL_KEY = "URL_KEY";

    /**
     * Process-wide single-instance guard. It is set only by the instance that passes both early
     * exits in onCreate and cleared in that instance's onDestroy, and it is mirrored into
     * BDPlatformService so other SDK code can query it.
     */
    private static boolean isCreated;

    private WebView mWebView;

    private TextView mBdp_web_view_loading;

    private LinearLayout mBdp_layout_net_error;

    /**
     * SDK data in encrypted form. It is reused both as the enter query parameter and as the value
     * returned by getPublicParameter.
     */
    private String postData;

    private AuthenticationBroadcast mBroadcast;

    /**
     * Lets callers check whether a dialog is already showing before they launch another.
     */
    public static boolean isCreated() {
        return isCreated;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.setFinishOnTouchOutside(false);
        }
        // The receiver is registered before either early return, so onDestroy can always
        // unregister it, even for instances that finish immediately.
        mBroadcast = new AuthenticationBroadcast(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(AuthenticationBroadcast.BROADCAST_ACTION_NAME_CHANGE);
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcast, filter);

        String url = getIntent().getStringExtra(URL_KEY);
        if (url == null) {
            setCancelResult(-5001, "continue",
                    null);
            finish();
            return;
        }
        // A second launch while one dialog is alive finishes with code -5002. It does not touch
        // the flag, so the live dialog keeps ownership.
        if (isCreated) {
            setCancelResult(-5002, "cancel", null);
            finish();
            return;
        }
        isCreated = true;
        BDPlatformService.setAntiAddictionDialogCreated(isCreated);
        // The layout must be set before screenOrientationPadding sizes the window and before the
        // views below are looked up.
        setContentView(ResourceHelper.getLayoutId(this, "bdp_view_controller_account_anti_addiction_h5"));
        screenOrientationPadding();
        //获取sdk初始化内容
        postData = JSONManager.getJsonBuilder().buildH5Data();
        //aes
        AES aes = new AES();
        // The AES output is URL-encoded before it goes into the query string further down.
        postData = aes.aesEncrypt(postData);

        mWebView = (WebView) findViewById(ResourceHelper.getId(this, "webView"));
        mWebView.setHorizontalScrollBarEnabled(false);
        mBdp_layout_net_error = (LinearLayout) findViewById(ResourceHelper.getId(this, "bdp_layout_net_error"));
        mBdp_web_view_loading = (TextView) findViewById(ResourceHelper.getId(this, "bdp_web_view_loading"));
        // JavaScript must be enabled for the page to reach the bridge registered next. DOM storage
        // and the app cache let the page keep local state.
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        JSBridge jsBridge = new JSBridge();
        // Page scripts reach the JSBridge methods through this global name.
        mWebView.addJavascriptInterface(jsBridge, "BaiDuMobileGameJsBridge");


        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The loading label is hidden once progress passes 85, not at 100, so it
                // disappears before the last resources arrive.
                if (newProgress > 85 && mBdp_web_view_loading != null) {
                    if (mBdp_web_view_loading.getVisibility() != View.GONE) {
                        mBdp_web_view_loading.setVisibility(View.GONE);
                    }
                }
            }


        } );

        // 设置webView 的跳转链接
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {

                // The loading label is shown only for web URLs. Other schemes start without it.
                if (url.startsWith("http")
                        || url.startsWith("https")) {

                    super.onPageStarted(view, url, favicon);
                    mBdp_web_view_loading.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        final String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // On a load error the web view and the loading label are swapped for the error
                // layout. The close and retry buttons are only wired up from here.
                mBdp_layout_net_error.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
                mBdp_web_view_loading.setVisibility(View.GONE);
                Button refresh = (Button) mBdp_layout_net_error.findViewById(ResourceHelper.getId(
                        AntiAddictionDialogActivity.this, "bdp_btn_retry"));
                ImageView imgClose = (ImageView)findViewById(ResourceHelper.getId(AntiAddictionDialogActivity.this,"imgClose"));
                imgClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                // Retry reloads failingUrl, which can be the full URL including the enter
                // parameter. Without this the page would stay hidden behind the error layout.
                refresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mBdp_layout_net_error.setVisibility(View.GONE);
                        mWebView.setVisibility(View.VISIBLE);
                        mWebView.loadUrl(failingUrl);
                    }
                });
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http") && url
                        .startsWith("https")) {
                    return true;
                } else {
                    return false;
                }
            }

            @SuppressLint("NewApi")
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load.
                super.onReceivedSslError(view, handler, error);
                if (handler != null) {
                    handler.cancel();
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
                                                  String realm) {
                handler.useHttpAuthUsernamePassword();
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        });
        // Empty is still possible here, because only null was rejected earlier.
        if (!TextUtils.isEmpty(url)) {
            try {
                StringBuffer sb = new StringBuffer(url);
                if (url.contains("?") || url.contains("？")) {
                    sb.append("&enter=" + URLEncoder.encode(postData, "UTF-8"));
                } else {
                    sb.append("?&enter=" + URLEncoder.encode(postData, "UTF-8"));
                }
                // The original URL, without the enter parameter, is sent as the Referer header of
                // this first request.
                Map<String, String> map = new HashMap<String, String>();
                map.put("Referer", url);
                mWebView.loadUrl(sb.toString(), map);
            } catch (Exception e) {
                // If building or encoding fails, the exception is only printed and nothing is
                // loaded, so the dialog stays blank.
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the outcome for the caller. The result is always RESULT_OK, and code, message and
     * extra data go into extras under fixed keys, so the caller must read the code from the
     * extras.
     */
    private void setCancelResult(int code, String msg, Parcelable extradata) {
        Intent intent = new Intent();
        intent.putExtra("intent_key_callback_result_code", code);
        intent.putExtra("intent_key_callback_result_desc", msg);
        intent.putExtra("intent_key_callback_extradata", extradata);
        setResult(RESULT_OK, intent);
    }
    /**
     * 适配处理,不经需要横竖屏切换要加
     */
    private void screenOrientationPadding() {
        int screenOrientation = ScreenUtils.getOrientation(getBaseContext());
        int padding = ScreenUtils.dp2px(getBaseContext(), 64.0F);
        int width = 0;
        int height = 0;
        // Orientation value 1 sizes from the screen width and value 0 from the screen height, both
        // as a square. For example, a width of 1080 minus a padding of 192 gives 888 by 888. Any
        // other value leaves both sizes at 0.
        switch (screenOrientation) {
            case 1:
                width = ScreenUtils.getScreenWidth(this) - padding;
                height = width;
                break;
            case 0:
                width = ScreenUtils.getScreenHeight(this) - padding;
                height = width;
                break;
        }
        getWindow().setLayout(width, height);
    }
    /**
     * Back is swallowed, so the dialog closes only through the bridge, the broadcast, the error
     * close button or a successful guest conversion.
     */
    public void onBackPressed() {
        //拦截返回键
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // only the dialog that got past the single-instance check (and so has its web view) holds the flag
        if (mWebView != null) {
            isCreated = false;
            BDPlatformService.setAntiAddictionDialogCreated(isCreated);
        }
        // Every instance unregisters, including those that finished early, because registration
        // happens first in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcast);
    }
    /**
     * Sends the user to the home screen, then kills this process. The code after killProcess runs
     * only if the kill has not yet taken effect.
     */
    public void killProcess() {
        Intent intent =new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Methods exposed to page JavaScript. The WebView calls them on its own background thread
     * rather than the main thread.
     */
    public class JSBridge implements BDNoProguard {
        @JavascriptInterface
        public void showToast(String msg) {
            if (TextUtils.isEmpty(msg)) {
                return;
            }
            // Empty or null messages are ignored.
            ToastUtils.showToast(AntiAddictionDialogActivity.this, msg);
        }

        /**
         * 关闭弹窗
         */
        @JavascriptInterface
        public void closeFloatView() {
            // Reports the same -5002 cancel code that the duplicate-launch check and the broadcast
            // use.
            setCancelResult(-5002, "cancel", null);
            finish();
        }

        /**
         * JSON
         */
        @JavascriptInterface
        public String getPublicParameter() {
            //获取sdk初始化数据
            if (postData != null) {
                // Returns the encrypted form that is also sent in the URL. When postData is null,
                // fresh unencrypted data is built instead.
                return postData;
            }
            return JSONManager.getJsonBuilder().buildH5Data();
        }

        /**
         * Reads a JSON object with type and url. A missing type reads as 0, and a missing url
         * reads as an empty string. Types outside 0 to 3 do nothing, and only JSON parse errors
         * are caught.
         */
        @JavascriptInterface
        public synchronized void openUrl(String json) {

            try {
                JSONObject object = new JSONObject(json);
                int type = object.optInt("type");
                String url = object.optString("url");
                switch (type) {
                    // Type 0 starts the launch intent of the chat app package if isQqInstalled
                    // reports it present. Otherwise it shows a toast.
                    case 0: {
                        if (com.baidu.platformsdk.account.util.AccountPackageUtils.isQqInstalled(AntiAddictionDialogActivity.this)) {
                            Intent intent = getPackageManager().getLaunchIntentForPackage("com.tencent.mobileqq");
                            AntiAddictionDialogActivity.this.startActivity(intent);
                        } else {
                            Toast.makeText(AntiAddictionDialogActivity.this, "请安装QQ客户端",
                                    Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                    // Type 1 first closes the SDK's current UI controller, ignoring failures, and
                    // then opens DKContainerActivity with function code 10001. The dk_operate_url
                    // extra is added only when url is non-empty.
                    case 1: {
                        try {
                            DKPlatformInternal.getInstance().getControllerManager().
                                    getUIController().finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent(AntiAddictionDialogActivity.this, DKContainerActivity.class);
                        intent.putExtra("function_code", 10001);
                        if (!TextUtils.isEmpty(url)) {
                            intent.putExtra("dk_operate_url", url);
                        }

                        DKPlatformInternal.getInstance().getControllerManager().invokeActivity(AntiAddictionDialogActivity.this, intent, null);
                        break;
                    }
                    // Types 2 and 3 both hand the URL to the system as an ACTION_VIEW intent.
                    case 2: {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        AntiAddictionDialogActivity.this.startActivity(intent);
                        break;
                    }
                    case 3: {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        AntiAddictionDialogActivity.this.startActivity(intent);
                        break;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Ends the whole app, not just this dialog.
         */
        @JavascriptInterface
        public synchronized void exitApp() {
            killProcess();
        }

        /**
         * 游客转正
         */
        @JavascriptInterface
        public synchronized void guestToFullMember() {
            // Does nothing unless a logged-in guest user exists.
            BDPlatformUser user = BDPlatformSDK.getInstance().getLoginUserInternal(AntiAddictionDialogActivity.this);
            if (user != null && user.isGuest()) {
                BDPlatformSDK.getInstance().guestToFullMember(DKPlatformInternal.getInstance().getSDKContext(), new ICallback<Void>() {
                    @Override
                    public void onCallback(int i, String s, Void aVoid) {
                        // Only result code 0 triggers the login-again notice and closes the
                        // dialog. Any other code leaves the dialog open.
                        if (i == 0) {
                            BDPlatformPassportContext.getInstance().notifyLoginAgain(AntiAddictionDialogActivity.this, "bdp_account_login_again");
                            //重新登录回调,关闭弹窗
                            AntiAddictionDialogActivity.this.finish();
                        }
                    }
                }, 0);
            }
        }

    }




    /**
     * Closes the dialog when another component sends BROADCAST_ACTION_NAME_CHANGE through
     * LocalBroadcastManager.
     */
    public static class AuthenticationBroadcast extends BroadcastReceiver {

        public static final String BROADCAST_ACTION_NAME_CHANGE = "broadcast_action_NAME_change";

        /**
         * Holds the activity weakly so that the registered receiver does not keep a destroyed
         * dialog in memory.
         */
        private final WeakReference<AntiAddictionDialogActivity> mWeakReference;

        public AuthenticationBroadcast(AntiAddictionDialogActivity activity) {
            mWeakReference = new WeakReference<AntiAddictionDialogActivity>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Skips the work if the activity has already been collected. The reference is re-read
            // for each call.
            if (mWeakReference != null && mWeakReference.get() != null) {
                mWeakReference.get().setCancelResult(-5002, "cancel", null);
                mWeakReference.get().finish();
            }
        }
    }


}
