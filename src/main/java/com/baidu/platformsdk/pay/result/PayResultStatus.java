package com.baidu.platformsdk.pay.result;

import com.baidu.platformsdk.controller.ViewControllerManager;

/**
 * How a payment ended, with the code the game's callback gets.
 */
public enum PayResultStatus
{
    /**
     * cancel reuses the manager's cancel code, so a page closed as cancelled and this status
     * report the same number.
     */
    success(0), submit(1), cancel(ViewControllerManager.RESULT_CODE_CANCEL), fail(-2);

    /** Code the game's callback gets when nobody is logged in; nothing is sent then. */
    public static final int CODE_NOT_LOGIN = -3;

    private final int code;

    PayResultStatus(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
