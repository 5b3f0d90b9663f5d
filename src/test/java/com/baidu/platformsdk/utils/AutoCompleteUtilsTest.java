/*
 * Checks that AutoCompleteUtils offers email completions only once the field holds a name followed
 * by "@".
 */
package com.baidu.platformsdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoCompleteUtilsTest {

    @Test
    public void completesAnEmailAddressButNotAnEmptyField() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AutoCompleteTextView field = new AutoCompleteTextView(activity);
        activity.setContentView(field);
        AutoCompleteUtils.attachEmailCompletion(field);
        field.setText("");
        // An empty field gets no adapter.
        assertNull(field.getAdapter());

        field.setText("zhangsan@");

        // One completion per entry of EMAIL_SUFFIXES, in array order and keeping the typed prefix,
        // so the first is qq.com and the last is gmail.com.
        ListAdapter adapter = field.getAdapter();
        assertEquals(AutoCompleteUtils.EMAIL_SUFFIXES.length, adapter.getCount());
        assertEquals("zhangsan@qq.com", adapter.getItem(0));
        assertEquals("zhangsan@gmail.com", adapter.getItem(adapter.getCount() - 1));
    }
}
