/*
 * Inflates a layout that holds a ListView, binds it to an adapter over the vouchers taken from the
 * dispatcher, and sets the list's height to the total of its rows so every item shows at once. The
 * adapter reads the vouchers field on each call, so updateVouchers refills that list and then
 * notifies the adapter. Each row's check box marks the voucher that getSelectedVoucher returns,
 * which defaults to the first voucher.
 */
package com.baidu.platformsdk.pay.cashier.accountamount;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.platformsdk.account.LoginDKViewController;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.pay.coder.Voucher;
import com.baidu.platformsdk.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class OtherPaymodeViewController implements View.OnClickListener{
    private View view;
    private ViewController controller;
    private Context context;

    /**
     * initView replaces this with the dispatcher's list. From then on it is only cleared and
     * refilled.
     */
    private List<Voucher> vouchers = new ArrayList<Voucher>();
    /**
     * Stays null until it is set, or until getSelectedVoucher picks the default; the adapter calls
     * that method while drawing rows.
     */
    private Voucher selectedVoucher;

    private VoucherAdapter adapter;
    private long currentTime;
    private long thresholdTime;
    private AccountAmountPayViewDispatcher dispatcher;
    private ListView listView ;

    /**
     * The controller must already provide its context, because initView reads it immediately.
     */
    public OtherPaymodeViewController(ViewController controller,AccountAmountPayViewDispatcher dispatcher) {
        super();
        this.controller = controller;
        this.dispatcher = dispatcher;
        initView();
        setListener();
    }

    private void setListener() {
    }

    private void initView() {
        context = controller.getContext();

        // 获取view
        view = LayoutInflater.from(context).inflate(
                ResourceHelper.getLayoutId(context, "bdp_controller_voucher_list"),
                null);
        listView = (ListView) view
                .findViewById(ResourceHelper.getId(context, "bdp_lv_vocher"));


        // The dispatcher's list is kept as returned, so the clear and addAll in updateVouchers act
        // on that same object.
        vouchers = dispatcher.getVoucherList();
        adapter = new VoucherAdapter();
        listView.setAdapter(adapter);
        // This has to come after setAdapter, because fitListHeight returns early when the list has
        // no adapter.
        fitListHeight(listView);
    }

    private void refreshLoginAdapter() {
        if (controller instanceof LoginDKViewController) {
            LoginDKViewController loginDKViewController = (LoginDKViewController) controller;
            loginDKViewController.refreshAdapter();
        }
    }

    public View getView(){
        if (view==null) {
            initView();
        }
        return view;
    }

    @Override
    public void onClick(View v) {
    }
    private void releaseResources() {

    }

    /**
     * The first call caches the default, and later updateVouchers calls keep that cached choice.
     */
    public Voucher getSelectedVoucher() {
        if (selectedVoucher == null) {
            selectedVoucher = findDefaultVoucher();
        }
        return selectedVoucher;
    }

    /**
     * Each non-empty path returns the voucher at index 0; currentTime only decides which path
     * reads it. Returns null when the list is null or empty.
     */
    private Voucher findDefaultVoucher() {
        if (vouchers == null || vouchers.isEmpty()) {
            return null;
        }

        if (currentTime <= 0) {
            return vouchers.get(0);
        }

        Voucher voucher = pickFirst(vouchers);
        if (voucher == null) {
            voucher = getFirstVoucher();
        }

        return voucher;
    }



    private Voucher pickFirst(List<Voucher> vouchers) {
        return vouchers.get(0);
    }

    private Voucher getFirstVoucher() {
        return vouchers.get(0);
    }

    public void setSelectedVoucher(Voucher voucher) {
        this.selectedVoucher = voucher;
    }

    /**
     * Null or empty input is ignored. The height set by fitListHeight is not recalculated here.
     */
    public void updateVouchers(List<Voucher> newVouchers){
        if(newVouchers == null || newVouchers.isEmpty()){
            return ;
        }

        vouchers.clear();
        vouchers.addAll(newVouchers);
        adapter.notifyDataSetChanged();
    }

    private class VoucherAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return vouchers.size();
        }

        @Override
        public Voucher getItem(int position) {
            return vouchers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A row is inflated only when there is no view to reuse. Its three views are found
            // once and stored in a ViewHolder tag.
            if (convertView == null) {
                if (ScreenUtils.getOrientation(context) == 1) {
                    convertView = LayoutInflater.from(context)
                            .inflate(ResourceHelper.getLayoutId(context, "bdp_paycenter_view_voucher_item_new"), null);
                } else {
                    convertView = LayoutInflater.from(context)
                            .inflate(ResourceHelper.getLayoutId(context, "bdp_paycenter_view_voucher_item_new"), null);
                }

                holder = new ViewHolder();
                holder.nameText = (TextView) convertView
                        .findViewById(ResourceHelper.getId(context, "bdp_pay_voucher_name"));
                holder.expireText = (TextView) convertView
                        .findViewById(ResourceHelper.getId(context, "bdp_pay_voucher_expire"));
                holder.checkBox = (CheckBox) convertView
                        .findViewById(ResourceHelper.getId(context, "bdp_voucher_check"));


                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Voucher voucher = vouchers.get(position);
            // Both voucher types show only the bare amount, with no format string.
            if (voucher.getType() == Voucher.VoucherType.Balance_Voucher) {
                holder.nameText.setText(String.valueOf(
                        voucher.getAmount()));
            } else {
                holder.nameText.setText(String.valueOf(
                        voucher.getAmount()));
            }
            // For vouchers without an expiry date, the expire text is cleared.
            if (!TextUtils.isEmpty(voucher.getExpireDate())) {
                holder.expireText.setText(context.getString(
                        ResourceHelper.getStringId(context, "bdp_paycenter_voucher_expire"), voucher.getExpireDate()));
            } else {
                holder.expireText.setText("");
            }


            // The test is by reference, so only the exact selected object is ticked. This call can
            // also set the default selection.
            Voucher selected = getSelectedVoucher();
            if (voucher == selected) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }


            return convertView;
        }
    }

    private class ViewHolder {
        TextView nameText;
        TextView expireText;
        CheckBox checkBox;
    }
    /**
     * measure(0, 0) passes an unspecified size on both axes, so each new row reports its natural
     * height. Example: three rows of 48 px with a 2 px divider give 144 + 2 × 2 = 148 px. With no
     * items the height is 0, and max keeps the divider count from going negative.
     */
    public  void fitListHeight(ListView listview) {
        ListAdapter adapter = listview.getAdapter();
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        int listHeight = 0;
        for (int i = 0; i < count; i ++) {
            // Passing null creates a fresh row for each item instead of reusing one. Each call
            // also runs getSelectedVoucher, which may set the default selection.
            View view = adapter.getView(i, null, listview);
            view.measure(0 ,0);
            listHeight += view.getMeasuredHeight();
        }

        // Assumes the list already has layout params, which it has as a child in the inflated
        // layout.
        ViewGroup.LayoutParams layoutParams = listview.getLayoutParams();
        layoutParams.height = listHeight + listview.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        listview.setLayoutParams(layoutParams);
    }
}
