package com.bridetra.platform.controllermanager;

/**
 * What the container offers to the views it hosts.
 */
public interface BridgeInterface {
    /**
     * EventType has only ET_BackToLastView, the one event passable here.
     */
    void onUICommand(ViewType viewType, EventType event, Object data, int viewId);

    void initView(ViewType viewType, Object data);

    void updateView(EventType event, Object data, int viewId);

    void onError(EventType event, int errCode, int extra);
}
