/*
 * A title-less dialog inflated from the bdp_dialog_tips layout, holding a title, a message and two
 * buttons whose text can be changed while the dialog stays built. Each button first dismisses the
 * dialog and then tells the listener. Because of that order, a listener that sets a new message
 * and shows the dialog again is not undone by the dismiss.
 */
package com.baidu.platformsdk.comdialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.platformsdk.resource.ResourceHelper;

/**
 * Title, message, confirm and cancel; can be shown again with a new message. Either button closes
 * it, then tells the listener.
 */
public class TipsDialog extends Dialog
{
    public interface OnTipsClickListener
    {
        void onConfirm();

        void onCancel();
    }

    private final TextView txtTitle;
    private final TextView txtContent;
    /**
     * When this is null, both buttons only close the dialog.
     */
    private OnTipsClickListener listener;

    public TipsDialog(Context context)
    {
        super(context);
        // This must come before setContentView, which runs at the end of this constructor, because
        // Android rejects window features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId(context, "bdp_dialog_tips"), null);
        // The views are looked up by resource name through ResourceHelper, so the layout must
        // define txtTitle, txtContent, btnConfirm and btnCancel.
        txtTitle = (TextView) root.findViewById(ResourceHelper.getId(context, "txtTitle"));
        txtContent = (TextView) root.findViewById(ResourceHelper.getId(context, "txtContent"));
        ((Button) root.findViewById(ResourceHelper.getId(context, "btnConfirm"))).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
                if (listener != null)
                {
                    listener.onConfirm();
                }
            }
        });
        ((Button) root.findViewById(ResourceHelper.getId(context, "btnCancel"))).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
                if (listener != null)
                {
                    listener.onCancel();
                }
            }
        });
        // The root is inflated with a null parent, so its own layout params are not applied until
        // setContentView attaches it here.
        setContentView(root);
    }

    public void setTipsTitle(String title)
    {
        txtTitle.setText(title);
    }

    public void setTipsMessage(String message)
    {
        txtContent.setText(message);
    }

    public void setOnTipsClickListener(OnTipsClickListener listener)
    {
        this.listener = listener;
    }

    public void dismissDialog()
    {
        dismiss();
    }
}
