/*
 * Base for a card channel's bound-card page. It shows the amount, with the fee added when the fee
 * is positive, one full-width button per bound card that pays with that card, and buttons for
 * another card, the card manager and the supported banks. Subclasses supply the data and the
 * actions. The managing flag records whether the last action opened the manager. When the refresh
 * operation arrives, the shown page redraws the list and reopens the manager only when that flag
 * is set, and a page not in view only redraws the list. Both layout getters return one id, so
 * setLayoutId must come before the view is built.
 */
package com.baidu.platformsdk.pay.channel.yibao;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.pay.coder.PayChannelItem;
import com.baidu.platformsdk.pay.controller.PayBaseController;
import com.baidu.platformsdk.pay.controller.PayBaseViewController;
import com.baidu.platformsdk.pay.model.AmountConverter;
import com.baidu.platformsdk.resource.ResourceHelper;

import java.util.List;

/**
 * The bound cards of a card channel for one orientation: pay with one of them, use another card,
 * manage the cards or see the supported banks. The subclass hands these to its page.
 */
public abstract class BoundCardsViewController extends PayBaseViewController
{
    /**
     * A string resource name, resolved when the title is set in bindListeners.
     */
    private final String titleName;
    /**
     * Compared with each operation the page passes in; only this code redraws the card list.
     */
    private final int refreshOperation;
    /**
     * Passed unchanged to showSupportBanks when the supported-banks button is clicked.
     */
    private int orientation;
    private int layoutId;
    /**
     * Set in bindInputViews, and showCards relies on it being set there first.
     */
    private LinearLayout cardsLayout;
    /** The card manager was open when the list last changed. */
    private boolean managing;

    /**
     * @param titleName the title's string resource
     * @param refreshOperation the page's operation code after the card list changed
     */
    protected BoundCardsViewController(ViewControllerManager manager, PayBaseController page, String titleName,
            int refreshOperation)
    {
        super(manager, page);
        this.titleName = titleName;
        this.refreshOperation = refreshOperation;
    }

    /**
     * @param orientation SupportBankDialog's orientation for this screen
     */
    public void setOrientation(int orientation)
    {
        this.orientation = orientation;
    }

    public void setLayoutId(int layoutId)
    {
        this.layoutId = layoutId;
    }

    protected abstract String getAmountText();

    protected abstract long getFee();

    protected abstract List<PayChannelItem> getCards();

    protected abstract void payWithCard(PayChannelItem card);

    protected abstract void selectOtherCard();

    protected abstract void showCardManage();

    protected abstract void showSupportBanks(int orientation);

    protected void setManaging(boolean managing)
    {
        this.managing = managing;
    }

    protected boolean isManaging()
    {
        return managing;
    }

    /**
     * Both orientations use the same layout id.
     */
    @Override
    protected int getLandscapeLayoutId()
    {
        return layoutId;
    }

    @Override
    protected int getPortraitLayoutId()
    {
        return layoutId;
    }

    @Override
    protected boolean shouldShowTitle()
    {
        return true;
    }

    @Override
    protected void bindAccountViews(ViewGroup parent, LinearLayout accountLayout)
    {
        String amount = getAmountText();
        // Only a fee above 0 adds the fee format; a fee of 0 shows the amount text alone. Either
        // way the result is wrapped in the credit_pay_money format.
        if (getFee() > 0)
        {
            amount = String.format(ResourceHelper.getString(context, "bdp_paycenter_amount_with_fee"), amount,
                    AmountConverter.formatAmount(getFee()));
        }
        ((TextView) parent.findViewById(ResourceHelper.getId(context, "bdp_paycenter_tv_card_amount"))).setText(
                String.format(ResourceHelper.getString(context, "bdp_paycenter_credit_pay_money"), amount));
    }

    @Override
    protected void bindInputViews(ViewGroup parent)
    {
        cardsLayout = (LinearLayout) parent.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_layout_cards"));
        showCards();
    }

    private void showCards()
    {
        // Cleared first so that a refresh rebuilds the list instead of adding a second copy of
        // every card.
        cardsLayout.removeAllViews();
        for (final PayChannelItem card : getCards())
        {
            Button button = new Button(context);
            button.setText(String.format(ResourceHelper.getString(context, "bdp_paycenter_card_item"),
                    card.getBankName(), card.getCardNo()));
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    doMoreClickLimit(v);
                    // Paying clears the flag so that a later refresh does not reopen the card
                    // manager.
                    setManaging(false);
                    payWithCard(card);
                }
            });
            cardsLayout.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void bindListeners()
    {
        setTitle(ResourceHelper.getString(context, titleName));
        mRootView.findViewById(ResourceHelper.getId(context, "bdp_paycenter_btn_other_card")).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Same as paying: choosing another card stops a refresh from reopening the
                        // manager.
                        setManaging(false);
                        selectOtherCard();
                    }
                });
        mRootView.findViewById(ResourceHelper.getId(context, "bdp_paycenter_btn_card_manage")).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Set before the manager opens, so the refresh that follows a change to
                        // the list shows the manager again.
                        setManaging(true);
                        showCardManage();
                    }
                });
        mRootView.findViewById(ResourceHelper.getId(context, "btn_support_bank")).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showSupportBanks(orientation);
                    }
                });
    }

    @Override
    protected void onPostCreate()
    {
    }

    /**
     * The list changed: show it again, and the card manager again while the user was managing the
     * cards.
     */
    @Override
    protected void onPartOperation(int operation)
    {
        // The base handling runs first. Then, for example, the refresh code with managing true
        // redraws the buttons and opens the manager again, while with managing false only the
        // buttons change.
        super.onPartOperation(operation);
        if (operation == refreshOperation)
        {
            showCards();
            if (isManaging())
            {
                showCardManage();
            }
        }
    }

    @Override
    protected void onPartOperationUnCurrShowViewCtrl(int operation)
    {
        // While the page is not in view, only the list is redrawn. The manager is not opened here,
        // and the managing flag stays as it was for the next refresh.
        super.onPartOperationUnCurrShowViewCtrl(operation);
        if (operation == refreshOperation)
        {
            showCards();
        }
    }
}
