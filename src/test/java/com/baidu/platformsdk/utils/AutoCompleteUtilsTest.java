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

    private AutoCompleteTextView newField() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AutoCompleteTextView field = new AutoCompleteTextView(activity);
        activity.setContentView(field);
        return field;
    }

    @Test
    public void completesAnEmailAddress() {
        AutoCompleteTextView field = newField();
        AutoCompleteUtils.attachEmailCompletion(field);

        field.setText("zhangsan@");

        ListAdapter adapter = field.getAdapter();
        assertEquals(AutoCompleteUtils.EMAIL_SUFFIXES.length, adapter.getCount());
        assertEquals("zhangsan@qq.com", adapter.getItem(0));
        assertEquals("zhangsan@gmail.com", adapter.getItem(adapter.getCount() - 1));
    }

    @Test
    public void doesNothingOnAnEmptyField() {
        AutoCompleteTextView field = newField();
        AutoCompleteUtils.attachEmailCompletion(field);

        assertNull(field.getAdapter());
        field.setText("");
        assertNull(field.getAdapter());
    }
}
