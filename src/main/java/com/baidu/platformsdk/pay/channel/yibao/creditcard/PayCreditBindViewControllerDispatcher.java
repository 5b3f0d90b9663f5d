/*
 * Runs the new-credit-card page. CardFormController shows the input controller that createInput
 * builds for each orientation. Those inputs check the typed card with validateCard and hand it on
 * with payWithCard. They also keep the typed fields here with saveInput, from which the getters
 * read them back.
 */
package com.baidu.platformsdk.pay.channel.yibao.creditcard;

import com.baidu.platformsdk.controller.OrientationViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.pay.channel.yibao.CardFormController;
import com.baidu.platformsdk.pay.channel.yibao.SupportBankDialog;
import com.baidu.platformsdk.pay.channel.yibao.common.CardType;
import com.baidu.platformsdk.pay.channel.yibao.common.CreditBindListener;
import com.baidu.platformsdk.resource.ResourceHelper;

/**
 * The page for paying with a new credit card (CreditCardInputController in each orientation): the
 * card's number, validity date, check code and phone.
 */
public class PayCreditBindViewControllerDispatcher extends CardFormController
{
    private CreditBindListener bindListener;
    /**
     * The saved fields start empty rather than null, so the getters return text even before
     * anything has been saved.
     */
    private String cardNumber = "";
    private String phone = "";
    private String validDate = "";
    private String cvv = "";

    public PayCreditBindViewControllerDispatcher(ViewControllerManager manager)
    {
        super(manager, CardType.creditCard);
    }

    public void setOnCreditBindListener(CreditBindListener listener)
    {
        bindListener = listener;
    }

    @Override
    protected OrientationViewController createInput(ViewControllerManager manager, boolean landscape)
    {
        CreditCardInputController input = new CreditCardInputController(manager, this);
        input.setLandscape(landscape);
        // One boolean sets both the landscape flag and the supported-bank dialog's orientation
        // code, so the two always agree.
        input.setOrientation(landscape ? SupportBankDialog.ORIENTATION_LANDSCAPE
                : SupportBankDialog.ORIENTATION_PORTRAIT);
        input.setContentLayoutId(ResourceHelper.getLayoutId(context, landscape
                ? "bdp_paycenter_paycontent_credit_bind_land" : "bdp_paycenter_paycontent_credit_bind"));
        return input;
    }

    /**
     * Number, validity date and check code: digits only, of the lengths the channel allows.
     */
    public boolean validateCard(String number, String validDate, String cvv)
    {
        // The digit checks run first. A null date or code throws here instead of returning false,
        // and an empty one fails the [0-9]+ match. Without a limit config, any digit lengths pass.
        // For example, date "1225" and code "123" pass when the config allows lengths 4 and 3, but
        // fail if the check-code list holds only 4.
        return isValidCardNumber(number) && validDate.matches("[0-9]+") && cvv.matches("[0-9]+")
                && (limitConfig == null || (limitConfig.isValidLengthAllowed(validDate.length())
                        && limitConfig.isChecksumLengthAllowed(cvv.length())));
    }

    public void payWithCard(String number, String validDate, String cvv, String phone)
    {
        // Without a listener, the typed card is dropped silently.
        if (bindListener != null)
        {
            bindListener.onPay(number, validDate, cvv, phone);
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
}
