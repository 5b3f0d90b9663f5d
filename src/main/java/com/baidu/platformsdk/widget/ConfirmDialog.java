/*
 * Message dialog with an optional title and up to two buttons. setContent and the button setters
 * return the dialog, so calls can be chained. All setters only fill fields, and onInflateView
 * reads them when the base dialog first builds the view, so they must be called before the first
 * show. Button A can be given the grey notSuggestion look.
 */
package com.baidu.platformsdk.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.platformsdk.resource.ResourceHelper;

/**
 * Two-button message dialog with a title; set its parts before it is shown. A button shows only
 * when it has a text.
 */
public class ConfirmDialog extends BaseDialog
{
    private CharSequence title;
    private String content;
    private String btnTextA;
    private String btnTextB;
    private View.OnClickListener listenerA;
    private View.OnClickListener listenerB;
    /**
     * Defaults to defualt, which leaves button A with the layout's own look; only notSuggestion
     * changes it.
     */
    private HintDialog.ButtonType buttonTypeA = HintDialog.ButtonType.defualt;

    public ConfirmDialog(Context context)
    {
        super(context);
    }

    @Override
    protected View onInflateView(LayoutInflater inflater)
    {
        View root = inflater.inflate(ResourceHelper.getLayoutId(context, "bdp_dialog_confirm"), null);
        TextView txtTitle = (TextView) root.findViewById(ResourceHelper.getId(context, "txtTitle"));
        TextView txtContent = (TextView) root.findViewById(ResourceHelper.getId(context, "txtContent"));
        Button btnA = (Button) root.findViewById(ResourceHelper.getId(context, "btnA"));
        Button btnB = (Button) root.findViewById(ResourceHelper.getId(context, "btnB"));
        // With no title, the text that the layout gives txtTitle stays in place.
        if (!TextUtils.isEmpty(title))
        {
            txtTitle.setText(title);
        }
        txtContent.setText(content);
        setButton(btnA, btnTextA, listenerA);
        setButton(btnB, btnTextB, listenerB);
        // This runs after setButton, so the grey styling is applied even when button A is hidden
        // for lack of text.
        if (buttonTypeA == HintDialog.ButtonType.notSuggestion)
        {
            btnA.setBackgroundResource(ResourceHelper.getDrawableId(context, "bdp_dialog_button_gray"));
            btnA.setTextColor(ResourceHelper.getColor(context, "bdp_dialog_title"));
        }
        return root;
    }

    private void setButton(Button button, String text, View.OnClickListener listener)
    {
        // A null or empty text hides the button and leaves its listener unset, so passing null for
        // B gives a one-button dialog.
        if (TextUtils.isEmpty(text))
        {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setOnClickListener(listener);
    }

    /**
     * Stores the title for the custom txtTitle view instead of passing it to the window title,
     * which BaseDialog removes with FEATURE_NO_TITLE.
     */
    @Override
    public void setTitle(CharSequence title)
    {
        this.title = title;
    }

    public ConfirmDialog setContent(String text)
    {
        this.content = text;
        return this;
    }

    public ConfirmDialog setButtonA(String text, View.OnClickListener listener)
    {
        this.btnTextA = text;
        this.listenerA = listener;
        return this;
    }

    /** A notSuggestion button is shown grey. */
    public ConfirmDialog setButtonA(String text, View.OnClickListener listener, HintDialog.ButtonType buttonType)
    {
        // The type is stored before the text and listener, and it stays in place for later
        // two-argument calls.
        this.buttonTypeA = buttonType;
        return setButtonA(text, listener);
    }

    public ConfirmDialog setButtonB(String text, View.OnClickListener listener)
    {
        this.btnTextB = text;
        this.listenerB = listener;
        return this;
    }
}
