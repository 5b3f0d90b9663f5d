/*
 * Collects a credit card's number, expiry, CVV and phone for binding a new card, and hands them to
 * the bind dispatcher for payment. bindAccountViews and bindInputViews look up widgets by resource
 * name, and initCardManageViews wires a different card-manage button for each orientation.
 * bindListeners dereferences the buttons those lookups found, so the lookups must run first. On
 * pay, trimmed inputs go through validateInput and reach dispatcher.payWithCard only if it passes.
 * Typed text survives a rotation by round-tripping through the dispatcher:
 * onExitOldScreenOrientation saves it and onEnterNewScreenOrientation writes it into the new
 * layout's fields.
 */
package com.baidu.platformsdk.pay.channel.yibao.creditcard;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.pay.controller.PayBaseViewController;
import com.baidu.platformsdk.pay.model.AmountConverter;
import com.baidu.platformsdk.resource.ResourceHelper;

/**
 * 易宝信用卡绑定主控<p>
 *
 */
public class CreditCardInputController extends PayBaseViewController {

    /**
     * Card input fields: the pay handler reads them trimmed, while the orientation save reads them
     * untrimmed.
     */
    private EditText cardNumberEdit;
    private EditText validDateEdit;
    private EditText cvvEdit;
    private EditText phoneEdit;

    private Button payButton;
    private Button supportBankButton;

    private TextView payMoneyText;

    private Button landCardManageButton;
    private Button cardManageButton;

    private TextView landMoneyTipText;

    /**
     * Passed to dispatcher.showSupportBank so the dialog matches the screen; stays 0 until
     * setOrientation is called.
     */
    private int orientation;

    /**
     * The same dispatcher handed to the base class, kept with its concrete type for card-specific
     * calls such as payWithCard and saveInput.
     */
    private PayCreditBindViewControllerDispatcher dispatcher;

    public CreditCardInputController(ViewControllerManager manager,
                                     PayCreditBindViewControllerDispatcher dispatcher) {
        super(manager, dispatcher);
        this.dispatcher = dispatcher;
    }

    @Override
    protected void bindAccountViews(ViewGroup group, LinearLayout layout) {
        // Both orientations' content layouts hold the support-bank button, and the group is the
        // whole screen, so bindListeners finds it in either.
        supportBankButton = (Button) group.findViewById(ResourceHelper.getId(context, "btn_support_bank"));
    }

