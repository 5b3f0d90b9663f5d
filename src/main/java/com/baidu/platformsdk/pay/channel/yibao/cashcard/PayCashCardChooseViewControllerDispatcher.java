/*
 * Hosts the page for choosing among bound cash cards. For each orientation it builds a
 * CashCardViewController with that orientation's layout. It keeps the card list, amount and fee
 * that CashCardPayFlow sets before showing it. Pay and select-other actions go to the
 * CardChooseListener and then the page goes back. Removal requests reach the
 * BankCardRemoveBindListener through a lazily built unbind dialog. When the list becomes empty,
 * OnRemoveBindedAllCardListener is told, either after a removal or on a later resume. The unbind
 * dialog and the support-bank dialog are each kept once created and follow orientation changes
 * while showing.
 */
package com.baidu.platformsdk.pay.channel.yibao.cashcard;

import android.os.Bundle;

import com.baidu.platformsdk.controller.OrientationViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.pay.channel.yibao.PayBankCardDisBindDialog;
import com.baidu.platformsdk.pay.channel.yibao.SupportBankDialog;
import com.baidu.platformsdk.pay.channel.yibao.common.BankCardRemoveBindListener;
import com.baidu.platformsdk.pay.channel.yibao.common.CardChooseListener;
import com.baidu.platformsdk.pay.channel.yibao.common.CardType;
import com.baidu.platformsdk.pay.coder.PayChannelItem;
import com.baidu.platformsdk.pay.controller.PayBaseController;
import com.baidu.platformsdk.pay.model.AmountConverter;
import com.baidu.platformsdk.pay.model.PayModelUtils;
import com.baidu.platformsdk.resource.ResourceHelper;

import java.util.List;

public class PayCashCardChooseViewControllerDispatcher extends PayBaseController {

    /**
     * Passed to onPartOperation after a card is removed and on later resumes while cards remain.
     */
    public static final int ACTION_REMOVE_CARD = 888;
    public static final int ACTION_BIND_CARD = 889;
    private List<PayChannelItem> cards;
    private long amount;
    private CardChooseListener cardChooseListener;
    private BankCardRemoveBindListener cardRemoveListener;
    private OnRemoveBindedAllCardListener removeAllListener;
    private PayBankCardDisBindDialog disBindDialog;
    private SupportBankDialog supportBankDialog;
    /**
     * Holds the fee after AmountConverter.toCents, unlike amount, which is stored as given.
     */
    private long feeAmount;
    /**
     * Stored and returned only. It starts at 0.
     */
    private int dialogMode = 0;

    public PayCashCardChooseViewControllerDispatcher(ViewControllerManager manager) {
        super(manager);
    }

    @Override
    protected OrientationViewController onCreateLandscapeViewController(ViewControllerManager manager) {
        // The two orientations differ only in the orientation code, the landscape flag and the
        // layout id.
        CashCardViewController mgr = new CashCardViewController(manager, this);
        mgr.setOrientation(SupportBankDialog.ORIENTATION_LANDSCAPE);
        mgr.setLandscape(true);
        mgr.setLayoutId(ResourceHelper.getLayoutId(
                context, "bdp_paycenter_layout_paymode_cashcard_land"));
        return mgr;
    }

    @Override
    protected OrientationViewController onCreatePortraitViewController(ViewControllerManager manager) {
        CashCardViewController mgr = new CashCardViewController(manager, this);
        mgr.setOrientation(SupportBankDialog.ORIENTATION_PORTRAIT);
        mgr.setLandscape(false);
        mgr.setLayoutId(ResourceHelper.getLayoutId(
                context, "bdp_paycenter_layout_paymode_cashcard"));
        return mgr;
    }

    @Override
    protected void onResume(boolean firstShow, Bundle bundle) {
        super.onResume(firstShow, bundle);

        // The first show loads the page. A later return with no cards left tells the listener and
        // stops, so an empty list is never shown.
        if (firstShow) {
            loadData();
        } else {
            if (cards == null || cards.size() == 0) {
                if (removeAllListener != null) {
                    removeAllListener.onResumeNotBindedCard();
                }
                return;
            }

            // The dialog is null again after onCardRemoved. In that case the next
            // showDisBindDialog builds a new one from the current list.
            if (null != disBindDialog)
                disBindDialog.updateCards(getCards());
            onPartOperation(ACTION_REMOVE_CARD);
        }
    }

