/*
 * Runs the card-entry screen for a new cash card. It collects the card number, phone, ID number
 * and real name, checks them, and passes them to the BindCardController page given to the
 * constructor. It overrides PayBaseViewController's layout hooks, view-binding hooks and
 * card-manage hooks, and binds different card-manage buttons for landscape and portrait layouts.
 * Across a screen rotation, the card number and phone are handed to the page when the old
 * orientation is left and written back when the new one is entered. The ID number and real name
 * are not carried over this way.
 */
package com.baidu.platformsdk.pay.channel.yibao.cashcard;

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

public class CashCardInputController extends PayBaseViewController {
    private Button contentCardManageButton;
    private TextView moneyTipText;
    private Button landCardManageButton;
    private TextView amountText;
    private EditText cardNumberEdit;
    private EditText phoneEdit;
    private EditText idCardEdit;
    private EditText realNameEdit;
    private Button payButton;
    /**
     * Kept as the concrete BindCardController so this class can call its amount, validation,
     * saved-input and submit methods. The same object is also passed to super.
     */
    private BindCardController page;
    private Button supportBankButton;
    /**
     * Read only when the support-bank button is tapped and passed to page.showSupportBank. It
     * stays 0 until setOrientation is called.
     */
    private int orientation;

    public CashCardInputController(ViewControllerManager manager, BindCardController page) {
        super(manager, page);
        this.page = page;
    }

    @Override
    protected void bindAccountViews(ViewGroup content, LinearLayout container) {
        supportBankButton = (Button) content.findViewById(ResourceHelper.getId(context, "btn_support_bank"));
    }

    @Override
    protected void bindInputViews(ViewGroup content) {
        amountText = (TextView) content.findViewById(ResourceHelper.getId(context, "txt_pay_money"));
        cardNumberEdit = (EditText) content.findViewById(ResourceHelper.getId(context, "edt_card_number"));
        phoneEdit = (EditText) content.findViewById(ResourceHelper.getId(context, "edt_card_phone"));
        idCardEdit = (EditText) content.findViewById(ResourceHelper.getId(context, "edt_id_card"));
        realNameEdit = (EditText) content.findViewById(ResourceHelper.getId(context, "edt_realname"));
        payButton = (Button) content.findViewById(ResourceHelper.getId(context, "btn_pay"));
        // Puts the page's formatted amount into the pay-money format string, so the label shows
        // whatever amount the page held when the views were bound.
        amountText.setText(context.getString(ResourceHelper.getStringId(context, "bdp_paycenter_credit_pay_money"), page.getAmountText()));
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    protected void openCardManage() {
        page.onCardManageClicked();
    }

    /**
     * Formats the page's raw amount with AmountConverter. It feeds the landscape money tip in
     * initCardManageViews.
     */
    protected String getMoneyText() {
        return AmountConverter.formatAmount(page.getAmount());
    }
    
    /**
     * Checks the fields in a fixed order: card, phone, ID, name. The first failure shows one short
     * toast and returns false, so the user sees only one message per tap. The card must be
     * non-empty and pass page.isValidCardNumber. The other three fields are checked only for
     * emptiness, not format. The phone check calls length() directly, so callers must pass a
     * non-null string. The click handler does this by using toString().trim().
     */
    private boolean validateInput(String cardNo, String phone, String idCard, String realName) {
        if (TextUtils.isEmpty(cardNo) || !page.isValidCardNumber(cardNo)) {
            Toast.makeText(context, ResourceHelper.getStringId(context, "bdp_paycenter_yibao_cash_card_no_error"),Toast.LENGTH_SHORT)
                    .show();
            return false;
        } else if (phone.length() == 0) {
            Toast.makeText(context, ResourceHelper.getStringId(context, "bdp_paycenter_yibao_cash_card_notnull_phoneno_error"), Toast.LENGTH_SHORT)
                    .show();
            return false;
        } else if (TextUtils.isEmpty(idCard)) {
            Toast.makeText(context, ResourceHelper.getStringId(context, "bdp_paycenter_yibao_cash_card_notnull_id_error"), Toast.LENGTH_SHORT)
                    .show();
            return false;
        } else if(TextUtils.isEmpty(realName)){
            Toast.makeText(context, ResourceHelper.getStringId(context, "bdp_paycenter_yibao_cash_card_notnull_real_name_error"), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    protected void bindListeners() {
        supportBankButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doMoreClickLimit(v);
                page.showSupportBank(orientation);
            }
        });
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doMoreClickLimit(v);

                // Trimming means whitespace-only input counts as empty in validateInput, and the
                // values submitted carry no surrounding spaces.
                String cardNo = cardNumberEdit.getText().toString().trim();
                String phone = phoneEdit.getText().toString().trim();
                String idCard = idCardEdit.getText().toString().trim();
                String realName = realNameEdit.getText().toString().trim();

                // Nothing is sent unless all four checks pass. A failed check leaves the fields as
                // typed for correction.
                if (validateInput(cardNo, phone, idCard, realName)) {
                    page.submitBindCard(cardNo, phone, idCard, realName);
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
        // If the views are not bound yet, the edit fields are null and setText would throw.
        if (!isViewReady())
            return;
        // Writes back the values that onExitOldScreenOrientation saved on the page.
        cardNumberEdit.setText(page.getSavedCardNumber());
        phoneEdit.setText(page.getSavedPhone());
    }

    @Override
    protected void onExitOldScreenOrientation() {
        super.onExitOldScreenOrientation();
        // A null card field means the input views were never bound, so there is nothing to save.
        // phoneEdit is bound in the same method, so checking this one field covers both.
        if (cardNumberEdit == null)
            return;
        // The raw text is saved without trimming, so the restored field shows exactly what was
        // typed.
        String cardNo = cardNumberEdit.getText().toString();
        String phone = phoneEdit.getText().toString();
        page.saveCardInfo(cardNo, phone);
    }

    @Override
    protected void initCardManageViews(ViewGroup content) {
        // The two layouts use different view ids. Only the fields for the current orientation are
        // assigned here; the other branch's fields are left as they were.
        if (isLandscape()) {
            moneyTipText = (TextView) content.findViewById(ResourceHelper.getId(context, "txt_layout_land_out_money_tip"));
            landCardManageButton = (Button) content.findViewById(ResourceHelper.getId(context, "btn_layout_land_card_manage"));
            moneyTipText.setText(context.getString(ResourceHelper.getStringId(context, "bdp_paycenter_pay_big_tips"), getMoneyText()));
            // The tip text is filled in, then hidden straight away.
            moneyTipText.setVisibility(TextView.GONE);
            landCardManageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCardManage();
                }
            });
        } else {
            contentCardManageButton = (Button) content.findViewById(ResourceHelper.getId(context, "btn_content_card_manage"));
            contentCardManageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCardManage();
                }
            });
        }
    }

    @Override
    protected boolean hasCardManage() {
        // The page decides whether the card-manage entry is shown.
        return page.isCardManageVisible();
    }

    @Override
    protected void onPostCreate() {
    }
}
