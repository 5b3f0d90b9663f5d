package com.bridetra.platform.controllermanager;

/**
 * The views the container can show; the value travels in the Intent extra "sdk_view_id".
 */
public enum ViewType {
    /**
     * The numbers go into Intents; changing one changes what an extra selects.
     */
    VT_FloatView(1),
    VT_FloatReservedView(2);

    private final int value;

    ViewType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