    @Override
    protected void loadData() {
        // Shows the page with no extra data; the cards, amount and fee are already set by the
        // flow.
        showData(null);
    }

    public void setDialogMode(int mode) {
        dialogMode = mode;
    }

    public int getDialogMode() {
        return dialogMode;
    }

    public void showDisBindFailed() {
        PayModelUtils.showTip(getContext(), "bdp_paycenter_tips_bank_card_removebind_fail");

        // After a failed unbind, the same dialog is shown again so the user can retry.
        if (null != disBindDialog) {
            disBindDialog.show();
        } else {
            showDisBindDialog();
        }
    }

    /**
     * The flow has already removed the card from the shared list before calling this. An empty
     * list hands control to onRemoveAllCard. Otherwise the dialog is dropped so it is rebuilt with
     * the shorter list.
     */
    public void onCardRemoved() {
        if (cards == null || cards.size() == 0) {
            if (removeAllListener != null) {
                removeAllListener.onRemoveAllCard();
            }
            return;
        }
        disBindDialog = null;
        onPartOperation(PayCashCardChooseViewControllerDispatcher.ACTION_REMOVE_CARD);
    }

    public void setCards(List<PayChannelItem> cards) {
        this.cards = cards;
    }

    public List<PayChannelItem> getCards() {
        return cards;
    }

    public String getAmountText() {
        return AmountConverter.formatAmount(amount);
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }
    public void setFee(long fee) {
        // Example: the fee from the channel is converted once here, so getFee returns the
        // converted value rather than the raw one.
        this.feeAmount = AmountConverter.toCents(fee);
    }

    public long getFee() {
        return feeAmount;
    }

    /**
     * The listener is called before going back. Without a listener, neither happens and the page
     * stays open.
     */
    public void payWithCard(PayChannelItem item) {
        if (cardChooseListener != null) {
            cardChooseListener.onPay(item);
            onBackPressed();
        }
    }

    public void selectOtherCard() {
        if (cardChooseListener != null) {
            cardChooseListener.onSelectOtherCard();
            onBackPressed();
        }
    }

    public void setOnCardChooseListener(CardChooseListener listener) {
        cardChooseListener = listener;
    }

    public void setOnCardRemoveBindListener(BankCardRemoveBindListener listener) {
        cardRemoveListener = listener;
    }

    public BankCardRemoveBindListener getCardRemoveListener(){
        return this.cardRemoveListener;
    }
    public void setOnRemoveBindedAllCard(OnRemoveBindedAllCardListener onRemoveAllCard){
        removeAllListener = onRemoveAllCard;
    }

    public interface OnRemoveBindedAllCardListener {
        void onRemoveAllCard();
        void onResumeNotBindedCard();
    }

    public void showSupportBankDialog(int orientation) {
        // Built once and reused. A later orientation is ignored once the dialog exists.
        if (supportBankDialog == null) {
            supportBankDialog = new SupportBankDialog(getActivity(), CardType.cashCard, orientation);
        }
        supportBankDialog.show();
    }

    public void showDisBindDialog() {
        // Built once with the current list reference and the remove listener. Listeners set later
        // reach only a dialog built after that.
        if (disBindDialog == null) {
            disBindDialog = new PayBankCardDisBindDialog(getActivity(), CardType.cashCard);
            disBindDialog.setCards(getCards());
            disBindDialog.setOnBankCardRemoveBindListener(
                    getCardRemoveListener());
        }
        disBindDialog.show();
    }

    // 横竖屏切换时，重新管理界面
    @Override
    protected void onScreenOrientationChanged() {
        // Only dialogs that are showing get updateOrientation; hidden ones keep the orientation
        // they were built with.
        super.onScreenOrientationChanged();

        if (null != supportBankDialog && supportBankDialog.isShowing()) {
            supportBankDialog.updateOrientation();
        }

        if (null != disBindDialog && disBindDialog.isShowing()) {
            disBindDialog.updateOrientation();
        }
    }
}
