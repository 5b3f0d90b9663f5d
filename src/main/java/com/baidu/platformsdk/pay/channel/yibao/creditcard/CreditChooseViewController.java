/*
 * Fills the bound-card list page of BoundCardsViewController with the credit card page's data and
 * actions. The amount, fee and cards are read from the dispatcher. Choosing a card, asking for
 * another card, unbinding and the supported-bank list are passed back to it. It also shows or
 * hides the view's close icon, which behaves like the back key. setShowCloseIcon must be called
 * before bindListeners runs, because the icon's visibility is applied only there.
 */
package com.baidu.platformsdk.pay.channel.yibao.creditcard;

import android.view.View;

import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.pay.channel.yibao.BoundCardsViewController;
import com.baidu.platformsdk.pay.coder.PayChannelItem;
import com.baidu.platformsdk.resource.ResourceHelper;

import java.util.List;

/**
 * The bound credit cards for one orientation (BoundCardsViewController on the credit card page),
 * with a close icon where the page asks for one.
 */
public class CreditChooseViewController extends BoundCardsViewController
{
    private final PayCreditChooseViewControllerDispatcher dispatcher;
    /**
     * False by default, so the close icon stays hidden unless the page asks for it.
     */
    private boolean showCloseIcon;

    public CreditChooseViewController(ViewControllerManager manager, PayCreditChooseViewControllerDispatcher dispatcher)
    {
        super(manager, dispatcher, "bdp_paycenter_credit_title",
                PayCreditChooseViewControllerDispatcher.REQUEST_CODE_CREDIT);
        this.dispatcher = dispatcher;
    }

    public void setShowCloseIcon(boolean showCloseIcon)
    {
        this.showCloseIcon = showCloseIcon;
    }

    @Override
    protected String getAmountText()
    {
        return dispatcher.getAmountText();
    }

    @Override
    protected long getFee()
    {
        return dispatcher.getFee();
    }

    @Override
    protected List<PayChannelItem> getCards()
    {
        return dispatcher.getCardList();
    }

    @Override
    protected void payWithCard(PayChannelItem card)
    {
        dispatcher.onCardChosen(card);
    }

    @Override
    protected void selectOtherCard()
    {
        dispatcher.selectOtherCard();
    }

    @Override
    protected void showCardManage()
    {
        dispatcher.showDisBindDialog();
    }

    @Override
    protected void showSupportBanks(int orientation)
    {
        dispatcher.showSupportBankDialog(orientation);
    }

    @Override
    protected void bindListeners()
    {
        // The base class's listeners are bound first; this method only adds the close icon's
        // handling.
        super.bindListeners();
        View close = mRootView.findViewById(ResourceHelper.getId(context, "bdp_paycenter_dialog_iv_close"));
        // Visibility is read from the flag once here. Changing showCloseIcon later has no effect
        // until bindListeners runs again.
        close.setVisibility(showCloseIcon ? View.VISIBLE : View.GONE);
        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Closing goes through the manager's back handling, so a tap acts exactly like
                // pressing back on this page.
                getViewControllerManager().onBackPressed();
            }
        });
    }
}
