/*
 * Builds pay requests for several balance-based channels and reads back the order serial and the
 * remaining account balance. Each factory creates an anonymous subclass whose configureBalance
 * sets exchange rate 1.0 and a currency type, then sets the command id, request type 4 and a pay
 * channel type. buildRequestBody extends the PayRequestCoder body with a pay password when one was
 * given. parseResponse turns the AccountMoney string into an integer amount plus a precision
 * divisor.
 */
package com.baidu.platformsdk.pay.coder;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.platformsdk.pay.channel.ChannelEntry;
import com.baidu.platformsdk.pay.model.AccountBalance;
import com.baidu.platformsdk.pay.model.AmountConverter;
import com.baidu.platformsdk.pay.model.PayOrder;
import com.baidu.platformsdk.protocol.Pair;
import com.baidu.platformsdk.protocol.ProtocolContext;
import com.baidu.platformsdk.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 百度积分、91币支付，现金券支付公共Coder
 * Protocol Coder for Baidu bean/91Coin/Voucher pay.
 */
public class BeanPayCoder extends PayRequestCoder<BeanPayOrder>
{
	/**
	 * 91币支付密码支付
	 * */
	private String payPassword;
	
	private BeanPayCoder(
			Context context,
			ChannelEntry<?> param,
			PayOrder order
	) {
		super(context, param, order);
	}
	
	/**
	 * 百度积分全额支付
	 */
	public static BeanPayCoder newBaiduBeanInFullPayInstance(
			Context context,
			ChannelEntry<?> param,
			PayOrder order
	) {
		// Factories differ only in the overridden configureBalance and the three settings below.
		// Currency type 0 with channel type 11 is shared with the merge-pay factory, which differs
		// only in command id.
		BeanPayCoder coder = new BeanPayCoder(context, param, order){
			// override配置详情
			@Override
			protected void configureBalance(AccountBalance balance) {
				balance.setExchangeRate(1.0F);
				balance.setCurrencyType(0);
			}
		};
		coder.setCommandId((short) 350);
		coder.setRequestType(4);
		coder.setPayChannelType(11);
		return coder;
	}

	/**
	 * 百度积分和代金券合并支付
	 */
	public static BeanPayCoder newBaiduBeanVoucherAndKudianMergePayInstance(
			Context context,
			ChannelEntry<?> param,
			PayOrder order
	) {
		BeanPayCoder coder = new BeanPayCoder(context, param, order){
			// override配置详情
			@Override
			protected void configureBalance(AccountBalance balance) {
				balance.setExchangeRate(1.0F);
				balance.setCurrencyType(0);
			}
		};
		coder.setCommandId((short) 376);
		coder.setRequestType(4);
		coder.setPayChannelType(11);
		return coder;
	}
	
	/**
	 * 91币支付
	 * */
	public static BeanPayCoder new91BeanPayInstance(
			Context context,
			ChannelEntry<?> param,
			PayOrder order
	) {
		// Currency type 2 and channel type 10 are shared by this factory and the password factory
		// below.
		BeanPayCoder coder = new BeanPayCoder(context, param, order){
			// override配置详情
			@Override
			protected void configureBalance(AccountBalance balance) {
				balance.setExchangeRate(1.0F);
				balance.setCurrencyType(2);
			}
		};
		coder.setCommandId((short) 365);
		coder.setRequestType(4);
		coder.setPayChannelType(10);
		return coder;
	}
	
	/**
	 * 91币密码支付
	 * */
	public static BeanPayCoder new91BeanPasswordPayInstance(
			Context context,
			String payPassword,
			ChannelEntry<?> param,
			PayOrder order
	) {
		BeanPayCoder coder = new BeanPayCoder(context, param, order){
			// override配置详情
			@Override
			protected void configureBalance(AccountBalance balance) {
				balance.setExchangeRate(1.0F);
				balance.setCurrencyType(2);
			}
		};
		coder.setCommandId((short) 368);
		coder.setRequestType(4);
		coder.setPayChannelType(10);
		// Only this factory sets payPassword. In the others it stays null, and buildRequestBody
		// adds nothing.
		coder.payPassword = payPassword;
		return coder;
	}
	
	/**
	 * K 币支付
	 * */
	public static BeanPayCoder newKubiPayInstance(
			Context context,
			ChannelEntry<?> param,
			PayOrder order
	) {
		BeanPayCoder coder = new BeanPayCoder(context, param, order){
			// override配置详情
			@Override
			protected void configureBalance(AccountBalance balance) {
				balance.setExchangeRate(1.0F);
				balance.setCurrencyType(1);
			}
		};
		coder.setCommandId((short) 366);
		coder.setRequestType(4);
		coder.setPayChannelType(1);
		return coder;
	}

	// 由各支付方式的子类配置AccountBalance的默认属性
	protected void configureBalance(AccountBalance balance) {
	}

	@Override
	protected JSONObject buildRequestBody(ProtocolContext ctx) throws JSONException {
		JSONObject postData = super.buildRequestBody(ctx);

		// An empty password is treated like none, so the PayPassword key is left out rather than
		// sent empty.
		if (!TextUtils.isEmpty(payPassword)) {
			postData.put("PayPassword", payPassword);
		}
		return postData;
	}

	@Override
	protected boolean parseResponse(
			ProtocolContext context,
			int responseCode,
			Pair<String, BeanPayOrder> result,
			JSONObject responseObject)
	{
		// Do not parse response data if response code returned is not zero
		if (responseCode != 0) {
			return true;
		}

		String cashOrderSerial = JsonUtils.getString(responseObject, "CashOrderSerial");
		// Both CashOrderSerial and AccountMoney are required. The first one missing is the one
		// reported.
		if (TextUtils.isEmpty(cashOrderSerial)) {
			result.first = missingFieldMessage("CashOrderSerial");
			return false;
		}

		String balance = JsonUtils.getString(responseObject, "AccountMoney");
		if (TextUtils.isEmpty(balance)) {
			result.first = missingFieldMessage("AccountMoney");
			return false;
		}

		// Surrounding whitespace is removed before Double.parseDouble. A value that still fails to
		// parse leads to the invalid-field message.
		balance = balance.trim();
		BeanPayOrder out = new BeanPayOrder();
		out.setCashOrderSerial(cashOrderSerial);
		AccountBalance accountBalance = new AccountBalance();
		// Called before the amount is set, so a subclass only supplies defaults such as rate and
		// currency type.
		configureBalance(accountBalance);

		// Reducing fraction counter,
		//  e.g. convert a fraction number 100.50 into 100.5
		try {
			long intBalance = AmountConverter.toCents(Double.parseDouble(balance));
			// Precision starts at 100, the divisor for two decimal places of the cent value.
			int precision = 100; // amount's precision, default to be 2
			// reducing fraction counter
			while (intBalance != 0) {
				if (intBalance % 10 == 0) { // reduce precision by times of 10
					intBalance /= 10;
					precision /= 10;
				} else {
					break;
				}

				// Stops once precision reaches 1 even if more trailing zeros remain, so 50000 ends
				// as 500 with precision 1.
				if (precision == 1) { // can not be less than 1
					break;
				}
			}

			accountBalance.setAmount(intBalance);
			accountBalance.setPrecision(precision);
		} catch (Exception e) {
			result.first = invalidFieldMessage("AccountMoney");
			return false;
		}

		out.setBalance(accountBalance);
		result.second = out;
		return true;
	}


}
