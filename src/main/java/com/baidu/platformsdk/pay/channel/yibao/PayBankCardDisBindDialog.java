/*
 * Shows the cards bound for one card type and lets the user pick one to unbind. When the card list
 * is null or empty, only the "no card" panel is shown; otherwise one row with a remove button is
 * built per card. Pressing a row's remove button records that card in selectedCard and swaps the
 * close button for a confirm/cancel area. Confirming dismisses the dialog and passes the selected
 * card to the registered listener, while cancelling returns to browsing. Cards must be given
 * through setCards before the content view is built, or through updateCards afterwards, which
 * rebuilds the rows in place.
 */
package com.baidu.platformsdk.pay.channel.yibao;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.pay.channel.yibao.common.BankCardRemoveBindListener;
import com.baidu.platformsdk.pay.channel.yibao.common.CardType;
import com.baidu.platformsdk.pay.coder.PayChannelItem;
import com.baidu.platformsdk.pay.controller.PayBaseDialog;
import com.baidu.platformsdk.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class PayBankCardDisBindDialog extends PayBaseDialog {

    private ImageView closeIcon;
    private LinearLayout mBindCardParent;
    private LinearLayout cardParent;
    private Button closeButton;
    private LinearLayout ensureParent;
    private TextView removeTips;
    private Button cancelButton;
    private Button ensureButton;
    private LinearLayout mUnbindParent;
    private Button closeUnbindButton;
    private TextView dialogTitle;
    private TextView tipTitle;
    private TextView unbindCard;

    /**
     * Read by updateViewState on every rebuild; null and an empty list both select the "no card"
     * panel.
     */
    private List<PayChannelItem> cards;
    /**
     * Card whose remove button was pressed last; the confirm button acts only while this is
     * non-null, and cancel sets it back to null.
     */
    private PayChannelItem selectedCard;
    private BankCardRemoveBindListener removeBindListener;
    /**
     * One entry per card row, in list order, so buttons can be restyled by identity; stays null if
     * the bind panel has never been built.
     */
    private List<ViewHolder> holders;
    private CardType cardType;

    public PayBankCardDisBindDialog(Context context, CardType cardType) {
        super(context);
        this.cardType = cardType;
    }

    private void init(View view) {
        closeIcon = (ImageView) view.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_dialog_iv_close"));

        mBindCardParent = (LinearLayout) view.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_layout_bind_card_parent"));
        cardParent = (LinearLayout) view.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_layout_card_parent"));
        closeButton = (Button) view.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_btn_dialog_close"));

        ensureParent = (LinearLayout) view.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_layout_ensure_parent"));
        removeTips = (TextView) view.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_tv_dialog_remove_tips"));
        cancelButton = (Button) view.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_btn_dialog_cancel"));
        ensureButton = (Button) view.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_btn_dialog_ensure"));

        mUnbindParent = (LinearLayout) view.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_layout_unbind_parent"));
        closeUnbindButton = (Button) view.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_btn_dialog_close1"));

        dialogTitle = (TextView) view.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_tv_dialog_tip_title"));
        tipTitle = (TextView) view.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_tv_tip_title"));
        unbindCard = (TextView) view.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_tv_unbind_card"));

        // Any other card type keeps whatever title texts the layout supplies.
        switch (cardType) {
            case creditCard:// 信用卡
                dialogTitle.setText(ResourceHelper.getStringId(context, "bdp_paycenter_credit_card_manage"));
                tipTitle.setText(ResourceHelper.getStringId(context, "bdp_paycenter_credit_binded_card"));
                unbindCard.setText(ResourceHelper.getStringId(context, "bdp_paycenter_credit_unbind_card"));
                break;
            case cashCard:// 实体卡
                dialogTitle.setText(ResourceHelper.getStringId(context, "bdp_paycenter_yibao_cash_card_manage"));
                tipTitle.setText(ResourceHelper.getStringId(context, "bdp_paycenter_yibao_cash_card_binded_card"));
                unbindCard.setText(ResourceHelper.getStringId(context, "bdp_paycenter_yibao_cash_card_unbind_card"));
                break;

            default:
                break;
        }

        // Must run after every view above is found, because it switches both panels and wires the
        // buttons of the one it shows.
        updateViewState();

        // The top close icon is wired here for both panels, while each panel's own buttons are
        // wired in its setup method.
        closeIcon.setOnClickListener(this);
    }

    private void updateViewState() {

        if (cards == null || cards.size() == 0) {
            mBindCardParent.setVisibility(View.GONE);
            mUnbindParent.setVisibility(View.VISIBLE);
            setupUnbindView();
        } else {
            mBindCardParent.setVisibility(View.VISIBLE);
            mUnbindParent.setVisibility(View.GONE);
            setupBindView();
        }
    }

    private void setupBindView() {
        closeButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        ensureButton.setOnClickListener(this);

        // Every rebuild starts in browse mode, with close visible and the confirmation area
        // hidden, even if a card was being confirmed before.
        closeButton.setVisibility(View.VISIBLE);
        ensureParent.setVisibility(View.GONE);

        addCardItems();
    }

    private void setupUnbindView() {
        closeUnbindButton.setOnClickListener(this);
    }

    private void addCardItems() {
        // A fresh list is made per build; updateCards has already removed the old rows from
        // cardParent before this runs.
        holders = new ArrayList<PayBankCardDisBindDialog.ViewHolder>();

        ViewGroup.MarginLayoutParams viewParam = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // One params object is shared by every row; each row gets a 4dp bottom margin.
        viewParam.setMargins(0, 0, 0, ScreenUtils.dp2px(context, 4.0F));

        LayoutInflater inflater = LayoutInflater.from(context);

        for (int i = 0; i < cards.size(); i++) {
            final PayChannelItem item = cards.get(i);

            View itemView = inflater.inflate(ResourceHelper.getLayoutId(context,
                    "bdp_paycenter_view_bank_card_manage_item"), null);
            // Row ids are the card's index in the list, 0 to size minus 1.
            itemView.setId(i);
            TextView bankName = (TextView) itemView.findViewById(ResourceHelper.getId(context,
                    "bdp_paycenter_tv_bank_name"));
            TextView cardNum = (TextView) itemView.findViewById(ResourceHelper.getId(context,
                    "bdp_paycenter_tv_card_num"));
            Button removeButton = (Button) itemView.findViewById(ResourceHelper.getId(context,
                    "bdp_paycenter_bank_card_remove_bind"));

            bankName.setText(item.getBankName());
            cardNum.setText(String.format(
                    ResourceHelper.getString(context, "bdp_paycenter_bank_card_no"),
                    item.getCardNo()));
            // Each row gets its own listener that holds that row's card, so no index lookup is
            // needed when it is pressed.
            removeButton.setOnClickListener(new OnRemoveBindClickListener(item));

            ViewHolder holder = new ViewHolder();
            holder.view = itemView;
            holder.removeButton = removeButton;
            holders.add(holder);

            cardParent.addView(itemView, viewParam);

            // Spacers go only between rows: three cards give two 4dp spacers, and none follows the
            // last row.
            if (i != cards.size() - 1) {
                TextView space = new TextView(context);
                cardParent
                        .addView(space, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ScreenUtils.dp2px(context, 4.0F)));
            }
        }
    }

    @Override
    public void onClick(final View view) {

        // The tapped view ignores further taps for 1000 ms, so a double tap cannot dismiss twice
        // or fire the listener twice.
        view.setClickable(false);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setClickable(true);
            }
        }, 1000);

        // All three close controls just dismiss; no selection is reported.
        if (view == closeButton || view == closeUnbindButton || view == closeIcon) {

            dismiss();
        } else if (view == cancelButton) {
            closeButton.setVisibility(View.VISIBLE);
            ensureParent.setVisibility(View.GONE);

            resetSelection();
        } else if (view == ensureButton) {
            // With no listener or no selected card, the tap does nothing and the dialog stays
            // open.
            if (removeBindListener != null && selectedCard != null) {
                // The dialog is dismissed before the listener runs, so the listener may open other
                // UI without this dialog on top.
                dismiss();
                removeBindListener.onRemoveBind(selectedCard);
            }
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater) {
        View view = inflater.inflate(ResourceHelper.getLayoutId(context,
                "bdp_paycenter_layout_dialog_bank_card_manage"), null);
        init(view);

        return view;
    }

    @Override
    protected boolean useDefaultStyle() {
        return false;
    }

    public void setCards(List<PayChannelItem> cards) {
        this.cards = cards;
    }

    /**
     * Before the content view exists, cardParent is null, so only the list is stored and init
     * renders it later; afterwards the rows are cleared and rebuilt at once.
     */
    public void updateCards(List<PayChannelItem> cards) {
        setCards(cards);

        if (cardParent != null) {
            cardParent.removeAllViews();
        }
        if (holders != null) {
            holders.clear();
        }
        if (cardParent != null) {
            updateViewState();
        }
    }

    private class OnRemoveBindClickListener implements View.OnClickListener {

        private PayChannelItem card;

        public OnRemoveBindClickListener(PayChannelItem card) {
            this.card = card;
        }

        @Override
        public void onClick(View v) {
            // Button states are updated first, so picking a second card directly re-enables the
            // first card's button without a cancel.
            enableOtherRemoveBindBtn(v);
            selectedCard = card;
            closeButton.setVisibility(View.GONE);
            ensureParent.setVisibility(View.VISIBLE);

            // The card number is passed as the only format argument to the type's confirmation
            // string; other card types leave the previous tip text.
            switch (cardType) {
                case creditCard:// 信用卡
                    removeTips.setText(String.format(
                            ResourceHelper.getString(context, "bdp_paycenter_credit_removebind_ensure"),
                            card.getCardNo()));
                    break;
                case cashCard:// 实体卡
                    removeTips.setText(String.format(
                            ResourceHelper.getString(context, "bdp_paycenter_yibao_cash_card_removebind_ensure"),
                            card.getCardNo()));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Disables and greys the pressed button and restores the orange enabled style on all others;
     * with rows A, B and C, pressing B leaves only A and C tappable.
     */
    private void enableOtherRemoveBindBtn(View btn) {
        if (holders == null) {
            return;
        }

        for (int i = 0; i < holders.size(); i++) {
            Button button = holders.get(i).removeButton;
            if (button == btn) {
                button.setTextColor(ResourceHelper.getColor(context, "bdp_dark_gray"));
                button.setEnabled(false);
            } else {
                button.setTextColor(ResourceHelper.getColor(context, "bdp_color_orangeyellow"));
                button.setEnabled(true);
            }
        }
    }

    private void resetSelection() {
        selectedCard = null;

        // Holders are null when the "no card" panel was shown, so there are no buttons to restore.
        if (holders == null) {
            return;
        }
        for (int i = 0; i < holders.size(); i++) {
            Button button = holders.get(i).removeButton;
            button.setTextColor(ResourceHelper.getColor(context, "bdp_color_orangeyellow"));
            button.setEnabled(true);
        }
    }

    /**
     * Pairs a row view with its remove button so the buttons can be found again without looking
     * them up in the layout.
     */
    private class ViewHolder {
        View view;
        Button removeButton;
    }

    public void setOnBankCardRemoveBindListener(BankCardRemoveBindListener listener) {
        removeBindListener = listener;
    }
}
