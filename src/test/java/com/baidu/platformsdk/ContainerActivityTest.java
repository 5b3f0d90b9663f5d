/*
 * Tests ContainerActivity as a host for ViewController screens: a factory builds the first screen,
 * the manager pushes and pops more, and the activity reports one result to the ICallback passed to
 * start. Screen records each create, resume and destroy in the shared events list, and the
 * callback records each result in results. A test can therefore check both the order of lifecycle
 * calls and that the callback ran exactly once. open() must run first in each test, since it sets
 * first and controller.
 */
package com.baidu.platformsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.resource.ResourceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContainerActivityTest
{
    /**
     * Lifecycle calls from all screens, in the order they happen; tests compare its toString with
     * an expected sequence.
     */
    private final List<String> events = new ArrayList<String>();
    /**
     * One code-and-description entry per callback call, so its size shows how often a result was
     * reported.
     */
    private final List<Object[]> results = new ArrayList<Object[]>();
    /**
     * Set by the factory when the activity builds its first screen, so it stays null until open()
     * has set the activity up.
     */
    private Screen first;
    /**
     * Kept so a test can destroy the activity later and check that no second result follows.
     */
    private ActivityController<ContainerActivity> controller;

    /** A screen that logs what the manager does with it. */
    private class Screen extends ViewController
    {
        private final String name;

        Screen(ViewControllerManager manager, String name)
        {
            super(manager);
            this.name = name;
        }

        @Override
        protected View onCreateView(Activity activity)
        {
            // The view is a TextView holding the name, which shownText reads to tell which screen
            // is on top.
            events.add(name + ".create");
            TextView view = new TextView(activity);
            view.setText(name);
            return view;
        }

        @Override
        protected void onResume(boolean firstShow, Bundle bundle)
        {
            // Logs firstShow and the bundle's k value, or null when no bundle was passed, so the
            // events show which resume received the start extras.
            events.add(name + ".resume(" + firstShow + "," + (bundle == null ? null : bundle.getString("k")) + ")");
        }

        @Override
        protected void onDestroy()
        {
            events.add(name + ".destroy");
        }
    }

    private ContainerActivity open()
    {
        Bundle extras = new Bundle();
        // This k value reaches the first screen's first resume, which shows up as A.resume(true,v)
        // in the expected events.
        extras.putString("k", "v");
        Application app = RuntimeEnvironment.getApplication();
        ContainerActivity.start(app, new ContainerActivity.ScreenFactory()
        {
            @Override
            public ViewController create(ViewControllerManager manager)
            {
                first = new Screen(manager, "A");
                return first;
            }
        }, extras, new ICallback<Void>()
        {
            @Override
            public void onCallback(int resultCode, String resultDesc, Void data)
            {
                results.add(new Object[] {resultCode, resultDesc});
            }
        });
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Starting from the application context needs NEW_TASK, so the test checks that flag on
        // the recorded intent.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Robolectric only records the start; the activity is built here from that intent.
        controller = Robolectric.buildActivity(ContainerActivity.class, intent).setup();
        return controller.get();
    }

    private String shownText(Activity activity)
    {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Exactly one child means the container swaps screen views instead of stacking them, so
        // the lone child is the top screen.
        assertEquals(1, root.getChildCount());
        return ((TextView) root.getChildAt(0)).getText().toString();
    }

    @Test
    public void showsScreensWithBackStackAndCancelsWithoutResult()
    {
        ContainerActivity activity = open();
        assertEquals("A", shownText(activity));
        // B is pushed with no bundle, so its first resume logs null.
        first.getViewControllerManager().showNext(new Screen(first.getViewControllerManager(), "B"), null);
        assertEquals("B", shownText(activity));

        // Back pops B: B is destroyed before A resumes with firstShow false and no bundle, and the
        // activity stays open because A remains.
        activity.onBackPressed();
        assertEquals("A", shownText(activity));
        assertEquals("[A.create, A.resume(true,v), B.create, B.resume(true,null), B.destroy, A.resume(false,null)]",
                events.toString());
        assertFalse(activity.isFinishing());

        // With only the first screen left, back finishes the activity and reports the cancel code
        // once.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(1, results.size());
        assertEquals(ViewControllerManager.RESULT_CODE_CANCEL, results.get(0)[0]);
    }

    @Test
    public void resultReachesCallbackAndLoadingShowsDefaultText()
    {
        ContainerActivity activity = open();
        // A null message makes the loading dialog fall back to the default loading string
        // resource.
        first.loadStatusShow((String) null);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        TextView txtLoading = (TextView) loading.findViewById(ResourceHelper.getId(activity, "txtLoading"));
        assertEquals(ResourceHelper.getString(activity, "bdp_dialog_loading"), txtLoading.getText().toString());
        first.loadStatusHide();
        assertFalse(loading.isShowing());

        // Setting the result does not finish the activity at once; it only finishes after the main
        // looper idles.
        first.getViewControllerManager().setFinishActivityCallbackResult(0, "ok", null);
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(1, results.size());
        assertEquals(0, results.get(0)[0]);
        assertEquals("ok", results.get(0)[1]);
        // Destroying the activity after the result only destroys A; the callback is not called a
        // second time.
        controller.destroy();
        assertEquals(1, results.size());
        assertEquals("[A.create, A.resume(true,v), A.destroy]", events.toString());
    }
}
