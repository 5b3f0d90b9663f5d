/*
 * Runs the password-change screen: an old and a new password field, each with a clear icon, a
 * show/hide toggle for the new password, and an OK button. Every text change calls checkInput,
 * which enables OK only when both fields are non-empty. OK rejects a new password equal to the old
 * one, then starts the change request and shows a loading state. handlePwdModifyCallback hides
 * that state and either moves to a success screen or shows the error. onResume may swap the
 * new-password hint according to the user type passed in the bundle.
 */
package com.baidu.platformsdk.account;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.action.AccountActions;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.utils.ToastUtils;

/**
 * 修改密码界面
 *
 */
public class ModifyPasswordViewController extends ViewController {

    private ImageView imgClose;
    private EditText  edtOldPwd;
    private ImageView imgOldPwdDel;
    private EditText  edtNewPwd;
    private ImageView imgNewPwdDel;
    private ImageView imgPasswordShow;
    private Button    btnOk;
    /**
     * Starts true, so the first toggle click switches the new password to hidden input.
     */
    private boolean   isPasswordShow = true;

    public ModifyPasswordViewController(ViewControllerManager manager) {
        super(manager);
    }

    @Override
    protected View onCreateView(Activity activity) {
        View view = LayoutInflater.from(activity).inflate(
                ResourceHelper.getLayoutId(activity, "bdp_view_controller_account_modify_password"), null);
        // Lookups use getContext() where onCreateView uses activity; both resolve ids by resource
        // name.
        imgClose = (ImageView) view.findViewById(ResourceHelper.getId(getContext(), "imgClose"));
        edtOldPwd = (EditText) view.findViewById(ResourceHelper.getId(getContext(), "edtOldPwd"));
        imgOldPwdDel = (ImageView) view.findViewById(ResourceHelper.getId(getContext(), "imgOldPwdDel"));
        edtNewPwd = (EditText) view.findViewById(ResourceHelper.getId(getContext(), "edtNewPwd"));
        imgNewPwdDel = (ImageView) view.findViewById(ResourceHelper.getId(getContext(), "imgNewPwdDel"));
        imgPasswordShow = (ImageView) view.findViewById(ResourceHelper.getId(getContext(), "imgPasswordShow"));
        btnOk = (Button) view.findViewById(ResourceHelper.getId(getContext(), "btnOk"));

        return view;
    }

