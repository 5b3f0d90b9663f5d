/*
 * Shows a result page once a pay flow has handed over its outcome. The constructor captures the
 * status, order, channel entry, texts and order id, and start pushes one ViewController page onto
 * the manager. That page fills its layout from those captured fields. Both its Done button and the
 * back key end the host through finishActivityFromController instead of stepping back to an
 * earlier page.
 */
package com.baidu.platformsdk.pay.result;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.pay.channel.ChannelEntry;
import com.baidu.platformsdk.pay.model.AmountConverter;
import com.baidu.platformsdk.pay.model.PayOrder;
import com.baidu.platformsdk.resource.ResourceHelper;

/**
 * The result page of a payment whose outcome a channel reports later: the channel, the order, the
 * status and the channel's notice. Done (or Back) closes the container, which hands the game the
 * result the flow gave the cashier.
 */
public class PayResultFlow
{
    private final ViewControllerManager manager;
    private final PayResultStatus status;
    private final PayOrder order;
    private final ChannelEntry<?> entry;
    private final String channelTitle;
    private final String message;
    private final String orderId;

    public PayResultFlow(ViewControllerManager manager, PayResultStatus status, PayOrder order, ChannelEntry<?> entry,
            String channelTitle, String message, String orderId)
    {
        this.manager = manager;
        this.status = status;
        this.order = order;
        this.entry = entry;
        this.channelTitle = channelTitle;
        this.message = message;
        this.orderId = orderId;
    }

    public void start()
    {
        // The null argument passes the page no data, because the inner page reads everything from
        // the enclosing flow's fields.
        manager.showNext(new ResultPage(manager), null);
    }

    private class ResultPage extends ViewController
    {
        ResultPage(ViewControllerManager manager)
        {
            super(manager);
        }

        @Override
        protected View onCreateView(Activity activity)
        {
            View view = LayoutInflater.from(activity).inflate(ResourceHelper.getLayoutId(activity,
                    "bdp_paycenter_layout_pay_result"), null);
            setText(view, "bdp_paycenter_tv_result_title", channelTitle);
            // The status text is a string resource whose name ends with the enum constant's name,
            // so each PayResultStatus constant needs a matching bdp_paycenter_result_ resource.
            setText(view, "bdp_paycenter_tv_result_status", ResourceHelper.getString(activity,
                    "bdp_paycenter_result_" + status.name()));
            // The format string takes three arguments in this order: the product name, the total
            // as yuan text (cents through formatAmount, e.g. 650 gives "6.5"), and the orderId
            // passed to the constructor rather than the order's own id.
            setText(view, "bdp_paycenter_tv_result_order", String.format(ResourceHelper.getString(activity,
                    "bdp_paycenter_result_order"), order.getProductName(), AmountConverter.formatAmount(
                    order.getTotalAmount()), orderId));
            // A null or empty channel notice falls back to the entry's hint text.
            setText(view, "bdp_paycenter_tv_result_message", TextUtils.isEmpty(message) ? entry.getHintText()
                    : message);
            view.findViewById(ResourceHelper.getId(activity, "bdp_paycenter_btn_result_done")).setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            finishActivityFromController();
                        }
                    });
            return view;
        }

        /**
         * Resolves the id by its resource name and looks it up within the inflated result view,
         * not the activity.
         */
        private void setText(View view, String id, String text)
        {
            ((TextView) view.findViewById(ResourceHelper.getId(context, id))).setText(text);
        }

        @Override
        public boolean onBackPressed()
        {
            // Back acts the same as Done, and returning true reports the key as handled.
            finishActivityFromController();
            return true;
        }
    }
}
