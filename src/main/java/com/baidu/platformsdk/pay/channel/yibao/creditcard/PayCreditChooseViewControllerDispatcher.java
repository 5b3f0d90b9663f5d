/*
 * Backs the credit-card choose screen. It creates a CreditChooseViewController per orientation and
 * holds what that screen needs: the card list, amount, fee, listeners, and two lazily built
 * dialogs for supported banks and unbinding. Choosing a card or asking for another one calls the
 * flow's listener and then pops this page. After a removal, or when the page is shown again, an
 * empty card list is reported through OnRemoveBindedAllCardListener so the flow can leave.
 * Otherwise the page is refreshed with onPartOperation(REQUEST_CODE_CREDIT). Dialogs are told
 * about rotations only while they are showing.
 */
package com.baidu.platformsdk.pay.channel.yibao.creditcard;

import android.os.Bundle;

import com.baidu.platformsdk.controller.OrientationViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.pay.channel.yibao.PayBankCardDisBindDialog;
import com.baidu.platformsdk.pay.channel.yibao.SupportBankDialog;
import com.baidu.platformsdk.pay.channel.yibao.common.BankCardRemoveBindListener;
import com.baidu.platformsdk.pay.channel.yibao.common.CardType;
import com.baidu.platformsdk.pay.channel.yibao.common.CardChooseListener;
import com.baidu.platformsdk.pay.coder.PayChannelItem;
import com.baidu.platformsdk.pay.controller.PayBaseController;
import com.baidu.platformsdk.pay.model.AmountConverter;
import com.baidu.platformsdk.pay.model.PayModelUtils;
import com.baidu.platformsdk.resource.ResourceHelper;

import java.util.List;

/**
 * 易宝信用卡选卡主控
 *
 */
public class PayCreditChooseViewControllerDispatcher extends PayBaseController {
    /**
     * Code passed to onPartOperation to refresh the page after its cards change.
     */
    public static final int REQUEST_CODE_CREDIT = 888;
    public static final int REQUEST_CODE_DISBIND = 889;

    private List<PayChannelItem> cardList;

    private long amount;
    private long fee;

    private CardChooseListener creditChooseListener;
    private BankCardRemoveBindListener removeBindListener;

    private SupportBankDialog creditDialog;
    private PayBankCardDisBindDialog disBindDialog;
    private OnRemoveBindedAllCardListener removeAllCardListener;

    private int orientation = 0;

    public PayCreditChooseViewControllerDispatcher(ViewControllerManager manager) {
        super(manager);
    }

    /**
     * Landscape gets a close icon and the landscape layout; the portrait builder differs only in
     * those two and the orientation constant.
     */
    @Override
    protected OrientationViewController onCreateLandscapeViewController(ViewControllerManager viewControllerManager) {
        CreditChooseViewController chooseCreditViewController = new CreditChooseViewController(viewControllerManager, this);
        chooseCreditViewController.setOrientation(SupportBankDialog.ORIENTATION_LANDSCAPE);
        chooseCreditViewController.setShowCloseIcon(true);

        chooseCreditViewController.setLayoutId(ResourceHelper.getLayoutId(context, "bdp_paycenter_layout_paymode_credit_land"));
        return chooseCreditViewController;
    }

    @Override
    protected OrientationViewController onCreatePortraitViewController(ViewControllerManager viewControllerManager) {
        CreditChooseViewController chooseCreditViewController = new CreditChooseViewController(viewControllerManager, this);
        chooseCreditViewController.setOrientation(SupportBankDialog.ORIENTATION_PORTRAIT);
        chooseCreditViewController.setShowCloseIcon(false);

        chooseCreditViewController.setLayoutId(ResourceHelper.getLayoutId(context, "bdp_paycenter_layout_paymode_credit"));
        return chooseCreditViewController;
    }

    @Override
    protected void onResume(boolean firstShow, Bundle bundle) {
        super.onResume(firstShow, bundle);
        // A fresh show just draws. On returning to this page, an empty list tells the flow that
        // no bound card remains, so it can go back.
        if (firstShow) {
            loadData();
        } else if (cardList == null || cardList.size() == 0) {
            if (removeAllCardListener != null) {
                removeAllCardListener.onResumeNotBindedCard();
            }
        } else {
            // An open unbind dialog is given the current list, which the flow may have shortened
            // while the page was hidden.
            if (disBindDialog != null) {
                disBindDialog.updateCards(getCardList());
            }

            onPartOperation(REQUEST_CODE_CREDIT);
        }
    }

