/*
 * Receives callbacks from the WeChat Open SDK and passes the outcome to the game's AppActivity.
 * onCreate hands the launching intent to the SDK, which calls back onReq or onResp on this object.
 * onResp turns the response into a Message whose what and obj carry a type and a payload, posts it
 * to AppActivity's static handler, then finishes and brings AppActivity forward.
 */
package com.synelia.doudizhu.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.synelia.doudizhu.AppActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	/**
	 * appId
	 */
	private static final String APP_ID = "YOUR_WX_APP_ID";

	/**
	 * 微信api
	 */
	private IWXAPI api;

	/**
	 * 微信回调
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		api = WXAPIFactory.createWXAPI(this, APP_ID, true);
		// The SDK reads the intent and dispatches to onReq or onResp on this instance.
		api.handleIntent(getIntent(), this);
		super.onCreate(savedInstanceState);
	}

	// 请求
	@Override
	public void onReq(BaseReq baseReq) {
	}

	// 应答
	@Override
	public void onResp(BaseResp resp) {
		String result = "";
		int type = 0;
		// A successful SendAuth.Resp gives type 10708 with the auth code as payload. Every other
		// outcome, including success of other request kinds, gives 10700 with a status string.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			if (resp instanceof SendAuth.Resp) {
				type = 10708;
				result = ((SendAuth.Resp) resp).code;
			} else {
				result = "errcode_success";
				type = 10700;
			}
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = "errcode_cancel";
			type = 10700;
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = "errcode_deny";
			type = 10700;
			break;
		default:
			result = "errcode_unknown";
			type = 10700;
			break;
		}
		Message message = new Message();
		message.what = type;
		message.obj = result;
		AppActivity.myHandler.sendMessage(message);
		WXEntryActivity.this.finish();
		Intent intent = new Intent(WXEntryActivity.this, AppActivity.class);
		// REORDER_TO_FRONT together with SINGLE_TOP brings an existing AppActivity forward instead
		// of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		WXEntryActivity.this.startActivity(intent);
	}
}
