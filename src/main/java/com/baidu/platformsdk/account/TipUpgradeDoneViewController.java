/*
 * Builds a one-button message page from the title and message given to the constructor. The button
 * text is read only when onCreateView inflates the view, so setOkButtonText must be called before
 * then. The listener is read at click time, so it may be set later.
 */
package com.baidu.platformsdk.account;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.resource.ResourceHelper;

/**
 * A title, a message and one button; the button hands on to the listener.
 */
public class TipUpgradeDoneViewController extends ViewController
{
    public interface OnOkClickListener
    {
        void onClick();
    }

    private String title;
    private String message;
    private String okButtonText;
    private OnOkClickListener onOkClickListener;

    public TipUpgradeDoneViewController(ViewControllerManager manager, String title, String message)
    {
        super(manager);
        this.title = title;
        this.message = message;
    }

    public void setOkButtonText(String okButtonText)
    {
        this.okButtonText = okButtonText;
    }

    public void setOnOkClickListener(OnOkClickListener onOkClickListener)
    {
        this.onOkClickListener = onOkClickListener;
    }

    @Override
    protected View onCreateView(Activity activity)
    {
        View view = LayoutInflater.from(activity).inflate(
                ResourceHelper.getLayoutId(activity, "bdp_view_controller_account_tip"), null);
        ((TextView) view.findViewById(ResourceHelper.getId(activity, "txtTitle"))).setText(title);
        ((TextView) view.findViewById(ResourceHelper.getId(activity, "txtMessage"))).setText(message);
        Button btnOk = (Button) view.findViewById(ResourceHelper.getId(activity, "btnOk"));
        // Null keeps the layout's own button text.
        if (okButtonText != null)
        {
            btnOk.setText(okButtonText);
        }
        btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With no listener the click does nothing and the page stays open.
                if (onOkClickListener != null)
                {
                    onOkClickListener.onClick();
                }
            }
        });
        return view;
    }
}