    @Override
    protected void loadData() {
        showData(null);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getOrientation() {
        return this.orientation;
    }

    /**
     * Shows the failure tip, then reopens the unbind dialog, reusing it while it still exists so
     * the user can retry.
     */
    public void showDisBindFailed() {
        PayModelUtils.showTip(getContext(), "bdp_paycenter_tips_bank_card_removebind_fail");
        if (disBindDialog != null) {
            disBindDialog.show();
        } else {
            showDisBindDialog();
        }
    }

    public void onCardRemoved() {
        if (cardList == null || cardList.size() == 0) {
            if (removeAllCardListener != null) {
                removeAllCardListener.onRemoveAllCard();
            }
        } else {
            // The dialog is dropped so the next showDisBindDialog builds a fresh one from the
            // current list.
            disBindDialog = null;
            onPartOperation(REQUEST_CODE_CREDIT);
        }
    }

    @Override
    protected void onScreenOrientationChanged() {
        super.onScreenOrientationChanged();

        // Only dialogs currently showing are re-laid out for the new orientation.
        if (creditDialog != null && creditDialog.isShowing()) {
            creditDialog.updateOrientation();
        }

        if (disBindDialog != null && disBindDialog.isShowing()) {
            disBindDialog.updateOrientation();
        }
    }

    /**
     * Stores the reference, not a copy; the flow removes cards from this same list object.
     */
    public void setCardList(List<PayChannelItem> cardList) {
        this.cardList = cardList;
    }

    public List<PayChannelItem> getCardList() {
        return this.cardList;
    }

    public String getAmountText() {
        return AmountConverter.formatAmount(amount);
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    /**
     * Stored in cents, so getFee returns the converted value, not the raw channel fee (whole
     * yuan).
     */
    public void setFee(long fee) {
        this.fee = AmountConverter.toCents(fee);
    }

    public long getFee() {
        return this.fee;
    }

    /**
     * Does nothing, not even close the page, when no listener is set; otherwise the listener runs
     * before the page is popped.
     */
    public void onCardChosen(PayChannelItem card) {
        if (creditChooseListener != null) {
            creditChooseListener.onPay(card);
            onBackPressed();
        }
    }

    public void selectOtherCard() {
        if (creditChooseListener != null) {
            creditChooseListener.onSelectOtherCard();
            onBackPressed();
        }
    }

    public void setOnCreditChooseListener(CardChooseListener listener) {
        this.creditChooseListener = listener;
    }

    public void setOnCreditCardRemoveBindListener(BankCardRemoveBindListener listener) {
        this.removeBindListener = listener;
    }

    public BankCardRemoveBindListener getRemoveBindListener() {
        return removeBindListener;
    }

    public void setOnRemoveBindedAllCard(OnRemoveBindedAllCardListener listener) {
        this.removeAllCardListener = listener;
    }

    /**
     * Built once with the orientation of the first call; later calls reuse it and ignore their
     * argument, relying on onScreenOrientationChanged for rotations.
     */
    public void showSupportBankDialog(int orientation) {
        if (creditDialog == null) {
            creditDialog = new SupportBankDialog(getActivity(), CardType.creditCard, orientation);
        }

        creditDialog.show();
    }

    /**
     * Cards and the remove listener are set only when the dialog is built. onResume refreshes the
     * cards later, and onCardRemoved clears the dialog so the next call rebuilds it.
     */
    public void showDisBindDialog() {
        if (disBindDialog == null) {
            disBindDialog = new PayBankCardDisBindDialog(getActivity(), CardType.creditCard);
            disBindDialog.setCards(getCardList());
            disBindDialog.setOnBankCardRemoveBindListener(getRemoveBindListener());
        }

        disBindDialog.show();
    }

    /**
     * onRemoveAllCard fires after a removal leaves no card; onResumeNotBindedCard fires when the
     * page is shown again with none.
     */
    public interface OnRemoveBindedAllCardListener {
        void onRemoveAllCard();

        void onResumeNotBindedCard();
    }
}
