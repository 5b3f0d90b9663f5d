package com.baidu.platformsdk.pay.channel.yibao.cashcard;

import android.os.Bundle;

import com.baidu.platformsdk.controller.OrientationViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.pay.channel.yibao.PayBankCardDisBindDialog;
import com.baidu.platformsdk.pay.channel.yibao.SupportBankDialog;
import com.baidu.platformsdk.pay.channel.yibao.common.BankCardBindListener;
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
 * The page for paying with a new cash card (CashCardInputController in each orientation): the
 * card's details, the supported banks and, when cards are bound, the card manager.
 */
public class BindCardController extends PayBaseController
{
    private CardLimitConfig limitConfig;
    private BankCardBindListener bindListener;
    private BankCardRemoveBindListener removeBindListener;
    private List<PayChannelItem> cards;
    private long amount;
    private long fee;
    private boolean bindFinished;
    private String savedCardNumber = "";
    private String savedPhone = "";
    private PayBankCardDisBindDialog cardManageDialog;

    public BindCardController(ViewControllerManager manager)
    {
        super(manager);
    }

    public void setLimitConfig(CardLimitConfig limitConfig)
    {
        this.limitConfig = limitConfig;
    }

    public void setOnBankCardBindListener(BankCardBindListener listener)
    {
        bindListener = listener;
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

    /**
     * The order of the typed card is placed. While the page stays, paying again with the same
     * details goes back to that order's SMS step; shown anew, it starts with an empty form.
     */
    public void setBindFinished(boolean bindFinished)
    {
        this.bindFinished = bindFinished;
    }

    @Override
    protected void onResume(boolean firstShow, Bundle bundle)
    {
        super.onResume(firstShow, bundle);
        if (firstShow && bindFinished)
        {
            bindFinished = false;
            saveCardInfo("", "");
            rebuildPage();
        }
        else if (firstShow)
        {
            loadData();
        }
    }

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

    private CashCardInputController createInput(ViewControllerManager manager, boolean landscape)
    {
        CashCardInputController input = new CashCardInputController(manager, this);
        input.setLandscape(landscape);
        input.setMode(landscape ? SupportBankDialog.ORIENTATION_LANDSCAPE : SupportBankDialog.ORIENTATION_PORTRAIT);
        input.setContentLayoutId(ResourceHelper.getLayoutId(context, landscape
                ? "bdp_paycenter_paycontent_cashcard_bind_land" : "bdp_paycenter_paycontent_cashcard_bind"));
        return input;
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
        return cardNumber.matches("[0-9]+")
                && (limitConfig == null || limitConfig.isCardNoLengthAllowed(cardNumber.length()));
    }

    /**
     * The form's pay button: hands the card to the flow (in the listener's order).
     */
    public void submitBindCard(String cardNumber, String phone, String idCard, String realName)
    {
        if (bindListener != null)
        {
            bindListener.onPay(cardNumber, idCard, realName, phone);
        }
    }

    /**
     * Shows the supported banks for the form's orientation (SupportBankDialog's constants).
     */
    public void setMode(int mode)
    {
        new SupportBankDialog(getActivity(), CardType.cashCard, mode).show();
    }

    public boolean isCardManageVisible()
    {
        return cards != null && !cards.isEmpty();
    }

    public void onCardManageClicked()
    {
        cardManageDialog = new PayBankCardDisBindDialog(getActivity(), CardType.cashCard);
        cardManageDialog.setCards(cards);
        cardManageDialog.setOnBankCardRemoveBindListener(removeBindListener);
        cardManageDialog.show();
    }

    public void showRemoveSuccess()
    {
        PayModelUtils.showTip(context, "bdp_paycenter_tips_bank_card_removebind_success");
        rebuildPage();
    }

    public void showRemoveFailed()
    {
        PayModelUtils.showTip(context, "bdp_paycenter_tips_bank_card_removebind_fail");
        if (cardManageDialog != null)
        {
            cardManageDialog.show();
        }
    }

    void saveCardInfo(String cardNumber, String phone)
    {
        savedCardNumber = cardNumber;
        savedPhone = phone;
    }

    String getSavedCardNumber()
    {
        return savedCardNumber;
    }

    String getSavedPhone()
    {
        return savedPhone;
    }

    @Override
    protected void onScreenOrientationChanged()
    {
        super.onScreenOrientationChanged();
        if (cardManageDialog != null && cardManageDialog.isShowing())
        {
            cardManageDialog.updateOrientation();
        }
    }
}
