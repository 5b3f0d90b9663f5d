package com.baidu.platformsdk.pay.channel.yibao;

import android.os.Bundle;

import com.baidu.platformsdk.controller.OrientationViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.pay.channel.yibao.common.BankCardRemoveBindListener;
import com.baidu.platformsdk.pay.channel.yibao.common.CardLimitConfig;
import com.baidu.platformsdk.pay.channel.yibao.common.CardType;
import com.baidu.platformsdk.pay.coder.PayChannelItem;
import com.baidu.platformsdk.pay.controller.PayBaseController;
import com.baidu.platformsdk.pay.model.AmountConverter;
import com.baidu.platformsdk.pay.model.PayModelUtils;
import com.baidu.platformsdk.resource.ResourceHelper;

import java.util.List;

/**
 * The page for paying with a new card of a card channel (the subclass's form in each
 * orientation): the amount, the card number's check, the supported banks and, when cards are
 * bound, the card manager.
 */
public abstract class CardFormController extends PayBaseController
{
    private final CardType cardType;
    protected CardLimitConfig limitConfig;
    private BankCardRemoveBindListener removeBindListener;
    private List<PayChannelItem> cards;
    private long amount;
    /**
     * Kept in cents. setFee converts from whole yuan with AmountConverter.toCents, the unit
     * formatAmount also receives for amount.
     */
    private long fee;
    private PayBankCardDisBindDialog cardManageDialog;

    protected CardFormController(ViewControllerManager manager, CardType cardType)
    {
        super(manager);
        this.cardType = cardType;
    }

    public void setLimitConfig(CardLimitConfig limitConfig)
    {
        this.limitConfig = limitConfig;
    }

    public void setOnCardRemoveBindListener(BankCardRemoveBindListener listener)
    {
        removeBindListener = listener;
    }

    public void setCards(List<PayChannelItem> cards)
    {
        this.cards = cards;
    }

    public void setAmount(long amount)
    {
        this.amount = amount;
    }

    /**
     * @param fee the channel's fee in whole yuan
     */
    public void setFee(long fee)
    {
        this.fee = AmountConverter.toCents(fee);
    }

    @Override
    protected void onResume(boolean firstShow, Bundle bundle)
    {
        super.onResume(firstShow, bundle);
        if (firstShow)
        {
            // Loads only on the first show, so returning to the page keeps the form as it was.
            loadData();
        }
    }

    /**
     * The form of one orientation; landscape forms show the supported banks in landscape.
     */
    protected abstract OrientationViewController createInput(ViewControllerManager manager, boolean landscape);

    @Override
    protected OrientationViewController onCreateLandscapeViewController(ViewControllerManager manager)
    {
        return createInput(manager, true);
    }

    @Override
    protected OrientationViewController onCreatePortraitViewController(ViewControllerManager manager)
    {
        return createInput(manager, false);
    }

    public long getAmount()
    {
        return amount;
    }

    /**
     * The amount to pay, with the channel's fee when it has one.
     */
    public String getAmountText()
    {
        if (fee <= 0)
        {
            return AmountConverter.formatAmount(amount);
        }
        return String.format(ResourceHelper.getString(context, "bdp_paycenter_amount_with_fee"),
                AmountConverter.formatAmount(amount), AmountConverter.formatAmount(fee));
    }

    /**
     * Digits only, of a length the channel allows.
     */
    public boolean isValidCardNumber(String cardNumber)
    {
        // matches needs the whole string to be digits, so an empty number, spaces or dashes fail.
        // With no limit config, a number of any length passes.
        return cardNumber.matches("[0-9]+")
                && (limitConfig == null || limitConfig.isCardNoLengthAllowed(cardNumber.length()));
    }

    /**
     * Shows the supported banks for the form's orientation (SupportBankDialog's constants).
     */
    public void showSupportBank(int orientation)
    {
        new SupportBankDialog(getActivity(), cardType, orientation).show();
    }

    public boolean isCardManageVisible()
    {
        // A null list and an empty list both hide the card manager.
        return cards != null && !cards.isEmpty();
    }

    public void onCardManageClicked()
    {
        // A new dialog each time. It is kept so a failed unbind can reopen it and a rotation can
        // update it.
        cardManageDialog = new PayBankCardDisBindDialog(getActivity(), cardType);
        cardManageDialog.setCards(cards);
        cardManageDialog.setOnBankCardRemoveBindListener(removeBindListener);
        cardManageDialog.show();
    }

    /**
     * A card was unbound: the page again, without the card manager when no card is left.
     */
    public void showRemoveSuccess()
    {
        PayModelUtils.showTip(context, "bdp_paycenter_tips_bank_card_removebind_success");
        rebuildPage();
    }

    public void showRemoveFailed()
    {
        PayModelUtils.showTip(context, "bdp_paycenter_tips_bank_card_removebind_fail");
        // Null when the manager was never opened; then only the tip shows.
        if (cardManageDialog != null)
        {
            cardManageDialog.show();
        }
    }

    @Override
    protected void onScreenOrientationChanged()
    {
        super.onScreenOrientationChanged();
        // Only a showing dialog is updated. A hidden one is replaced by a new dialog the next time
        // the manager opens.
        if (cardManageDialog != null && cardManageDialog.isShowing())
        {
            cardManageDialog.updateOrientation();
        }
    }
}
