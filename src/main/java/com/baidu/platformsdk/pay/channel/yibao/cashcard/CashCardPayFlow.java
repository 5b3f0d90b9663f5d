/*
 * Runs a cash-card payment from amount choice to result. Without a fixed amount, a money page sets
 * the amount first. Then the bound cards are queried: if any exist, a choose-card page opens; if
 * none, a bind-new-card page opens. A payment request goes through PaymentActions. It either
 * starts SMS verification on a CashCardController or ends the flow through finishPay. Each
 * successful request is remembered in a holder list, so submitting the same card details again
 * restores the pending verification with a computed countdown instead of sending a new request.
 * queryCards calls initControllers first, because the dispatcher, the bind view, both controllers
 * and both holder lists are all created there. The cards list is shared by the dispatcher and the
 * bind view, and removing a card updates both.
 */
package com.baidu.platformsdk.pay.channel.yibao.cashcard;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.action.PaymentActions;
import com.baidu.platformsdk.analytics.TagIds;
import com.baidu.platformsdk.analytics.TagRecorder;
import com.baidu.platformsdk.pay.channel.PayChannel;
import com.baidu.platformsdk.pay.channel.controller.OnPayMoneyListener;
import com.baidu.platformsdk.pay.channel.controller.PayMoneyViewController;
import com.baidu.platformsdk.pay.channel.flow.PayFlowChannel;
import com.baidu.platformsdk.pay.channel.yibao.common.BankCardBindListener;
import com.baidu.platformsdk.pay.channel.yibao.common.BankCardRemoveBindListener;
import com.baidu.platformsdk.pay.channel.yibao.common.CardChooseListener;
import com.baidu.platformsdk.pay.channel.yibao.common.CardLimitConfig;
import com.baidu.platformsdk.pay.channel.yibao.common.VerifyCodeStoreListener;
import com.baidu.platformsdk.pay.coder.PayChannelItem;
import com.baidu.platformsdk.pay.coder.PayChannelResult;
import com.baidu.platformsdk.pay.model.PayErrorChecker;
import com.baidu.platformsdk.pay.model.PayModelUtils;
import com.baidu.platformsdk.pay.result.PayResultStatus;
import com.baidu.platformsdk.utils.LogUtils;
import com.baidu.platformsdk.resource.ResourceHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CashCardPayFlow extends PayFlowChannel {
    private static final String TAG = "YiBaoCashCard";
    /**
     * Created in startPay even when the amount page is skipped, because its context is used for
     * tagging in both pay methods.
     */
    private PayMoneyViewController cashCardView;
    private BindCardController bindCardView;
    private CashCardController bindPayController;
    /**
     * The most recent successful channel order. Its message goes to finishPay; before any order
     * exists, an empty string is passed instead.
     */
    private PayChannelResult lastOrder;
    private PayCashCardChooseViewControllerDispatcher chooseDispatcher;
    /**
     * One list instance is handed to both the choose page and the bind page. It stays null when
     * the query returned no cards.
     */
    private List<PayChannelItem> cards;
    /**
     * One entry for each successful new-card payment request. The list is recreated on every
     * queryCards.
     */
    private List<BindPayHolder> bindPayHolders;
    private CashCardController chooseCardController;
    /**
     * One entry for each successful payment with an already bound card. Like bindPayHolders, it is
     * recreated on every queryCards.
     */
    private List<ChooseBindedCardHolder> chooseHolders;

    public CashCardPayFlow() {
        super(TAG);
    }

    @Override
    public void startPay() {
        // The amount path sets amount and pay amount from the chosen value; the fixed path skips
        // this page entirely.
        cashCardView = new PayMoneyViewController(viewControllerManager);
        TagRecorder.onTag(cashCardView.getContext(), TagIds.getTag(49));
        // Without a fixed amount the user picks an amount first. Otherwise the amount is known
        // and the flow goes straight to the card query.
        if (!payOrder.isFixedAmount()) {
            startAmountSelectFlow();
        } else {
            runWithExistingCards();
        }
    }

    private void runWithExistingCards() {
        prepareFixedPay();
        queryCards();
    }

    private void startAmountSelectFlow() {
        showAmountSelect();
    }

    private void showAmountSelect() {
        cashCardView.setOnPayMoneyListener(new OnPayMoneyListener() {
            @Override
            public void onPayMoney(long amount) {
                // Amount and pay amount are both set to the chosen amount, so with this path the
                // pay amount always equals the amount.
                payOrder.setAmount(amount);
                payOrder.setPayAmount(amount);
                LogUtils.logWithClass(getClass(), "money cent :" + amount);
                // The card query starts only after the amount is set, so later pages read the
                // chosen total.
                queryCards();
            }
        });
        cashCardView.setPayParams(payOrder);
        cashCardView.setMoneyOptions(channelInfo.getAmountList(), channelInfo.getMinAmount(), channelInfo.getMaxAmount());
        viewControllerManager.showNext(cashCardView, null);
    }

    /**
     * Builds fresh controllers and empty holder lists on every call, so any cached verify state is
     * dropped when cards are queried again. There are two CashCardController instances, one for
     * the choose page and one for the bind page. Each one's store listener writes only to its own
     * holder list.
     */
    private void initControllers() {
        chooseHolders = new ArrayList<>();
        chooseDispatcher = new PayCashCardChooseViewControllerDispatcher(viewControllerManager);
        chooseDispatcher
                .setOnRemoveBindedAllCard(new PayCashCardChooseViewControllerDispatcher.OnRemoveBindedAllCardListener() {
                    @Override
                    public void onRemoveAllCard() {
                        // Closes the now-empty choose page before opening the bind page in its
                        // place.
                        viewControllerManager.onBackPressed();
                        showBindCardPage();
                    }

                    @Override
                    public void onResumeNotBindedCard() {
                        viewControllerManager.onBackPressed();
                    }
                });
        chooseCardController = new CashCardController(chooseDispatcher, this);
        chooseCardController.setVerifyCodeStoreListener(new VerifyCodeStoreListener() {
            @Override
            public void onDismissStoreInfo(PayChannelResult order, String smsToken, int state, long timestamp) {
                updateChooseHolder(order, smsToken, state, timestamp);
            }
        });
        configureController(chooseCardController);
        bindCardView = new BindCardController(viewControllerManager);
        // The channel's extra data must be a CardLimitConfig (or null), or this cast throws
        // ClassCastException.
        bindCardView.setLimitConfig((CardLimitConfig) channelInfo.getExtraData());
        bindPayHolders = new ArrayList<>();
        bindPayController = new CashCardController(bindCardView, this);
        configureController(bindPayController);
        bindPayController.setVerifyCodeStoreListener(new VerifyCodeStoreListener() {
            @Override
            public void onDismissStoreInfo(PayChannelResult order, String smsToken, int state, long timestamp) {
                updateBindPayHolder(order, smsToken, state, timestamp);
            }
        });
    }

    private void queryCards() {
        // Must run first: chooseDispatcher is used on the next lines and inside the callback.
        initControllers();
        PayModelUtils.logPayParams(getClass(), payOrder);
        chooseDispatcher.showLoadingText(
                ResourceHelper.getString(chooseDispatcher.getContext(), "bdp_paycenter_yibao_cash_card_query_card_info"));
        // A false return means the request was not started. That case is handled below by hiding
        // the loading text and showing a start failure.
        boolean success = PaymentActions.queryBoundPayChannels(viewControllerManager.getActivity(), channelInfo,
                new ICallback<List<PayChannelItem>>() {
                    @Override
                    public void onCallback(int resultCode, String message, List<PayChannelItem> cards) {
                        chooseDispatcher.hideLoading();
                        if (resultCode == 0) {
                            // A null or empty result goes to the bind page and leaves the cards
                            // field unchanged.
                            if (cards == null || cards.size() <= 0) {
                                showBindCardPage();
                            } else {
                                CashCardPayFlow.this.cards = cards;
                                showChooseCardPage();
                            }
                        } else {
                            // A failed query shows a network error and opens neither page.
                            PayModelUtils.showNetworkError(chooseDispatcher.getContext());
                        }
                    }
                });
        if (!success) {
            chooseDispatcher.hideLoading();
            PayModelUtils.showStartFailure(chooseDispatcher.getContext());
        }
    }

    private void showBindCardPage() {
        bindCardView.setOnBankCardBindListener(new BankCardBindListener() {
            @Override
            public void onPay(String cardNumber, String idCard, String userName, String phoneNo) {
                payWithNewCard(cardNumber, phoneNo, idCard, userName);
            }
        });
        bindCardView.setOnCardRemoveBindListener(new BankCardRemoveBindListener() {
            @Override
            public void onRemoveBind(PayChannelItem item) {
                removeBindedCard(item);
            }
        });
        bindCardView.setCards(cards);
        // The fixed amount takes priority. Otherwise the order's total amount is shown.
        if (isAmountFixed()) {
            bindCardView.setAmount(fixedAmount);
        } else {
            bindCardView.setAmount(payOrder.getTotalAmount());
        }
        bindCardView.setFee(channelInfo.getFee());
        viewControllerManager.showNext(bindCardView, null);
    }

    private void setBindCardFinished() {
        bindCardView.setBindFinished(true);
    }

    public void configureController(CashCardController controller) {
        controller.setPayOrder(payOrder);
        controller.setChannelEntry(channelInfo);
        controller.setMergePayChannel(mergePayChannel);
        controller.setActivityParam(activityParam);
        controller.setPayExtra(payExtra);
    }

    /**
     * The parameter order here is (card, phone, id, name), while BankCardBindListener.onPay
     * delivers (card, id, name, phone). The call at the listener reorders them, so keep both in
     * step if either changes.
     */
    private void payWithNewCard(final String cardNumber, final String phoneNo,
                                final String idNumber, final String realName) {
        TagRecorder.onTag(cashCardView.getContext(), TagIds.getTag(50));
        // When an earlier successful request used exactly the same four values, its order and SMS
        // token are reused, and no new request is sent.
        if (bindPayHolders.size() > 0) {
            for (BindPayHolder holder : bindPayHolders) {
                if (holder.isEqual(cardNumber, phoneNo, idNumber, realName)) {
                    int countdown = calcCountdown(holder.state, holder.timestamp);
                    bindPayController.restoreVerify(holder.order, holder.smsToken, countdown);
                    return;
                }
            }
        }
        bindCardView.showLoading();
        boolean sent = PaymentActions.payWithCardInfoForCashCard(bindCardView.getContext(), channelInfo, cardNumber, phoneNo,
                idNumber, realName, mergePayChannel, payExtra, activityParam, payOrder,
                new ICallback<PayChannelResult>() {
            @Override
            public void onCallback(int status, String statusMessage, PayChannelResult result) {
                bindCardView.hideLoading();
                if (status == 0) {
                    // Marks the bind as finished before verification starts, so the bind view
                    // knows the card went through even if verification is abandoned.
                    setBindCardFinished();
                    lastOrder = result;
                    BindPayHolder holder = new BindPayHolder();
                    holder.cardNumber = cardNumber;
                    holder.phone = phoneNo;
                    holder.idNumber = idNumber;
                    holder.realName = realName;
                    holder.order = result;
                    // Added before startVerify so the store listener can find this holder by its
                    // order reference when verification is dismissed.
                    bindPayHolders.add(holder);
                    if (result.needsVerify()) {
                        bindPayController.startVerify(holder.order);
                    } else {
                        finishPay(
                                PayResultStatus.success,
                                statusMessage,
                                lastOrder != null ? lastOrder.getMessage() : ""
                        );
                    }
                } else if (!PayErrorChecker.isBusinessError(status)) {
                    PayModelUtils.showNetworkError(chooseDispatcher.getContext());
                    TagRecorder.onTag(bindCardView.getContext(), TagIds.getTag(222).withResult(false));
                } else {
                    finishPay(
                            PayResultStatus.fail,
                            statusMessage,
                            lastOrder != null ? lastOrder.getMessage() : ""
                    );
                }
            }
        });
        if (!sent) {
            bindCardView.hideLoading();
            PayModelUtils.showStartFailure(bindCardView.getContext());
        } else {
            TagRecorder.onTag(bindCardView.getContext(), TagIds.getTag(221).withResult(true));
        }
    }

    /**
     * Finds the holder by reference equality on the order, which is the same object given to
     * startVerify. It then stores the SMS token, state and timestamp for a later calcCountdown. If
     * no holder matches, nothing changes.
     */
    private void updateBindPayHolder(PayChannelResult order, String smsToken, int state, long timestamp) {
        if (bindPayHolders.size() > 0) {
            for (BindPayHolder holder : bindPayHolders) {
                if (holder.order == order) {
                    holder.smsToken = smsToken;
                    holder.state = state;
                    holder.timestamp = timestamp;
                    break;
                }
            }
        }
    }

    /**
     * Changes the shared list in place and hands it to both pages again. The list must be
     * non-null; this is only reached after removing a card that was listed.
     */
    private void removeCard(PayChannelItem card) {
        cards.remove(card);
        chooseDispatcher.setCards(cards);
        bindCardView.setCards(cards);
    }

    private void removeBindedCard(final PayChannelItem card) {
        bindCardView.showLoading();
        boolean sent = PaymentActions.unbindPayChannelForCashCard(bindCardView.getContext(), channelInfo, card, new ICallback<Void>() {
            @Override
            public void onCallback(int status, String statusMessage, Void result) {
                bindCardView.hideLoading();
                if (status == 0) {
                    // The local list is updated only after the server confirms the unbind; on
                    // failure the list is left untouched.
                    removeCard(card);
                    bindCardView.showRemoveSuccess();
                } else {
                    bindCardView.showRemoveFailed();
                }
            }
        });
        if (!sent) {
            bindCardView.hideLoading();
            PayModelUtils.showStartFailure(bindCardView.getContext());
        }
    }

    private void showChooseCardPage() {
        chooseDispatcher.setOnCardChooseListener(new CardChooseListener() {
            @Override
            public void onSelectOtherCard() {
                showBindCardPage();
            }

            @Override
            public void onPay(PayChannelItem card) {
                payWithChosenCard(card);
            }
        });
        chooseDispatcher.setOnCardRemoveBindListener(new BankCardRemoveBindListener() {
            @Override
            public void onRemoveBind(PayChannelItem card) {
                removeChosenCard(card);
            }
        });
        chooseDispatcher.setCards(cards);
        if (isAmountFixed()) {
            chooseDispatcher.setAmount(fixedAmount);
        } else {
            chooseDispatcher.setAmount(payOrder.getTotalAmount());
        }
        chooseDispatcher.setFee(channelInfo.getFee());
        viewControllerManager.showNext(chooseDispatcher, null);
    }

    private void removeChosenCard(final PayChannelItem card) {
        chooseDispatcher.showLoading();
        boolean sent = PaymentActions.unbindPayChannelForCashCard(chooseDispatcher.getContext(), channelInfo, card, new ICallback<Void>() {
            @Override
            public void onCallback(int status, String statusMessage, Void result) {
                chooseDispatcher.hideLoading();
                if (status == 0) {
                    removeCard(card);
                    chooseDispatcher.onCardRemoved();
                } else {
                    chooseDispatcher.showDisBindFailed();
                }
            }
        });
        if (!sent) {
            chooseDispatcher.hideLoading();
            // The error toast uses the bind view's context even though the request came from the
            // choose page. The two views share one activity through viewControllerManager.
            PayModelUtils.showStartFailure(bindCardView.getContext());
        }
    }

    // Countdown seconds for the verify code, derived from the stored state and time.
    private int calcCountdown(int state, long timestamp) {
        // The default of 60 applies when state is 0, which is also the value of a holder whose
        // listener never fired.
        int countdown = 60;
        if (state != 0) {
            // Integer division drops the fraction, so 10.9 s elapsed counts as 10.
            int secondsElapsed = (int) ((System.currentTimeMillis() - timestamp) / 1000L);
            // Example: state 20 stored 10 s ago gives 10 <= 40, so the countdown is 30. The same
            // state stored 50 s ago gives 50 > 40, so the default 60 is returned.
            if (secondsElapsed <= 60 - state) {
                countdown = state + secondsElapsed;
            }
        }
        return countdown;
    }

    /**
     * Works the same way as payWithNewCard, with two differences. Holders are matched by the
     * card's number, phone and ID number. No bind-finished flag is set.
     */
    private void payWithChosenCard(final PayChannelItem card) {
        TagRecorder.onTag(cashCardView.getContext(), TagIds.getTag(50));
        if (chooseHolders.size() > 0) {
            for (ChooseBindedCardHolder holder : chooseHolders) {
                if (holder.isEqual(card)) {
                    int countdown = calcCountdown(holder.state, holder.timestamp);
                    chooseCardController.restoreVerify(holder.order, holder.smsToken, countdown);
                    return;
                }
            }
        }
        chooseDispatcher.showLoading();
        boolean sent = PaymentActions.payWithChannelOrderForCashCard(chooseDispatcher.getContext(), channelInfo, card, mergePayChannel,
                payExtra, activityParam, payOrder, new ICallback<PayChannelResult>() {
            @Override
            public void onCallback(int resultCode, String message, PayChannelResult channelOrder) {
                chooseDispatcher.hideLoading();
                if (resultCode == 0) {
                    lastOrder = channelOrder;
                    ChooseBindedCardHolder holder = new ChooseBindedCardHolder();
                    holder.card = card;
                    holder.order = channelOrder;
                    chooseHolders.add(holder);
                    if (channelOrder.needsVerify()) {
                        chooseCardController.startVerify(holder.order);
                    } else {
                        finishPay(
                                PayResultStatus.success,
                                message,
                                lastOrder != null ? lastOrder.getMessage() : ""
                        );
                    }
                } else if (!PayErrorChecker.isBusinessError(resultCode)) {
                    PayModelUtils.showNetworkError(chooseDispatcher.getContext());
                    // Both pay paths tag with the bind view's context. The bind view exists as
                    // soon as initControllers has run.
                    TagRecorder.onTag(bindCardView.getContext(), TagIds.getTag(222).withResult(false));
                } else {
                    finishPay(
                            PayResultStatus.fail,
                            message,
                            lastOrder != null ? lastOrder.getMessage() : ""
                    );
                }
            }
        });
        if (!sent) {
            chooseDispatcher.hideLoading();
            PayModelUtils.showStartFailure(bindCardView.getContext());
        } else {
            TagRecorder.onTag(bindCardView.getContext(), TagIds.getTag(221).withResult(true));
        }

    }

    /**
     * Result code 0 maps to success and any other code to fail. The message comes from the last
     * successful order, if there is one.
     */
    public void onPayResult(int resultNo, String resultMsg) {
        PayResultStatus status = resultNo == 0
                ? PayResultStatus.success
                : PayResultStatus.fail;
        finishPay(status, resultMsg, lastOrder != null ? lastOrder.getMessage() : "");
    }

    protected void updateChooseHolder(PayChannelResult order, String smsToken, int state, long timestamp) {
        if (chooseHolders.size() > 0) {
            for (ChooseBindedCardHolder holder : chooseHolders) {
                if (holder.order == order) {
                    holder.smsToken = smsToken;
                    holder.state = state;
                    holder.timestamp = timestamp;
                    break;
                }
            }
        }
    }

    /**
     * Key and saved verify state for a new-card request. Until updateBindPayHolder runs, smsToken
     * is null and state and timestamp are 0, so calcCountdown returns 60.
     */
    private class BindPayHolder {
        String cardNumber;
        String phone;
        String idNumber;
        String realName;
        PayChannelResult order;
        String smsToken;
        int state;
        long timestamp;

        public boolean isEqual(String cardNumber, String phone, String idNumber, String realName) {
            // Exact, case-sensitive comparison of all four values. The stored strings come from
            // trimmed input and are non-null.
            return this.cardNumber.equals(cardNumber) && this.phone.equals(phone) &&
                    this.idNumber.equals(idNumber) && this.realName.equals(realName);
        }
    }

    private class ChooseBindedCardHolder {
        PayChannelItem card;
        PayChannelResult order;
        String smsToken;
        int state;
        long timestamp;

        /**
         * Compares number, phone and ID number through the stored card's getters; any of them
         * returning null would throw here.
         */
        public boolean isEqual(PayChannelItem other) {
            return card.getCardNo().equals(other.getCardNo()) && card.getPhone().equals(other.getPhone()) && card.getIdNumber().equals(other.getIdNumber());
        }
    }

}
