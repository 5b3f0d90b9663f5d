/*
 * Runs a credit-card payment from amount to result. startPay either asks for an amount or, for a
 * fixed amount, goes straight to queryCardList. That call rebuilds the choose and bind dispatchers
 * with their SMS flow controllers, then asks the server for bound cards: a non-empty list opens
 * the choose screen, an empty one the bind screen. Each pay request that succeeds is stored in a
 * holder list, and the verify-store listener later fills in its token, countdown value and
 * timestamp. Paying again with matching card details resumes that SMS step instead of sending a
 * new request. Unbinding edits the shared cardList and pushes it to both dispatchers, and
 * lastResult supplies the message passed to finishPay.
 */
package com.baidu.platformsdk.pay.channel.yibao.creditcard;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.action.PaymentActions;
import com.baidu.platformsdk.analytics.TagIds;
import com.baidu.platformsdk.analytics.TagRecorder;
import com.baidu.platformsdk.pay.channel.controller.OnPayMoneyListener;
import com.baidu.platformsdk.pay.channel.controller.PayMoneyViewController;
import com.baidu.platformsdk.pay.channel.flow.PayFlowChannel;
import com.baidu.platformsdk.pay.channel.yibao.common.BankCardRemoveBindListener;
import com.baidu.platformsdk.pay.channel.yibao.common.CardLimitConfig;
import com.baidu.platformsdk.pay.channel.yibao.common.CreditBindListener;
import com.baidu.platformsdk.pay.channel.yibao.common.CardChooseListener;
import com.baidu.platformsdk.pay.channel.yibao.common.VerifyCodeStoreListener;
import com.baidu.platformsdk.pay.coder.PayChannelItem;
import com.baidu.platformsdk.pay.coder.PayChannelResult;
import com.baidu.platformsdk.pay.model.PayErrorChecker;
import com.baidu.platformsdk.pay.model.PayModelUtils;
import com.baidu.platformsdk.pay.result.PayResultStatus;
import com.baidu.platformsdk.utils.LogUtils;
import com.baidu.platformsdk.resource.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 信用卡支付流程控制器
 *
 */
public class CreditCardPayFlow extends PayFlowChannel {
    private static final String TAG = "CreditCard";

    /**
     * Bound cards from the last query, shared by reference with both dispatchers. It is set only
     * when the query returns a non-empty list, so it stays null if the first query found none.
     */
    private List<PayChannelItem> cardList;
    private PayMoneyViewController moneyController;
    private PayCreditChooseViewControllerDispatcher chooseController;
    private PayCreditBindViewControllerDispatcher bindController;

    private CreditCardFlowController bindSmsController;
    private CreditCardFlowController chooseSmsController;

    /**
     * Most recent successful pay result; finishPay passes its message, or an empty string while it
     * is null.
     */
    private PayChannelResult lastResult;

    /**
     * One holder per pay request that succeeded, so a repeat with the same card can resume SMS
     * verification. initControllers replaces both lists, so a new card query drops earlier
     * entries.
     */
    private List<BindPayHolder> bindHolders;
    private List<ChooseBindedCreditHolder> chooseHolders;

    public CreditCardPayFlow() {
        super(TAG);
    }

    @Override
    public void startPay() {
        // Created only here; both pay paths tag through its context, so startPay must run before
        // any payment.
        moneyController = new PayMoneyViewController(viewControllerManager);
        TagRecorder.onTag(moneyController.getContext(), TagIds.getTag(34));
        // A fixed amount goes straight to the card query; otherwise the user enters the amount
        // first.
        if (payOrder.isFixedAmount()) {
            showCardFlow();
        } else {
            showMoneyFlow();
        }
    }

    /**
     * 卡快捷支付
     */
    private void showCardFlow() {
        prepareFixedPay();
        queryCardList();
    }

    /**
     * 输入金额支付
     */
    private void showMoneyFlow() {
        showMoneyInput();
    }

