package com.bridetra.platform.floatview;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * The float window's web page: the Back key goes back in the page's history, then closes the container.
 */
public class DKFloatWebView extends DKFloatReservedWebView {
    private final Activity mActivity;

    public DKFloatWebView(Activity context) {
        super(context);
        mActivity = context;
    }

    @Override
    public void back() {
        WebView webView = getWebView();
        // Only the page's own history is walked back. Once it has none left, Back finishes the
        // whole activity holding the float window.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            mActivity.finish();
        }
    }

    /** Hands the server's reply to a picture upload to the page's uploadCallback function. */
    public void uploadCallback(String serverReply) {
        // JSONObject.quote turns the reply into a quoted, escaped JS string literal, so quotes or
        // line breaks in it stay inside the argument.
        getWebView().loadUrl("javascript:uploadCallback(" + JSONObject.quote(serverReply) + ")");
    }
}
