/*
 * Builds and drives a selectable voucher list for the account-amount payment flow. The constructor
 * inflates a layout whose ListView is backed by an inner adapter that reads the voucher list
 * obtained from the dispatcher. Tapping a usable row toggles the selection, stores it both here
 * and in the dispatcher, and asks the listener to return to the cashier view with the chosen
 * voucher or null. getDefaultVoucher lazily picks a starting voucher from the dispatcher's bean
 * and voucher usage flags and two compared gaps. The adapter styles each row from the current
 * selection, so every selection change is followed by notifyDataSetChanged.
 */
package com.baidu.platformsdk.pay.cashier.accountamount;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.platformsdk.account.LoginDKViewController;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.pay.cashier.PaymodeViewController.OnChangeViewListener;
import com.baidu.platformsdk.pay.coder.Voucher;
import com.baidu.platformsdk.pay.coder.Voucher.VoucherType;
import com.baidu.platformsdk.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class VoucherViewController implements OnClickListener {

	private View rootView;
	private Context context;
	private ListView listView;
	private VoucherAdapter adapter;

	/**
	 * Kept in step with the dispatcher's selection by setSelectedVoucher; the adapter highlights
	 * the row whose voucher is this same reference.
	 */
	private Voucher selectedVoucher;
	/**
	 * setVouchers clears and refills whatever list object initView received instead of replacing
	 * the reference, so the adapter keeps reading the same list.
	 */
	private List<Voucher> vouchers;
	private LinearLayout emptyView;
	private ViewController controller;
	private AccountAmountPayViewDispatcher dispatcher;
	private OnChangeViewListener listener;

	private long startTime;
	private long endTime;

	public VoucherViewController(ViewController controller,
			AccountAmountPayViewDispatcher dispatcher,
			OnChangeViewListener listener) {
		// Holds an empty list until initView replaces it with the dispatcher's list.
		vouchers = new ArrayList<>();
		this.controller = controller;
		this.dispatcher = dispatcher;
		this.listener = listener;
		// The view is built during construction, so controller.getContext() and the dispatcher's
		// voucher list must already be available here.
		initView();
	}

	private void initView() {
		context = controller.getContext();

		rootView = LayoutInflater.from(context).inflate(
				ResourceHelper.getLayoutId(context,
						"bdp_controller_voucher_list"), null);

		listView = (ListView) rootView.findViewById(ResourceHelper.getId(context,
				"bdp_lv_vocher"));
		vouchers = dispatcher.getVoucherList();
		adapter = new VoucherAdapter();
		listView.setAdapter(adapter);

		emptyView = (LinearLayout) rootView.findViewById(ResourceHelper.getId(
				context, "bdp_vocher_package_nothing"));
		// The empty state is decided only when initView runs; setVouchers does not change it
		// later.
		if (vouchers.isEmpty()) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (vouchers != null && !vouchers.isEmpty()) {
					Voucher clicked = vouchers.get(position);

					// Rows flagged "1" as unusable ignore taps and leave the selection as it was.
					if ("1".equals(clicked.getUnusableFlag())) {
						return;
					}
					// 已选择，再次点击，取消选择。
					Voucher selectedVoucher = dispatcher.getSelectedVoucher();
					// Compares against the dispatcher's selection using equals(), while the
					// adapter highlights by reference.
					if (selectedVoucher != null
							&& selectedVoucher.equals(clicked)) {
						setSelectedVoucher(null);
						adapter.notifyDataSetChanged();
						if (listener != null) {
							// Goes back to the cashier view with a null voucher after deselection.
							listener.gotoCashierView(null, null);
						}
					} else {
						setSelectedVoucher(clicked);
						adapter.notifyDataSetChanged();
						if (listener != null) {
							// getSelectedVoucher now returns the clicked voucher set just above.
							listener.gotoCashierView(getSelectedVoucher(), null);
						}
					}
				}
			}
		});

		setupEvents();
	}

	private void setupEvents() {
	}

	private void loadData() {
	}

	@Override
	public void onClick(View v) {
	}

	public View getRootView() {

		// Each call reruns initView, inflating a new root view, re-reading the dispatcher's list
		// and attaching a new adapter, so views returned earlier are no longer the ones this
		// controller updates.
		initView();
		return rootView;
	}

	public Voucher getSelectedVoucher() {
		return selectedVoucher;
	}

	public Voucher getDefaultVoucher() {

		// Computed only while nothing is selected: later calls return the stored selection,
		// including one set by a tap, while a computed null leaves the field null so the next call
		// computes again.
		if (selectedVoucher == null) {
			selectedVoucher = computeDefaultVoucher();
			// Also pushes the computed choice to the dispatcher.
			setSelectedVoucher(selectedVoucher);
		}

		return selectedVoucher;
	}

	private void refreshLoginAdapter() {
		if (controller instanceof LoginDKViewController) {
			LoginDKViewController dklogin = (LoginDKViewController) controller;
			dklogin.refreshAdapter();
		}
	}

	/**
	 * 计算默认选中的代金券
	 */
	private Voucher computeDefaultVoucher() {
		Voucher voucher = null;
		if (vouchers != null && !vouchers.isEmpty()) {
			// With no beans used, the first voucher is the default unless it is flagged "1", in
			// which case no default is chosen.
			if (!dispatcher.isBeanUsed()) {
				voucher = pickFirst(vouchers);
				if (voucher == null) {
					return getFirstVoucher();
				}
				if (voucher.getUnusableFlag().equals("1")) {
					return null;
				}
			} else {
				// With both beans and vouchers in use, the second voucher is weighed against the
				// first.
				if (dispatcher.isBeanUsed() && dispatcher.isVoucherUsed()) {
					voucher = vouchers.get(1);
					if (voucher == null) {
						return getFirstVoucher();
					}
					if (voucher.getUnusableFlag().equals("1")) {
						return getFirstVoucher();
					}
					// 根据余额差额与代金券差额的正负及大小，决定选第二张还是第一张
					long balanceGap = dispatcher.getBalanceGap();
					long voucherGap = dispatcher.applyVoucher(voucher);
					// Both gaps non-negative: the second voucher wins when the balance gap is at
					// least the voucher gap, e.g. 300 and 200 picks it, while 100 and 200 picks
					// the first.
					if (balanceGap >= 0 && voucherGap >= 0) {
						if (balanceGap >= voucherGap) {
							return voucher;
						} else {
							return getFirstVoucher();
						}
					} else if (balanceGap >= 0 && voucherGap < 0) {
						// Balance gap non-negative and voucher gap negative: 0 and -50 picks the
						// first, while 20 and -50 picks the second.
						if (balanceGap == 0) {
							return getFirstVoucher();
						}
						return voucher;
					} else if (balanceGap < 0 && voucherGap >= 0) {
						// Balance gap negative and voucher gap non-negative: -30 and 0 picks the
						// second, while -30 and 40 picks the first.
						if (voucherGap == 0) {
							return voucher;
						}
						return getFirstVoucher();
					} else if (balanceGap < 0 && voucherGap < 0) {
						// Both negative: -50 and -80 picks the first, while -80 and -50 keeps the
						// second.
						if (balanceGap > voucherGap) {
							return getFirstVoucher();
						}
						return voucher;
					}
				} else if (dispatcher.isBeanUsed()) {
					// Beans used without vouchers falls back to the first voucher.
					return getFirstVoucher();
				}
			}
		}
		// Null for a null or empty list; in the no-bean branch, the usable first voucher.
		return voucher;
	}

	/**
	 * 返回列表中的第一张代金券。
	 */
	private Voucher pickFirst(List<Voucher> vouchers) {
		return vouchers.get(0);
	}

	private Voucher getFirstVoucher() {
		return vouchers.get(0);
	}

	/**
	 * 设置当前选中的代金券
	 */
	public void setSelectedVoucher(Voucher voucher) {
		this.selectedVoucher = voucher;
		// The list is not redrawn here, so callers follow this with notifyDataSetChanged.
		dispatcher.setSelectedVoucher(selectedVoucher);
	}

	/**
	 * 设置代金券列表展示内容
	 */
	public void setVouchers(List<Voucher> vouchers) {
		// A null or empty argument leaves the current list and its rows unchanged.
		if (vouchers != null && !vouchers.isEmpty()) {
			this.vouchers.clear();
			this.vouchers.addAll(vouchers);
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * 滚动到被选中的代金券
	 */
	public void scrollToSelectedVoucher() {
		if (selectedVoucher != null) {
			// indexOf matches with equals() and yields -1 when the voucher is not in the list.
			int index = vouchers.indexOf(selectedVoucher);
			listView.setAdapter(adapter);
			listView.setSelection(index);
		}
	}

	/**
	 * 设置代金券列表的尺寸为其下Item元素的总尺寸
	 */
	public void adjustListViewHeight(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		// Without an adapter there is nothing to measure, so the height is left unchanged.
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			// Passing 0 for both specs means UNSPECIFIED, so each row reports its natural height
			// rather than one constrained by the list.
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Adds one divider per gap between rows, e.g. 3 rows of 100 px with 2 px dividers give 300
		// + 2 * 2 = 304.
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

	/**
	 * Reads the outer vouchers field directly, so its count and rows follow whatever that list
	 * holds when the list view asks.
	 */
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
			// New rows cache their child views in a ViewHolder stored as the tag, so recycled rows
			// skip the lookups.
			if (convertView == null) {
				// Both orientations inflate the same item layout.
				if (ScreenUtils.getOrientation(context) == 1) {
					convertView = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId(context, "bdp_paycenter_view_voucher_item_new"), null);
				} else {
					convertView = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId(context, "bdp_paycenter_view_voucher_item_new"), null);
				}
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView.findViewById(ResourceHelper.getId(
						context, "bdp_pay_voucher_name"));
				holder.expireView = (TextView) convertView.findViewById(ResourceHelper.getId(
						context, "bdp_pay_voucher_expire"));
				holder.checkBox = (CheckBox) convertView.findViewById(ResourceHelper
						.getId(context, "bdp_voucher_check"));
				holder.bgLayout = (RelativeLayout) convertView.findViewById(ResourceHelper.getId(
						context, "rl_voucher_bg"));
				holder.infoLayout = (RelativeLayout) convertView.findViewById(ResourceHelper.getId(
						context, "bdp_rr_voucher_info"));
				holder.titleView = (TextView) convertView.findViewById(ResourceHelper.getId(
						context, "bdp_pay_voucher_title"));
				holder.amountView = (TextView) convertView.findViewById(ResourceHelper
						.getId(context, "bdp_pay_voucher_yuan"));
				holder.descView = (TextView) convertView.findViewById(ResourceHelper.getId(
						context, "bdp_pay_voucher_des"));
				holder.expireEndView = (TextView) convertView.findViewById(ResourceHelper.getId(
						context, "bdp_pay_voucher_expire_end"));
				holder.conditionView = (TextView) convertView.findViewById(ResourceHelper.getId(
						context, "bdp_pay_voucher_diffConditionMoney"));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Voucher voucher = vouchers.get(position);
			// Both voucher types show the raw value as text.
			if (voucher.getType() == VoucherType.Balance_Voucher) {
				holder.nameView.setText(voucher.getValue() + "");
			} else {
				holder.nameView.setText(voucher.getValue() + "");
			}

			VoucherType voucherType = voucher.getType();

			String title = voucher.getTitle();
			// Baidu coin vouchers get a fixed balance-card title, and the following checks also
			// hide their description, expiry, expiry-end and condition rows.
			if (voucherType == VoucherType.Baidu_coin_Voucher) {
				holder.titleView.setText(ResourceHelper.getString(context,
						"bdp_paycenter_baidu_balance_card"));
			} else if (!TextUtils.isEmpty(title)) {
				// Category "15" uses a different title prefix from other vouchers.
				if ("15".equals(voucher.getCategory())) {
					holder.titleView.setText(ResourceHelper.getString(context,
							"bdp_paycenter_str_kudian") + title);
				} else {
					holder.titleView.setText(ResourceHelper.getString(context,
							"bdp_paycenter_str_voucher") + title);
				}
			}

			String desc = voucher.getDescription();
			if (TextUtils.isEmpty(desc)
					|| voucherType == VoucherType.Baidu_coin_Voucher) {
				holder.descView.setVisibility(View.GONE);
			} else {
				holder.descView.setVisibility(View.VISIBLE);
				holder.descView.setText(desc);
			}

			String expireDate = voucher.getExpireDate();
			if (TextUtils.isEmpty(expireDate) ||
					voucherType == VoucherType.Baidu_coin_Voucher) {
				holder.expireView.setVisibility(View.GONE);
			} else {
				holder.expireView.setVisibility(View.VISIBLE);
				holder.expireView.setText(context.getString(ResourceHelper.getStringId(context,
						"bdp_paycenter_voucher_expire"), expireDate));
			}

			String expireEndFlag = voucher.getExpireEndFlag();
			// Only "0" hides and "1" shows the expiry-end row; any other value leaves the recycled
			// row's visibility as it was.
			if ("0".equals(expireEndFlag) ||
					voucherType == VoucherType.Baidu_coin_Voucher) {
				holder.expireEndView.setVisibility(View.GONE);
			} else if ("1".equals(expireEndFlag)) {
				holder.expireEndView.setVisibility(View.VISIBLE);
			}

			String diffCondition = voucher.getDiffConditionMoney();
			// The condition row is shown only for a non-empty amount other than "0".
			if (TextUtils.isEmpty(diffCondition) || diffCondition.equals("0") ||
					voucherType == VoucherType.Baidu_coin_Voucher) {
				holder.conditionView.setVisibility(View.GONE);
			} else {
				holder.conditionView.setVisibility(View.VISIBLE);
				holder.conditionView.setText(String.format(ResourceHelper.getString(context, "bdp_paycenter_diffconditionmoney"), diffCondition));
			}
			// A reference comparison with the selection; selected styling is checked first, so it
			// takes precedence over unusable styling.
			if (voucher == getSelectedVoucher()) {
				holder.bgLayout.setBackgroundResource(ResourceHelper.getDrawableId(context, "bdp_bg_round_voucher_selected"));
				holder.infoLayout.setBackgroundResource(ResourceHelper.getDrawableId(context, "bdp_bg_round_voucher_half"));
				holder.nameView.setTextColor(Color.parseColor("#ff9249"));
				holder.amountView.setTextColor(Color.parseColor("#ff9249"));
				holder.checkBox.setChecked(true);
			} else if ("1".equals(voucher.getUnusableFlag()) && voucherType != VoucherType.Baidu_coin_Voucher) {
				holder.bgLayout.setBackgroundResource(ResourceHelper.getDrawableId(context, "bdp_bg_round_voucher_unenable"));
				holder.infoLayout.setBackgroundResource(ResourceHelper.getDrawableId(context, "bdp_bg_round_voucher_half_unenable"));
				holder.nameView.setTextColor(Color.parseColor("#999999"));
				holder.amountView.setTextColor(Color.parseColor("#999999"));
				holder.checkBox.setChecked(false);
			} else {
				holder.bgLayout.setBackgroundResource(ResourceHelper.getDrawableId(context, "bdp_bg_round_voucher"));
				holder.infoLayout.setBackgroundResource(ResourceHelper.getDrawableId(context, "bdp_bg_round_voucher_half"));
				holder.nameView.setTextColor(Color.parseColor("#ff9249"));
				holder.amountView.setTextColor(Color.parseColor("#ff9249"));
				holder.checkBox.setChecked(false);
			}

			return convertView;
		}

	}

	/**
	 * Holds one row's child views, stored as that row's tag so recycled rows reuse them.
	 */
	private class ViewHolder {
		TextView nameView;
		TextView titleView;
		TextView expireEndView;
		TextView amountView;
		TextView descView;
		TextView conditionView;
		TextView expireView;
		RelativeLayout bgLayout;
		RelativeLayout infoLayout;
		CheckBox checkBox;
	}
}
