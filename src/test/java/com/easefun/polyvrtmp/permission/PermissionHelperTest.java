/*
 * Checks how PermissionHelper asks for runtime permissions from a Robolectric Activity. It covers
 * which permissions each PermissionType asks for and with which request code, and that a second
 * ask for still-missing permissions shows a re-prompt dialog instead of a new system request. It
 * then checks that the registered callback fires once everything is granted and the request is
 * repeated. Each test gets a fresh resumed Activity and helper from setUp. Grants go through the
 * Application's shadow, so later requests and hasPermissions calls see them.
 */
package com.easefun.polyvrtmp.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    /**
     * The set play must request, in this order, since assertArrayEquals compares order as well as
     * contents.
     */
    private static final String[] PLAY = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] SHARE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Activity activity;
    private PermissionHelper helper;
    /**
     * Counts onDenied calls; it is an instance field, and JUnit makes a new test object per test,
     * so every test starts at 0.
     */
    private final AtomicInteger callbacks = new AtomicInteger();

    @Before
    public void setUp() {
        // setup() takes the Activity through create, start and resume, so it can show dialogs and
        // take permission requests.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper = new PermissionHelper();
        helper.setCallback(new PermissionHelper.PermissionCallback() {
            @Override
            public void onDenied() {
                callbacks.incrementAndGet();
            }
        });
    }

    private PermissionsRequest lastRequest() {
        // The shadow keeps only the most recent request, so an identical object after a second
        // call means no new system request was made.
        return shadowOf(activity).getLastRequestedPermission();
    }

    private void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void playAsksThenRepromptsThenAsksAgainThenCallsBack() {
        helper.requestPermissions(activity, PermissionHelper.PermissionType.play);
        PermissionsRequest first = lastRequest();
        // Play requests use code 100; share requests use 101.
        assertEquals(100, first.requestCode);
        assertArrayEquals(PLAY, first.requestedPermissions);
        // The first ask goes straight to the system, with no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Asked before and still missing: the re-prompt dialog instead of a system request.
        helper.requestPermissions(activity, PermissionHelper.PermissionType.play);
        // The same request object as before means this call made no new system request.
        assertSame(first, lastRequest());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work queued by the click, so its effect is in place before the next
        // request.
        shadowOf(Looper.getMainLooper()).idle();

        helper.requestPermissions(activity, PermissionHelper.PermissionType.play);
        // After the positive button, the next call asks the system again for the full play set.
        assertNotSame(first, lastRequest());
        assertArrayEquals(PLAY, lastRequest().requestedPermissions);
        assertEquals(0, callbacks.get());

        grant(PLAY);
        helper.requestPermissions(activity, PermissionHelper.PermissionType.play);
        // Only once every play permission is granted does the repeated request reach the callback,
        // exactly once.
        assertEquals(1, callbacks.get());
    }

    @Test
    public void shareAsksForStorageOnlyAndAsksOnlyForWhatIsMissing() {
        helper.requestPermissions(activity, PermissionHelper.PermissionType.share);
        assertEquals(101, lastRequest().requestCode);
        assertArrayEquals(SHARE, lastRequest().requestedPermissions);

        grant(Manifest.permission.CAMERA);
        // Only RECORD_AUDIO is expected here, with CAMERA granted on the previous line and storage
        // already asked for by the share request above.
        helper.requestPermissions(activity, PermissionHelper.PermissionType.play);
        assertEquals(100, lastRequest().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, lastRequest().requestedPermissions);
    }

    @Test
    public void hasPermissionsFollowsGrantsPerTypeAndIsFalseForUnknownCode() {
        helper.requestPermissions(activity, PermissionHelper.PermissionType.share);
        // Nothing is granted yet, so neither code reports its permissions as held.
        assertFalse(helper.hasPermissions(100));
        assertFalse(helper.hasPermissions(101));

        grant(SHARE);
        // Granting storage completes share (101) but not play (100), which also needs camera and
        // audio.
        assertTrue(helper.hasPermissions(101));
        assertFalse(helper.hasPermissions(100));

        grant(PLAY);
        assertTrue(helper.hasPermissions(100));
        // 102 matches no type, so it is false even with every permission granted.
        assertFalse(helper.hasPermissions(102));
    }

    @Test
    public void showPermissionDeniedDialogShowsDialog() {
        helper.requestPermissions(activity, PermissionHelper.PermissionType.share);
        // This call takes no Activity; the test first makes a request that passes one.
        helper.showPermissionDeniedDialog();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
