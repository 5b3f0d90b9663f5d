/*
 * Hosts a guest-account upgrade screen that shows one child controller's view in linView at a
 * time. The starting page and the registration page come from ConstantSetting values. Each switch
 * method hides the keyboard, sets the title, icon and back or close buttons, replaces linView's
 * content and reports an action to ActionStatistics. Login switches clear isCanBack and
 * registration switches set it, and onBackPressed reads it. Child controllers report results to
 * onCallback: 0 finishes with success, 80011 or 80012 opens a conflict dialog, and anything else
 * becomes a toast.
 */
package com.baidu.platformsdk.account;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.platformsdk.BDPlatformSDK;
import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.WelcomeGuestBindSuccessUtils;
import com.baidu.platformsdk.analytics.BiRecorder;
import com.baidu.platformsdk.analytics.TagRecorder;
import com.baidu.platformsdk.analytics.TagIds;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.protocol.ConstantSetting;
import com.baidu.platformsdk.utils.ActionStatistics;
import com.baidu.platformsdk.utils.ToastUtils;
import com.baidu.platformsdk.widget.AccountConflictDialog;

import java.util.Hashtable;

/**
 * Screen for upgrading a guest account by binding or registering a Baidu or Bridetra account. Only
 * one child page is shown in linView at a time, and current_login_type records which login page is
 * showing so the bottom link can toggle to the other one.
 */
