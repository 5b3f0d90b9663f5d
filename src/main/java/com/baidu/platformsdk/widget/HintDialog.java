package com.baidu.platformsdk.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.utils.ScreenUtils;

public class HintDialog extends BaseDialog {
	/**
	 * Button's style
	 * 
	 */
	public enum ButtonType {
		/**
		 * normal style
		 */
		defualt,
		/**
		 * urge the user not to use it.
		 */
		notSuggestion,
	}

	private Button btnA;
	private Button btnB;
	private TextView txtContent;

	private View.OnClickListener listenerA;
	private View.OnClickListener listenerB;

	private String btnTextA;
	private String btnTextB;

	private String content;

	private ButtonType buttonTypeA = ButtonType.defualt;
	private ButtonType buttonTypeB = ButtonType.defualt;

	public HintDialog(Context context) {
		super(context);
	}

	@Override
	protected View onInflateView(LayoutInflater inflater) {
		// Content and button A are read only here, when the view is inflated. Setters called after
		// inflation do not reach the views.
		int layout = ResourceHelper.getLayoutId(context, "bdp_dialog_hint");
		View root = inflater.inflate(layout, null);

		txtContent = (TextView) root.findViewById(ResourceHelper.getId(context, "txtContent"));
		btnA = (Button) root.findViewById(ResourceHelper.getId(context, "btnA"));

		if (!TextUtils.isEmpty(content)) {
			txtContent.setText(content);
		}
		// Button A keeps its layout visibility unless both text and listener are set.
		if (!TextUtils.isEmpty(btnTextA) && null != listenerA) {
			btnA.setText(btnTextA);
			btnA.setOnClickListener(listenerA);
			btnA.setVisibility(View.VISIBLE);
			setButtonType(buttonTypeA, btnA);
		}
		return root;
	}
	
	@Override
	public void onScreenOrientationChanged() {
		int screenOrientation = ScreenUtils.getOrientation(context);
		int margin = ScreenUtils.dp2px(context, 11.0F);
		int width = 0;
		// Orientation 1 uses the screen width less the margin on each side.
		if (screenOrientation == 1){
			width = ScreenUtils.getScreenWidth(context) - margin*2;
		} else if (screenOrientation == 0){
			// Orientation 0 bases the width on screen height. Any other orientation value leaves
			// the width at 0.
			width = ScreenUtils.getScreenHeight(context)-margin*2;
		} 
		this.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Sets button A.
	 * 
	 * @param text
	 *            Text displayed on the button
	 * @param listener
	 *            A listener of button 's click
	 * @return HintDialog
	 */
	public HintDialog setButtonA(String text, View.OnClickListener listener) {
		// Without a listener, this text is never shown, because inflation needs both the text and
		// the listener.
		this.btnTextA = text;
		this.listenerA = listener;
		return this;
	}
	
	/**
	 * Sets button A.
	 * 
	 * @param text
	 *            Text displayed on the button
	 * @param listener
	 *            A listener of button 's click
	 * @param buttonType
	 *            Button's style
	 * @return HintDialog
	 */
	public HintDialog setButtonA(String text, View.OnClickListener listener,
			ButtonType buttonType) {
		this.btnTextA = text;
		this.listenerA = listener;
		this.buttonTypeA = buttonType;
		return this;
	}

	public HintDialog setContent(String text) {
		this.content = text;
		return this;
	}

	private void setButtonType(ButtonType buttonType, Button btn) {
	}

}
