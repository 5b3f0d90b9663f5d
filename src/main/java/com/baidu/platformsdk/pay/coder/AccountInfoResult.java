package com.baidu.platformsdk.pay.coder;

import com.baidu.platformsdk.pay.model.ActivityParam;

import java.util.List;

/**
 * The promotion the server runs for the user: its kind (0 none, 1-4), its parameter for the pay
 * requests and the activity pages.
 */
public class AccountInfoResult
{
    /**
     * 0 means the server runs no promotion for the user.
     */
    private int actionType;
    private ActivityParam actionInfo;
    private List<ActivityItem> activityList;

    public void setActionType(int actionType)
    {
        this.actionType = actionType;
    }

    public ActivityParam getActionInfo()
    {
        return actionInfo;
    }

    public void setActionInfo(ActivityParam actionInfo)
    {
        this.actionInfo = actionInfo;
    }

    public void setActivityList(List<ActivityItem> activityList)
    {
        this.activityList = activityList;
    }
}
