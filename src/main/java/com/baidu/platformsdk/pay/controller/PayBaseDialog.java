package com.baidu.platformsdk.pay.controller;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.baidu.platformsdk.utils.ScreenUtils;

/**
 * Base of the pay dialogs: no title, the view from createContentView, sized to the screen's
 * orientation; back key and outside taps close it only when the hooks allow.
 */
public abstract class PayBaseDialog extends Dialog implements View.OnClickListener
{
    protected Context context;
    /**
     * Bound to the main looper, so subclasses can post work to the UI thread from any thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    public PayBaseDialog(Context context)
    {
        super(context);
        this.context = context;
    }

    protected abstract View createContentView(LayoutInflater inflater);

    /**
     * Whether the back key closes the dialog; yes by default.
     */
    protected boolean allowBackDismiss()
    {
        return true;
    }

    /**
     * Whether the dialog keeps the window's own frame; dialogs whose layout draws its own
     * background answer false and get a clear window.
     */
    protected boolean useDefaultStyle()
    {
        return true;
    }

    /**
     * Whether a tap outside closes the dialog; no by default.
     */
    protected boolean isCancelableOnTouchOutside()
    {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android throws AndroidRuntimeException if a window
        // feature is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(createContentView(LayoutInflater.from(context)));
        if (!useDefaultStyle() && getWindow() != null)
        {
            // A clear window drops the default frame, so only the layout's own background shows.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // setCanceledOnTouchOutside(true) also makes a dialog cancelable. A false allowBackDismiss
        // therefore holds only while outside taps stay off.
        setCancelable(allowBackDismiss());
        setCanceledOnTouchOutside(isCancelableOnTouchOutside());
        updateOrientation();
    }

    /**
     * Sizes the dialog for the current orientation: most of the width in portrait, half of it in
     * landscape.
     *
     * @return the orientation (ScreenUtils.getOrientation)
     */
    public int updateOrientation()
    {
        int orientation = ScreenUtils.getOrientation(context);
        Window window = getWindow();
        if (window != null)
        {
            int width = ScreenUtils.getScreenWidth(context);
            WindowManager.LayoutParams params = window.getAttributes();
            // Width is multiplied before dividing to keep integer precision. A 1920 landscape
            // screen gives 960; a 1080 portrait screen gives 972.
            params.width = orientation == 0 ? width / 2 : width * 9 / 10;
            window.setAttributes(params);
        }
        return orientation;
    }

    /**
     * Empty, so subclasses handle only the views they register.
     */
    @Override
    public void onClick(View v)
    {
    }
}
