/*
 * Stand-in for the passport sign-in SDK's web login page, which cannot be had: a plain screen with
 * a name and a password that hands them to the sign-in stand-in (SapiAccountService). Mode 6 logs
 * in, mode 5 registers. On success the passport session is set, the page closes and the listener
 * gets 0; Back closes it with RESULT_CANCEL. A refused name or password is shown on the page.
 */
package com.baidu.platformsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.platformsdk.account.SapiLoginResultListener;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.result.SapiResult;

public class SapiWebActivityNew extends Activity
{
    public static final int MODE_REGISTER = 5;
    public static final int MODE_LOGIN = 6;
    public static final int RESULT_CANCEL = -1;

    private static final String EXTRA_MODE = "mode";

    // A listener cannot travel in an Intent: show() leaves it here for the page it opens.
    private static SapiLoginResultListener pendingListener;

    private SapiLoginResultListener listener;
    private int mode;
    private EditText edtName;
    private EditText edtPassword;
    private TextView txtError;

    public static void show(Activity activity, int mode, SapiLoginResultListener listener)
    {
        pendingListener = listener;
        Intent intent = new Intent(activity, SapiWebActivityNew.class);
        intent.putExtra(EXTRA_MODE, mode);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        listener = pendingListener;
        pendingListener = null;
        mode = getIntent().getIntExtra(EXTRA_MODE, MODE_LOGIN);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView txtTitle = new TextView(this);
        txtTitle.setText(mode == MODE_REGISTER ? "注册百度账号" : "登录百度账号");
        edtName = new EditText(this);
        edtName.setHint("用户名");
        edtName.setTag("name");
        edtPassword = new EditText(this);
        edtPassword.setHint("密码");
        edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        edtPassword.setTag("password");
        txtError = new TextView(this);
        txtError.setTag("error");
        Button btnSubmit = new Button(this);
        btnSubmit.setText(mode == MODE_REGISTER ? "注册" : "登录");
        btnSubmit.setTag("submit");
        btnSubmit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submit();
            }
        });
        root.addView(txtTitle);
        root.addView(edtName);
        root.addView(edtPassword);
        root.addView(txtError);
        root.addView(btnSubmit);
        setContentView(root);
    }

    private void submit()
    {
        String name = edtName.getText().toString().trim();
        String password = edtPassword.getText().toString();
        SapiResult result = mode == MODE_REGISTER
                ? SapiAccountManager.getInstance().getAccountService().register(name, password)
                : SapiAccountManager.getInstance().getAccountService().login(name, password);
        if (result.getResultCode() != SapiResult.RESULT_SUCCESS)
        {
            txtError.setText(result.getResultMsg());
            return;
        }
        finishWith(0, result.getResultMsg());
    }

    @Override
    public void onBackPressed()
    {
        finishWith(RESULT_CANCEL, "已取消");
    }

    private void finishWith(int code, String msg)
    {
        SapiLoginResultListener l = listener;
        listener = null;
        finish();
        if (l != null)
        {
            l.onCallback(code, msg, null);
        }
    }
}
