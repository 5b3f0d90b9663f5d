/*
 * Shows the first page of the user's consumption orders as text rows inside a view built by a
 * controller manager. onCreateView inflates the layout and wires the close button. onResume sends
 * one query on the first show only, with a loading indicator. The callback either fills rows
 * through showOrders or shows a toast and the empty text. A query that is not sent hides the
 * indicator and shows the empty text at once.
 */
package com.bridetra.platform.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.UICallback;
import com.baidu.platformsdk.action.PaymentActions;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.pay.coder.ConsumeOrder;
import com.baidu.platformsdk.pay.coder.ConsumeOrderPage;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.utils.ToastUtils;

/**
 * The personal centre's recharge history: the logged-in user's latest orders, as the server lists them.
 */
public class RechargeHistoryViewController extends ViewController {
    /**
     * The size of the single page requested; later pages are not fetched by this class.
     */
    private static final int PAGE_SIZE = 20;

    private LinearLayout mList;
    private TextView mEmpty;

    public RechargeHistoryViewController(ViewControllerManager manager) {
        super(manager);
    }

    @Override
    protected View onCreateView(Activity activity) {
        View view = LayoutInflater.from(activity).inflate(
                ResourceHelper.getLayoutId(activity, "dk_recharge_history"), null);
        mList = (LinearLayout) view.findViewById(ResourceHelper.getId(activity, "dk_recharge_history_list"));
        mEmpty = (TextView) view.findViewById(ResourceHelper.getId(activity, "dk_recharge_history_empty"));
        view.findViewById(ResourceHelper.getId(activity, "dk_recharge_history_close")).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishActivityFromController();
                    }
                });
        return view;
    }

    @Override
    protected void onResume(boolean firstShow, Bundle bundle) {
        // Later resumes keep the rows already built, so coming back to this controller neither
        // queries again nor duplicates rows.
        if (!firstShow) {
            return;
        }
        loadStatusShow((String) null);
        // The return value tells whether the request went out; when it is false the code below
        // handles the failure itself.
        boolean sent = PaymentActions.queryConsumeOrders(context, "0", "0", 0, PAGE_SIZE,
                UICallback.wrap(new ICallback<ConsumeOrderPage>() {
                    @Override
                    public void onCallback(int resultCode, String resultDesc, ConsumeOrderPage page) {
                        // The indicator is hidden before the result is checked, so it goes away on
                        // both success and failure.
                        loadStatusHide();
                        // A non-zero code or a missing page counts as failure: the server's
                        // description is toasted and the empty text shown, and the list is left
                        // untouched.
                        if (resultCode != 0 || page == null) {
                            ToastUtils.showToast(context, resultDesc);
                            mEmpty.setVisibility(View.VISIBLE);
                            return;
                        }
                        showOrders(page);
                    }
                }));
        // Without this branch a request that was never sent would leave the loading indicator
        // showing.
        if (!sent) {
            loadStatusHide();
            mEmpty.setVisibility(View.VISIBLE);
        }
    }

    private void showOrders(ConsumeOrderPage page) {
        // Each order becomes a two-line row: name, amount and 元, then start time and state text.
        // For example, item "Gems" with amount 6 gives "Gems  6元" on the first line.
        for (ConsumeOrder order : page.getOrders()) {
            TextView row = (TextView) LayoutInflater.from(context).inflate(
                    ResourceHelper.getLayoutId(context, "dk_recharge_history_item"), mList, false);
            row.setText(order.getItemName() + "  " + order.getAmount() + "元\n" + order.getStartDateTime() + "  "
                    + order.getStateMsg());
            mList.addView(row);
        }
        // A successful page with no orders still shows the empty text.
        mEmpty.setVisibility(mList.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
