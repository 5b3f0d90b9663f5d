package com.baidu.platformsdk.pay.channel.yibao.cashcard;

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
 * The bound cash cards for one orientation: pay with one of them, use another card, manage the
 * cards or see the supported banks.
 */
public class CashCardViewController extends PayBaseViewController
{
    /** The dispatcher's dialog mode while the user manages the cards. */
    private static final int DIALOG_MODE_MANAGE = 1;

    private final PayCashCardChooseViewControllerDispatcher dispatcher;
    private int orientation;
    private int layoutId;
    private LinearLayout cardsLayout;

    public CashCardViewController(ViewControllerManager manager, PayCashCardChooseViewControllerDispatcher dispatcher)
    {
        super(manager, dispatcher);
        this.dispatcher = dispatcher;
    }

    /**
     * @param orientation SupportBankDialog's orientation for this screen
     */
    public void setOrientation(int orientation)
    {
        this.orientation = orientation;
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
        for (final PayChannelItem card : dispatcher.getCards())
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
                    dispatcher.setDialogMode(0);
                    dispatcher.payWithCard(card);
                }
            });
            cardsLayout.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void bindListeners()
    {
        setTitle(ResourceHelper.getString(context, "bdp_paycenter_yibao_cash_card_title"));
        mRootView.findViewById(ResourceHelper.getId(context, "bdp_paycenter_btn_other_card")).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dispatcher.setDialogMode(0);
                        dispatcher.selectOtherCard();
                    }
                });
        mRootView.findViewById(ResourceHelper.getId(context, "bdp_paycenter_btn_card_manage")).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dispatcher.setDialogMode(DIALOG_MODE_MANAGE);
                        dispatcher.showDisBindDialog();
                    }
                });
        mRootView.findViewById(ResourceHelper.getId(context, "btn_support_bank")).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dispatcher.showRemoveCardDialog(orientation);
                    }
                });
    }

    @Override
    protected void onPostCreate()
    {
    }

    /**
     * After a card was removed (or the page came back): the list again, and the card manager again
     * while the user was managing the cards.
     */
    @Override
    protected void onPartOperation(int operation)
    {
        super.onPartOperation(operation);
        if (operation == PayCashCardChooseViewControllerDispatcher.ACTION_REMOVE_CARD)
        {
            showCards();
            if (dispatcher.getDialogMode() == DIALOG_MODE_MANAGE)
            {
                dispatcher.showDisBindDialog();
            }
        }
    }

    @Override
    protected void onPartOperationUnCurrShowViewCtrl(int operation)
    {
        super.onPartOperationUnCurrShowViewCtrl(operation);
        if (operation == PayCashCardChooseViewControllerDispatcher.ACTION_REMOVE_CARD)
        {
            showCards();
        }
    }
}
