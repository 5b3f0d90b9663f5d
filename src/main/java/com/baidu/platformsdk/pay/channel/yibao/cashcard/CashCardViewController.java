/*
 * Fills the bound-card list page that BoundCardsViewController lays out with the cash card page's
 * data and actions. The amount, fee and cards are read from the dispatcher on each call. Picking a
 * card, asking for another card, managing the cards and showing the supported banks are all passed
 * to the dispatcher. The managing state lives in the dispatcher as its dialog mode, so every
 * controller sharing that dispatcher sees the same value.
 */
package com.baidu.platformsdk.pay.channel.yibao.cashcard;

import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.pay.channel.yibao.BoundCardsViewController;
import com.baidu.platformsdk.pay.coder.PayChannelItem;

import java.util.List;

/**
 * The bound cash cards for one orientation (BoundCardsViewController on the cash card page). The
 * page keeps whether the user manages the cards.
 */
public class CashCardViewController extends BoundCardsViewController
{
    /** The dispatcher's dialog mode while the user manages the cards. */
    private static final int DIALOG_MODE_MANAGE = 1;

    /**
     * The same dispatcher is also handed to the base class. The base class and this class
     * therefore act on one shared page state.
     */
    private final PayCashCardChooseViewControllerDispatcher dispatcher;

    public CashCardViewController(ViewControllerManager manager, PayCashCardChooseViewControllerDispatcher dispatcher)
    {
        super(manager, dispatcher, "bdp_paycenter_yibao_cash_card_title",
                PayCashCardChooseViewControllerDispatcher.ACTION_REMOVE_CARD);
        this.dispatcher = dispatcher;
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
        return dispatcher.getCards();
    }

    @Override
    protected void payWithCard(PayChannelItem card)
    {
        dispatcher.payWithCard(card);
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
    protected void setManaging(boolean managing)
    {
        // Leaving management always writes 0 rather than restoring an earlier mode. For example, a
        // dispatcher in mode 2 that is set to manage and back ends in mode 0.
        dispatcher.setDialogMode(managing ? DIALOG_MODE_MANAGE : 0);
    }

    @Override
    protected boolean isManaging()
    {
        // Any mode other than DIALOG_MODE_MANAGE, including 0 or 2, counts as not managing.
        return dispatcher.getDialogMode() == DIALOG_MODE_MANAGE;
    }
}
