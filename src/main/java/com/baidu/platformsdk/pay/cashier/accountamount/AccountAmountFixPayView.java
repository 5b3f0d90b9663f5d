/*
 * Builds the account part of the cashier for a fixed-price order as a panel of check boxes for
 * balance, voucher and Kudian, plus a drop-down list for each of the last two. Every change of a
 * box or of a list selection runs updatePayMode. That method writes the chosen voucher, the chosen
 * Kudian and a pay mode into the shared dispatcher, reads back the state the dispatcher computes,
 * and shows what is left to pay. The same path runs from the constructor, setPayType, clear and
 * restoreState. The updating flag stops boxes that are ticked from code from re-entering the
 * shared listener. The pay button asks the dispatcher for its state again before it calls the
 * listener.
 */
package com.baidu.platformsdk.pay.cashier.accountamount;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.platformsdk.pay.coder.Kudian;
import com.baidu.platformsdk.pay.coder.Voucher;
import com.baidu.platformsdk.pay.model.AmountConverter;
import com.baidu.platformsdk.pay.model.PayModelUtils;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.utils.ClickUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Pays a fixed-price order from the account: the balance, one voucher or one Kudian (each picked
 * in a drop-down list), or the balance with one of them. The choice sets the dispatcher's pay
 * mode; the pay button hands an enough choice to the listener and tells that a short one is
 * short (a channel then pays the rest).
 */
public class AccountAmountFixPayView extends LinearLayout
{
    /**
     * Called only from pay(), and only when getRemain finds 0 cents left for a channel in the
     * current state.
     */
    public interface OnPayButtonClickListener
    {
        /**
         * @param state the dispatcher's state (STATE_*)
         * @param balanceUsed cents of balance that go with the voucher or Kudian
         */
        void onEnoughPay(int state, Voucher voucher, Kudian kudian, long balanceUsed);
    }

    /**
     * Called at the end of each updatePayMode, including the one the constructor runs, so it also
     * hears the first state.
     */
    public interface OnPayTypeChangeListener
    {
        /**
         * @param state the dispatcher's state (STATE_*) after the change
         */
        void onPayTypeChanged(int state);
    }

    /**
     * Shared with the caller: this view writes the selection and the mode into it, and reads
     * amounts, lists and the computed state from it.
     */
    private final AccountAmountPayViewDispatcher dispatcher;
    private final OnPayTypeChangeListener typeChangeListener;
    private OnPayButtonClickListener payButtonClickListener;

    private CheckBox balanceCheck;
    private CheckBox voucherCheck;
    private CheckBox kudianCheck;
    private TextView remainText;
    private Button payButton;
    private VoucherListView voucherListView;
    private KudianListView kudianListView;

    private boolean paused;
    /**
     * True while boxes are ticked from code, so the shared check listener returns at once; the
     * code that set it then runs updatePayMode a single time itself, not once per box.
     */
    private boolean updating;
    /**
     * Stays 0 until saveState is called, so a restoreState before any saveState passes 0 to
     * setPayType.
     */
    private int savedMode;

