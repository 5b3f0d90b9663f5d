package com.baidu.platformsdk.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.resource.ResourceHelper;

import java.util.LinkedList;

/**
 * Shows the screens of one container activity: the current one in the container view, the ones
 * it covers on a back stack. Main thread only.
 */
public class ViewControllerManager
{
    /** Result code when the container closes without a result. */
    public static final int RESULT_CODE_CANCEL = -1;

    private final Activity activity;
    private final ViewGroup container;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The head is the screen uncovered next; push and pop both work on the head.
     */
    private final LinkedList<ViewController> backStack = new LinkedList<ViewController>();
    private ViewController current;

    private Dialog loadingDialog;
    private TextView txtLoading;

    private boolean hasResult;
    private int resultCode;
    private String resultDesc;
    private Object resultExtra;

    public ViewControllerManager(Activity activity, ViewGroup container)
    {
        this.activity = activity;
        this.container = container;
    }

    public Activity getActivity()
    {
        return activity;
    }

    /** Shows next and keeps the current screen on the back stack. */
    public void showNext(ViewController next, Bundle bundle)
    {
        if (current != null)
        {
            // Only the view is removed. The controller gets no onDestroy, and showPrevious re-adds
            // its built view as it is.
            container.removeView(current.view);
            backStack.push(current);
        }
        show(next, bundle);
    }

    /** Shows next in place of the current screen, which is dropped. */
    public void showNextWithoutStack(ViewController next, Bundle bundle)
    {
        if (current != null)
        {
            container.removeView(current.view);
            // A screen dropped here can never come back, so it is destroyed at once.
            current.onDestroy();
        }
        show(next, bundle);
    }

    private void show(ViewController next, Bundle bundle)
    {
        // The bundle is set before onCreateView, so the screen can read it while it builds its
        // view.
        next.bundle = bundle;
        // A controller shown a second time keeps its view; onCreateView and onInitView run only
        // the first time.
        if (next.view == null)
        {
            next.view = next.onCreateView(activity);
            next.onInitView(activity, next.view);
        }
        container.addView(next.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // current is set before onResume, so a screen that moves on from onResume is the one
        // pushed or dropped.
        current = next;
        next.onResume(true, bundle);
    }

    /** Drops the current screen and uncovers the one below; closes the container when there is none. */
    void showPrevious(Bundle bundle)
    {
        // With nothing beneath, the container closes and the current screen stays in place. Its
        // onDestroy comes from onDestroy().
        if (backStack.isEmpty())
        {
            finishActivity();
            return;
        }
        if (current != null)
        {
            container.removeView(current.view);
            current.onDestroy();
        }
        // The uncovered screen keeps its old view and bundle. onResume gets the new bundle, which
        // may be null, with firstShow false.
        current = backStack.pop();
        container.addView(current.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        current.onResume(false, bundle);
    }

    boolean canGoBack()
    {
        return !backStack.isEmpty();
    }

    /**
     * Lets the current screen handle Back, else goes to the previous screen, else closes the
     * container.
     *
     * @return false when the container was closed
     */
    public boolean onBackPressed()
    {
        // The current screen gets Back first. Only when it declines does the manager go back.
        if (current != null && current.onBackPressed())
        {
            return true;
        }
        if (!backStack.isEmpty())
        {
            showPrevious(null);
            return true;
        }
        // Back on the bottom screen closes the container.
        finishActivity();
        return false;
    }

    public void hideSoftInput()
    {
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && imm != null)
        {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    void showLoading(String text)
    {
        // Showing a dialog on a finishing activity can fail, so loading is skipped then.
        if (activity.isFinishing())
        {
            return;
        }
        // The dialog is built once and reused; later calls change only its text.
        if (loadingDialog == null)
        {
            loadingDialog = new Dialog(activity);
            loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = LayoutInflater.from(activity).inflate(ResourceHelper.getLayoutId(activity, "bdp_dialog_loading"), null);
            txtLoading = (TextView) view.findViewById(ResourceHelper.getId(activity, "txtLoading"));
            loadingDialog.setContentView(view);
            // Back cannot hide the loading dialog; only hideLoading or finishActivity does.
            loadingDialog.setCancelable(false);
        }
        txtLoading.setText(text != null ? text : ResourceHelper.getString(activity, "bdp_dialog_loading"));
        loadingDialog.show();
    }

    void hideLoading()
    {
        if (loadingDialog != null && loadingDialog.isShowing())
        {
            loadingDialog.dismiss();
        }
    }

    /** Keeps the result and closes the container once the caller's code has run. */
    public void setFinishActivityCallbackResult(int resultCode, String resultDesc, Object extra)
    {
        setActivityCallbackResult(resultCode, resultDesc, extra);
        // The finish is posted, so it runs only after the current main-thread step returns and the
        // caller's remaining code has run.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                finishActivity();
            }
        });
    }

    public void setActivityCallbackResult(int resultCode, String resultDesc, Object extra)
    {
        // Each call overwrites the kept result; the last one before delivery wins.
        this.hasResult = true;
        this.resultCode = resultCode;
        this.resultDesc = resultDesc;
        this.resultExtra = extra;
    }

    /** Closes the container with the kept result, or RESULT_CODE_CANCEL when none was kept. */
    public void finishActivity()
    {
        // Loading is hidden first, so its dialog is not left on the closing activity's window.
        hideLoading();
        // A second call while the activity is already finishing does nothing.
        if (!activity.isFinishing())
        {
            activity.finish();
        }
    }

    /** Hands the kept result, or RESULT_CODE_CANCEL, to the caller of the container. */
    public void deliverResult(ICallback<Object> callback)
    {
        // Once any result is kept, whatever its code, the caller never sees RESULT_CODE_CANCEL.
        // The callback must not be null.
        if (hasResult)
        {
            callback.onCallback(resultCode, resultDesc, resultExtra);
        }
        else
        {
            callback.onCallback(RESULT_CODE_CANCEL, ResourceHelper.getString(activity, "bdp_container_cancel"), null);
        }
    }

    public void onScreenOrientationChanged()
    {
        if (current != null)
        {
            current.onScreenOrientationChanged();
        }
    }

    /** Drops every screen; called when the container is destroyed. */
    public void onDestroy()
    {
        hideLoading();
        if (current != null)
        {
            current.onDestroy();
            current = null;
        }
        // Every covered screen gets onDestroy too, top first.
        while (!backStack.isEmpty())
        {
            backStack.pop().onDestroy();
        }
    }
}