    @Override
    protected void bindInputViews(ViewGroup group) {
        payMoneyText = (TextView) group.findViewById(ResourceHelper.getId(context, "txt_pay_money"));

        cardNumberEdit = (EditText) group.findViewById(ResourceHelper.getId(context, "edt_credit_number"));
        phoneEdit = (EditText) group.findViewById(ResourceHelper.getId(context, "edt_credit_phone"));
        validDateEdit = (EditText) group.findViewById(ResourceHelper.getId(context, "edt_credit_valid"));
        cvvEdit = (EditText) group.findViewById(ResourceHelper.getId(context, "edt_credit_code"));
        payButton = (Button) group.findViewById(ResourceHelper.getId(context, "btn_pay"));

        // This amount comes from dispatcher.getAmountText, formatted into a string resource; the
        // landscape tip uses this class's getAmountText instead.
        payMoneyText.setText(context.getString(ResourceHelper.getStringId(context, "bdp_paycenter_credit_pay_money"),
                dispatcher.getAmountText()));
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    protected void openCardManage() {
        dispatcher.onCardManageClicked();
    }

    /**
     * Formats the dispatcher's raw amount with AmountConverter; used to fill the landscape money
     * tip.
     */
    protected String getAmountText() {
        return AmountConverter.formatAmount(dispatcher.getAmount());
    }

    /**
     * Returns true only when the card number is non-empty, dispatcher.validateCard accepts number,
     * date and CVV together, and the phone is non-empty. The card check comes first, so at most
     * one toast shows per click: an empty number with an empty phone shows only the card error. An
     * empty number skips validateCard entirely, and because the caller trimmed the phone, a phone
     * of only spaces counts as empty.
     */
    private boolean validateInput(String number, String phone, String validDate, String cvv) {
        if (TextUtils.isEmpty(number) || !dispatcher.validateCard(number, validDate, cvv)) {
            Toast.makeText(context,
                    ResourceHelper.getStringId(context, "bdp_paycenter_tip_credit_card_codeordate_error"),
                    Toast.LENGTH_SHORT).show();
        } else if (phone.length() == 0) {
            Toast.makeText(context, ResourceHelper.getStringId(context, "bdp_paycenter_tip_credit_card_notnull_error"),
                    Toast.LENGTH_SHORT).show();

        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void bindListeners() {
        // Dereferences supportBankButton and payButton, so bindAccountViews and bindInputViews
        // must have run before this.
        supportBankButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                doMoreClickLimit(view);

                dispatcher.showSupportBank(orientation);
            }
        });

        payButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                doMoreClickLimit(view);

                // Values are trimmed before both validation and payment, so surrounding spaces
                // never reach the dispatcher.
                String cardNumber = cardNumberEdit.getText().toString().trim();
                String phone = phoneEdit.getText().toString().trim();
                String validDate = validDateEdit.getText().toString().trim();
                String cvv = cvvEdit.getText().toString().trim();

                if (validateInput(cardNumber, phone, validDate, cvv)) {
                    // The argument order here is number, validDate, cvv, phone, unlike
                    // validateInput's number, phone, validDate, cvv; keep the two in step when
                    // editing either.
                    dispatcher.payWithCard(cardNumber, validDate, cvv, phone);
                }
            }
        });
    }

    @Override
    protected int getLandscapeLayoutId() {
        return ResourceHelper.getLayoutId(context, "bdp_paycenter_pay_body_landscape");
    }

    @Override
    protected int getPortraitLayoutId() {
        return ResourceHelper.getLayoutId(context, "bdp_paycenter_pay_body");
    }

    @Override
    protected void onEnterNewScreenOrientation() {
        super.onEnterNewScreenOrientation();

        // Before the views are bound the fields are null, and setText on them would throw.
        if (!isViewReady()) return;

        // Writes back the values that onExitOldScreenOrientation saved through
        // dispatcher.saveInput, so typing survives a rotation.
        cardNumberEdit.setText(dispatcher.getCardNumber());
        phoneEdit.setText(dispatcher.getPhone());
        validDateEdit.setText(dispatcher.getValidDate());
        cvvEdit.setText(dispatcher.getCvv());
    }

    @Override
    protected void onExitOldScreenOrientation() {
        super.onExitOldScreenOrientation();

        // Only the card-number field is checked as a sign the views were bound; bindInputViews
        // assigns all four fields together.
        if (cardNumberEdit == null) return;

        // Untrimmed text is saved, so after rotation the user sees exactly what they typed.
        String cardNumber = cardNumberEdit.getText().toString();
        String phone = phoneEdit.getText().toString();
        String validDate = validDateEdit.getText().toString();
        String cvv = cvvEdit.getText().toString();

        // saveInput takes number, phone, validDate, cvv in that order, matching the getters read
        // on restore.
        dispatcher.saveInput(cardNumber, phone, validDate, cvv);
    }

    @Override
    protected void initCardManageViews(ViewGroup group) {
        // Landscape and portrait use different button ids, and only landscape also has the money
        // tip.
        if (isLandscape()) {
            landMoneyTipText = (TextView) group.findViewById(ResourceHelper.getId(context,
                    "txt_layout_land_out_money_tip"));
            landCardManageButton = (Button) group.findViewById(ResourceHelper.getId(context,
                    "btn_layout_land_card_manage"));
            // The tip is filled with the formatted amount, then hidden with GONE so it takes no
            // layout space.
            landMoneyTipText.setText(context.getString(ResourceHelper.getStringId(context, "bdp_paycenter_pay_big_tips"),
                    getAmountText()));
            landMoneyTipText.setVisibility(View.GONE);

            landCardManageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Both orientation branches route to openCardManage, which delegates to
                    // dispatcher.onCardManageClicked.
                    openCardManage();
                }
            });
        } else {
            cardManageButton = (Button) group.findViewById(ResourceHelper.getId(context, "btn_content_card_manage"));

            cardManageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    openCardManage();
                }
            });
        }
    }

    @Override
    protected boolean hasCardManage() {
        // Whether the card-manage views are used is decided by the dispatcher, not by this
        // controller.
        return dispatcher.isCardManageVisible();
    }

    @Override
    protected void onPostCreate() {
    }
}
