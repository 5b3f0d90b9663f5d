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
    private ResetVerifyCodeGettingHandler handler;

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
        handler = new ResetVerifyCodeGettingHandler(this);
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
            actionListener.actionVerifycode(edtPhone.getText().toString());
        }
        else if (v == btnReg)
        {
            actionListener.actionReg(edtPhone.getText().toString(), edtVerifycode.getText().toString());
        }
    }

    public void startCountdown()
    {
        if (handler.isRunning())
        {
            handler.stop();
        }
        handler.start();
    }

    public void stopCountdown()
    {
        if (handler.isRunning())
        {
            handler.stop();
        }
    }

    private static class ResetVerifyCodeGettingHandler extends CountdownHandler<DownlinkSmsViewController>
    {
        ResetVerifyCodeGettingHandler(DownlinkSmsViewController controller)
        {
            super(controller);
        }

        @Override
        protected void onStart(DownlinkSmsViewController controller)
        {
            controller.btnGetVerifycode.setText(controller.getContext().getString(
                    ResourceHelper.getStringId(controller.getContext(), "bdp_account_phonereg_verifycode_getting"), 60));
            controller.btnGetVerifycode.setEnabled(false);
        }

        @Override
        protected void onProcess(DownlinkSmsViewController controller, int count)
        {
            if (count < 60 && !controller.getActivity().isFinishing())
            {
                controller.btnGetVerifycode.setText(controller.getContext().getString(
                        ResourceHelper.getStringId(controller.getContext(), "bdp_account_phonereg_verifycode_getting"),
                        60 - count));
            }
            else
            {
                stop();
            }
        }

        @Override
        protected void onStop(DownlinkSmsViewController controller)
        {
            controller.btnGetVerifycode.setText(
                    ResourceHelper.getStringId(controller.getContext(), "bdp_account_phonereg_verifycode_reget"));
            controller.btnGetVerifycode.setEnabled(true);
        }
    }
}
