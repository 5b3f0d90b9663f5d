/*
 * Builds the Mo9 amount page. The controller's exchange-rate text goes at the top, and each preset
 * amount becomes an equal-width button that copies its text into the amount field and records its
 * index in the controller. On pay, the field is parsed and checked against the controller's
 * limits, then the amount is handed to the controller. The selected index lives in the controller,
 * so a view built again refills the field from it.
 */
package com.baidu.platformsdk.pay.channel.mo9;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.pay.controller.PayBaseViewController;
import com.baidu.platformsdk.pay.model.AmountConverter;
import com.baidu.platformsdk.pay.model.PayModelUtils;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.utils.ToastUtils;

/**
 * The Mo9 amount page for one orientation: the exchange rate, the amounts Mo9 offers and the
 * amount to pay, checked against Mo9's limits.
 */
public class Mo9PayDetailViewController extends PayBaseViewController
{
    /**
     * The same object is passed to super as the page; this typed reference reaches the
     * Mo9-specific methods.
     */
    private final Mo9PayViewController controller;
    private EditText amountEdit;
    private Button payButton;

    public Mo9PayDetailViewController(ViewControllerManager manager, Mo9PayViewController controller)
    {
        super(manager, controller);
        this.controller = controller;
    }

    @Override
    protected boolean shouldShowTitle()
    {
        return true;
    }

    @Override
    protected void bindAccountViews(ViewGroup parent, LinearLayout accountLayout)
    {
        ((TextView) parent.findViewById(ResourceHelper.getId(context, "bdp_paycenter_tv_exchange_rate")))
                .setText(controller.getExchangeRateText());
    }

    @Override
    protected void bindInputViews(ViewGroup parent)
    {
        amountEdit = (EditText) parent.findViewById(ResourceHelper.getId(context, "bdp_paycenter_et_amount"));
        payButton = (Button) parent.findViewById(ResourceHelper.getId(context, "bdp_paycenter_btn_pay"));
        LinearLayout optionsLayout = (LinearLayout) parent.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_layout_amount_options"));
        // Final so the click listeners can read the same array they were built from.
        final String[] options = controller.getPayOptions();
        for (int i = 0; i < options.length; i++)
        {
            // Each listener needs a final copy of the loop index, so every button keeps its own
            // position.
            final int index = i;
            Button option = new Button(context);
            option.setText(options[i]);
            option.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    controller.setSelectedIndex(index);
                    amountEdit.setText(options[index]);
                }
            });
            // A width of 0 with weight 1 gives every option button an equal share of the row.
            optionsLayout.addView(option, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        // A negative index, or one past the end of the current options, leaves the field as the
        // layout set it.
        int selected = controller.getSelectedIndex();
        if (selected >= 0 && selected < options.length)
        {
            amountEdit.setText(options[selected]);
        }
    }

    @Override
    protected void bindListeners()
    {
        setTitle(ResourceHelper.getString(context, "bdp_paycenter_title_mo9"));
        payButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                doMoreClickLimit(v);
                submit(amountEdit.getText().toString().trim());
            }
        });
    }

    private void submit(String text)
    {
        float value;
        try
        {
            // Empty or non-numeric text fails here: the invalid-input tip is shown and nothing is
            // sent.
            value = Float.parseFloat(text);
        }
        catch (NumberFormatException e)
        {
            PayModelUtils.showInvalidInputTip(context);
            return;
        }
        // The maximum is checked first. Any value of 0 or less gets the below-minimum tip even if
        // the controller's minimum would allow it, so "0" or "-5" never reach the payment.
        if (controller.isAboveMax(value))
        {
            ToastUtils.showToast(context, String.format(ResourceHelper.getString(context,
                    "bdp_paycenter_tips_money_above_max"), controller.getMaxText()));
        }
        else if (controller.isBelowMin(value) || value <= 0)
        {
            ToastUtils.showToast(context, String.format(ResourceHelper.getString(context,
                    "bdp_paycenter_tips_money_below_min"), controller.getMinText()));
        }
        else
        {
            // A typed value that matches a preset is paid with that preset's stored amount.
            // Otherwise the index is -1, which clears the earlier selection, and the typed value
            // is converted with toCents.
            int index = controller.indexOfAmount(value);
            controller.setSelectedIndex(index);
            controller.notifyPayMoney(index >= 0 ? controller.getAmountAt(index) : AmountConverter.toCents(value));
        }
    }

    @Override
    protected void onPostCreate()
    {
    }
}
