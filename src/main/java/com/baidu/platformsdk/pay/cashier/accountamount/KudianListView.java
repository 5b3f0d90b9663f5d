/*
 * Shows a list of Kudian items in a popup tied to an anchor view, and copies the chosen item's
 * amount and expiry into two bound text views. The constructor builds the ListView and its adapter
 * at once. The PopupWindow is made later, on the first showPopup, which needs the anchor given to
 * bindViews. Items arrive through setKudians and then updateKudians, which also shows the popup;
 * both fill the one kudians list that the adapter reads. A row click sets the selection, refreshes
 * the labels and dismisses the popup, and each dismissal reports the current selection to the
 * listener.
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
import com.baidu.platformsdk.pay.coder.Kudian;
import com.baidu.platformsdk.pay.model.AmountConverter;
import com.baidu.platformsdk.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class KudianListView {
    /**
     * This list object is never replaced, only cleared and refilled, so the adapter always reads
     * the current items.
     */
    private List<Kudian> kudians = new ArrayList<Kudian>();
    private TextView amountText;
    private TextView expireText;
    private View anchorView;

    /**
     * Stays null until setSelectedKudian, a row click or the first getSelectedKudian call sets it.
     */
    private Kudian selectedKudian;
    private KudianAdapter adapter;
    private Context context;
    private long currentTime;
    private ListView lv;
    private PopupWindow popupWindow;
    /**
     * Becomes true once showPopup has built the popup, so later calls only show it again.
     */
    private boolean inited;

    private OnKudianModelListener listener;
    private long thresholdTime;

    public KudianListView(Context context,  long currentTime) {
        this.context = context;
        this.currentTime = currentTime;

        initListView();
    }

    /**
     * A selection must already exist, because updateLabels reads selectedKudian directly and does
     * not fall back to the default. If the popup has already been built, it is moved to the new
     * anchor and given that anchor's width.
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
     * Null or empty input leaves the held items and thresholdTime as they were. The adapter is not
     * notified here.
     */
    public void setKudians(List<Kudian> kudians, long thresholdTime) {
        if (kudians == null || kudians.isEmpty()) {
            return;
        }

        this.kudians.clear();
        this.kudians.addAll(kudians);

        // Example: with currentTime 100, a first item whose amount converts to 150 sets
        // thresholdTime to 100, while one that converts to 80 keeps the thresholdTime passed in.
        if (AmountConverter.toLong(getFirstKudian().getAmount()) >= currentTime) {
            this.thresholdTime = currentTime;
        } else {
            this.thresholdTime = thresholdTime;
        }
    }

    /**
     * Replaces the items, shows the popup and scrolls to the current selection. It does nothing
     * while the held list is empty, so setKudians must have supplied items first, and null or empty
     * input is ignored. bindViews must have run, because showPopup reads the anchor's width.
     */
    public void updateKudians(List<Kudian> newKudians) {
        if(kudians == null || kudians.isEmpty() || newKudians == null || newKudians.isEmpty()){
            return ;
        }

        kudians.clear();
        kudians.addAll(newKudians);
        // The adapter is notified before the popup is shown, so the list is rebuilt from the new
        // items.
        adapter.notifyDataSetChanged();
        showPopup();

        selectItem(selectedKudian);
    }

    public boolean isPopupShowing() {
        if (popupWindow != null) {
            return popupWindow.isShowing();
        }

        return false;
    }

    /**
     * Acts only while the popup is showing. The update runs 300 ms later from the anchor's message
     * queue, so it uses the anchor's width at that later moment.
     */
    public void updatePopupWindow(final View anchorView) {
        if (popupWindow != null && popupWindow.isShowing()) {
            anchorView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    popupWindow.update(anchorView, anchorView.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }, 300);
        }
    }

    /**
     * showPopup must have run first, since the popup is only created there. Dismissing also runs
     * the listener through the dismiss callback.
     */
    public void dismissPopup() {
        popupWindow.dismiss();
    }

    /**
     * The first call caches the default, so replacing the items later keeps that choice until
     * setSelectedKudian or a row click changes it.
     */
    public Kudian getSelectedKudian() {
        if (selectedKudian == null) {
            selectedKudian = findDefaultKudian();
        }

        return selectedKudian;
    }

    /**
     * Each non-empty path returns the item at index 0, and thresholdTime only decides which path
     * reads it. Returns null when no items are held.
     */
    private Kudian findDefaultKudian() {
        if (kudians == null || kudians.isEmpty()) {
            return null;
        }

        if (thresholdTime <= 0) {
            return kudians.get(0);
        }

        Kudian kudian = pickFirst(kudians);
        if (kudian == null) {
            kudian = getFirstKudian();
        }

        return kudian;
    }

    private Kudian pickFirst(List<Kudian> kudians) {
        return kudians.get(0);
    }

    private Kudian getFirstKudian() {
        return kudians.get(0);
    }

    public void setSelectedKudian(Kudian kudian) {
        this.selectedKudian = kudian;
    }

    public void selectDefault() {
        selectItem(getFirstKudian());
    }

    /**
     * indexOf matches items by equals, and its result goes straight to setSelection.
     */
    private void selectItem(Kudian kudian) {
        int index = kudians.indexOf(kudian);
        lv.setSelection(index);
    }

    /**
     * The popup's width comes from the anchor when it is created. With the focusable and
     * outside-touch settings, a tap outside closes it just as a row click does.
     */
    private void showPopup() {
        if (!inited) {
            popupWindow = new PopupWindow(lv, anchorView.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(context.getResources()
                    .getDrawable(ResourceHelper.getDrawableId(context, "bdp_bg_gray_f5f5f5")));
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (listener != null) {
                        // Runs on every dismissal, including outside taps and dismissPopup, and
                        // passes whatever is selected at that time.
                        listener.onSelected(selectedKudian);
                    }
                }
            });

            inited = true;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Android 7.0以下有相对于anchorView显示的
            int yOff = -ScreenUtils.dp2px(context, 56);
            // The negative offset lifts the drop-down 56 dp above its usual place just below the
            // anchor.
            popupWindow.showAsDropDown(anchorView, 0, yOff);
        } else {
            // 7.0及以上没有相对于anchorView显示，需要计算坐标
            int[] location = new int[2];
            anchorView.getLocationOnScreen(location);

            // Puts the popup's top-left corner at the anchor's top-left position on screen.
            popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, location[0], location[1]);
        }
    }

    private void initListView() {
        lv = new ListView(context);
        // 横屏设置列表项间距
        if (ScreenUtils.getOrientation(context) != 0) {
            lv.setDividerHeight(ScreenUtils.dp2px(context, 3));
            lv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            lv.setDivider(context.getResources()
                    .getDrawable(ResourceHelper.getDrawableId(context, "bdp_paycenter_view_dotted_line2")));
        } else {
            lv.setDivider(context.getResources()
                    .getDrawable(ResourceHelper.getDrawableId(context, "bdp_horizontal_line")));
        }

        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                if (kudians == null || kudians.isEmpty()) {
                    return;
                }

                // The selection and labels are set before dismiss, so the dismiss callback gives
                // the listener the clicked item.
                selectedKudian = kudians.get(pos);

                updateLabels();

                popupWindow.dismiss();
            }
        });

        adapter = new KudianAdapter();
        lv.setAdapter(adapter);
    }

    /**
     * Chooses the balance string or the plain string by item type and formats the amount into it.
     * The expiry string is always formatted but is only used when the date is not empty.
     */
    private void updateLabels() {
        String amount = null;

        if (selectedKudian.getType() == Kudian.KudianType.Balance_Kudian) {
            amount = context.getString(ResourceHelper.getStringId(context, "bdp_paycenter_use_balance_kudian"),
                    selectedKudian.getAmount());
        } else {
            amount = context.getString(ResourceHelper.getStringId(context, "bdp_paycenter_use_kudian"),
                    selectedKudian.getAmount());
        }

        String expire = context.getString(ResourceHelper.getStringId(context, "bdp_paycenter_voucher_expire"),
                selectedKudian.getExpireDate());
        // Without an expiry date, expireText is cleared.
        if (!TextUtils.isEmpty(selectedKudian.getExpireDate())) {
            amountText.setText(amount);
            expireText.setText(expire);
        } else {
            amountText.setText(amount);
            expireText.setText("");
        }
    }

    public void setOnKudianModelListener(OnKudianModelListener listener) {
        this.listener = listener;
    }

    public interface OnKudianModelListener {
        public void onSelected(Kudian kudian);
    }

    private class KudianAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return kudians.size();
        }

        @Override
        public Kudian getItem(int position) {
            return kudians.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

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

            Kudian kudian = kudians.get(position);
            if (kudian.getType() == Kudian.KudianType.Balance_Kudian) {
                holder.nameText.setText(context.getString(
                        ResourceHelper.getStringId(context, "bdp_paycenter_use_balance_kudian"),
                        kudian.getAmount()));
            } else {
                holder.nameText.setText(context.getString(
                        ResourceHelper.getStringId(context, "bdp_paycenter_use_kudian"), kudian.getAmount()));
            }
            // For items without an expiry date, the expire text is cleared.
            if (!TextUtils.isEmpty(kudian.getExpireDate())) {
                holder.expireText.setText(context.getString(
                        ResourceHelper.getStringId(context, "bdp_paycenter_voucher_expire"), kudian.getExpireDate()));
            } else {
                holder.expireText.setText("");
            }

            // This call can pick and cache the default, so drawing the list is enough to fix
            // selectedKudian. The test is by reference, so a row is ticked only when it holds the
            // very object that is selected.
            Kudian selected = getSelectedKudian();
            if (kudian == selected) {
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
}
