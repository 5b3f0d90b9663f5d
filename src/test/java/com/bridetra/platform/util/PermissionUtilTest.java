/*
 * Tests PermissionUtil.applyPermission and the GamePermissionActivity prompt it starts, with
 * Robolectric's ShadowApplication granting and denying the four permissions in ALL. When all four
 * are granted, applyPermission returns false and starts nothing. Otherwise it returns true, and
 * the prompt requests all four at once with PERMISSION_PHONE_GROUP_TAG. The callback, counted in
 * callbacks, runs exactly once and only when every permission is granted. A denial leads to an
 * explaining dialog that asks again, or, when no rationale is to be shown, to a dialog that opens
 * the app's settings page and checks again on return.
 */
package com.bridetra.platform.util;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.bridetra.platform.permission.GamePermissionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {
    /**
     * Order matters: the request is compared to this array element by element, and each results()
     * array lines up with it index by index.
     */
    private static final String[] ALL = {READ_PHONE_STATE, ACCESS_COARSE_LOCATION, WRITE_EXTERNAL_STORAGE,
            READ_EXTERNAL_STORAGE};

    private Activity game;
    private ShadowApplication app;
    private int callbacks;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        app = shadowOf(game.getApplication());
    }

    /** Starts the prompt for the game as applyPermission does and returns it. */
    private GamePermissionActivity openPrompt() {
        // The prompt is built from the exact intent applyPermission started, so it gets whatever
        // extras were put there; the lambda only counts calls.
        assertTrue(PermissionUtil.applyPermission(game, () -> callbacks++));
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(GamePermissionActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(GamePermissionActivity.class, started).setup().get();
    }

    /**
     * Varargs just to write grant results inline; 0 is PackageManager.PERMISSION_GRANTED and -1 is
     * PERMISSION_DENIED.
     */
    private static int[] results(int... codes) {
        return codes;
    }

    @Test
    public void promptAsksForWhatIsMissingAndCallsBackOnceAllAreGranted() {
        app.grantPermissions(ALL);
        assertFalse(PermissionUtil.applyPermission(game, () -> callbacks++));
        assertNull(shadowOf(game).getNextStartedActivity());

        app.denyPermissions(WRITE_EXTERNAL_STORAGE);
        GamePermissionActivity prompt = openPrompt();
        ShadowActivity.PermissionsRequest request = shadowOf(prompt).getLastRequestedPermission();
        assertEquals(PermissionUtil.PERMISSION_PHONE_GROUP_TAG, request.requestCode);
        assertArrayEquals(ALL, request.requestedPermissions);
        assertEquals(0, callbacks);

        // The shadow's permissions are granted before the result is delivered, so any check the
        // prompt makes against current permissions agrees with the codes passed.
        app.grantPermissions(ALL);
        prompt.onRequestPermissionsResult(request.requestCode, ALL, results(0, 0, 0, 0));
        assertEquals(1, callbacks);
        assertTrue(prompt.isFinishing());
    }

    @Test
    public void deniedPermissionIsExplainedAskedAgainOrSentToSettings() {
        GamePermissionActivity prompt = openPrompt();
        ShadowActivity.PermissionsRequest first = shadowOf(prompt).getLastRequestedPermission();
        app.grantPermissions(READ_PHONE_STATE, ACCESS_COARSE_LOCATION);
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);

        // Only storage is denied and its rationale flag is set, so the prompt explains with
        // EXPLAIN_STORAGE; its positive button then issues a new request, seen as a different
        // request object.
        prompt.onRequestPermissionsResult(first.requestCode, ALL, results(0, 0, -1, -1));
        AlertDialog explain = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(PermissionUtil.EXPLAIN_STORAGE, shadowOf(explain).getMessage().toString());
        explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, shadowOf(prompt).getLastRequestedPermission());

        // "don't ask again": the settings page is opened, and coming back with all granted calls back
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        prompt.onRequestPermissionsResult(first.requestCode, ALL, results(0, 0, -1, -1));
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(settings).getMessage().toString().contains("存储空间"));
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult opened = shadowOf(prompt).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.intent.getAction());
        assertEquals(0, callbacks);

        app.grantPermissions(ALL);
        // The return comes with RESULT_CANCELED, as from the settings page, and with all four now
        // granted it still leads to the single callback and the finish.
        shadowOf(prompt).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, callbacks);
        assertTrue(prompt.isFinishing());
    }
}
