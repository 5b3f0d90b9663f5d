/*
 * Shows a HintDialog and checks its content text, button A's text and click listener, and a window
 * width that fits the screen. It then shows that a null listener hides the button.
 */
package com.baidu.platformsdk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.utils.ScreenUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HintDialogTest
{
    @Test
    public void showsContentAndButtonWithinTheScreen()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] clicked = new boolean[1];
        // The setters return the dialog, so they chain onto the constructor.
        HintDialog dialog = new HintDialog(activity).setContent("内容").setButtonA("知道了", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clicked[0] = true;
            }
        });
        dialog.show();
        assertEquals("内容", ((TextView) dialog.findViewById(ResourceHelper.getId(activity, "txtContent"))).getText().toString());
        Button btnA = (Button) dialog.findViewById(ResourceHelper.getId(activity, "btnA"));
        assertEquals(View.VISIBLE, btnA.getVisibility());
        assertEquals("知道了", btnA.getText().toString());
        btnA.performClick();
        assertTrue(clicked[0]);
        // The window width is set to a real pixel value, above 0 and at most the screen width,
        // rather than left to match the parent.
        int width = dialog.getWindow().getAttributes().width;
        assertTrue(width > 0 && width <= ScreenUtils.getScreenWidth(activity));

        // Passing a null listener hides button A entirely (GONE), even though it has text.
        HintDialog noButton = new HintDialog(activity).setButtonA("知道了", null);
        noButton.show();
        assertEquals(View.GONE, noButton.findViewById(ResourceHelper.getId(activity, "btnA")).getVisibility());
    }
}
