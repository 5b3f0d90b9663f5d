package com.baidu.platformsdk.pay.channel.yibao.cashcard;

import com.baidu.platformsdk.controller.OrientationViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.pay.channel.yibao.CardFormController;
import com.baidu.platformsdk.pay.channel.yibao.SupportBankDialog;
import com.baidu.platformsdk.pay.channel.yibao.common.BankCardBindListener;
import com.baidu.platformsdk.pay.channel.yibao.common.CardType;
import com.baidu.platformsdk.resource.ResourceHelper;

/**
 * The page for paying with a new cash card (CashCardInputController in each orientation): the
 * card's number, phone, id card number and holder's name.
 */
public class BindCardController extends CardFormController
{
    private BankCardBindListener bindListener;
    private boolean bindFinished;
    /**
     * Both start empty, and loadData empties them again after a finished order.
     */
    private String savedCardNumber = "";
    private String savedPhone = "";

    public BindCardController(ViewControllerManager manager)
    {
        super(manager, CardType.cashCard);
    }

    public void setOnBankCardBindListener(BankCardBindListener listener)
    {
        bindListener = listener;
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
    protected void loadData()
    {
        if (bindFinished)
        {
            // Cleared first so the next first show loads data normally. The saved card and phone
            // are emptied, so the rebuilt page starts blank.
            bindFinished = false;
            saveCardInfo("", "");
            rebuildPage();
        }
        else
        {
            super.loadData();
        }
    }

    @Override
    protected OrientationViewController createInput(ViewControllerManager manager, boolean landscape)
    {
        CashCardInputController input = new CashCardInputController(manager, this);
        input.setLandscape(landscape);
        // SupportBankDialog's constant, not Android's, matching the layout chosen below.
        input.setOrientation(landscape ? SupportBankDialog.ORIENTATION_LANDSCAPE : SupportBankDialog.ORIENTATION_PORTRAIT);
        input.setContentLayoutId(ResourceHelper.getLayoutId(context, landscape
                ? "bdp_paycenter_paycontent_cashcard_bind_land" : "bdp_paycenter_paycontent_cashcard_bind"));
        return input;
    }

    /**
     * The form's pay button: hands the card to the flow (in the listener's order).
     */
    public void submitBindCard(String cardNumber, String phone, String idCard, String realName)
    {
        if (bindListener != null)
        {
            // The listener takes the id card and name before the phone, unlike this method's
            // order. Without a listener the tap does nothing.
            bindListener.onPay(cardNumber, idCard, realName, phone);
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
}