    private void showMoneyInput() {
        moneyController.setOnPayMoneyListener(new OnPayMoneyListener() {

            @Override
            public void onPayMoney(long moneyCent) {
                // Amount and pay amount are both set to the entered value in cents, so the pay
                // amount here equals the amount.
                payOrder.setAmount(moneyCent);
                payOrder.setPayAmount(moneyCent);
                LogUtils.logWithClass(getClass(), "money cent :" + moneyCent);

                queryCardList();
            }
        });
        moneyController.setPayParams(payOrder);
        // Preset amounts and the allowed range come from the channel, not from the order.
        moneyController.setMoneyOptions(channelInfo.getAmountList(), channelInfo.getMinAmount(), channelInfo.getMaxAmount());

        viewControllerManager.showNext(moneyController, null);
    }

    /**
     * Called at the start of every card query, so each query gets new dispatchers, new SMS
     * controllers and empty holder lists.
     */
    private void initControllers() {
        chooseHolders = new ArrayList<ChooseBindedCreditHolder>();

        chooseController = new PayCreditChooseViewControllerDispatcher(viewControllerManager);
        // onRemoveAllCard pops the choose page and opens the bind page; onResumeNotBindedCard only
        // pops it.
        chooseController.setOnRemoveBindedAllCard(new PayCreditChooseViewControllerDispatcher.OnRemoveBindedAllCardListener() {

            @Override
            public void onRemoveAllCard() {
                viewControllerManager.onBackPressed();
                showBindCard();
            }

            @Override
            public void onResumeNotBindedCard() {
                viewControllerManager.onBackPressed();
            }
        });

        chooseSmsController = new CreditCardFlowController(chooseController, this);
        chooseSmsController.setVerifyCodeStoreListener(new VerifyCodeStoreListener() {

            @Override
            public void onDismissStoreInfo(PayChannelResult result, String token, int index, long currentTimeMillis) {
                // new record token info
                updateChooseHolder(result, token, index, currentTimeMillis);
            }
        });
        attachController(chooseSmsController);

        bindController = new PayCreditBindViewControllerDispatcher(viewControllerManager);
        // The channel's extra data must be a CardLimitConfig; a non-null value of any other type
        // throws ClassCastException here.
        bindController.setLimitConfig((CardLimitConfig) channelInfo.getExtraData());
        bindHolders = new ArrayList<BindPayHolder>();

        bindSmsController = new CreditCardFlowController(bindController, this);
        attachController(bindSmsController);

        // Writes the stored verify state back into the bind holder whose result matches.
        bindSmsController.setVerifyCodeStoreListener(new VerifyCodeStoreListener() {
            @Override
            public void onDismissStoreInfo(PayChannelResult result, String token, int index, long currentTimeMillis) {
                updateBindHolder(result, token, index, currentTimeMillis);
            }
        });

    }

    /**
     * Copies the order, channel, merge channel, activity parameter and extra from this flow, so
     * those fields must be set before initControllers runs.
     */
    public void attachController(CreditCardFlowController controller) {
        controller.setPayOrder(payOrder);
        controller.setChannelEntry(channelInfo);
        controller.setMergePayChannel(mergePayChannel);
        controller.setActivityParam(activityParam);
        controller.setPayExtra(payExtra);
    }

    private void queryCardList() {
        initControllers();

        PayModelUtils.logPayParams(getClass(), payOrder);

        // The loading text goes on the choose dispatcher whichever screen follows; it is hidden in
        // the callback and on start failure.
        chooseController.showLoadingText(ResourceHelper.getString(chooseController.getContext(), "bdp_paycenter_credit_query_card_info"));
        // A false return means the request never started. In the callback, code 0 with one or more
        // cards opens the choose screen, code 0 with null or no cards opens the bind screen, and
        // any other code only shows a network error.
        if (!PaymentActions.queryPayChannels(viewControllerManager.getActivity(), channelInfo, new ICallback<List<PayChannelItem>>() {
            @Override
            public void onCallback(int resultCode, String message, final List<PayChannelItem> data) {
                chooseController.hideLoading();
                if (resultCode == 0) {
                    if (data != null && data.size() > 0) {
                        CreditCardPayFlow.this.cardList = data;
                        showChooseCards();
                    } else {
                        showBindCard();
                    }
                } else {
                    PayModelUtils.showNetworkError(chooseController.getContext());
                }
            }
        })) {
            chooseController.hideLoading();
            PayModelUtils.showStartFailure(chooseController.getContext());
        }
    }

