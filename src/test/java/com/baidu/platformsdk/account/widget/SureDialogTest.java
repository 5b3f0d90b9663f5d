package com.baidu.platformsdk.account.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.baidu.platformsdk.resource.ResourceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SureDialogTest
{
    @Test
    public void showsTitleMessageAndButtonAndStaysOnBack()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SureDialog dialog = new SureDialog(activity);
        dialog.setTitle("标题", 20.0F);
        dialog.setMessage("客服电话 4000001234");
        final SureDialog shown = dialog.setButton("确定", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                v.setTag("clicked");
            }
        });
        shown.show();
        TextView title = (TextView) dialog.findViewById(ResourceHelper.getId(activity, "txtTitle"));
        assertEquals("标题", title.getText().toString());
        assertEquals(20.0F * activity.getResources().getDisplayMetrics().scaledDensity, title.getTextSize(), 0.01F);
        assertEquals("客服电话 4000001234",
                ((TextView) dialog.findViewById(ResourceHelper.getId(activity, "txtContent"))).getText().toString());
        TextView button = (TextView) dialog.findViewById(ResourceHelper.getId(activity, "btnA"));
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("确定", button.getText().toString());
        button.performClick();
        assertEquals("clicked", button.getTag());

        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }
}
