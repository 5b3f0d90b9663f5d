/*
 * Shows a supported-bank picture for one card type, with the title chosen by card type and the
 * image chosen by card type and orientation. The orientation given to the constructor is used when
 * the view is first built; updateOrientation replaces it with the value from the base class and
 * swaps the image. The close icon only dismisses.
 */
package com.baidu.platformsdk.pay.channel.yibao;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.pay.channel.yibao.common.CardType;
import com.baidu.platformsdk.pay.controller.PayBaseDialog;

public class SupportBankDialog extends PayBaseDialog {

    /**
     * Values accepted by the constructor's orientation argument and used by updateBankLogo to
     * choose the portrait or landscape image.
     */
    public static final int ORIENTATION_PORTRAIT = 0;
    public static final int ORIENTATION_LANDSCAPE = 1;

    private ImageView closeIcon;
    private TextView titleText;
    private ImageView bankLogo;

    private CardType cardType;
    private int orientation;

    public SupportBankDialog(Context context, CardType cardType, int orientation) {
        super(context);
        this.cardType = cardType;
        this.orientation = orientation;
    }

    private void init(View view) {
        closeIcon = (ImageView) view.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_dialog_iv_close"));
        titleText = (TextView) view.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_tv_dialog_tip_title"));
        bankLogo = (ImageView) view.findViewById(ResourceHelper.getId(context,
                "support_bank_iv"));

        // Any other card type keeps the title text from the layout.
        switch (cardType) {
            case creditCard:// 信用卡
                titleText.setText(ResourceHelper.getStringId(context, "bdp_paycenter_credit_support_bank_list"));
                break;
            case cashCard:// 实体卡
                titleText.setText(ResourceHelper.getStringId(context, "bdp_paycenter_yibao_cash_card_support_bank_list"));
                break;

            default:
                break;
        }

        updateBankLogo();

        closeIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void updateBankLogo() {
        // An orientation other than the two constants leaves the image unchanged.
        switch (orientation) {
            case ORIENTATION_LANDSCAPE:
                // Any card type other than creditCard, including cashCard, gets the cash-card
                // image.
                if (CardType.creditCard.equals(cardType)) {
                    bankLogo.setImageResource(ResourceHelper.getDrawableId(context,
                            "bdp_paycenter_ic_credit_card_bank_l"));
                } else {
                    bankLogo.setImageResource(ResourceHelper.getDrawableId(context,
                            "bdp_paycenter_ic_cash_card_bank_l"));
                }
                break;

            case ORIENTATION_PORTRAIT:

                if (CardType.creditCard.equals(cardType)) {
                    bankLogo.setImageResource(ResourceHelper.getDrawableId(context,
                            "bdp_paycenter_ic_credit_card_bank_p"));
                } else {
                    bankLogo.setImageResource(ResourceHelper.getDrawableId(context,
                            "bdp_paycenter_ic_cash_card_bank_p"));
                }

                break;
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater) {
        View view = inflater.inflate(ResourceHelper.getLayoutId(context,
                "bdp_paycenter_layout_dialog_bank_card_support"), null);
        init(view);

        return view;
    }

    @Override
    protected boolean useDefaultStyle() {
        return false;
    }

    /**
     * Takes the orientation reported by the base class (0 landscape) and swaps the image to
     * match. bankLogo must already exist, so the content view has to be built first.
     */
    @Override
    public int updateOrientation() {
        // A base value of 0 gives ORIENTATION_LANDSCAPE (1), and any other value gives
        // ORIENTATION_PORTRAIT (0); the mapped value is returned, not the base class's value.
        orientation = super.updateOrientation() == 0 ? ORIENTATION_LANDSCAPE : ORIENTATION_PORTRAIT;
        updateBankLogo();

        return orientation;
    }
}