    private void showBindCard() {
        // Listeners are set again each time the bind screen is shown, replacing earlier ones.
        bindController.setOnCreditBindListener(new CreditBindListener() {

            @Override
            public void onPay(String cardNumber, String validDate, String cvv, String phone) {
                payWithNewCard(cardNumber, validDate, cvv, phone);
            }
        });
        bindController.setOnCardRemoveBindListener(new BankCardRemoveBindListener() {
            @Override
            public void onRemoveBind(PayChannelItem card) {
                removeBindCard(card);
            }
        });
        bindController.setCards(cardList);
        // A fixed amount, when present, overrides the order's total as the value passed to
        // setAmount.
        if (this.isAmountFixed()) {
            bindController.setAmount(fixedAmount);
        } else {
            bindController.setAmount(payOrder.getTotalAmount());
        }
        bindController.setFee(channelInfo.getFee());

        this.viewControllerManager.showNext(bindController, null);
    }

    private void setBindLoading() {
        bindController.showLoading();
    }

    /**
     * A new-card payment first looks for an earlier successful request with exactly the same four
     * inputs. If one exists, it resumes that SMS verification with a refreshed countdown and
     * returns without a network call.
     */
    private void payWithNewCard(final String cardNumber, final String validDate, final String cvv, final String phone) {
        TagRecorder.onTag(moneyController.getContext(), TagIds.getTag(35));
        if (bindHolders.size() > 0) {
            for (BindPayHolder holder : bindHolders) {
                if (holder.isEqual(cardNumber, validDate, cvv, phone)) {
                    int index = calcRemainingSeconds(holder.index, holder.currentTimeMillis);
                    bindSmsController.restoreVerify(holder.result, holder.token, index);
                    return;
                }
            }
        }

        bindController.showLoading();
        if (!PaymentActions.payWithCardInfo(bindController.getContext(), channelInfo, cardNumber, validDate, cvv, phone,
                mergePayChannel, payExtra, activityParam, payOrder, new ICallback<PayChannelResult>() {
                    @Override
                    public void onCallback(int resultCode, String message, PayChannelResult data) {
                        bindController.hideLoading();
                        if (resultCode == 0) {
                            setBindLoading();

                            lastResult = data;

                            final BindPayHolder holder = new BindPayHolder();
                            holder.cardNumber = cardNumber;
                            holder.validDate = validDate;
                            holder.cvv = cvv;
                            holder.phone = phone;
                            holder.result = data;
                            // The holder is stored before verification starts, and its token,
                            // index and time stay null and 0 until updateBindHolder fills them. A
                            // repeat before then gives calcRemainingSeconds an index of 0 and so
                            // 60.
                            bindHolders.add(holder);

                            // A result that needs no SMS code finishes as success at once.
                            if (holder.result.needsVerify()) {
                                bindSmsController.startVerify(holder.result);
                            } else {
                                finishPay(PayResultStatus.success, message, lastResult != null ? lastResult.getMessage() : "");
                            }

                        } else if (PayErrorChecker.isBusinessError(resultCode)) {
                            // A business error ends the flow as failed; any other non-zero code
                            // shows a network error, records tag 220 with a false result and
                            // leaves the user on the screen. The extra message comes from
                            // lastResult, which a failure does not update, so it is from an
                            // earlier success or empty.
                            finishPay(PayResultStatus.fail, message, lastResult != null ? lastResult.getMessage() : "");
                        } else {
                            PayModelUtils.showNetworkError(chooseController.getContext());
                            TagRecorder.onTag(bindController.getContext(), TagIds.getTag(220).withResult(false));
                        }
                    }
                })) {
            // The request could not start: hide the loading and show the start-failure tip.
            bindController.hideLoading();
            PayModelUtils.showStartFailure(bindController.getContext());
        } else {
            // Tag 219 with a true result marks that the request was sent, not that it succeeded.
            TagRecorder.onTag(bindController.getContext(), TagIds.getTag(219).withResult(true));
        }
    }