    public AccountAmountFixPayView(Context context, AccountAmountPayViewDispatcher dispatcher,
            OnPayTypeChangeListener listener)
    {
        super(context);
        this.dispatcher = dispatcher;
        this.typeChangeListener = listener;
        setOrientation(VERTICAL);
        View layout = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId(context,
                "bdp_paycenter_view_fix_pay"), this, false);
        initView(layout);
        addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Runs after initView so the listener is already attached; when this really changes the
        // box, the listener runs updatePayMode, and the call below covers the case where the box
        // does not change.
        balanceCheck.setChecked(dispatcher.canPayWithBalance());
        updatePayMode();
    }

    private void initView(View layout)
    {
        Context context = getContext();
        balanceCheck = (CheckBox) layout.findViewById(ResourceHelper.getId(context, "bdp_paycenter_cb_use_balance"));
        voucherCheck = (CheckBox) layout.findViewById(ResourceHelper.getId(context, "bdp_paycenter_cb_use_voucher"));
        kudianCheck = (CheckBox) layout.findViewById(ResourceHelper.getId(context, "bdp_paycenter_cb_use_kudian"));
        remainText = (TextView) layout.findViewById(ResourceHelper.getId(context, "bdp_paycenter_tv_remain"));
        payButton = (Button) layout.findViewById(ResourceHelper.getId(context, "bdp_paycenter_btn_account_pay"));

        // The label shows 0 when the balance may not be used, but in that case the next line hides
        // the box anyway.
        balanceCheck.setText(String.format(ResourceHelper.getString(context, "bdp_paycenter_use_balance"),
                AmountConverter.formatAmount(dispatcher.canPayWithBalance() ? getBalance() : 0)));
        balanceCheck.setVisibility(dispatcher.canPayWithBalance() ? VISIBLE : GONE);

        View voucherLayout = layout.findViewById(ResourceHelper.getId(context, "bdp_paycenter_layout_voucher"));
        // When no voucher is usable, voucherListView stays null, and updatePayMode and setPayType
        // test for that before they read a voucher.
        List<Voucher> vouchers = getUsableVouchers();
        if (vouchers.isEmpty())
        {
            voucherLayout.setVisibility(GONE);
        }
        else
        {
            final TextView amountView = (TextView) layout.findViewById(ResourceHelper.getId(context,
                    "bdp_paycenter_tv_voucher_amount"));
            voucherListView = new VoucherListView(context, System.currentTimeMillis());
            voucherListView.setVouchers(vouchers, 0);
            voucherListView.getSelectedVoucher();
            voucherListView.bindViews(voucherLayout, amountView, (TextView) layout.findViewById(ResourceHelper.getId(
                    context, "bdp_paycenter_tv_voucher_expire")));
            voucherListView.setOnVoucherModelListener(new VoucherListView.OnVoucherModelListener()
            {
                @Override
                public void onSelected(Voucher voucher)
                {
                    updatePayMode();
                }
            });
            // A tap on the amount reopens the list with the same filtered list, so balance-type
            // and unusable vouchers stay out of it.
            final List<Voucher> shown = vouchers;
            amountView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    voucherListView.updateVouchers(shown);
                }
            });
        }

        View kudianLayout = layout.findViewById(ResourceHelper.getId(context, "bdp_paycenter_layout_kudian"));
        // Without the Kudian option, kudianListView stays null, just as voucherListView does.
        if (!dispatcher.hasKudianOption())
        {
            kudianLayout.setVisibility(GONE);
        }
        else
        {
            final TextView amountView = (TextView) layout.findViewById(ResourceHelper.getId(context,
                    "bdp_paycenter_tv_kudian_amount"));
            kudianListView = new KudianListView(context, System.currentTimeMillis());
            kudianListView.setKudians(dispatcher.getKudianList(), 0);
            kudianListView.getSelectedKudian();
            kudianListView.bindViews(kudianLayout, amountView, (TextView) layout.findViewById(ResourceHelper.getId(
                    context, "bdp_paycenter_tv_kudian_expire")));
            kudianListView.setOnKudianModelListener(new KudianListView.OnKudianModelListener()
            {
                @Override
                public void onSelected(Kudian kudian)
                {
                    updatePayMode();
                }
            });
            amountView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Unlike the voucher list, this one reloads the dispatcher's Kudian list
                    // unfiltered on each tap.
                    kudianListView.updateKudians(dispatcher.getKudianList());
                }
            });
        }

        // Example: the voucher box is ticked and the user ticks Kudian; updating is set, so
        // unticking the voucher box re-enters this listener and returns at once, and updatePayMode
        // then runs only once.
        CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked)
            {
                if (updating)
                {
                    return;
                }
                // one voucher or one Kudian at a time
                updating = true;
                if (checked && button == voucherCheck)
                {
                    kudianCheck.setChecked(false);
                }
                else if (checked && button == kudianCheck)
                {
                    voucherCheck.setChecked(false);
                }
                updating = false;
                updatePayMode();
            }
        };
        balanceCheck.setOnCheckedChangeListener(checkListener);
        voucherCheck.setOnCheckedChangeListener(checkListener);
        kudianCheck.setOnCheckedChangeListener(checkListener);

        payButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Taps are dropped while paused and whenever ClickUtils.canClick returns false.
                if (paused || !ClickUtils.canClick())
                {
                    return;
                }
                pay();
            }
        });
    }

    /**
     * The vouchers that can pay this order; the balance the dispatcher lists as a voucher is not
     * one of them.
     */
    private List<Voucher> getUsableVouchers()
    {
        // Returns an empty list, never null, so the caller can test isEmpty directly.
        List<Voucher> vouchers = new ArrayList<Voucher>();
        if (!dispatcher.hasVoucherOption())
        {
            return vouchers;
        }
        for (Voucher voucher : dispatcher.getVoucherList())
        {
            // Leaves out the Baidu_coin_Voucher type and any voucher whose unusable flag is "1".
            if (voucher.getType() != Voucher.VoucherType.Baidu_coin_Voucher && !"1".equals(voucher.getUnusableFlag()))
            {
                vouchers.add(voucher);
            }
        }
        return vouchers;
    }

    /**
     * The balance in cents (the pay amount less what the balance lacks for it).
     */
    private long getBalance()
    {
        // Example: a pay amount of 1000 cents and a gap of 300 give a balance of 700 cents.
        return dispatcher.getPayAmount() - dispatcher.getBalanceGap();
    }

    /**
     * Sets the dispatcher's pay mode from the boxes and shows what is left to pay.
     */
    private void updatePayMode()
    {
        // A hidden balance box counts as unticked even if it was ticked.
        boolean balance = balanceCheck.getVisibility() == VISIBLE && balanceCheck.isChecked();
        // A ticked box whose list was never built yields no voucher.
        Voucher voucher = voucherListView != null && voucherCheck.isChecked() ? voucherListView.getSelectedVoucher()
                : null;
        Kudian kudian = kudianListView != null && kudianCheck.isChecked() ? kudianListView.getSelectedKudian() : null;
        // Both are written even when null, so an earlier selection is cleared from the dispatcher.
        dispatcher.setSelectedVoucher(voucher);
        dispatcher.setSelectedKudian(kudian);

        int mode;
        // A voucher is checked first, so it would win over a Kudian, though the check listener
        // keeps the two boxes from both being ticked.
        if (voucher != null)
        {
            // Example with balance ticked: a voucher worth 1000 cents on an 800-cent order covers
            // it alone, giving MODE_VOUCHER_ONLY; on a 1500-cent order it gives MODE_BEAN_VOUCHER.
            boolean alone = !balance || AmountConverter.toCents(voucher.getAmount()) >= dispatcher.getPayAmount();
            mode = alone ? AccountAmountPayViewDispatcher.MODE_VOUCHER_ONLY : AccountAmountPayViewDispatcher.MODE_BEAN_VOUCHER;
        }
        else if (kudian != null)
        {
            boolean alone = !balance || AmountConverter.toCents(kudian.getAmount()) >= dispatcher.getPayAmount();
            mode = alone ? AccountAmountPayViewDispatcher.MODE_KUDIAN_ONLY
                    : AccountAmountPayViewDispatcher.MODE_BEAN_KUDIAN;
        }
        else
        {
            mode = balance ? AccountAmountPayViewDispatcher.MODE_BEAN : AccountAmountPayViewDispatcher.MODE_NONE;
        }
        dispatcher.setPayMode(mode);
        // The state comes from the dispatcher and can differ from the mode, for example a partial
        // state when the chosen means do not cover the order.
        int state = dispatcher.computeState();
        remainText.setText(String.format(ResourceHelper.getString(getContext(), "bdp_paycenter_remain_pay"),
                AmountConverter.formatAmount(getRemain(state))));
        if (typeChangeListener != null)
        {
            typeChangeListener.onPayTypeChanged(state);
        }
    }

    /**
     * Cents a channel still has to pay in the state.
     */
    private long getRemain(int state)
    {
        // The default returns 0 for every state not listed, so those states count as fully paid
        // from the account.
        switch (state)
        {
            case AccountAmountPayViewDispatcher.STATE_BEAN_PARTIAL:
                return dispatcher.getBalanceShortfall();
            case AccountAmountPayViewDispatcher.STATE_VOUCHER_PARTIAL:
                return dispatcher.getVoucherRemain();
            case AccountAmountPayViewDispatcher.STATE_KUDIAN_PARTIAL:
                return dispatcher.getKudianRemain();
            // When the dispatcher cannot merge the balance with the voucher, the whole pay amount
            // is left for a channel.
            case AccountAmountPayViewDispatcher.STATE_BEAN_VOUCHER:
                return dispatcher.canMergeVoucher() ? 0 : dispatcher.getPayAmount();
            case AccountAmountPayViewDispatcher.STATE_BEAN_KUDIAN:
                return dispatcher.canMergeKudian() ? 0 : dispatcher.getPayAmount();
            case AccountAmountPayViewDispatcher.STATE_NONE:
                return dispatcher.getPayAmount();
            default:
                return 0;
        }
    }

    private void pay()
    {
        // Recomputed here rather than taken from the last updatePayMode, so the check uses the
        // dispatcher's current values.
        int state = dispatcher.computeState();
        // Any amount left over blocks the listener; STATE_NONE shows the choose-a-mode tip, and
        // every other short state shows the balance tip.
        if (getRemain(state) > 0)
        {
            PayModelUtils.showTip(getContext(), state == AccountAmountPayViewDispatcher.STATE_NONE
                    ? "bdp_paycenter_tips_choose_pay_mode" : "bdp_paycenter_tip_balance_unenough");
            return;
        }
        if (payButtonClickListener != null)
        {
            // The dispatcher's real pay amount is what reaches the listener as balanceUsed.
            payButtonClickListener.onEnoughPay(state, dispatcher.getSelectedVoucher(), dispatcher.getSelectedKudian(),
                    dispatcher.getRealPayAmount());
        }
    }

    public void setOnPayButtonClickListener(OnPayButtonClickListener listener)
    {
        payButtonClickListener = listener;
    }

    /**
     * Ticks the boxes of the pay mode (AccountAmountPayViewDispatcher.MODE_*).
     */
    public void setPayType(int mode)
    {
        // Setting updating keeps each setChecked from running the listener; the voucher-or-Kudian
        // rule needs no check here, because no mode ticks both boxes.
        updating = true;
        balanceCheck.setChecked(mode == AccountAmountPayViewDispatcher.MODE_BEAN
                || mode == AccountAmountPayViewDispatcher.MODE_BEAN_VOUCHER || mode == AccountAmountPayViewDispatcher.MODE_BEAN_KUDIAN);
        // With no list built, the box stays unticked even for a voucher mode, so updatePayMode
        // then reads no voucher.
        voucherCheck.setChecked(voucherListView != null && (mode == AccountAmountPayViewDispatcher.MODE_VOUCHER_ONLY
                || mode == AccountAmountPayViewDispatcher.MODE_BEAN_VOUCHER));
        kudianCheck.setChecked(kudianListView != null && (mode == AccountAmountPayViewDispatcher.MODE_KUDIAN_ONLY
                || mode == AccountAmountPayViewDispatcher.MODE_BEAN_KUDIAN));
        updating = false;
        updatePayMode();
    }

    /** Taps on the pay button are ignored until resume. */
    public void pause()
    {
        paused = true;
    }

    public void resume()
    {
        paused = false;
    }

    /** Nothing chosen. */
    public void clear()
    {
        // MODE_NONE unticks all three boxes, and updatePayMode then sets the dispatcher to
        // MODE_NONE as well.
        setPayType(AccountAmountPayViewDispatcher.MODE_NONE);
    }

    /** The choice cannot be changed until unlock. */
    public void lock()
    {
        setChoiceEnabled(false);
    }

    public void unlock()
    {
        setChoiceEnabled(true);
    }

    /**
     * The pay button is switched along with the boxes, so lock also blocks paying.
     */
    private void setChoiceEnabled(boolean enabled)
    {
        balanceCheck.setEnabled(enabled);
        voucherCheck.setEnabled(enabled);
        kudianCheck.setEnabled(enabled);
        payButton.setEnabled(enabled);
    }

    public void hide()
    {
        setVisibility(GONE);
    }

    /** Keeps the choice, for restoreState. */
    public void saveState()
    {
        // Reads the mode from the dispatcher, so a mode set there by other code is saved too;
        // restoreState replays it through setPayType.
        savedMode = dispatcher.getPayMode();
    }

    public void restoreState()
    {
        setPayType(savedMode);
    }
}
