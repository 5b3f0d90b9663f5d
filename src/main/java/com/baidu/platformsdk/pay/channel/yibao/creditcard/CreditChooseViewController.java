package com.baidu.platformsdk.pay.channel.yibao.creditcard;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.pay.coder.PayChannelItem;
import com.baidu.platformsdk.pay.controller.PayBaseViewController;
import com.baidu.platformsdk.pay.model.AmountConverter;
import com.baidu.platformsdk.resource.ResourceHelper;

/**
 * The bound credit cards for one orientation: pay with one of them, use another card, manage the
 * cards or see the supported banks.
 */
public class CreditChooseViewController extends PayBaseViewController
{
    private final PayCreditChooseViewControllerDispatcher dispatcher;
    private int screenOrientation;
    private boolean showCloseIcon;
    private int layoutId;
    private LinearLayout cardsLayout;
    /** The card manager was open when the list last changed. */
    private boolean managing;

    public CreditChooseViewController(ViewControllerManager manager, PayCreditChooseViewControllerDispatcher dispatcher)
    {
        super(manager, dispatcher);
        this.dispatcher = dispatcher;
    }

    /**
     * @param screenOrientation SupportBankDialog's orientation for this screen
     */
    public void setScreenOrientation(int screenOrientation)
    {
        this.screenOrientation = screenOrientation;
    }

    public void setShowCloseIcon(boolean showCloseIcon)
    {
        this.showCloseIcon = showCloseIcon;
    }

    public void setLayoutId(int layoutId)
    {
        this.layoutId = layoutId;
    }

    @Override
    protected int getLandscapeLayoutId()
    {
        return layoutId;
    }

    @Override
    protected int getPortraitLayoutId()
    {
        return layoutId;
    }

    @Override
    protected boolean shouldShowTitle()
    {
        return true;
    }

    @Override
    protected void bindAccountViews(ViewGroup parent, LinearLayout accountLayout)
    {
        String amount = dispatcher.getAmountText();
        if (dispatcher.getFee() > 0)
        {
            amount = String.format(ResourceHelper.getString(context, "bdp_paycenter_amount_with_fee"), amount,
                    AmountConverter.formatAmount(dispatcher.getFee()));
        }
        ((TextView) parent.findViewById(ResourceHelper.getId(context, "bdp_paycenter_tv_card_amount"))).setText(
                String.format(ResourceHelper.getString(context, "bdp_paycenter_credit_pay_money"), amount));
    }

    @Override
    protected void bindInputViews(ViewGroup parent)
    {
        cardsLayout = (LinearLayout) parent.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_layout_cards"));
        showCards();
    }

    private void showCards()
    {
        cardsLayout.removeAllViews();
        for (final PayChannelItem card : dispatcher.getCardList())
        {
            Button button = new Button(context);
            button.setText(String.format(ResourceHelper.getString(context, "bdp_paycenter_card_item"),
                    card.getBankName(), card.getCardNo()));
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    doMoreClickLimit(v);
                    managing = false;
                    dispatcher.onCardChosen(card);
                }
            });
            cardsLayout.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void bindListeners()
    {
        setTitle(ResourceHelper.getString(context, "bdp_paycenter_credit_title"));
        View close = mRootView.findViewById(ResourceHelper.getId(context, "bdp_paycenter_dialog_iv_close"));
        close.setVisibility(showCloseIcon ? View.VISIBLE : View.GONE);
        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getViewControllerManager().onBackPressed();
            }
        });
        mRootView.findViewById(ResourceHelper.getId(context, "bdp_paycenter_btn_other_card")).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        managing = false;
                        dispatcher.selectOtherCard();
                    }
                });
        mRootView.findViewById(ResourceHelper.getId(context, "bdp_paycenter_btn_card_manage")).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        managing = true;
                        dispatcher.showDisBindDialog();
                    }
                });
        mRootView.findViewById(ResourceHelper.getId(context, "btn_support_bank")).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dispatcher.showCreditDialog(screenOrientation);
                    }
                });
    }

    @Override
    protected void onPostCreate()
    {
    }

    /**
     * The list changed: show it again, and the card manager again while the user was managing the
     * cards.
     */
    @Override
    protected void onPartOperation(int operation)
    {
        super.onPartOperation(operation);
        if (operation == PayCreditChooseViewControllerDispatcher.REQUEST_CODE_CREDIT)
        {
            showCards();
            if (managing)
            {
                dispatcher.showDisBindDialog();
            }
        }
    }

    @Override
    protected void onPartOperationUnCurrShowViewCtrl(int operation)
    {
        super.onPartOperationUnCurrShowViewCtrl(operation);
        if (operation == PayCreditChooseViewControllerDispatcher.REQUEST_CODE_CREDIT)
        {
            showCards();
        }
    }
}
