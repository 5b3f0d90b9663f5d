/*
 * Shows a form with a phone field and a password field, clear icons, a show/hide toggle for the
 * password, a confirm button and a skip link. onCreateView inflates the layout and finds the
 * views, and onInitView then wires listeners to them, so it depends on onCreateView running first.
 * Text watchers and focus listeners keep each clear icon visible only while its field is focused
 * and non-empty, and every edit reruns checkInput to enable confirm only when both fields have
 * text. onClick passes confirm to actionSubmit and both close and skip to actionClose; the owner
 * then reads the typed text through getPassword.
 */
package com.baidu.platformsdk.account;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;

public class DownlinkSmsSetPassViewController extends ViewController implements View.OnClickListener {

    private ActionListener actionListener;

    private ImageView imgClose;

    private EditText edtPhone;

    private ImageView imgPhoneDel;

    private EditText edtPassword;

    private ImageView imgPasswordDel;

    private ImageView imgPasswordShow;

    /**
     * Starts true, so the first tap on the toggle masks the password and shows the unshow icon.
     */
    private boolean isPasswordShow = true;

    private Button btnOk;

    private TextView txtSkip;

    /**
     * The listener is stored before the check, but a null one still throws
     * IllegalArgumentException before the constructor returns.
     */
    public DownlinkSmsSetPassViewController(ViewControllerManager manager, ActionListener actionListener) {
        super(manager);

        this.actionListener = actionListener;
        if (actionListener == null) {
            throw new IllegalArgumentException("actionListener can not be null");
        }
    }

    @Override
    protected View onCreateView(Activity activity) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated without a parent view; the view lookups below rely on the layout defining every
        // id they ask for.
        View view = inflater.inflate(ResourceHelper.getLayoutId(activity, "bdp_view_controller_account_phonereg_set_pass"),
                null);

        imgClose = (ImageView) view.findViewById(ResourceHelper.getId(activity, "imgClose"));

        edtPhone = (EditText) view.findViewById(ResourceHelper.getId(activity, "edtPhone"));
        imgPhoneDel = (ImageView) view.findViewById(ResourceHelper.getId(activity, "imgPhoneDel"));
        edtPassword = (EditText) view.findViewById(ResourceHelper.getId(activity, "edtPassword"));
        imgPasswordDel = (ImageView) view.findViewById(ResourceHelper.getId(activity, "imgPasswordDel"));
        imgPasswordShow = (ImageView) view.findViewById(ResourceHelper.getId(activity, "imgPasswordShow"));
        btnOk = (Button) view.findViewById(ResourceHelper.getId(activity, "btnOk"));
        txtSkip = (TextView) view.findViewById(ResourceHelper.getId(activity, "txtSkip"));

        return view;
    }

    @Override
    protected void onInitView(Activity activity, View view) {

        edtPhone.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                // Both conditions are needed: text set while the field lacks focus, such as
                // clearing it from code, hides the icon.
                if (edtPhone.isFocused() && s.length() > 0) {
                    imgPhoneDel.setVisibility(View.VISIBLE);
                } else {
                    imgPhoneDel.setVisibility(View.INVISIBLE);
                }

                checkInput();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        edtPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Focus changes do not fire the text watcher, so visibility is rechecked here;
                // leaving the field always hides the icon.
                if (hasFocus && edtPhone.getText().length() > 0) {
                    imgPhoneDel.setVisibility(View.VISIBLE);
                } else {
                    imgPhoneDel.setVisibility(View.INVISIBLE);
                }
            }
        });

        edtPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                if (edtPassword.isFocused() && s.length() > 0) {
                    imgPasswordDel.setVisibility(View.VISIBLE);
                } else {
                    imgPasswordDel.setVisibility(View.INVISIBLE);
                }

                checkInput();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        edtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus && edtPassword.getText().length() > 0) {
                    imgPasswordDel.setVisibility(View.VISIBLE);
                } else {
                    imgPasswordDel.setVisibility(View.INVISIBLE);
                }
            }
        });

        imgClose.setOnClickListener(this);

        imgPhoneDel.setOnClickListener(this);

        imgPasswordDel.setOnClickListener(this);

        imgPasswordShow.setOnClickListener(this);

        btnOk.setOnClickListener(this);

        txtSkip.setOnClickListener(this);
    }

    /**
     * Enables confirm only when both fields are non-empty: with a phone number but an empty
     * password it stays disabled. It runs only from the text watchers, so the button's state
     * before any edit comes from the layout.
     */
    private void checkInput() {
        String phoneNumber = edtPhone.getEditableText().toString();
        String password = edtPassword.getEditableText().toString();

        if (TextUtils.isEmpty(phoneNumber)) {
            btnOk.setEnabled(false);
            return;
        }

        if (TextUtils.isEmpty(password)) {
            btnOk.setEnabled(false);
            return;
        }

        btnOk.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        if (v == imgClose) {
            actionListener.actionClose();
        } else if (v == imgPhoneDel) {
            // Setting empty text fires the watcher, which hides the clear icon and disables
            // confirm through checkInput.
            edtPhone.setText("");
        } else if (v == imgPasswordDel) {
            edtPassword.setText("");
        } else if (v == imgPasswordShow) {
            switchPasswordShowType();
        } else if (v == btnOk) {
            actionListener.actionSubmit();
        } else if (v == txtSkip) {
            actionListener.actionClose();
        }
    }

    /**
     * Returns the current password text; the submit button that leads here is enabled only while
     * this text is non-empty.
     */
    public String getPassword() {
        return edtPassword.getEditableText().toString();
    }

    /**
     * Flips between masked and visible input and swaps the toggle icon to match the new state.
     */
    private void switchPasswordShowType() {
        if (isPasswordShow) {
            edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            isPasswordShow = false;

            imgPasswordShow.setImageResource(ResourceHelper.getDrawableId(getContext(), "bdp_icon_password_unshow"));
        } else {
            // The visible-password variation is set without TYPE_CLASS_TEXT, unlike the masked
            // branch.
            edtPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

            isPasswordShow = true;

            imgPasswordShow.setImageResource(ResourceHelper.getDrawableId(getContext(), "bdp_icon_password_show"));
        }

        // Setting a password input type can switch an EditText to a monospace typeface, so
        // sans-serif is applied again after either branch.
        edtPassword.setTypeface(Typeface.SANS_SERIF);
    }

    /**
     * Implemented by the flow that owns this screen; the constructor requires a non-null instance.
     */
    public interface ActionListener {

        void actionSubmit();

        void actionClose();
    }
}
