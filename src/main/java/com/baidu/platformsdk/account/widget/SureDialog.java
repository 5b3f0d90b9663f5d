/*
 * Shows a message dialog that the user cannot cancel, with an optional title, a message whose
 * phone numbers become links, and an optional single button. The setters only store values;
 * onInflateView applies them when the view is built. The button appears only when both its text
 * and its listener are set. The click goes straight to the caller's listener, and this class adds
 * no dismiss on click.
 */
package com.baidu.platformsdk.account.widget;

import android.content.Context;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.utils.ScreenUtils;
import com.baidu.platformsdk.widget.BaseDialog;

public class SureDialog extends BaseDialog {

    private TextView titleView;
    private TextView contentView;
    private TextView confirmButton;

    private String title;
    private String message;

    private String buttonText;
    private View.OnClickListener buttonListener;
    private float titleSize;

    public SureDialog(Context context) {
        super(context);
    }

    @Override
    protected View onInflateView(LayoutInflater inflater) {
        View dialogView = inflater.inflate(
                ResourceHelper.getLayoutId(context, "bdp_dialog_sure"), null);

        titleView = (TextView) dialogView.findViewById(ResourceHelper.getId(
                context, "txtTitle"));
        contentView = (TextView) dialogView.findViewById(ResourceHelper.getId(
                context, "txtContent"));
        confirmButton = (TextView) dialogView.findViewById(
                ResourceHelper.getId(context, "btnA"));

        // The title size is applied only together with a non-empty title; a size passed with an
        // empty title is ignored.
        if (!TextUtils.isEmpty(title)) {

            titleView.setText(title);
            titleView.setTextSize(titleSize);
        }

        if (!TextUtils.isEmpty(message)) {
            // The link mask is set before setText, because TextView applies auto-linking when the
            // text is set.
            contentView.setAutoLinkMask(Linkify.PHONE_NUMBERS);
            contentView.setText(message);
        }

        if (!TextUtils.isEmpty(buttonText) && null != buttonListener) {
            confirmButton.setText(buttonText);
            confirmButton.setOnClickListener(buttonListener);
            confirmButton.setVisibility(View.VISIBLE);
        }

        // Back presses cannot close the dialog, so with no button shown only the caller's code can
        // dismiss it.
        setCancelable(false);
        return dialogView;
    }

    @Override
    public void onScreenOrientationChanged() {
        final int orientation = ScreenUtils.getOrientation(context);
        // Sizing works as in the other dialogs, but with 25dp per side: if dp2px returns 75, a
        // 1080px portrait width gives 930px.
        final int margin = ScreenUtils.dp2px(context, 25.0F);

        int width = 0;

        // 1: 竖屏, 0: 横屏
        if (orientation == 1) {
            width = ScreenUtils.getScreenWidth(context) - margin * 2;
        } else if (orientation == 0) {
            width = ScreenUtils.getScreenHeight(context) - margin * 2;
        }

        getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public void setTitle(String title, float size) {
        this.title = title;
        this.titleSize = size;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns this for chaining, unlike setTitle and setMessage.
     */
    public SureDialog setButton(String buttonText, View.OnClickListener listener) {
        this.buttonText = buttonText;
        this.buttonListener = listener;
        return this;
    }

}
