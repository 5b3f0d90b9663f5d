/*
 * Builds one orientation's cashier screen from the data PaymodeViewControllerDispatcher holds. It
 * shows the product name and, for a fixed price, the formatted total, plus the account part, one
 * button per pay channel and an announcements view. The dispatcher's AccountAmountPayView is a
 * single view shared by the landscape and portrait screens. This screen therefore moves that view
 * out of its old parent into its own layout, and saves and restores its state around a rotation.
 * Channel buttons hand the chosen channel to the dispatcher's AccountAmountPayDispatcher.
 */
package com.baidu.platformsdk.pay.cashier;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.pay.cashier.accountamount.AccountAmountPayView;
import com.baidu.platformsdk.pay.cashier.activity.ActivityNoticesView;
import com.baidu.platformsdk.pay.channel.PayChannel;
import com.baidu.platformsdk.pay.channel.PayChannelList;
import com.baidu.platformsdk.pay.coder.Kudian;
import com.baidu.platformsdk.pay.coder.Voucher;
import com.baidu.platformsdk.pay.controller.PayBaseViewController;
import com.baidu.platformsdk.pay.model.AmountConverter;
import com.baidu.platformsdk.pay.model.PayOrder;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.utils.ClickUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The cashier's screen: the order, the account part (balance, vouchers, Kudian), the pay channels
 * (the one used last time first) and the announcements.
 */
public class PaymodeViewController extends PayBaseViewController
{
    /**
     * Goes back to the cashier with the voucher or Kudian the user picked in a list.
     */
    public interface OnChangeViewListener
    {
        void gotoCashierView(Voucher voucher, Kudian kudian);
    }

    /**
     * This is the same object passed to the base class, kept with its own type so the screen can
     * read the order, the channels and the shared account view.
     */
    private final PaymodeViewControllerDispatcher dispatcher;
    /**
     * Set in bindInputViews and reused by attachAccountAmountView after a rotation, so it must be
     * bound before onEnterNewScreenOrientation attaches the view again.
     */
    private LinearLayout accountAmountLayout;

    public PaymodeViewController(ViewControllerManager manager, PaymodeViewControllerDispatcher dispatcher)
    {
        super(manager, dispatcher);
        this.dispatcher = dispatcher;
        setTipsLayoutId(ResourceHelper.getLayoutId(context, "bdp_paycenter_layout_paymode_order"));
        setContentLayoutId(ResourceHelper.getLayoutId(context, "bdp_paycenter_paycontent_paymode"));
    }

    @Override
    protected boolean shouldShowTitle()
    {
        return true;
    }

    @Override
    protected void bindAccountViews(ViewGroup parent, LinearLayout accountLayout)
    {
        PayOrder order = dispatcher.getOrderInfo();
        ((TextView) parent.findViewById(ResourceHelper.getId(context, "bdp_paycenter_tv_product_name")))
                .setText(order.getProductName());
        TextView amountView = (TextView) parent.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_tv_order_amount"));
        // For an order without a fixed price the user types the amount, so there is no total to
        // show and the line is hidden.
        if (order.isFixedAmount())
        {
            // The resource string carries a format placeholder that receives the total as
            // formatted by AmountConverter.formatAmount.
            amountView.setText(String.format(ResourceHelper.getString(context, "bdp_paycenter_order_amount"),
                    AmountConverter.formatAmount(order.getTotalAmount())));
        }
        else
        {
            amountView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void bindInputViews(ViewGroup parent)
    {
        accountAmountLayout = (LinearLayout) parent.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_layout_account_amount"));
        attachAccountAmountView();

        LinearLayout channelLayout = (LinearLayout) parent.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_layout_channels"));
        // Buttons follow the order of getChannels, so the channel used last time, when there is
        // one, is the top button.
        for (final PayChannel channel : getChannels())
        {
            Button button = new Button(context);
            String name = channel.getName();
            // A channel named Card with offer text "save 1" gets the label "Card (save 1)". An
            // empty or null offer leaves the plain name.
            if (!TextUtils.isEmpty(channel.getSpecialOfferDesc()))
            {
                name = name + " (" + channel.getSpecialOfferDesc() + ")";
            }
            button.setText(name);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Taps that ClickUtils.canClick rejects do nothing. Accepted taps pass this
                    // loop's channel, which is final so each listener keeps its own.
                    if (ClickUtils.canClick())
                    {
                        dispatcher.getAccountAmountDispatcher().payWithChannel(channel);
                    }
                }
            });
            channelLayout.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // With no channels at all, the channel heading would sit over an empty list, so it is
        // hidden.
        if (channelLayout.getChildCount() == 0)
        {
            parent.findViewById(ResourceHelper.getId(context, "bdp_paycenter_tv_channel_title")).setVisibility(
                    View.GONE);
        }

        // A new notices view is made for each screen and filled by refresh after it has been
        // attached to its layout.
        ActivityNoticesView notices = new ActivityNoticesView(context);
        ((LinearLayout) parent.findViewById(ResourceHelper.getId(context, "bdp_paycenter_layout_notices")))
                .addView(notices);
        notices.refresh();
    }

    /**
     * The channels to show: the one used last time first.
     */
    private List<PayChannel> getChannels()
    {
        PayChannelList list = dispatcher.getPayModeInfo();
        List<PayChannel> channels = new ArrayList<PayChannel>();
        // Either part may be null: the local channel when none was used last time, and the list
        // when the server sent none. A missing part is skipped, so the result can be empty.
        if (list.getLocalChannel() != null)
        {
            channels.add(list.getLocalChannel());
        }
        if (list.getChannels() != null)
        {
            channels.addAll(list.getChannels());
        }
        return channels;
    }

    /**
     * Moves the cashier's account part into this screen.
     */
    private void attachAccountAmountView()
    {
        AccountAmountPayView payView = dispatcher.getAccountAmountPayView();
        // The dispatcher returns null when the account has nothing to pay with or no bean channel
        // exists, and then the whole account area is hidden.
        if (payView == null)
        {
            accountAmountLayout.setVisibility(View.GONE);
            return;
        }
        // A view can have only one parent. After a rotation the shared view still sits in the
        // other orientation's screen, and addView would throw IllegalStateException unless it is
        // removed first.
        if (payView.getParent() != null)
        {
            ((ViewGroup) payView.getParent()).removeView(payView);
        }
        accountAmountLayout.addView(payView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void bindListeners()
    {
        setTitle(ResourceHelper.getString(context, "bdp_paycenter_title_cashier"));
    }

    @Override
    protected void onPostCreate()
    {
    }

    @Override
    protected void onExitOldScreenOrientation()
    {
        super.onExitOldScreenOrientation();
        // State is saved while the view still sits in the old screen, so what the user entered
        // there survives the move.
        AccountAmountPayView payView = dispatcher.getAccountAmountPayView();
        if (payView != null)
        {
            payView.savePayState();
        }
    }

    @Override
    protected void onEnterNewScreenOrientation()
    {
        super.onEnterNewScreenOrientation();
        AccountAmountPayView payView = dispatcher.getAccountAmountPayView();
        if (payView != null)
        {
            // The view is reattached first so its state is restored where it will now be shown.
            attachAccountAmountView();
            payView.restorePayState();
        }
    }
}
