/*
 * Checks the splash screen TitleActivity under Robolectric. With write-storage permission granted,
 * the test expects it to record ANDROID_ID in AppConfig and then start MainActivity and finish.
 * Without the grant, it should request the permission first and still go on to MainActivity after
 * a denial. Idling the main looper for a fixed span of fake time lets the splash's delayed work
 * run without real waiting.
 */
package com.ralnoto.videodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TitleActivityTest {

    @Test
    public void opensMainActivityAfterTheSplash() {
        // With the permission already granted, the test expects no request screen before
        // MainActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TitleActivity activity = Robolectric.buildActivity(TitleActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID),
                util.AppConfig.androidId);

        // This runs the main-looper tasks that fall due within 100 ms of fake time. The start of
        // MainActivity is expected only after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void asksForStoragePermissionsAndGoesOnWhenDenied() {
        TitleActivity activity = Robolectric.buildActivity(TitleActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Robolectric records the permission request as an activity start with
        // ACTION_REQUEST_PERMISSIONS. The null check after it shows that MainActivity has not
        // started while the request is pending.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivity().getAction());
        assertNull(shadow.getNextStartedActivity());

        // Both results are denials, and the splash is still expected to continue to MainActivity
        // and finish.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        Intent next = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
