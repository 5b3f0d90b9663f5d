/*
 * Shows a dialog offering up to three suggested username strings and reports which one the user
 * picks. showSuggestions is the entry point: with a non-empty list it builds the dialog, stores
 * the list and listener, then calls show(); otherwise it only shows a toast from a resource
 * string. onInflateView reads the stored list to fill the buttons. onClick maps the clicked button
 * back to the same list index, calls the listener, then dismisses.
 */
package com.baidu.platformsdk.account.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.utils.ScreenUtils;
import com.baidu.platformsdk.utils.ToastUtils;
import com.baidu.platformsdk.widget.BaseDialog;

import java.util.List;

public class SuggestionUsernameDialog extends BaseDialog {

	/**
	 * Callback for the dialog's outcome: a selection passes that button's string, and the close
	 * image triggers onCancel; in both cases the dialog then dismisses itself.
	 */
	public interface OnSuggestionNameSelectedListener {
		void onSuggestionNameSelect(String name);
		
		void onCancel();
	}
	
	private List<String> suggestions;
	private OnSuggestionNameSelectedListener listener;
	
	private Button nameButton1;
	private Button nameButton2;
	private Button nameButton3;
	private ImageView closeImage;
	
	public SuggestionUsernameDialog(Context context) {
		super(context);
	}

	@Override
	protected View onInflateView(LayoutInflater inflater) {
		View dialogView = inflater.inflate(ResourceHelper.getLayoutId(context, "bdp_dialog_suggestion_username"), null);
		
		nameButton1 = (Button) dialogView.findViewById(ResourceHelper.getId(context, "btnName1"));
		nameButton2 = (Button) dialogView.findViewById(ResourceHelper.getId(context, "btnName2"));
		nameButton3 = (Button) dialogView.findViewById(ResourceHelper.getId(context, "btnName3"));
		closeImage = (ImageView) dialogView.findViewById(ResourceHelper.getId(context, "imgClose"));
		
		// A button is made visible only for an index the list has. With two suggestions, for
		// example, buttons 1 and 2 show and get this as click handler, while button 3 keeps the
		// layout's state and has no listener. Entries past the third are ignored.
		if (suggestions != null && suggestions.size() > 0) {
			nameButton1.setVisibility(View.VISIBLE);
			nameButton1.setText(suggestions.get(0));
			nameButton1.setOnClickListener(this);
			
			if (suggestions.size() > 1) {
				nameButton2.setVisibility(View.VISIBLE);
				nameButton2.setText(suggestions.get(1));
				nameButton2.setOnClickListener(this);
			}
			
			if (suggestions.size() > 2) {
				nameButton3.setVisibility(View.VISIBLE);
				nameButton3.setText(suggestions.get(2));
				nameButton3.setOnClickListener(this);
			}
		}
		
		// The close image is wired in every case, so the dialog can always be closed.
		closeImage.setOnClickListener(this);
		
		return dialogView;
	}

	@Override
	public void onScreenOrientationChanged() {
		// Width is the screen width minus 10dp on each side in portrait, and the screen height
		// minus the same margins in landscape; any other orientation value leaves width at 0. If
		// dp2px returns 30, a 1080px-wide portrait screen gives 1080 - 60 = 1020px.
		final int orientation = ScreenUtils.getOrientation(context);
		final int margin = ScreenUtils.dp2px(context, 10.0F);
		
		int width = 0;
	
		// 1: 竖屏, 0: 横屏
		if (orientation == 1) {
			width = ScreenUtils.getScreenWidth(context) - margin * 2;
		} else if (orientation == 0) {
			width = ScreenUtils.getScreenHeight(context) - margin * 2;
		}
		
		getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
	}
	
	private void setSuggestions(List<String> suggestions) {
		this.suggestions = suggestions;
	}
	
	private void setOnSuggestionNameSelectedListener(OnSuggestionNameSelectedListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onClick(View view) {
		// Without a listener, any click just closes the dialog.
		if (listener == null) {
			dismiss();
			return;
		}
		
		// Each button reads back the index it was filled from. A button only has this click
		// handler if the list had that index, so these get calls stay within the list.
		if (view == nameButton1) {
			listener.onSuggestionNameSelect(suggestions.get(0));
			dismiss();
		} else if (view == nameButton2) {
			listener.onSuggestionNameSelect(suggestions.get(1));
			dismiss();
		} else if (view == nameButton3) {
			listener.onSuggestionNameSelect(suggestions.get(2));
			dismiss();
		} else if (view == closeImage) {
			listener.onCancel();
			dismiss();
		}
	}
	
	/**
	 * A null or empty list shows no dialog and never reaches the listener; the toast is the only
	 * feedback.
	 */
	public static void showSuggestions(Context context, List<String> suggestions, OnSuggestionNameSelectedListener listener) {
		if (suggestions != null && suggestions.size() > 0) {
			SuggestionUsernameDialog dialog = new SuggestionUsernameDialog(context);
			dialog.setSuggestions(suggestions);
			dialog.setOnSuggestionNameSelectedListener(listener);
			
			dialog.show();
		} else {
			ToastUtils.showToast(context, ResourceHelper.getString(context, "bdp_account_register_name_exist_tip"));
		}
	}

}
