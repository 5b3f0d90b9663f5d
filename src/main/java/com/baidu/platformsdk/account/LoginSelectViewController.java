/*
 * Shows the first login screen, with an account login, a guest login and a close button, and logs
 * an action statistic when the view is built and on each choice. Account login moves on to
 * LoginBaiduViewNewControllerFt through showNextWithoutStack. Guest login shows a loading state
 * and runs the asynchronous guest login, then hides the loading state when the callback arrives. A
 * LoginBaiduNewController is attached here. Its DK and 91 callbacks retitle the header and set
 * isCanBack, so the next back press puts the header back instead of leaving the screen.
 */
package com.baidu.platformsdk.account;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.account.controller.LoginBaiduNewController;
import com.baidu.platformsdk.action.AccountActions;
import com.baidu.platformsdk.analytics.TagRecorder;
import com.baidu.platformsdk.analytics.TagIds;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.utils.ActionStatistics;
import com.baidu.platformsdk.utils.ToastUtils;

public class LoginSelectViewController extends ViewController {

    /**
     * Header views that the switchTo* methods retitle and re-image.
     */
    private TextView txtTitle;
    private ImageView img_top;

    private ImageView imgClose;

    private LinearLayout btnUserLogin;
    private LinearLayout btnGuestLogin;

    /**
     * Holds the helper created in onInitView that reports the DK and 91 clicks.
     */
    private LoginBaiduNewController baiduLoginController;

    public LoginSelectViewController(ViewControllerManager manager) {
        super(manager);
    }

    @Override
    protected View onCreateView(Activity activity) {
        // Inflated with a null parent, so the manager decides where the returned view is attached.
        View view = LayoutInflater.from(activity).inflate(ResourceHelper.getLayoutId(activity, "bdp_view_select_account_login"), null);

        // Every view is looked up by resource name through ResourceHelper rather than by generated
        // R ids.
        txtTitle = (TextView) view.findViewById(ResourceHelper.getId(activity, "txtTitle"));
        img_top = (ImageView) view.findViewById(ResourceHelper.getId(activity, "img_top"));
        imgClose = (ImageView) view.findViewById(ResourceHelper.getId(activity, "imgClose"));

        btnUserLogin = (LinearLayout) view.findViewById(ResourceHelper.getId(activity, "btnUserLogin"));

        btnGuestLogin = (LinearLayout) view.findViewById(ResourceHelper.getId(activity, "btnGuestLogin"));

        // Logs the start of a login flow each time this view is created, before any choice is
        // made.
        ActionStatistics.getInstance(getActivity()).onAction("start_login");

        return view;
    }

    @Override
    protected void onInitView(Activity activity, View view) {

        btnUserLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the account choice before the screen changes.
                ActionStatistics.getInstance(getActivity()).onAction("start_login_account");
                manager.showNextWithoutStack(new LoginBaiduViewNewControllerFt(manager), null);
            }
        });
        btnGuestLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionStatistics.getInstance(getActivity()).onAction("start_login_guest");

                // The loading state stays up until the guest login callback hides it in both
                // branches.
                loadStatusShow(ResourceHelper.getStringId(getContext(),"bdp_dialog_loading_login"));
                AccountActions.loginAsGuest(getContext(), new ICallback<Object>() {
                    @Override
                    public void onCallback(int code, String msg, Object data) {
                        // Context is read again when the callback runs, because the screen may
                        // have changed since the click.
                        final Context context = getContext();
                        // Code 0 means the guest login succeeded. The container then ends with
                        // result 0 and the login message, and any other code is shown as a toast.
                        if (code == 0) {
                            ActionStatistics.getInstance(getActivity()).onAction("guest_set");
                            setFinishActivityCallbackResult(0, context.getString(ResourceHelper.getStringId(context,"bdp_passport_login")), null);
                        } else {
                            ToastUtils.showToast(getContext(), msg);
                        }
                        // Runs after either branch, so the loading state never outlives the
                        // request.
                        loadStatusHide();
                    }
                });

            }
        });

        baiduLoginController = new LoginBaiduNewController(this, true);
        baiduLoginController.setOnOtherLoginClickedListener(new LoginBaiduNewController.OnOtherLoginClickedListener() {
            @Override
            public void onBDLoginClicked() {

            }

            @Override
            public void onPhoneLoginClicked() {

            }

            @Override
            public void onDKLoginClicked() {
                // Swaps only the header and sets isCanBack; no other screen is shown.
                switchToDKLogin();
            }

            @Override
            public void on91LoginClicked() {
                switchTo91Login();
            }
        });


        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records a fixed analytics tag, then closes the whole container activity.
                TagRecorder.onTag(getContext(), TagIds.getTag(96));
                finishActivityFromController();
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // While a DK or 91 header is showing, back restores the default header and consumes the
        // event. Otherwise false is returned so the manager handles back.
        if (isCanBack) {
            switchToBaiduLogin();
            return true;
        }

        return false;
    }

    /**
     * True only between a switchTo91Login or switchToDKLogin call and the next back press.
     */
    private boolean isCanBack;

    private void switchToBaiduLogin() {
        // The keyboard is hidden before each header change, and isCanBack is cleared so a second
        // back press falls through.
        getViewControllerManager().hideSoftInput();
        isCanBack = false;
        txtTitle.setText(ResourceHelper.getStringId(getContext(), "bdp_account_login_title_baidu_long"));
        img_top.setImageResource(ResourceHelper.getDrawableId(getContext(), "bdp_icon_login_baidu"));
    }

    private void switchTo91Login() {
        getViewControllerManager().hideSoftInput();
        // Setting this makes the next onBackPressed return to the default header.
        isCanBack = true;
        txtTitle.setText(ResourceHelper.getStringId(getContext(), "bdp_account_login_title_91"));
        img_top.setImageResource(ResourceHelper.getDrawableId(getContext(), "bdp_login_switch_91_nor"));
    }

    private void switchToDKLogin() {
        getViewControllerManager().hideSoftInput();
        isCanBack = true;
        txtTitle.setText(ResourceHelper.getStringId(getContext(), "bdp_account_login_title_dk"));
        img_top.setImageResource(ResourceHelper.getDrawableId(getContext(), "bdp_login_switch_bridetra_nor"));
    }

    @Override
    protected void onResume(boolean isShowFromBackStack, Bundle dataBundle) {
        // Re-applies the orientation layout only when the screen comes back from the back stack.
        if(isShowFromBackStack) {
            onScreenOrientationChanged();
        }
    }
}
