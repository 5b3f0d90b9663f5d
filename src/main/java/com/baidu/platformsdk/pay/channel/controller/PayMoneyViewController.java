/*
 * Lets the user pick or type an amount for a channel when the order has no set price. Before
 * showing the page, the owner sets the listener, the amount options and limits, the order and the
 * notice. Both orientations use MoneyView, which binds the product name, the notice, one button
 * per option and the pay button. The pay button passes the typed yuan text to submit, which
 * converts it to cents, checks it against the limits and calls the listener only when it passes.
 * typedText carries the field's text across orientation changes.
 */
package com.baidu.platformsdk.pay.channel.controller;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.platformsdk.controller.OrientationViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.pay.controller.PayBaseController;
import com.baidu.platformsdk.pay.controller.PayBaseViewController;
import com.baidu.platformsdk.pay.model.AmountConverter;
import com.baidu.platformsdk.pay.model.PayModelUtils;
import com.baidu.platformsdk.pay.model.PayOrder;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.utils.ToastUtils;

import java.math.BigDecimal;
import java.util.List;

/**
 * The page where the user chooses how much to pay through a channel when the game set no price:
 * one of the channel's amounts or a typed one within the channel's limits.
 */
public class PayMoneyViewController extends PayBaseController
{
    private OnPayMoneyListener payMoneyListener;
    private PayOrder payParams;
    private List<Long> moneyOptions;
    /**
     * Both bounds are inclusive: submit rejects only amounts below minMoney or above maxMoney.
     */
    private long minMoney;
    private long maxMoney;
    private String notice;
    /**
     * Carries the typed text from the old orientation's view to the new one; it starts empty, so
     * the first view shows an empty field.
     */
    private String typedText = "";

    public PayMoneyViewController(ViewControllerManager manager)
    {
        super(manager);
    }

    public void setOnPayMoneyListener(OnPayMoneyListener listener)
    {
        payMoneyListener = listener;
    }

    /**
     * @param options amounts to pick from (cents), or null
     * @param min smallest amount (cents)
     * @param max largest amount (cents)
     */
    public void setMoneyOptions(List<Long> options, long min, long max)
    {
        moneyOptions = options;
        minMoney = min;
        maxMoney = max;
    }

    public void setPayParams(PayOrder payParams)
    {
        this.payParams = payParams;
    }

    public void setNotice(String notice)
    {
        this.notice = notice;
    }

    @Override
    protected void onResume(boolean firstShow, Bundle bundle)
    {
        super.onResume(firstShow, bundle);
        if (firstShow)
        {
            // Loads only on the first show, not on every resume.
            loadData();
        }
    }

    @Override
    protected OrientationViewController onCreateLandscapeViewController(ViewControllerManager manager)
    {
        MoneyView view = new MoneyView(manager);
        view.setLandscape(true);
        return view;
    }

    @Override
    protected OrientationViewController onCreatePortraitViewController(ViewControllerManager manager)
    {
        MoneyView view = new MoneyView(manager);
        view.setLandscape(false);
        return view;
    }

    /**
     * Checks the typed amount (yuan) against the channel's limits and hands it on in cents; a tip
     * tells what is wrong otherwise.
     */
    void submit(String text)
    {
        long cents;
        try
        {
            // Converts yuan to cents exactly: "12.5" becomes 1250. "12.345" still has a fraction
            // after the point moves, so longValueExact throws ArithmeticException; so does a value
            // too large for a long.
            cents = new BigDecimal(text.trim()).movePointRight(2).longValueExact();
        }
        catch (ArithmeticException e)
        {
            PayModelUtils.showFormatErrorTip(context);
            return;
        }
        catch (NumberFormatException e)
        {
            PayModelUtils.showInvalidInputTip(context);
            return;
        }
        // Zero and negative amounts, such as "0" or "-5", get their own tip before the range is
        // checked.
        if (cents <= 0)
        {
            PayModelUtils.showMoneyInvalidTip(context);
        }
        else if (cents < minMoney || cents > maxMoney)
        {
            ToastUtils.showToast(context, String.format(ResourceHelper.getString(context,
                    "bdp_paycenter_tips_money_out_of_range"), AmountConverter.formatAmount(minMoney),
                    AmountConverter.formatAmount(maxMoney)));
        }
        else if (payMoneyListener != null)
        {
            payMoneyListener.onPayMoney(cents);
        }
    }

    /**
     * The content for one orientation. A new one is made for each orientation, and it reads the
     * outer controller's fields.
     */
    private class MoneyView extends PayBaseViewController
    {
        private EditText moneyEdit;
        private Button payButton;

        MoneyView(ViewControllerManager manager)
        {
            super(manager, PayMoneyViewController.this);
            setContentLayoutId(ResourceHelper.getLayoutId(context, "bdp_paycenter_paycontent_pay_money"));
        }

        @Override
        protected boolean shouldShowTitle()
        {
            return true;
        }

        @Override
        protected void bindAccountViews(ViewGroup parent, LinearLayout accountLayout)
        {
        }

        @Override
        protected void bindInputViews(ViewGroup parent)
        {
            ((TextView) parent.findViewById(ResourceHelper.getId(context, "bdp_paycenter_tv_money_product")))
                    .setText(payParams.getProductName());
            moneyEdit = (EditText) parent.findViewById(ResourceHelper.getId(context, "bdp_paycenter_et_money_input"));
            // Restores text typed before the view was rebuilt.
            moneyEdit.setText(typedText);
            TextView noticeText = (TextView) parent.findViewById(ResourceHelper.getId(context,
                    "bdp_paycenter_tv_money_notice"));
            // A null or empty notice hides its text view.
            if (TextUtils.isEmpty(notice))
            {
                noticeText.setVisibility(View.GONE);
            }
            else
            {
                noticeText.setText(notice);
            }
            LinearLayout options = (LinearLayout) parent.findViewById(ResourceHelper.getId(context,
                    "bdp_paycenter_layout_money_options"));
            String[] texts = AmountConverter.toTexts(moneyOptions);
            // Tapping an option only fills the input field; paying still needs the pay button, so
            // the same checks apply.
            for (final String text : texts)
            {
                Button option = new Button(context);
                option.setText(text);
                option.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        moneyEdit.setText(text);
                    }
                });
                // Width 0 with weight 1 makes the option buttons share the row equally.
                options.addView(option, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
            payButton = (Button) parent.findViewById(ResourceHelper.getId(context, "bdp_paycenter_btn_money_pay"));
        }

        @Override
        protected void bindListeners()
        {
            setTitle(ResourceHelper.getString(context, "bdp_paycenter_title_pay_money"));
            payButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    doMoreClickLimit(v);
                    submit(moneyEdit.getText().toString());
                }
            });
        }

        @Override
        protected void onPostCreate()
        {
        }

        @Override
        protected void onExitOldScreenOrientation()
        {
            super.onExitOldScreenOrientation();
            // Saves the typed text before the old view goes, so onEnterNewScreenOrientation can
            // put it into the new view's field.
            typedText = moneyEdit.getText().toString();
        }

        @Override
        protected void onEnterNewScreenOrientation()
        {
            super.onEnterNewScreenOrientation();
            moneyEdit.setText(typedText);
        }
    }
}
