/*
 * Dialog about an account conflict, with change-account, login and close controls. The setters
 * only store the text, the listeners and the change button's visibility in fields. onInflateView,
 * which the base dialog calls when the dialog is first created, copies those fields into the
 * inflated layout. Values set after that first showing do not reach the views already built.
 */
package com.baidu.platformsdk.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.platformsdk.resource.ResourceHelper;

/**
 * Tells that the account is already bound elsewhere and offers to change account or to log in to
 * the other one; set its parts before it is shown.
 */
public class AccountConflictDialog extends BaseDialog
{
    private String content;
    private boolean changeShown;
    private View.OnClickListener changeListener;
    private View.OnClickListener loginListener;
    private View.OnClickListener closeListener;

    public AccountConflictDialog(Activity activity)
    {
        super(activity);
    }

    @Override
    protected View onInflateView(LayoutInflater inflater)
    {
        // The layout and view ids are looked up by name at run time through ResourceHelper, so the
        // layout must define txtContent, btnChange, btnLogin and imgClose.
        View root = inflater.inflate(ResourceHelper.getLayoutId(context, "bdp_dialog_account_conflict"), null);
        ((TextView) root.findViewById(ResourceHelper.getId(context, "txtContent"))).setText(content);
        Button btnChange = (Button) root.findViewById(ResourceHelper.getId(context, "btnChange"));
        // GONE rather than INVISIBLE, so a hidden change button takes up no space.
        btnChange.setVisibility(changeShown ? View.VISIBLE : View.GONE);
        btnChange.setOnClickListener(changeListener);
        ((Button) root.findViewById(ResourceHelper.getId(context, "btnLogin"))).setOnClickListener(loginListener);
        ((ImageView) root.findViewById(ResourceHelper.getId(context, "imgClose"))).setOnClickListener(closeListener);
        return root;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    /** @param shown whether the change-account button is shown */
    public void setAccountChangeListener(boolean shown, View.OnClickListener listener)
    {
        this.changeShown = shown;
        this.changeListener = listener;
    }

    public void setAccountLoginListener(View.OnClickListener listener)
    {
        this.loginListener = listener;
    }

    public void setCloseListener(View.OnClickListener listener)
    {
        this.closeListener = listener;
    }
}
