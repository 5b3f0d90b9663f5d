/*
 * Hosts one account screen that swaps a login or registration sub-controller's view into linView
 * and sets the title, top icon and back/close buttons to match. onInitView builds every
 * sub-controller once, opens the login page named by the configured default login type, and wires
 * the buttons. current_login_type records which login page is showing. The "other login" icon row
 * uses it to hide that page's icon, and onBackPressed uses it to return from a registration page.
 * isCanBack marks that a registration page is up, and regist_flag decides which registration page
 * the create-account link opens next.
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

import com.baidu.platformsdk.account.controller.LoginBaiduNewController;
import com.baidu.platformsdk.account.controller.LoginDKPhoneNewController;
import com.baidu.platformsdk.account.controller.LoginPhoneController;
import com.baidu.platformsdk.account.controller.RegBaiduPhoneController;
import com.baidu.platformsdk.account.controller.RegDKPhoneController;
import com.baidu.platformsdk.account.controller.Login91AccountController;
import com.baidu.platformsdk.account.controller.BridetraLoginController;
import com.baidu.platformsdk.analytics.TagRecorder;
import com.baidu.platformsdk.analytics.TagIds;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.protocol.ConstantSetting;
import com.baidu.platformsdk.utils.ActionStatistics;

public class LoginBaiduViewController extends ViewController {

    private ImageView imgBack;
    private ImageView img_top;
    private ImageView imgClose;
    private LinearLayout linView;
    private TextView txtTitle;
    private TextView tv_change_login_type;
    private LinearLayout ll_img_arrow;
    private LinearLayout ll_other_login;
    private ImageView img_arrow;

    /**
     * Each sub-controller is created once in onInitView and reused. The switch methods clear
     * linView and add the chosen controller's view, so only one page is attached at a time.
     */
    private LoginBaiduNewController baiduLoginController;
    private Login91AccountController login91Controller;
    private BridetraLoginController dkLoginController;
    private LoginPhoneController phoneLoginController;
    private LoginDKPhoneNewController loginDKPhoneController;
    private RegisterBridetraByUsernameViewController dkRegByUserNameController;
    private RegBaiduPhoneController phoneRegBaiduController;
    private RegDKPhoneController phoneRegDkController;

    /**
     * 记录是否已经显示其他登录方式，默认是false
     */
    private boolean login_type_flag_visible = false;
    private ImageView img_bd_Login;
    private ImageView img_dk_Login;
    private ImageView img_91_Login;
    private ImageView img_phone_Login;
    /**
     * Copy of the configured login type list, re-read each time the icon row is expanded.
     */
    private String Login_list;
    /**
     * 记录当前的登录类型 比如现在是使用百度帐号在登录 那么下载切换都不能显示百度帐号登录
     * 0:百度账号；1：多酷账号；2：91账号，3：百度手机; 4:多酷手机
     */
    private int current_login_type = 0;

    private TextView txtCreateAccount;
    private boolean isCanBack; // 是否允许返回界面，切换到手机注册和用户名注册界面时可以
    /**
     * True means the next tap on txtCreateAccount opens the configured registration page; false
     * means it opens Bridetra username registration.
     */
    private boolean regist_flag = true;

    public LoginBaiduViewController(ViewControllerManager manager) {
        super(manager);
    }

    /**
     * Inflates the screen layout and caches its views, resolving every layout and id by name
     * through ResourceHelper. Listeners and content are attached later in onInitView, not here.
     */
    @Override
    protected View onCreateView(Activity activity) {
        View mView = LayoutInflater.from(activity).inflate(
                ResourceHelper.getLayoutId(activity,
                        "bdp_view_controller_account_login_baidu"),
                null);
        imgBack = (ImageView) mView.findViewById(ResourceHelper.getId(activity,
                "imgBack"));
        txtTitle = (TextView) mView.findViewById(ResourceHelper.getId(activity,
                "txtTitle"));
        img_top = (ImageView) mView.findViewById(ResourceHelper.getId(activity,
                "img_top"));
        imgClose = (ImageView) mView.findViewById(ResourceHelper.getId(activity,
                "imgClose"));
        linView = (LinearLayout) mView.findViewById(ResourceHelper.getId(activity,
                "linView"));

        img_bd_Login = (ImageView) mView.findViewById(ResourceHelper.getId(activity,
                "img_bd_Login"));
        img_dk_Login = (ImageView) mView.findViewById(ResourceHelper.getId(activity,
                "img_dk_Login"));
        img_91_Login = (ImageView) mView.findViewById(ResourceHelper.getId(activity,
                "img_91_Login"));
        img_phone_Login = (ImageView) mView.findViewById(ResourceHelper.getId(activity, "img_phone_Login"));
        tv_change_login_type = (TextView) mView
                .findViewById(ResourceHelper.getId(activity, "tv_change_login_type"));
        img_arrow = (ImageView) mView.findViewById(ResourceHelper.getId(activity,
                "img_arrow"));
        ll_img_arrow = (LinearLayout) mView.findViewById(ResourceHelper.getId(activity, "ll_img_arrow"));

        txtCreateAccount = (TextView) mView.findViewById(ResourceHelper.getId(activity,
                "txtCreateAccount"));
        ll_other_login = (LinearLayout) mView.findViewById(ResourceHelper.getId(activity, "ll_other_login"));

        return mView;
    }

    @Override
    protected void onResume(boolean firstResume, Bundle bundle) {
        // Only the first resume calls onScreenOrientationChanged; later resumes do nothing here.
        if (firstResume) {
            onScreenOrientationChanged();
        }
    }

    @Override
    protected void onInitView(Activity activity, View v) {
        // The second constructor argument is true only for the Baidu login controller.
        baiduLoginController = new LoginBaiduNewController(this, true);
        login91Controller = new Login91AccountController(this, false);
        dkLoginController = new BridetraLoginController(this, false);
        phoneLoginController = new LoginPhoneController(this, false);
        loginDKPhoneController = new LoginDKPhoneNewController(this, false);
        dkRegByUserNameController = new RegisterBridetraByUsernameViewController(
                this, false);
        phoneRegBaiduController = new RegBaiduPhoneController(this, false);
        phoneRegDkController = new RegDKPhoneController(this, false);

        // Clears the container before the default-type switch adds a page. If the default login
        // type is empty, no page is added and the container stays empty until the user taps a
        // login icon.
        linView.removeAllViews();
        // 切换登录类型
        String login_type = ConstantSetting.getInstance().getDefaultLoginType();
        if (!TextUtils.isEmpty(login_type)) {
            // Integer.parseInt throws NumberFormatException on a non-numeric setting. A value
            // outside 0 to 4 keeps current_login_type but shows no login page.
            current_login_type = Integer.parseInt(login_type);
            switch (current_login_type) {
                case 0: // 百度
                    switchToBaiduLogin();
                    break;
                case 1: // 多酷
                    switchToBridetraLogin();
                    break;
                case 2: // 91
                    switchTo91Login();
                    break;
                case 3: // 百度手机登录
                    switchToBaiduPhoneLogin();
                    break;
                case 4: // 多酷手机登录
                    switchToBridetraPhoneLogin();
                    break;
            }
        }

        // imgBack is made visible only by the registration switches, and onBackPressed acts only
        // while isCanBack is set, so this tap returns to the last login page.
        imgBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                 TagRecorder.onTag(getContext(), TagIds.getTag(95));
                onBackPressed();
            }
        });
        // Closes the hosting activity from any page, after recording a tag.
        imgClose.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                 TagRecorder.onTag(getContext(), TagIds.getTag(96));
                finishActivityFromController();
            }
        });

        // Unlike the other login icons, this one records no tag before switching.
        img_bd_Login.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                switchToBaiduLogin();
            }
        });
        img_dk_Login.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                 TagRecorder.onTag(getActivity(), TagIds.getTag(5));
                switchToBridetraLogin();
            }
        });
        img_91_Login.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                 TagRecorder.onTag(getActivity(), TagIds.getTag(4));
                switchTo91Login();
            }
        });
        // 按配置的登录方式列表中第一个手机登录方式切换
        img_phone_Login.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Scans the configured list in order and takes the first phone type, so "0,4,3"
                // opens Bridetra phone login. With neither "3" nor "4" in the list, the tap does
                // nothing.
                String[] login_def = ConstantSetting.getInstance().getLoginTypeList().split(",");
                if (login_def != null && login_def.length > 0) {
                    for (int j = 0; j < login_def.length; j++) {
                        if (login_def[j].equals("3")) {
                            switchToBaiduPhoneLogin();
                            break;
                        } else if (login_def[j].equals("4")) {
                            switchToBridetraPhoneLogin();
                            break;
                        }
                    }
                }

            }
        });

        // Each switch method above ends by expanding the icon row, so this call collapses it
        // again. The screen therefore opens with only the "other login" text and the right arrow
        // showing.
        setLoginTypeVisible(false, current_login_type);
        tv_change_login_type.setText(ResourceHelper.getStringId(getContext(), "bdp_account_other_login"));

        // This text is hidden while the row is expanded, so it can only expand the row; collapsing
        // goes through the arrow.
        tv_change_login_type.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setLoginTypeVisible(true, current_login_type);
            }
        });

        ll_img_arrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow toggles the row using the stored visibility flag.
                setLoginTypeVisible(!login_type_flag_visible, current_login_type);
            }
        });

        // Sets the create-account link's first label and its alternating click handler.
        initRegisterAccount();
    }

    /**
     * Returns true when the press is consumed, and false to let the caller handle it. While a
     * registration page is showing, it resets the create-account link to its first label and state
     * and restores the icon row and close button. It then reopens the login page in
     * current_login_type, which the registration switches never change. Opening that login page
     * clears isCanBack again, so a second press is not consumed here.
     */
    @Override
    public boolean onBackPressed() {
        if (isCanBack) {
            if (txtCreateAccount != null) {
                regist_flag = true;
                txtCreateAccount.setText(ResourceHelper.getStringId(getActivity(),
                        "bdp_account_username_register"));
            }
            if (ll_other_login != null) {
                ll_other_login.setVisibility(View.VISIBLE);
                // The close button is restored only when ll_other_login was found, because it sits
                // inside that null check.
                imgClose.setVisibility(View.VISIBLE);
            }
            // Case 3 goes through switchToBaiduPhoneLogin, which stores 4, so after one back press
            // the type reads 4.
            switch (current_login_type) {
                case 0:
                    switchToBaiduLogin();
                    break;
                case 1:
                    switchToBridetraLogin();
                    break;
                case 2:
                    switchTo91Login();
                    break;
                case 3:
                    switchToBaiduPhoneLogin();
                    break;
                case 4:
                    switchToBridetraPhoneLogin();
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Login switches follow one order: hide the keyboard, clear isCanBack, set the title and icon,
     * hide the back button and swap the page. They then record the type and expand the icon row.
     * The registration switches share the first steps but leave current_login_type alone.
     */
    private void switchToBaiduLogin() {
        getViewControllerManager().hideSoftInput();
        isCanBack = false;
        txtTitle.setText(ResourceHelper.getStringId(getContext(),
                "bdp_account_login_title_baidu_long"));
        img_top.setImageResource(ResourceHelper.getDrawableId(getContext(),
                "bdp_icon_baidu"));
        imgBack.setVisibility(View.INVISIBLE);
        linView.removeAllViews();
        linView.addView(baiduLoginController.getView());

        // change current login type
        current_login_type = 0;
        setLoginTypeVisible(true, current_login_type);
        ActionStatistics.getInstance(getActivity())
                .onAction("login_baidu");
    }

    private void switchTo91Login() {
        getViewControllerManager().hideSoftInput();
        isCanBack = false;
        txtTitle.setText(ResourceHelper.getStringId(getContext(),
                "bdp_account_login_title_91"));
        img_top.setImageResource(ResourceHelper.getDrawableId(getContext(),
                "bdp_icon_91"));
        imgBack.setVisibility(View.INVISIBLE);
        linView.removeAllViews();
        linView.addView(login91Controller.getView());

        // change current login type
        current_login_type = 2;
        setLoginTypeVisible(true, current_login_type);
        ActionStatistics.getInstance(getActivity()).onAction("login_91");
    }

    private void switchToBridetraLogin() {
        getViewControllerManager().hideSoftInput();
        isCanBack = false;
        txtTitle.setText(ResourceHelper.getStringId(getContext(),
                "bdp_account_login_title_dk"));
        img_top.setImageResource(ResourceHelper.getDrawableId(getContext(),
                "bdp_icon_bridetra"));
        imgBack.setVisibility(View.INVISIBLE);
        linView.removeAllViews();
        linView.addView(dkLoginController.getView());

        // change current login type
        current_login_type = 1;
        setLoginTypeVisible(true, current_login_type);
        ActionStatistics.getInstance(getActivity())
                .onAction("login_bridetra");
    }

    /**
     * Because this delegates, current_login_type ends as 4 rather than 3. The phone icon still
     * hides, since setLoginTypeVisible treats 3 and 4 alike.
     */
    private void switchToBaiduPhoneLogin() {
        // 百度手机登录使用多酷手机登录界面
        switchToBridetraPhoneLogin();
    }

    private void switchToBridetraPhoneLogin() {
        getViewControllerManager().hideSoftInput();
        isCanBack = false;
        txtTitle.setText(ResourceHelper.getStringId(getContext(), "bdp_account_login_by_phone_dk"));
        img_top.setImageResource(ResourceHelper.getDrawableId(getContext(), "bdp_icon_bridetra"));
        imgBack.setVisibility(View.INVISIBLE);
        linView.removeAllViews();
        linView.addView(loginDKPhoneController.getView());

        // change current login type
        current_login_type = 4;
        setLoginTypeVisible(true, current_login_type);
        ActionStatistics.getInstance(getActivity()).onAction("login_duokuphone");
    }

    /**
     * Sets isCanBack, shows the back button, and hides the close button and the icon row, so
     * leaving this page goes through onBackPressed. current_login_type is left alone, so back
     * returns to the previous login page.
     */
    private void switchToRegBaiduByPhone() {
        getViewControllerManager().hideSoftInput();
        isCanBack = true;
        txtTitle.setText(ResourceHelper.getStringId(getContext(), "bdp_account_reg_by_phone_baidu"));
        img_top.setImageResource(ResourceHelper.getDrawableId(getContext(), "bdp_icon_baidu"));
        imgBack.setVisibility(View.VISIBLE);
        imgClose.setVisibility(View.INVISIBLE);
        ll_other_login.setVisibility(View.INVISIBLE);
        linView.removeAllViews();
        linView.addView(phoneRegBaiduController.getView());
        ActionStatistics.getInstance(getActivity())
                .onAction("register_baiduphone");
    }

    /**
     * Same layout changes as the Baidu phone registration, but shows the Bridetra phone
     * registration page.
     */
    private void switchToRegBridetraByPhone() {
        getViewControllerManager().hideSoftInput();
        isCanBack = true;
        txtTitle.setText(ResourceHelper.getStringId(getContext(), "bdp_account_reg_by_phone_dk"));
        img_top.setImageResource(ResourceHelper.getDrawableId(getContext(), "bdp_icon_bridetra"));
        imgBack.setVisibility(View.VISIBLE);
        imgClose.setVisibility(View.INVISIBLE);
        ll_other_login.setVisibility(View.INVISIBLE);
        linView.removeAllViews();
        linView.addView(phoneRegDkController.getView());
        ActionStatistics.getInstance(getActivity())
                .onAction("register_duokuphone");
    }

    /**
     * Opened by the create-account link, either as the configured type 0 or on every second tap.
     * It sets the same back-enabled layout as the phone registrations.
     */
    private void switchToRegBridetraByUsername() {
        getViewControllerManager().hideSoftInput();
        isCanBack = true;
        txtTitle.setText(ResourceHelper.getStringId(getContext(),
                "bdp_account_reg_by_username_dk"));
        img_top.setImageResource(ResourceHelper.getDrawableId(getContext(),
                "bdp_icon_bridetra"));
        imgBack.setVisibility(View.VISIBLE);
        ll_other_login.setVisibility(View.INVISIBLE);
        imgClose.setVisibility(View.INVISIBLE);
        linView.removeAllViews();
        linView.addView(dkRegByUserNameController.getView());
        ActionStatistics.getInstance(getActivity())
                .onAction("register_bridetra ");
    }

    /**
     * 判断登录类型是否已经被选中，如果被选中则不显示，如果没有被选择则显示
     *
     * @param visible            true展开其他登录 false闭合
     * @param current_login_type 当前的登录类型
     */
    private void setLoginTypeVisible(boolean visible, int current_login_type) {
        // The parameter shadows the field of the same name; callers pass the field. When
        // expanding, an icon shows only if its type is not the current page and its digit appears
        // in the configured list. For example, with list "0,1,3" and current type 0, Baidu and 91
        // are hidden while Bridetra and phone are shown. Collapsing hides all four icons whatever
        // the list says.
        login_type_flag_visible = visible;
        if (login_type_flag_visible) {
            tv_change_login_type.setVisibility(View.GONE);
            img_arrow.setImageResource(ResourceHelper.getDrawableId(getContext(),
                    "bdp_icon_login_arrow_left"));
            // contains is a substring test on the whole list string: "0,1" shows Baidu and Bridetra,
            // and a multi-digit entry such as "10" would also match "1" and "0".
            Login_list = ConstantSetting.getInstance().getLoginTypeList();
            if (img_bd_Login != null) {
                if (current_login_type == 0) {
                    img_bd_Login.setVisibility(View.GONE);
                } else if (Login_list.contains(String.valueOf(0))) {
                    img_bd_Login.setVisibility(View.VISIBLE);
                } else {
                    img_bd_Login.setVisibility(View.GONE);
                }
            }
            if (img_dk_Login != null) {
                if (current_login_type == 1) {
                    img_dk_Login.setVisibility(View.GONE);
                } else if (Login_list.contains(String.valueOf(1))) {
                    img_dk_Login.setVisibility(View.VISIBLE);
                } else {
                    img_dk_Login.setVisibility(View.GONE);
                }
            }
            if (img_91_Login != null) {
                if (current_login_type == 2) {
                    img_91_Login.setVisibility(View.GONE);
                } else if (Login_list.contains(String.valueOf(2))) {
                    img_91_Login.setVisibility(View.VISIBLE);
                } else {
                    img_91_Login.setVisibility(View.GONE);
                }
            }
            if (img_phone_Login != null) {
                // One phone icon stands for both phone types, so it is hidden while either phone
                // page is current. It is shown when either "3" or "4" is configured.
                if (current_login_type == 3 || current_login_type == 4) {
                    img_phone_Login.setVisibility(View.GONE);
                } else if (Login_list.contains(String.valueOf(3)) || Login_list.contains(String.valueOf(4))) {
                    img_phone_Login.setVisibility(View.VISIBLE);
                } else {
                    img_phone_Login.setVisibility(View.GONE);
                }
            }
        } else {
            // Collapsed state: shows the text link and the right-pointing arrow.
            tv_change_login_type.setVisibility(View.VISIBLE);
            img_arrow.setImageResource(ResourceHelper.getDrawableId(getActivity(),
                    "bdp_icon_login_arrow_right"));

            if (img_bd_Login != null) {
                img_bd_Login.setVisibility(View.GONE);
            }
            if (img_dk_Login != null) {
                img_dk_Login.setVisibility(View.GONE);
            }
            if (img_91_Login != null) {
                img_91_Login.setVisibility(View.GONE);
            }
            if (img_phone_Login != null) {
                img_phone_Login.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 根据配置的注册方式切换到对应的注册界面
     */
    public void registNewAccount() {
        // Values 0, 1 and 2 open username, Baidu phone and Bridetra phone registration. An empty
        // setting or any other number does nothing, and a non-numeric setting makes
        // Integer.parseInt throw NumberFormatException.
        String login_type = ConstantSetting.getInstance().getRegisterType();
        if (!TextUtils.isEmpty(login_type)) {
            int curr_type = Integer.parseInt(login_type);
            switch (curr_type) {
                case 0: // 多酷用户名
                    switchToRegBridetraByUsername();
                    break;
                case 1: // 百度手机
                    switchToRegBaiduByPhone();
                    break;
                case 2: // 多酷手机
                    switchToRegBridetraByPhone();
                    break;
            }
        }
    }

    /**
     * Taps alternate between two pages. Tap one opens the configured registration page, tap two
     * opens Bridetra username registration, and tap three opens the configured page again.
     * onBackPressed sets regist_flag back to true, so after back the next tap starts over with the
     * configured page.
     */
    private void initRegisterAccount() {
        txtCreateAccount.setText(ResourceHelper.getStringId(getActivity(),
                "bdp_account_username_register"));

        txtCreateAccount.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (regist_flag) {
                    // Regardless of the configured type, the first tap opens it and the second
                    // opens Bridetra username registration. The second tap's label is set only for
                    // types 1 and 2.
                    regist_flag = !regist_flag;
                    // The flag is flipped before switching, so the state holds even though
                    // registNewAccount may open no page for an unknown type.
                    registNewAccount();
                    txtCreateAccount.setText(ResourceHelper.getStringId(getActivity(),
                            "bdp_account_reg_user_name"));
                } else {
                    regist_flag = !regist_flag;
                    String type = ConstantSetting.getInstance().getRegisterType();
                    if (!TextUtils.isEmpty(type)) {
                        int curr_type = Integer.parseInt(type);
                        switch (curr_type) {
                            case 0: // 多酷用户名
                                break;
                            case 1: // 百度手机
                                txtCreateAccount.setText(ResourceHelper.getStringId(getActivity(),
                                        "bdp_account_reg_user_use_bd"));
                                break;
                            case 2: // 多酷手机
                                txtCreateAccount.setText(ResourceHelper.getStringId(getActivity(),
                                        "bdp_account_reg_user_use_dkphone"));
                                break;
                        }
                    }

                    // Runs for every register type. With type 0, both taps therefore open the same
                    // username page.
                    switchToRegBridetraByUsername();
                }
            }
        });
    }
}