public class AccountUpgradeViewController extends ViewController implements
        UpgradeResultListener {
    private UpgradeByBaiduPhoneViewController upgradeByBaiduPhoneViewController;
    private UpgradeByBridetraPhoneViewController upgradeByBridetraPhoneViewController;
    /**
     * Built with true as its second argument, unlike upgradeByBaiduPhoneViewController which gets
     * false; this is the view switchToBaiduLogin places in linView.
     */
    private UpgradeByBaiduPhoneViewController upgradeByBaiduAccountViewController;
    private UpgradeByBridetraAccountViewController upgradeByBridetraAccountViewController;
    private UpgradeByRegisterBridetraPhoneViewController upgradeByRegisterBridetraPhoneViewController;
    private UpgradeByRegisterBridetraUsernameViewController upgradeByuRegisterBridetraUsernameViewController;
    private UpgradeByRegBaiduPhoneController upgradeByRegBaiduPhoneController;
    private ImageView imgBack;
    private ImageView img_top;
    private TextView txtTitle;
    private ImageView imgClose;
    private LinearLayout linView;
    private TextView txtCreateAccount;
    private boolean login_type_flag_visible = false;

    /**
     * Login page codes used here: 0 is the Baidu account page, 1 the Bridetra account page, 4 the
     * Bridetra phone page. Registration pages leave this value unchanged.
     */
    private int current_login_type = 0;

    /**
     * True only while a registration page is in linView. Each switch method sets it, and
     * onBackPressed reads it to decide whether back is consumed.
     */
    private boolean isCanBack;

    /**
     * Where the upgrade was opened from. onCallback compares it with 3 to choose the pay-entry
     * message over the auto-login one. The constructor always overwrites the default of 1.
     */
    private int upgrade_from = 1;

    private boolean regist_flag = true;

    public AccountUpgradeViewController(ViewControllerManager manager,
            int upgrade_from) {
        super(manager);
        this.upgrade_from = upgrade_from;
    }

    /**
     * Only looks up the views. onInitView later attaches listeners and the first page, and it
     * relies on these fields being set here.
     */
    @Override
    protected View onCreateView(final Activity activity) {
        View view = LayoutInflater.from(activity).inflate(
                ResourceHelper.getLayoutId(activity, "bdp_view_controller_account_upgrade"),
                null);
        imgBack = (ImageView) view.findViewById(ResourceHelper.getId(activity, "imgBack"));
        txtTitle = (TextView) view.findViewById(ResourceHelper.getId(activity, "txtTitle"));
        img_top = (ImageView) view.findViewById(ResourceHelper.getId(activity, "img_top"));
        imgClose = (ImageView) view.findViewById(ResourceHelper.getId(activity, "imgClose"));
        linView = (LinearLayout) view.findViewById(ResourceHelper.getId(activity, "linView"));
        txtCreateAccount = (TextView) view.findViewById(ResourceHelper.getId(activity, "txtCreateAccount"));
        return view;
    }

    /**
     * Only an orientation change is handled; an ordinary resume leaves the current page as it is.
     */
    @Override
    protected void onResume(boolean isScreenOrientationChanging, Bundle arg1) {
        if (isScreenOrientationChanging) {
            onScreenOrientationChanged();
        }
    }

    @Override
    protected void onInitView(Activity activity, View view) {
        // Every child controller is created up front with this controller as both parent and
        // result listener, so later switches only reattach their views.
        upgradeByBaiduAccountViewController = new UpgradeByBaiduPhoneViewController(
                this, true, this);
        upgradeByBridetraAccountViewController = new UpgradeByBridetraAccountViewController(
                this, false, this);
        upgradeByRegisterBridetraPhoneViewController = new UpgradeByRegisterBridetraPhoneViewController(
                this, false, this);
        upgradeByBaiduPhoneViewController = new UpgradeByBaiduPhoneViewController(
                this, false, this);
        upgradeByuRegisterBridetraUsernameViewController = new UpgradeByRegisterBridetraUsernameViewController(
                this, false, this);
        upgradeByBridetraPhoneViewController = new UpgradeByBridetraPhoneViewController(
                this, false, this);
        upgradeByRegBaiduPhoneController = new UpgradeByRegBaiduPhoneController(
                this, false, this);
        // Clears whatever the layout held before the starting page is chosen.
        linView.removeAllViews();

            // The upgrade login type uses its own codes, 0 for the Bridetra phone page and 1 for the
            // Baidu page, unlike the page codes above. For an empty value or any other code,
            // linView stays empty and current_login_type keeps its starting value of 0. A
            // non-numeric value makes parseInt throw.
            String default_type = ConstantSetting.getInstance().getUpgradeLoginType();
            if (!TextUtils.isEmpty(default_type)) {
                // The raw code is stored before switching. For code 1, switchToBaiduLogin then
                // sets it to 0; for code 0, switchToBridetraPhoneLogin sets it to 4. So the raw
                // value survives only in the default case, for example "7" leaves 7.
                current_login_type = Integer.parseInt(default_type);
                switch (current_login_type) {
                case 0:
                    switchToBridetraPhoneLogin();
                    break;
                case 1:
                    switchToBaiduLogin();
                    break;
                default:
                    break;
            }

        }
        imgBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // imgBack is visible only on registration pages, where onBackPressed restores a
                // login page; the returned flag is ignored here.
                TagRecorder.onTag(getContext(), TagIds.getTag(95));
                onBackPressed();
            }
        });

        imgClose.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                TagRecorder.onTag(getContext(), TagIds.getTag(96));
                // Closes the hosting activity. This click sets no result of its own.
                finishActivityFromController();
            }
        });

        // Must run after the starting page is chosen, because it reads current_login_type to
        // decide whether the link is visible.
        initRegisterAccount();

    }

    /**
     * Consumes back only while a registration page is showing. In that case it shows the close
     * button again and restores the login page given by getLoginType(). On the Baidu or Bridetra
     * account page back is not consumed, so the caller handles it.
     */
    @Override
    public boolean onBackPressed() {
        if (isCanBack) {
            if (txtCreateAccount != null) {
                regist_flag = true;
                // Resets the link to the fast-play label. The switch below overwrites it for codes
                // 0, 3 and 4, but code 1 keeps this label because switchToBridetraLogin does not
                // set the text.
                txtCreateAccount.setText(ResourceHelper.getStringId(
                        getActivity(), "bdp_account_fast_play"));
            }

            // Registration pages hid the close button, so it is restored here, even when the
            // switch below keeps the registration page.
            imgClose.setVisibility(View.VISIBLE);
            // getLoginType() uses a third code set: 0 Baidu, 1 Bridetra account, 3 Baidu phone, 4
            // Bridetra phone. An unknown code leaves the registration page showing, and isCanBack
            // stays true.
            String login_type = ConstantSetting.getInstance().getLoginType();
            if (!TextUtils.isEmpty(login_type)) {
                // Example: a stored "3" first sets current_login_type to 3.
                // switchToBaiduPhoneLogin then shows the Bridetra phone page and leaves the value
                // at 4.
                current_login_type = Integer.parseInt(login_type);
                switch (current_login_type) {
                case 0:
                    switchToBaiduLogin();
                    break;
                case 1:
                    switchToBridetraLogin();
                    break;
                case 3:
                    switchToBaiduPhoneLogin();
                    break;
                case 4:
                    switchToBridetraPhoneLogin();
                    break;
                default:
                    break;
            }
        }
        // Back counts as handled whenever a registration page was showing, even if no login page
        // was restored.
        return true;
    } else
        return false;
}

    private void switchToBaiduLogin() {
        getViewControllerManager().hideSoftInput();
        // Back is not consumed while a login page shows, so onBackPressed returns false here.
        isCanBack = false;
        txtTitle.setText(ResourceHelper.getStringId(getContext(),
                "bdp_account_bind_bd_account"));
        img_top.setImageResource(ResourceHelper.getDrawableId(getContext(),
                "bdp_icon_baidu"));
        // Back is hidden because it does nothing on a login page. The close button is left as it
        // was; onBackPressed is what shows it again after registration.
        imgBack.setVisibility(View.INVISIBLE);
        linView.removeAllViews();
        linView.addView(upgradeByBaiduAccountViewController.getView());
        // The bottom link reads this value, so 0 makes its next click open the Bridetra phone
        // page.
        current_login_type = 0;
        // The link is labelled with the page that its next click opens.
        txtCreateAccount.setText(ResourceHelper.getStringId(getActivity(), "bdp_account_bind_dk_phone"));
        // The same action name goes to BiRecorder under "sdkvdetail" and to ActionStatistics.
        Hashtable<String, String> hs = new Hashtable<String, String>();
        hs.put("actionname", "guest_up_baidu");
        BiRecorder.record("sdkvdetail", hs);
        ActionStatistics.getInstance(getActivity()).onAction("guest_up_baidu");
    }

    /**
     * Unlike the Baidu and Bridetra phone switches, this one does not update the txtCreateAccount
     * label and does not send a BiRecorder event.
     */
    private void switchToBridetraLogin() {
        getViewControllerManager().hideSoftInput();
        isCanBack = false;
        txtTitle.setText(ResourceHelper.getStringId(getContext(),
                "bdp_account_bind_dk_account"));
        img_top.setImageResource(ResourceHelper.getDrawableId(getContext(),
                "bdp_icon_bridetra"));
        imgBack.setVisibility(View.INVISIBLE);
        linView.removeAllViews();
        linView.addView(upgradeByBridetraAccountViewController.getView());
        // Like any nonzero value, 1 makes a later link click open the Baidu page.
        current_login_type = 1;
        ActionStatistics.getInstance(getActivity()).onAction("guest_up_bridetra");
    }

    private void switchToBridetraPhoneLogin() {
        getViewControllerManager().hideSoftInput();
        isCanBack = false;
        txtTitle.setText(ResourceHelper.getStringId(getContext(),
                "bdp_account_bind_dk_phone"));
        img_top.setImageResource(ResourceHelper.getDrawableId(getContext(),
                "bdp_icon_bridetra"));
        imgBack.setVisibility(View.INVISIBLE);
        linView.removeAllViews();
        linView.addView(upgradeByBridetraPhoneViewController.getView());
        // Any value other than 0 counts as not the Baidu page for the link listener, so the next
        // click returns to switchToBaiduLogin.
        current_login_type = 4;
        txtCreateAccount.setText(ResourceHelper.getStringId(getActivity(), "bdp_account_bind_bd_account"));
        Hashtable<String, String> hs = new Hashtable<String, String>();
        hs.put("actionname", "guest_up_duokuphone");
        BiRecorder.record("sdkvdetail", hs);
        ActionStatistics.getInstance(getActivity()).onAction("guest_up_duokuphone");
    }

    /**
     * The Baidu phone option shows the Bridetra phone page, so after this call current_login_type
     * becomes 4.
     */
    private void switchToBaiduPhoneLogin() {
        switchToBridetraPhoneLogin();
    }

    private void switchToRegBaiduByPhone() {
        getViewControllerManager().hideSoftInput();
        // Marks a registration page, so that back goes through onBackPressed and returns to a
        // login page.
        isCanBack = true;
        txtTitle.setText(ResourceHelper.getStringId(getContext(),
                "bdp_account_reg_by_phone_baidu"));
        img_top.setImageResource(ResourceHelper.getDrawableId(getContext(),
                "bdp_icon_baidu"));
        imgBack.setVisibility(View.VISIBLE);
        // On registration pages the back arrow and close button swap visibility, so back is the
        // only way out besides the link.
        imgClose.setVisibility(View.INVISIBLE);
        linView.removeAllViews();
        linView.addView(upgradeByRegBaiduPhoneController.getView());
        ActionStatistics.getInstance(getActivity()).onAction("guest_reg_baiduphone");

    }

    private void switchToRegBridetraByPhone() {
        getViewControllerManager().hideSoftInput();
        isCanBack = true;
        txtTitle.setText(ResourceHelper.getStringId(getContext(),
                "bdp_account_reg_by_phone_dk"));
        img_top.setImageResource(ResourceHelper.getDrawableId(getContext(),
                "bdp_icon_bridetra"));
        // Same layout rules as switchToRegBaiduByPhone; only the title, icon, child view and
        // action name differ.
        imgBack.setVisibility(View.VISIBLE);
        imgClose.setVisibility(View.INVISIBLE);
        linView.removeAllViews();
        linView.addView(upgradeByRegisterBridetraPhoneViewController.getView());
        ActionStatistics.getInstance(getActivity()).onAction("guest_reg_duokuphone");

    }

    /**
     * Sends the same action name as switchToBridetraLogin, so the two cannot be told apart in
     * ActionStatistics.
     */
    private void switchToRegBridetraByUsername() {
        getViewControllerManager().hideSoftInput();
        // Registration page, so back is consumed and leads back to a login page.
        isCanBack = true;
        txtTitle.setText(ResourceHelper.getStringId(getContext(),
                "bdp_account_reg_by_username_dk"));
        img_top.setImageResource(ResourceHelper.getDrawableId(getContext(),
                "bdp_icon_bridetra"));
        imgBack.setVisibility(View.VISIBLE);
        imgClose.setVisibility(View.INVISIBLE);
        linView.removeAllViews();
        linView.addView(upgradeByuRegisterBridetraUsernameViewController.getView());
        ActionStatistics.getInstance(getActivity()).onAction("guest_up_bridetra");

    }

    // 注册新账号：按配置的注册方式切换页面
    public void registNewAccount() {
        // Register type codes: 0 Bridetra username, 1 Baidu phone, 2 Bridetra phone. An empty value or
        // any other code does nothing.
        String registtype = ConstantSetting.getInstance().getRegisterType();
        if (!TextUtils.isEmpty(registtype)) {
            // Registration switches leave current_login_type unchanged. A link click from a
            // registration page therefore still toggles from the login page that was showing
            // before.
            switch (Integer.parseInt(registtype)) {
                case 0:
                    switchToRegBridetraByUsername();
                    break;
                case 1:
                    switchToRegBaiduByPhone();
                    break;
                case 2:
                    // The last case needs no break; any other code falls through the switch and
                    // does nothing.
                    switchToRegBridetraByPhone();
            }
        }

    }

    /**
     * When the Baidu page (0) is the starting page, the link shows only if the upgrade register
     * flag is exactly "1". On any other page it is always shown. The click toggles between the
     * Baidu page and the Bridetra phone page, based on current_login_type at the time of the click.
     */
    private void initRegisterAccount() {

        // Read once during setup. Later changes to current_login_type do not update the link's
        // visibility.
        String defaulttype = ConstantSetting.getInstance()
                .getUpgradeRegisterFlag();
        if (current_login_type == 0) {
            if (!TextUtils.isEmpty(defaulttype)
                    && TextUtils.equals(defaulttype, "1")) {
                txtCreateAccount.setVisibility(View.VISIBLE);
            } else {
                txtCreateAccount.setVisibility(View.GONE);
            }

        } else {
            // Example: an upgrade login type of "0" leaves current_login_type at 4, so this branch
            // runs and the link shows whatever the register flag holds.
            txtCreateAccount.setVisibility(View.VISIBLE);
        }

        txtCreateAccount.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (current_login_type == 0) {
                    Hashtable<String, String> hs = new Hashtable<String, String>();
                    hs.put("actionname", "switch_bridetra_guest_click");
                    BiRecorder.record("sdkvdetail", hs);
                    ActionStatistics.getInstance(getActivity()).onAction("switch_bridetra_guest_click");
                    // switchToBridetraPhoneLogin sets the value to 4, so the following click takes
                    // the else branch.
                    switchToBridetraPhoneLogin();
                } else {
                    Hashtable<String, String> hs = new Hashtable<String, String>();
                    hs.put("actionname", "switch_baidu_guest_click");
                    BiRecorder.record("sdkvdetail", hs);
                    ActionStatistics.getInstance(getActivity()).onAction("switch_baidu_guest_click");
                    switchToBaiduLogin();
                }
            }
        });
    }

    @Override
    public void onCallback(int resultCode, String resultDesc, Object data) {

        // 0 is the success code from a child upgrade controller.
        if (resultCode == 0) {
            String strIn = getActivity().getString(ResourceHelper.getStringId(getContext(),
                    "bdp_account_auto_logining"));
            // Origin 3 shows the pay-entry message; every other origin keeps the auto-login
            // message.
            if (upgrade_from == 3) {
                strIn = getActivity().getString(ResourceHelper.getStringId(getContext(),
                        "bdp_account_enter_pay"));
            }
            // The welcome uses whichever user BDPlatformSDK reports as logged in at the moment of
            // this callback.
            WelcomeGuestBindSuccessUtils
                    .show(getContext(), BDPlatformSDK.getInstance()
                            .getLoginUserInternal(getContext()), strIn);
            // Hands result 0 to the caller and closes the container.
            setFinishActivityCallbackResult(
                    0,
                    getContext().getString(
                            ResourceHelper.getStringId(getContext(),
                                    "bdp_passport_login")), null);
        } else if (resultCode == 80011 || resultCode == 80012) {
            // Both conflict codes get the same dialog, with the child's resultDesc as its text.
            final AccountConflictDialog dialog = new AccountConflictDialog(getActivity());
            // Outside taps cannot dismiss it, so the user has to pick change, login or close.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContent(resultDesc);

            // Choosing change only dismisses the dialog; the upgrade page stays open.
            dialog.setAccountChangeListener(true, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.setAccountLoginListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Finishes with -5002 and then broadcasts a login. If a change-account
                    // callback is registered, it starts changeAccount and forwards that call's
                    // result to the callback.
                    setFinishActivityCallbackResult(
                            -5002,
                            getContext()
                                    .getString(
                                            ResourceHelper
                                                    .getStringId(getContext(),
                                                            "bdp_passport_login")),
                            null);
                    dialog.dismiss();
                    BDPlatformPassportContext
                            .broadcastLogin(getContext());
                    ICallback<Void> callback = BDPlatformPassportContext
                            .getInstance().getChangeAccountCallback();
                    if (callback != null) {
                        BDPlatformSDK.getInstance().changeAccount(
                                getActivity(), new ICallback<Void>() {
                                    @Override
                                    public void onCallback(
                                            int resultCode,
                                            String resultDesc,
                                            Void data) {
                                        // The callback is fetched again from
                                        // BDPlatformPassportContext when the result arrives,
                                        // rather than reusing the local variable checked above.
                                        BDPlatformPassportContext
                                                .getInstance()
                                                .getChangeAccountCallback()
                                                .onCallback(
                                                        resultCode,
                                                        resultDesc,
                                                        data);
                                    }
                                });

                    }
                }
            });

            dialog.setCloseListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        } else {
            // Other failures only show resultDesc, and the page stays open for another try.
            ToastUtils.showToast(getContext(), resultDesc);
        }
    }

}