    /**
     * Matches by reference (==), not equals, so only the holder whose stored result is the very
     * object the SMS controller reports is updated; the first match wins.
     */
    private void updateBindHolder(PayChannelResult result, String token, int index, long currentTimeMillis) {
        if (bindHolders.size() > 0) {
            for (BindPayHolder holder : bindHolders) {
                if (holder.result == result) {
                    holder.token = token;
                    holder.index = index;
                    holder.currentTimeMillis = currentTimeMillis;
                    break;
                }
            }
        }
    }

    /**
     * Unbinds a card from the bind screen; on success the card leaves the shared list before the
     * success tip shows.
     */
    private void removeBindCard(final PayChannelItem card) {
        bindController.showLoading();
        if (!PaymentActions.unbindPayChannel(bindController.getContext(), channelInfo, card, new ICallback<Void>() {
            @Override
            public void onCallback(int resultCode, String message, Void data) {
                bindController.hideLoading();
                if (resultCode == 0) {
                    removeCardFromList(card);
                    bindController.showRemoveSuccess();
                } else {
                    bindController.showRemoveFailed();
                }
            }

        })) {
            bindController.hideLoading();
            PayModelUtils.showStartFailure(bindController.getContext());
        }
    }

    /**
     * List.remove matches by PayChannelItem.equals, and the same list object is handed to both
     * dispatchers so they stay in step.
     */
    private void removeCardFromList(PayChannelItem card) {
        cardList.remove(card);
        chooseController.setCardList(cardList);

        bindController.setCards(cardList);
    }

    private void showChooseCards() {
        chooseController.setOnCreditChooseListener(new CardChooseListener() {

            @Override
            public void onSelectOtherCard() {
                showBindCard();
            }

            @Override
            public void onPay(PayChannelItem card) {
                payWithChosenCard(card);
            }
        });
        chooseController.setOnCreditCardRemoveBindListener(new BankCardRemoveBindListener() {
            @Override
            public void onRemoveBind(final PayChannelItem card) {
                removeChooseCard(card);
            }
        });
        chooseController.setCardList(cardList);
        if (this.isAmountFixed()) {
            chooseController.setAmount(fixedAmount);
        } else {
            chooseController.setAmount(payOrder.getTotalAmount());
        }
        chooseController.setFee(channelInfo.getFee());

        this.viewControllerManager.showNext(chooseController, null);
    }

    /**
     * On success, chooseController.onCardRemoved checks the now shorter list and either refreshes
     * the page or reports that no card remains.
     */
    private void removeChooseCard(final PayChannelItem card) {
        chooseController.showLoading();
        if (!PaymentActions.unbindPayChannel(chooseController.getContext(), channelInfo, card, new ICallback<Void>() {
            @Override
            public void onCallback(int resultCode, String message, Void data) {
                chooseController.hideLoading();
                if (resultCode == 0) {
                    removeCardFromList(card);
                    chooseController.onCardRemoved();
                } else {
                    chooseController.showDisBindFailed();
                }
            }

        })) {
            chooseController.hideLoading();
            PayModelUtils.showStartFailure(bindController.getContext());
        }
    }

    /**
     * Advances the stored countdown value by the whole seconds since it was saved, capped at 60,
     * and a stored 0 gives 60. Example: index 20 saved 15,400 ms ago gives delta 15, and 15 <= 40,
     * so 35. Index 50 saved 15 s ago gives 15 > 10, so 60.
     */
    private int calcRemainingSeconds(int indexFromService, long currentTimeMillis) {
        if (indexFromService != 0) {
            int deltaSeconds = (int) ((System.currentTimeMillis() - currentTimeMillis) / 1000);
            if (deltaSeconds <= 60 - indexFromService) {
                return indexFromService + deltaSeconds;
            } else {
                return 60;
            }
        } else {
            return 60;
        }
    }

