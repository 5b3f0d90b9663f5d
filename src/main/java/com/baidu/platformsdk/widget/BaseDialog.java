package com.baidu.platformsdk.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.baidu.platformsdk.utils.ScreenUtils;

/**
 * Dialog without a title whose view is built on first show, so subclasses' setters called after
 * construction still reach it.
 */
public abstract class BaseDialog extends Dialog implements View.OnClickListener
{
    protected Context context;

    public BaseDialog(Context context)
    {
        super(context);
        this.context = context;
    }

    protected abstract View onInflateView(LayoutInflater inflater);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; requesting a window feature after content is added
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(onInflateView(LayoutInflater.from(context)));
        // The transparent window background leaves only the layout's own background visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        onScreenOrientationChanged();
    }

    /** Fits the width to the screen's shorter side; called on first show and on rotation. */
    public void onScreenOrientationChanged()
    {
        // Shorter side minus 20 dp on each side, so the width is the same in both orientations:
        // 1080x1920 at density 3 gives 1080 - 2*60 = 960 px.
        int width = Math.min(ScreenUtils.getScreenWidth(context), ScreenUtils.getScreenHeight(context))
                - ScreenUtils.dp2px(context, 20.0F) * 2;
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View v)
    {
    }
}
