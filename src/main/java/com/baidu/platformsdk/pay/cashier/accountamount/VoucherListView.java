/*
 * Shows vouchers in a popup tied to an anchor view and writes the selected voucher's amount and
 * expiry into two bound text views. The constructor builds the ListView and its adapter, while the
 * PopupWindow is made on the first showPopup, once bindViews has given an anchor. setVouchers
 * loads the first items and sets thresholdTime; updateVouchers swaps the items and shows the
 * popup. Clicking a row updates the selection and labels and then dismisses the popup. The dismiss
 * callback sends the selection to the listener, whatever closed the popup.
 */
package com.baidu.platformsdk.pay.cashier.accountamount;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.pay.coder.Voucher;
import com.baidu.platformsdk.pay.model.AmountConverter;
import com.baidu.platformsdk.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class VoucherListView {
    /**
     * Only ever cleared and refilled, never reassigned, so the adapter and selectItem always see
     * the same list.
     */
    private List<Voucher> vouchers = new ArrayList<Voucher>();
    private TextView amountText;
    private TextView expireText;
    private View anchorView;

    /**
     * Null until setSelectedVoucher, a row click or getSelectedVoucher fills it.
     */
    private Voucher selectedVoucher;
    private VoucherAdapter adapter;
    private Context context;
    /**
     * Fixed at construction; setVouchers compares it with the first voucher's converted amount.
     */
    private long currentTime;
    private ListView listView;
    private PopupWindow popupWindow;
    /**
     * Makes sure the popup is built only once, on the first showPopup.
     */
    private boolean inited;

    private OnVoucherModelListener listener;
    private long thresholdTime;

    public VoucherListView(Context context, long currentTime) {
        this.context = context;
        this.currentTime = currentTime;

        initListView();
    }

    /**
     * selectedVoucher must be set before this call, because updateLabels uses the field without
     * falling back to the default. An existing popup is moved to the new anchor and resized to its
     * width.
     */
    public void bindViews(View anchorView, TextView amountTextView, TextView expireTextView) {
        this.anchorView = anchorView;
        amountText = amountTextView;
        expireText = expireTextView;

        updateLabels();

        if (popupWindow != null) {
            popupWindow.update(anchorView, anchorView.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Null or empty input changes nothing. The items are copied into the held list, but the
     * adapter is not notified.
     */
    public void setVouchers(List<Voucher> vouchers, long thresholdTime) {
        if (vouchers == null || vouchers.isEmpty()) {
            return;
        }

        this.vouchers.clear();
        this.vouchers.addAll(vouchers);

        // Example: with currentTime 200, a first voucher whose amount converts to 200 sets
        // thresholdTime to 200, while one that converts to 50 takes the thresholdTime argument.
        if (AmountConverter.toLong(getFirstVoucher().getAmount()) >= currentTime) {
            this.thresholdTime = currentTime;
        } else {
            this.thresholdTime = thresholdTime;
        }
    }

    /**
     * Does nothing while the held list is empty, so setVouchers must supply items first, and null
     * or empty input is ignored. The anchor must be bound, because showPopup reads its width.
     */
    public void updateVouchers(List<Voucher> newVouchers) {
        if (null == vouchers || vouchers.isEmpty() || null == newVouchers || newVouchers.isEmpty()) {
            return;
        }

        vouchers.clear();
        vouchers.addAll(newVouchers);
        // The adapter is notified first so the popup opens on the new items. selectItem then
        // scrolls to the held selection, matched by equals.
        adapter.notifyDataSetChanged();
        showPopup();
        selectItem(selectedVoucher);
    }

    public boolean isPopupShowing() {
        if (popupWindow != null) {
            return popupWindow.isShowing();
        }

        return false;
    }

    /**
     * Does nothing unless the popup is showing. The resize runs 300 ms later on the anchor's
     * queue, so it reads the anchor's width at that time.
     */
    public void updatePopupWindow(final View anchorView) {
        if (null != popupWindow && popupWindow.isShowing()) {
            anchorView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    popupWindow.update(anchorView, anchorView.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }, 300);
        }
    }

    /**
     * Needs showPopup to have built the popup. The dismiss callback then notifies the listener.
     */
    public void dismissPopup() {
        popupWindow.dismiss();
    }

    /**
     * The default is cached on the first call and is not reset when setVouchers or updateVouchers
     * replaces the items.
     */
    public Voucher getSelectedVoucher() {
        if (selectedVoucher == null) {
            selectedVoucher = findDefaultVoucher();
        }

        return selectedVoucher;
    }

    /**
     * Returns null for no items; otherwise every path returns the voucher at index 0, whatever the
     * value of thresholdTime.
     */
    private Voucher findDefaultVoucher() {
        if (vouchers == null || vouchers.isEmpty()) {
            return null;
        }

        if (thresholdTime <= 0) {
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

    /**
     * Neither the labels nor the ticks are refreshed here; the ticks change on the next adapter
     * redraw.
     */
    public void setSelectedVoucher(Voucher voucher) {
        this.selectedVoucher = voucher;
    }

    /**
     * Scrolls to the first voucher but leaves selectedVoucher unchanged.
     */
    public void selectDefault() {
        selectItem(getFirstVoucher());
    }

    private void selectItem(Voucher voucher) {
        int index = vouchers.indexOf(voucher);
        listView.setSelection(index);
    }

    private void showPopup() {
        if (!inited) {
            // Width is fixed from the anchor at creation and later changed only by bindViews or
            // updatePopupWindow.
            popupWindow = new PopupWindow(listView, anchorView.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(context.getResources()
                    .getDrawable(ResourceHelper.getDrawableId(context, "bdp_bg_gray_f5f5f5")));
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (listener != null) {
                        // Called for item clicks, outside taps and dismissPopup alike, so the
                        // listener may get an unchanged selection.
                        listener.onSelected(selectedVoucher);
                    }
                }
            });

            inited = true;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Android 7.0以下有相对于anchorView显示的
            int yOff = -ScreenUtils.dp2px(context, 56);
            // The 56 dp negative offset raises the drop-down from its default place under the
            // anchor.
            popupWindow.showAsDropDown(anchorView, 0, yOff);
        } else {
            // 7.0及以上没有相对于anchorView显示，需要计算坐标
            int[] location = new int[2];
            anchorView.getLocationOnScreen(location);

            // Uses the anchor's screen position as the popup's top-left corner.
            popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, location[0], location[1]);
        }
    }

    private void initListView() {
        listView = new ListView(context);
        // 横屏设置列表项间距
        if (ScreenUtils.getOrientation(context) != 0) {
            listView.setDividerHeight(ScreenUtils.dp2px(context, 3));
            listView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            listView.setDivider(context.getResources()
                    .getDrawable(ResourceHelper.getDrawableId(context, "bdp_paycenter_view_dotted_line2")));
        } else {
            listView.setDivider(context.getResources()
                    .getDrawable(ResourceHelper.getDrawableId(context, "bdp_horizontal_line")));
        }

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                if (vouchers == null || vouchers.isEmpty()) {
                    return;
                }

                // Set before updateLabels and dismiss, so both the labels and the dismiss callback
                // use the clicked voucher.
                selectedVoucher = vouchers.get(pos);

                updateLabels();

                popupWindow.dismiss();
            }
        });

        adapter = new VoucherAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * The string resource depends on the voucher type, and the amount is formatted into it. The
     * formatted expiry is only written when the date is not empty. Requires both the selection and
     * the text views from bindViews.
     */
    private void updateLabels() {
        String amount = null;

        if (selectedVoucher.getType() == Voucher.VoucherType.Balance_Voucher) {
            amount = context.getString(ResourceHelper.getStringId(context, "bdp_paycenter_use_balance_voucher"),
                    selectedVoucher.getAmount());
        } else {
            amount = context.getString(ResourceHelper.getStringId(context, "bdp_paycenter_use_voucher"),
                    selectedVoucher.getAmount());
        }

        String expire = context.getString(ResourceHelper.getStringId(context, "bdp_paycenter_voucher_expire"),
                selectedVoucher.getExpireDate());
        // Without an expiry date, expireText is cleared.
        if (!TextUtils.isEmpty(selectedVoucher.getExpireDate())) {
            amountText.setText(amount);
            expireText.setText(expire);
        } else {
            amountText.setText(amount);
            expireText.setText("");
        }
    }

    public void setOnVoucherModelListener(OnVoucherModelListener listener) {
        this.listener = listener;
    }

    public interface OnVoucherModelListener {
        public void onSelected(Voucher voucher);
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

            // The layout is chosen by orientation only when a new row is inflated; reused rows
            // keep their layout and get their views from the tag.
            if (convertView == null) {
                if (ScreenUtils.getOrientation(context) == 1) {
                    convertView = LayoutInflater.from(context)
                            .inflate(ResourceHelper.getLayoutId(context, "bdp_paycenter_view_voucher_item_lands"), null);
                } else {
                    convertView = LayoutInflater.from(context)
                            .inflate(ResourceHelper.getLayoutId(context, "bdp_paycenter_view_voucher_item"), null);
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
            if (voucher.getType() == Voucher.VoucherType.Balance_Voucher) {
                holder.nameText.setText(context.getString(
                        ResourceHelper.getStringId(context, "bdp_paycenter_use_balance_voucher"),
                        voucher.getAmount()));
            } else {
                holder.nameText.setText(context.getString(
                        ResourceHelper.getStringId(context, "bdp_paycenter_use_voucher"), voucher.getAmount()));
            }
            // For vouchers without an expiry date, the expire text is cleared.
            if (!TextUtils.isEmpty(voucher.getExpireDate())) {
                holder.expireText.setText(context.getString(
                        ResourceHelper.getStringId(context, "bdp_paycenter_voucher_expire"), voucher.getExpireDate()));
            } else {
                holder.expireText.setText("");
            }

            // May set the default as a side effect. The tick uses reference equality, so only the
            // exact selected instance shows as checked.
            Voucher selected = getSelectedVoucher();

            if (voucher == selected) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            return convertView;
        }
    }

    /**
     * Keeps the three views of a row so reused rows avoid calling findViewById again.
     */
    private class ViewHolder {
        TextView nameText;
        TextView expireText;
        CheckBox checkBox;
    }
}