    /**
     * Same resume-or-request pattern as payWithNewCard, keyed on the chosen card's number, phone
     * and valid date rather than on typed input.
     */
    private void payWithChosenCard(final PayChannelItem card) {
        TagRecorder.onTag(moneyController.getContext(), TagIds.getTag(35));
        if (chooseHolders.size() > 0) {
            for (ChooseBindedCreditHolder holder : chooseHolders) {
                if (holder.isEqual(card)) {
                    int index = calcRemainingSeconds(holder.index, holder.currentTimeMillis);
                    chooseSmsController.restoreVerify(holder.result, holder.token, index);
                    return;
                }
            }
        }

        chooseController.showLoading();
        if (!PaymentActions.payWithChannelOrder(chooseController.getContext(), channelInfo, card, mergePayChannel,
                payExtra, activityParam, payOrder, new ICallback<PayChannelResult>() {
                    @Override
                    public void onCallback(int resultCode, String message, PayChannelResult data) {
                        chooseController.hideLoading();
                        if (resultCode == 0) {
                            lastResult = data;

                            final ChooseBindedCreditHolder holder = new ChooseBindedCreditHolder();
                            holder.card = card;
                            holder.result = data;
                            chooseHolders.add(holder);

                            if (holder.result.needsVerify()) {
                                chooseSmsController.startVerify(holder.result);
                            } else {
                                finishPay(PayResultStatus.success, message, lastResult != null ? lastResult.getMessage() : "");
                            }

                        } else if (PayErrorChecker.isBusinessError(resultCode)) {
                            finishPay(PayResultStatus.fail, message, lastResult != null ? lastResult.getMessage() : "");
                        } else {
                            PayModelUtils.showNetworkError(chooseController.getContext());
                            TagRecorder.onTag(bindController.getContext(), TagIds.getTag(220).withResult(false));
                        }
                    }
                })) {
            chooseController.hideLoading();
            PayModelUtils.showStartFailure(bindController.getContext());
        } else {
            TagRecorder.onTag(bindController.getContext(), TagIds.getTag(219).withResult(true));
        }
    }

    /**
     * Maps code 0 to success and every other code to fail, attaching lastResult's message when one
     * exists.
     */
    public void finishPay(int resultCode, String errmsg) {

        PayResultStatus status = PayResultStatus.fail;
        if (resultCode == 0) {
            status = PayResultStatus.success;
        }

        finishPay(status, errmsg, lastResult == null ? "" : lastResult.getMessage());
    }

    /**
     * Same reference match as updateBindHolder, applied to chosen-card holders.
     */
    protected void updateChooseHolder(PayChannelResult result, String token, int index, long currentTimeMillis) {
        if (chooseHolders.size() > 0) {
            for (ChooseBindedCreditHolder holder : chooseHolders) {
                if (holder.result == result) {
                    holder.token = token;
                    holder.index = index;
                    holder.currentTimeMillis = currentTimeMillis;
                    break;
                }
            }
        }
    }

    /**
     * Cached state of one new-card request: the server result, the SMS token and countdown value
     * with the time they were saved, and the four inputs that identify it.
     */
    private class BindPayHolder {
        PayChannelResult result;

        String token;
        int index;
        long currentTimeMillis;

        String cardNumber;
        String validDate;
        String cvv;
        String phone;

        public boolean isEqual(String cardNumber, String validDate, String cvv, String phone) {
            // Exact, case-sensitive match on all four inputs, compared against the values stored
            // when the request succeeded.
            return this.cardNumber.equals(cardNumber) && this.validDate.equals(validDate) && this.cvv.equals(cvv)
                    && this.phone.equals(phone);
        }
    }

    /**
     * Cached state of one chosen-card request, identified by the card it paid with.
     */
    private class ChooseBindedCreditHolder {
        PayChannelResult result;

        String token;
        int index;
        long currentTimeMillis;

        PayChannelItem card;

        public boolean isEqual(PayChannelItem other) {
            // Compares number, phone and valid date rather than object identity, so a card object
            // from a later query still matches.
            return card.getCardNo().equals(other.getCardNo())
                    && card.getPhone().equals(other.getPhone())
                    && card.getCardValidDate().equals(other.getCardValidDate());
        }
    }
}
