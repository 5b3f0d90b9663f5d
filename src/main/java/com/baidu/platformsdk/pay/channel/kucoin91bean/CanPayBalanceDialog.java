/*
 * Shows a balance message in a small dialog that closes from its close button or from a touch
 * outside. setContent may run before or after the layout is inflated. The text is stored and
 * applied either at once, if the TextView exists, or by fillContent during createContentView.
 */
package com.baidu.platformsdk.pay.channel.kucoin91bean;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.platformsdk.pay.controller.PayBaseDialog;
import com.baidu.platformsdk.resource.ResourceHelper;

public class CanPayBalanceDialog extends PayBaseDialog {

    private TextView balanceTextView;
    private View closeButton;
    private String message;
    private String title;

    public CanPayBalanceDialog(Context context) {
        super(context);
    }

    @Override
    protected View createContentView(LayoutInflater inflater) {
        View layout = inflater.inflate(ResourceHelper.getLayoutId(context, "bdp_paycenter_layout_dialog_balance_can_pay"),
                null);
        init(layout);
        return layout;
    }

    private void init(View view) {

        closeButton = view.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_btn_dialog_close"));
        balanceTextView = (TextView) view.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_layout_balance_tips"));

        fillContent();
    }

    private void fillContent() {
        // The dialog itself handles the click, and onClick dismisses it.
        closeButton.setOnClickListener(this);
        if (message != null) {
            balanceTextView.setText(message);
        }
    }

    public void setContent(String title, String des) {
        this.message = des;
        this.title = title;
        // Before inflation the TextView is null, so only the stored text is kept for fillContent.
        if (balanceTextView != null) {
            balanceTextView.setText(message);
        }
    }

    @Override
    protected boolean isCancelableOnTouchOutside() {
        return true;
    }

    @Override
    public void onClick(View view) {
        // 取消、X按钮的点击事件
        dismiss();
    }
}
