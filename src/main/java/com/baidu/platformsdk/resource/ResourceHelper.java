/*
 * Resolves resource names to ids at run time with Resources.getIdentifier against the host app's
 * package. Each resource type has its own wrapper, and two of the wrappers also read the value.
 */
package com.baidu.platformsdk.resource;

import android.content.Context;

/**
 * Looks resources up by name in the host's package.
 */
public class ResourceHelper
{
    private static int getIdentifier(Context context, String name, String type)
    {
        // Returns 0 when no resource has that name and type, and the typed getters pass that 0 on.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getId(Context context, String name)
    {
        return getIdentifier(context, name, "id");
    }

    public static int getLayoutId(Context context, String name)
    {
        return getIdentifier(context, name, "layout");
    }

    public static int getStringId(Context context, String name)
    {
        return getIdentifier(context, name, "string");
    }

    public static int getDrawableId(Context context, String name)
    {
        return getIdentifier(context, name, "drawable");
    }

    public static int getAnimId(Context context, String name)
    {
        return getIdentifier(context, name, "anim");
    }

    public static int getRawId(Context context, String name)
    {
        return getIdentifier(context, name, "raw");
    }

    /** Id of a dimen resource. */
    public static int getDimen(Context context, String name)
    {
        // Returns only the id; the caller reads the dimension itself.
        return getIdentifier(context, name, "dimen");
    }

    /** Text of a string resource. */
    public static String getString(Context context, String name)
    {
        // With an unknown name the id is 0, and reading it throws Resources.NotFoundException.
        // getColor behaves the same way.
        return context.getString(getStringId(context, name));
    }

    /** Value of a colour resource. */
    public static int getColor(Context context, String name)
    {
        return context.getResources().getColor(getIdentifier(context, name, "color"));
    }
}
