/*
 * Handles WeChat SDK callbacks that arrive under this package name, turns each response into a
 * handler message and returns to the game screen.
 */
package com.synelia.fish.baidu.wxapi;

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

/**
 * Same callback handler as the doudizhu package, but it still reports to
 * com.synelia.doudizhu.AppActivity, so both packages feed one handler.
 */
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
	 * onCreate方法，用于接收回调
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//获取api
		api = WXAPIFactory.createWXAPI(this, APP_ID, true);
		// The SDK parses the launching intent and calls onReq or onResp on this instance.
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
		// Auth success sends type 10708 with the code from SendAuth.Resp as obj. Cancel, deny,
		// unknown errors and success of other request kinds all send 10700 with a fixed status
		// string.
		switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK://成功
				if (resp instanceof SendAuth.Resp) {
					type = 10708;
					result = ((SendAuth.Resp) resp).code;
				} else {
					result = "errcode_success";
					type = 10700;
				}
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL://取消授权
				result = "errcode_cancel";
				type = 10700;
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED://拒绝授权
				result = "errcode_deny";
				type = 10700;
				break;
			default://未知错误
				result = "errcode_unknown";
				type = 10700;
				break;
		}
		//设置消息
		Message message = new Message();
		message.what = type;
		message.obj = result;
		// The handler is read from a static field at this moment, so AppActivity must have set it
		// up before the callback arrives.
		AppActivity.myHandler.sendMessage(message);
		//结束当前Activity
		WXEntryActivity.this.finish();
		//设置跳转Activity
		Intent intent = new Intent(WXEntryActivity.this, AppActivity.class);
		// These flags reuse the running AppActivity and move it to the top rather than creating
		// another instance.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		//跳转Activity
		WXEntryActivity.this.startActivity(intent);
	}
}
