/*
 * Builds the login hub's list of login kinds from one inflated layout and shows or hides each
 * entry according to the current settings. The constructor inflates the layout once, looks up
 * every entry and registers this class as their click listener. getView re-reads LoginType and
 * OtherLoginType on each call, so calling it again after the settings change updates the same
 * views. A click is matched by reference against the stored views and forwarded to one selection
 * method of the login controller.
 */
package com.baidu.platformsdk.account.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.platformsdk.account.LoginBaiduViewNewControllerFt;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.protocol.ConstantSetting;
import com.baidu.platformsdk.resource.ResourceHelper;

import java.util.Arrays;
import java.util.List;

/**
 * The login hub's list of login kinds. Phone login, guest login and registration are always
 * offered; the account kinds come from the LoginType setting ("1" Baidu, "2" Bridetra, "3" 91)
 * and the third-party kinds from OtherLoginType ("1" QQ, "2" WeChat, "3" 玩刻), both
 * comma-separated, "0" or empty for none.
 */
public class ThirdpartyLoginItemController implements View.OnClickListener
{
    /**
     * Receives every forwarded click; the constructor casts the given controller to this type, so
     * passing any other ViewController fails there with a ClassCastException.
     */
    private final LoginBaiduViewNewControllerFt controller;
    private Context context;
    private View rootView;
    /**
     * Rows that group the account kinds and the third-party kinds; each row is hidden as a whole
     * when none of its kinds is on.
     */
    private LinearLayout llAccountLogin;
    private LinearLayout llThirdpartyLogin;
    private TextView txtBaidu;
    private TextView txtBridetra;
    private TextView txt91;
    private TextView txtQq;
    private TextView txtWeixin;
    private TextView txtWanke;
    /**
     * Phone login, guest login and registration are never shown or hidden here; they keep the
     * visibility the layout gives them.
     */
    private TextView txtPhoneLogin;
    private TextView txtGuestLogin;
    private TextView txtRegister;

    public ThirdpartyLoginItemController(ViewController controller)
    {
        this.controller = (LoginBaiduViewNewControllerFt) controller;
        context = controller.getContext();
        rootView = LayoutInflater.from(context).inflate(
                ResourceHelper.getLayoutId(context, "bdp_controller_account_login_thirdparty"), null);
        llAccountLogin = (LinearLayout) rootView.findViewById(ResourceHelper.getId(context, "ll_account_login"));
        llThirdpartyLogin = (LinearLayout) rootView.findViewById(ResourceHelper.getId(context,
                "ll_thirdparty_login"));
        txtBaidu = (TextView) rootView.findViewById(ResourceHelper.getId(context, "txtBaidu"));
        txtBridetra = (TextView) rootView.findViewById(ResourceHelper.getId(context, "txtBridetra"));
        txt91 = (TextView) rootView.findViewById(ResourceHelper.getId(context, "txt91"));
        txtQq = (TextView) rootView.findViewById(ResourceHelper.getId(context, "txtQq"));
        txtWeixin = (TextView) rootView.findViewById(ResourceHelper.getId(context, "txtWeixin"));
        txtWanke = (TextView) rootView.findViewById(ResourceHelper.getId(context, "txtWanke"));
        txtPhoneLogin = (TextView) rootView.findViewById(ResourceHelper.getId(context, "txtPhoneLogin"));
        txtGuestLogin = (TextView) rootView.findViewById(ResourceHelper.getId(context, "txtGuestLogin"));
        txtRegister = (TextView) rootView.findViewById(ResourceHelper.getId(context, "txtRegister"));
        // Every entry, the fixed ones included, gets this class as its listener; onClick then
        // tells them apart by reference.
        TextView[] items = {txtBaidu, txtBridetra, txt91, txtQq, txtWeixin, txtWanke, txtPhoneLogin,
                txtGuestLogin, txtRegister};
        for (TextView item : items)
        {
            item.setOnClickListener(this);
        }
    }

    /**
     * The list as the current settings say.
     */
    public View getView()
    {
        // Example: LoginType "1, 3" and OtherLoginType "0" show Baidu and 91 and hide Bridetra;
        // the third-party row and all its entries are hidden because "0" matches none of "1" to
        // "3".
        List<String> loginTypes = split(ConstantSetting.getInstance().getLoginType());
        List<String> otherTypes = split(ConstantSetting.getInstance().getOtherLoginType());
        show(txtBaidu, loginTypes.contains("1"));
        show(txtBridetra, loginTypes.contains("2"));
        show(txt91, loginTypes.contains("3"));
        show(txtQq, otherTypes.contains("1"));
        show(txtWeixin, otherTypes.contains("2"));
        show(txtWanke, otherTypes.contains("3"));
        // An unknown code such as "4" counts for nothing, so a setting of only unknown codes hides
        // the row.
        show(llAccountLogin, loginTypes.contains("1") || loginTypes.contains("2") || loginTypes.contains("3"));
        show(llThirdpartyLogin, otherTypes.contains("1") || otherTypes.contains("2") || otherTypes.contains("3"));
        return rootView;
    }

    private static List<String> split(String list)
    {
        // A null or empty setting yields an empty list, so every contains check is false and all
        // kinds of that setting are hidden.
        if (TextUtils.isEmpty(list))
        {
            return Arrays.asList(new String[0]);
        }
        String[] items = list.split(",");
        for (int i = 0; i < items.length; i++)
        {
            // Trimming lets "1, 2" match "2"; an empty piece from "1,,2" stays "" and matches
            // nothing.
            items[i] = items[i].trim();
        }
        return Arrays.asList(items);
    }

    private static void show(View view, boolean visible)
    {
        // GONE rather than INVISIBLE, so a hidden entry takes no space and the others close up.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v)
    {
        // Compared by reference with the views found in the constructor; a view not among them
        // does nothing.
        if (v == txtBaidu)
        {
            controller.selectToBaiduLogin();
        }
        else if (v == txtBridetra)
        {
            controller.selectBridetraLogin();
        }
        else if (v == txt91)
        {
            // The 91 entry passes two string resources, looked up on each click, to the
            // controller's 91 selection.
            controller.selectTo91(context.getString(ResourceHelper.getStringId(context, "bdp_account_login_91_closed")),
                    context.getString(ResourceHelper.getStringId(context, "bdp_account_login_91_closed_ok")));
        }
        else if (v == txtQq)
        {
            controller.selectQqLogin();
        }
        else if (v == txtWeixin)
        {
            controller.selectWxLogin();
        }
        else if (v == txtWanke)
        {
            controller.selectWkLogin();
        }
        else if (v == txtPhoneLogin)
        {
            controller.selectToPhoneLogin();
        }
        else if (v == txtGuestLogin)
        {
            controller.selectToTouristLogin();
        }
        else if (v == txtRegister)
        {
            controller.selectToRegBridetraByUsername();
        }
    }
}