    @Override
    protected void onInitView(Activity activity, View view) {
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishActivityFromController();
            }
        });

        edtOldPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon shows only while this field has focus and holds text, so text set
                // from code in an unfocused field leaves it hidden.
                if (edtOldPwd.isFocused() && s.length() > 0) {
                    imgOldPwdDel.setVisibility(View.VISIBLE);
                } else {
                    imgOldPwdDel.setVisibility(View.GONE);
                }
                // Re-evaluated on every edit so that OK follows both fields.
                checkInput();
            }
        });
        // Same visibility rule as the watcher, applied when focus moves, so only the focused field
        // shows its clear icon.
        edtOldPwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && edtOldPwd.getText().length() > 0) {
                    imgOldPwdDel.setVisibility(View.VISIBLE);
                } else {
                    imgOldPwdDel.setVisibility(View.GONE);
                }
            }
        });
        imgOldPwdDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing goes through the text watcher, which then hides the icon and disables
                // OK.
                edtOldPwd.setText("");
            }
        });

        edtNewPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same focus-and-length rule as for the old password field.
                if (edtNewPwd.isFocused() && s.length() > 0) {
                    imgNewPwdDel.setVisibility(View.VISIBLE);
                } else {
                    imgNewPwdDel.setVisibility(View.GONE);
                }
                checkInput();
            }
        });
        edtNewPwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && edtNewPwd.getText().length() > 0) {
                    imgNewPwdDel.setVisibility(View.VISIBLE);
                } else {
                    imgNewPwdDel.setVisibility(View.GONE);
                }
            }
        });
        imgNewPwdDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edtNewPwd.setText("");

            }
        });
        imgPasswordShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips between hidden and visible password input and swaps the toggle icon to
                // match. Only the new-password field is affected.
                if (isPasswordShow) {
                    edtNewPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    isPasswordShow = false;
                    imgPasswordShow.setImageResource(ResourceHelper.getDrawableId(getContext(), "bdp_icon_password_unshow"));
                } else {
                    edtNewPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    isPasswordShow = true;
                    imgPasswordShow.setImageResource(ResourceHelper.getDrawableId(getContext(), "bdp_icon_password_show"));
                }
                // Setting a password input type can switch the field to a monospace typeface, so
                // the sans-serif face is set again after each change.
                edtNewPwd.setTypeface(Typeface.SANS_SERIF);
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields are non-empty here, because checkInput keeps OK disabled otherwise.
                String oldPwd = edtOldPwd.getEditableText().toString();
                String newPwd = edtNewPwd.getEditableText().toString();
                //输入的新密码与原密码相同时，弹出toast提示
                if (oldPwd.equals(newPwd)) {
                    ToastUtils.showToast(getContext(), ResourceHelper.getStringId(getContext(), "bdp_error_same_password"));
                    return;
                }
                // changePassword returns false when the request cannot start. The code then shows
                // a token-invalid toast instead of a loading state, and no callback is expected.
                if (AccountActions.changePassword(getContext(), oldPwd, newPwd,
                        new ICallback<Void>() {
                            @Override
                            public void onCallback(int code, String msg, Void result) {
                                handlePwdModifyCallback(code, msg);
                            }
                        })) {
                    loadStatusShow(ResourceHelper.getStringId(getContext(),"bdp_dialog_loading_pwd_modify"));
                } else {
                    ToastUtils.showToast(getContext(), ResourceHelper.getStringId(getContext(), "bdp_error_token_invalid"));
                }
            }
        });
        // Runs once at setup so that OK starts disabled while both fields are empty.
        checkInput();
    }

    @Override
    protected void onResume(boolean isShowFromBackStack, Bundle dataBundle) {
        // The user arrives under bundle_key_user only when returning from the back stack. Type 91
        // or DK gets its own hint, and any other type keeps the hint from the layout.
        if (isShowFromBackStack && dataBundle != null) {
            ModifyPasswordUser user = dataBundle.getParcelable("bundle_key_user");
            if (user != null) {
                edtNewPwd.setHintTextColor(ResourceHelper.getColor(getContext(), "bdp_color_text_hint"));
                if (user.is91User()) {
                    edtNewPwd.setHint(ResourceHelper.getStringId(getContext(), "bdp_account_pwd_modify_hint_new_pwd_91"));
                } else if (user.isDKUser()) {
                    edtNewPwd.setHint(ResourceHelper.getStringId(getContext(), "bdp_account_pwd_modify_hint_new_pwd_dk"));
                }
            }
        }
        // The base class still runs after the hint is adjusted.
        super.onResume(isShowFromBackStack, dataBundle);
    }

    private void handlePwdModifyCallback(int code, String msg) {
        // The loading state is hidden before either branch, so an error toast is not shown under
        // it.
        loadStatusHide();
        // Code 0 means success. The success screen gets a title, the masked account name, a tip
        // and a remark through bundle keys.
        if (code == 0) {
            //展示修改成功页面
            Bundle data = new Bundle();
            data.putString("bundle_key_title", getContext().getString(
                    ResourceHelper.getStringId(getContext(), "bdp_account_pwd_modify_success_title")));
            ModifyPasswordUser modifyPasswordUser = AccountActions.getCurrentUser();
            // With no current user the account line is an empty string rather than null.
            data.putString("bundle_key_account", modifyPasswordUser != null?
                    modifyPasswordUser.getObfuscatedModifyPasswordUserName():"");
            data.putString("bundle_key_tip", getContext().getString(
                    ResourceHelper.getStringId(getContext(), "bdp_account_pwd_modify_success_tip")));
            data.putString("bundle_key_remark", getContext().getString(
                    ResourceHelper.getStringId(getContext(), "bdp_account_pwd_modify_success_remark")));
            showNextWithoutStackFromController(new SuccessTipViewController(getViewControllerManager()), data);
        } else {
            ToastUtils.showToast(getContext(), msg);
        }
    }

    /**
     * Disables OK when either field is empty, and enables it only when both hold text. Whitespace
     * still counts as text.
     */
    private void checkInput() {
        String oldPwd = edtOldPwd.getEditableText().toString();
        String newPwd = edtNewPwd.getEditableText().toString();

        if (TextUtils.isEmpty(oldPwd)) {
            btnOk.setEnabled(false);
            return;
        }

        if (TextUtils.isEmpty(newPwd)) {
            btnOk.setEnabled(false);
            return;
        }

        btnOk.setEnabled(true);
    }
}
