package com.baidu.platformsdk.pay.channel.yibao.creditcard;

import android.os.Bundle;

import com.baidu.platformsdk.controller.OrientationViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.pay.channel.yibao.PayBankCardDisBindDialog;
import com.baidu.platformsdk.pay.channel.yibao.SupportBankDialog;
import com.baidu.platformsdk.pay.channel.yibao.common.BankCardRemoveBindListener;
import com.baidu.platformsdk.pay.channel.yibao.common.CardLimitConfig;
import com.baidu.platformsdk.pay.channel.yibao.common.CardType;
import com.baidu.platformsdk.pay.channel.yibao.common.CreditBindListener;
import com.baidu.platformsdk.pay.coder.PayChannelItem;
import com.baidu.platformsdk.pay.controller.PayBaseController;
import com.baidu.platformsdk.pay.model.AmountConverter;
import com.baidu.platformsdk.pay.model.PayModelUtils;
import com.baidu.platformsdk.resource.ResourceHelper;

import java.util.List;

/**
 * The page for paying with a new credit card (CreditCardInputController in each orientation): the
 * card's number, validity date, check code and phone, the supported banks and, when cards are
 * bound, the card manager.
 */
public class PayCreditBindViewControllerDispatcher extends PayBaseController
{
    private CardLimitConfig cardLimitConfig;
    private List<PayChannelItem> cardList;
    private long amount;
    private long fee;
    private CreditBindListener bindListener;
    private BankCardRemoveBindListener removeBindListener;
    private PayBankCardDisBindDialog cardManageDialog;
    private String cardNumber = "";
    private String phone = "";
    private String validDate = "";
    private String cvv = "";

    public PayCreditBindViewControllerDispatcher(ViewControllerManager manager)
    {
        super(manager);
    }

    public void setCardLimitConfig(CardLimitConfig cardLimitConfig)
    {
        this.cardLimitConfig = cardLimitConfig;
    }

    public void setCardList(List<PayChannelItem> cardList)
    {
        this.cardList = cardList;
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
     * The typed card's order is placed: the page shows the loading indicator until the SMS step or
     * the end of the flow takes over.
     */
    public void setLoading(boolean loading)
    {
        if (loading)
        {
            showLoading();
        }
        else
        {
            hideLoading();
        }
    }

    public void setOnCreditBindListener(CreditBindListener listener)
    {
        bindListener = listener;
    }

    public void setOnCreditCardRemoveBindListener(BankCardRemoveBindListener listener)
    {
        removeBindListener = listener;
    }

    @Override
    protected void onResume(boolean firstShow, Bundle bundle)
    {
        super.onResume(firstShow, bundle);
        if (firstShow)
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

    private CreditCardInputController createInput(ViewControllerManager manager, boolean landscape)
    {
        CreditCardInputController input = new CreditCardInputController(manager, this);
        input.setLandscape(landscape);
        input.setOrientation(landscape ? SupportBankDialog.ORIENTATION_LANDSCAPE
                : SupportBankDialog.ORIENTATION_PORTRAIT);
        input.setContentLayoutId(ResourceHelper.getLayoutId(context, landscape
                ? "bdp_paycenter_paycontent_credit_bind_land" : "bdp_paycenter_paycontent_credit_bind"));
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
     * Number, validity date and check code: digits only, of the lengths the channel allows.
     */
    public boolean validateCard(String number, String validDate, String cvv)
    {
        if (!number.matches("[0-9]+") || !validDate.matches("[0-9]+") || !cvv.matches("[0-9]+"))
        {
            return false;
        }
        return cardLimitConfig == null || (cardLimitConfig.isCardNoLengthAllowed(number.length())
                && cardLimitConfig.isValidLengthAllowed(validDate.length())
                && cardLimitConfig.isChecksumLengthAllowed(cvv.length()));
    }

    public void payWithCard(String number, String validDate, String cvv, String phone)
    {
        if (bindListener != null)
        {
            bindListener.onPay(number, validDate, cvv, phone);
        }
    }

    public void showSupportBank(int orientation)
    {
        new SupportBankDialog(getActivity(), CardType.creditCard, orientation).show();
    }

    public boolean shouldShowCardManage()
    {
        return cardList != null && !cardList.isEmpty();
    }

    public void showCardManage()
    {
        cardManageDialog = new PayBankCardDisBindDialog(getActivity(), CardType.creditCard);
        cardManageDialog.setCards(cardList);
        cardManageDialog.setOnBankCardRemoveBindListener(removeBindListener);
        cardManageDialog.show();
    }

    /**
     * A card was unbound: the page again, without the card manager when no card is left.
     */
    public void refreshAfterUnbind()
    {
        PayModelUtils.showTip(context, "bdp_paycenter_tips_bank_card_removebind_success");
        rebuildPage();
    }

    public void showDisBindFailed()
    {
        PayModelUtils.showTip(context, "bdp_paycenter_tips_bank_card_removebind_fail");
        if (cardManageDialog != null)
        {
            cardManageDialog.show();
        }
    }

    void saveInput(String cardNumber, String phone, String validDate, String cvv)
    {
        this.cardNumber = cardNumber;
        this.phone = phone;
        this.validDate = validDate;
        this.cvv = cvv;
    }

    String getCardNumber()
    {
        return cardNumber;
    }

    String getPhone()
    {
        return phone;
    }

    String getValidDate()
    {
        return validDate;
    }

    String getCvv()
    {
        return cvv;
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
