/*
 * Checks when the floating notice banner appears over the game, what a tap on it opens, and when
 * it hides or comes back. Each test first writes the banner's settings into the SDK's shared
 * preferences with configure, then shows the banner either through the SDK's init or through show.
 * banners then finds the banner among the views in the window manager. The timing test moves the
 * main looper's clock forward to check scrolling, hiding and repeats.
 */
package com.bridetra.platform.floatview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.baidu.gamesdk.BDGameSDK;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.bridetra.platform.DKPlatformInternal;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class DKFloatMessageWindowTest {
    /**
     * One minute in milliseconds (60 000). Both the date offsets and the timing checks use it.
     */
    private static final long MINUTE = 60 * 1000;

    private Activity game;
    /**
     * Counts how often the banner's callback listener has run. JUnit makes a new test object for
     * each test, so the count starts at 0 in each test.
     */
    private int callbacks;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        DKPlatformInternal.getInstance().init(game, true);
    }

    /** What the SDK's config stores for the banner. */
    private void configure(long startOffset, long endOffset, int frequency, int interval) {
        // The start and end times are stored as local-time text that is only precise to the
        // second, so the offsets below are whole minutes and stay well clear of "now".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long now = System.currentTimeMillis();
        // Both offsets are relative to the current time. For example, (-MINUTE, MINUTE) gives a
        // window that opened a minute ago and closes in a minute. commit writes synchronously, so
        // the next show already reads these values.
        game.getSharedPreferences("dk_platform_prefs", Context.MODE_PRIVATE).edit()
                .putString("dk_float_message_title", "新服开启")
                .putString("dk_float_message_link", "http://127.0.0.1/notice.html")
                .putString("dk_float_message_starttime", format.format(new Date(now + startOffset)))
                .putString("dk_float_message_endtime", format.format(new Date(now + endOffset)))
                .putInt("dk_float_message_popupfrequency", frequency)
                .putInt("dk_float_message_popupinterval", interval).commit();
    }

    /**
     * The window is a shared singleton, so each call points it at this test's activity and
     * replaces its listener with one that increments this test's counter before asking it to show.
     */
    private void show() {
        DKFloatMessageWindow window = DKFloatMessageWindow.getInstance();
        window.setContext(game);
        window.setCallbackListener(() -> callbacks++);
        window.showFloatWindow();
    }

    /**
     * Every call looks the banners up again, because banners are added to and removed from the
     * window manager as they show and hide. A view counts as a banner only if it contains the
     * details view.
     */
    private List<View> banners() {
        ShadowWindowManagerImpl wm = Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE));
        List<View> banners = new ArrayList<View>();
        for (View view : wm.getViews()) {
            if (view.findViewById(ResourceHelper.getId(game, "tv_float_mes_details")) != null) {
                banners.add(view);
            }
        }
        return banners;
    }

    @Test
    public void bannerShowsInsideItsDateWindowAndOpensTheLink() {
        // the SDK's start shows the banner over the game
        configure(-MINUTE, MINUTE, 0, 0);
        // Only the stored settings are written before this call, so a banner found right after
        // init was put up by the SDK's own startup.
        BDGameSDK.init(game, "1001", "http://127.0.0.1:1/");
        assertEquals(1, banners().size());
        TextView title = (TextView) banners().get(0).findViewById(ResourceHelper.getId(game, "tv_message"));
        assertEquals("新服开启", title.getText().toString());

        // Tapping the details view starts the SDK container with function code 10001 and the
        // stored link, and the banner is removed at once.
        banners().get(0).findViewById(ResourceHelper.getId(game, "tv_float_mes_details")).performClick();
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(10001, page.getIntExtra("function_code", 0));
        assertEquals("http://127.0.0.1/notice.html", page.getStringExtra("dk_operate_url"));
        assertEquals(0, banners().size());

        // A window that ended a minute ago shows no banner, runs the callback once, and removes
        // the stored title from the preferences.
        configure(-2 * MINUTE, -MINUTE, 0, 0);
        show();
        assertEquals(0, banners().size());
        assertEquals(1, callbacks);
        assertNull(game.getSharedPreferences("dk_platform_prefs", Context.MODE_PRIVATE)
                .getString("dk_float_message_title", null));

        // A window that starts a minute from now also shows nothing.
        configure(MINUTE, 2 * MINUTE, 0, 0);
        show();
        assertEquals(0, banners().size());
    }

    @Test
    public void bannerHidesAfterScrollingAndRepeatsWhileFrequencyLasts() {
        // Frequency 1 and interval 1 minute. Timeline: shown at 0 s, gone and callback run by 20
        // s, shown again by 70 s, gone again by 90 s, and still absent at 135 s.
        configure(-MINUTE, 60 * MINUTE, 1, 1);
        show();
        assertEquals(1, banners().size());
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.SECONDS);
        assertEquals(0, banners().size());
        assertEquals(1, callbacks);

        // shown again one interval (1 minute) after the first show's scroll time
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.SECONDS);
        assertEquals(1, banners().size());
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.SECONDS);
        assertEquals(0, banners().size());

        // frequency 1 allows one repeat: no third show one interval later
        shadowOf(Looper.getMainLooper()).idleFor(45, TimeUnit.SECONDS);
        assertEquals(0, banners().size());
    }
}
