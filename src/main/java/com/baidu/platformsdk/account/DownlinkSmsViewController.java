/*
 * The controller only gathers input. onCreateView inflates the layout, wires the three clicks to
 * this and creates the countdown for the code button, and onClick forwards the raw field text to
 * the listener. The listener's owner decides when a code was sent and calls startCountdown, or
 * calls stopCountdown to unlock the button early.
 */
package com.baidu.platformsdk.account;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.baidu.platformsdk.account.util.CountdownHandler;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.resource.ResourceHelper;

/**
 * Phone sign-up by SMS: a phone, its code and the register button. What the buttons do is the
 * listener's; the code button is locked for 60 seconds while a code is on its way.
 */
public class DownlinkSmsViewController extends ViewController implements View.OnClickListener
{
    public interface ActionListener
    {
        void actionVerifycode(String phoneNumber);

        void actionReg(String phoneNumber, String verifycode);

        void actionClose();
    }

    private ActionListener actionListener;
    private EditText edtPhone;
    private EditText edtVerifycode;
    private Button btnGetVerifycode;
    private Button btnReg;
    private View imgClose;
    private CountdownHandler<Button> handler;

    /**
     * Every click calls the listener without a null check, so it must be non-null.
     */
    public DownlinkSmsViewController(ViewControllerManager manager, ActionListener actionListener)
    {
        super(manager);
        this.actionListener = actionListener;
    }

    @Override
    protected View onCreateView(Activity activity)
    {
        View view = LayoutInflater.from(activity).inflate(
                ResourceHelper.getLayoutId(activity, "bdp_view_controller_account_downlink_sms"), null);
        imgClose = view.findViewById(ResourceHelper.getId(activity, "imgClose"));
        edtPhone = (EditText) view.findViewById(ResourceHelper.getId(activity, "edtPhone"));
        edtVerifycode = (EditText) view.findViewById(ResourceHelper.getId(activity, "edtVerifycode"));
        btnGetVerifycode = (Button) view.findViewById(ResourceHelper.getId(activity, "btnGetVerifycode"));
        btnReg = (Button) view.findViewById(ResourceHelper.getId(activity, "btnReg"));
        imgClose.setOnClickListener(this);
        btnGetVerifycode.setOnClickListener(this);
        btnReg.setOnClickListener(this);
        // The handler exists only after onCreateView, so startCountdown and stopCountdown must not
        // be called before the view is created.
        handler = CountdownHandler.forCodeButton(btnGetVerifycode);
        return view;
    }

    @Override
    public void onClick(View v)
    {
        if (v == imgClose)
        {
            actionListener.actionClose();
        }
        else if (v == btnGetVerifycode)
        {
            // The phone is passed untrimmed and unchecked; any validation is the listener's.
            actionListener.actionVerifycode(edtPhone.getText().toString());
        }
        else if (v == btnReg)
        {
            actionListener.actionReg(edtPhone.getText().toString(), edtVerifycode.getText().toString());
        }
    }

    public void startCountdown()
    {
        handler.start();
    }

    public void stopCountdown()
    {
        // Stopping is skipped when no countdown is running, so a repeated stop or a stop before
        // any start does nothing.
        if (handler.isRunning())
        {
            handler.stop();
        }
    }
}
