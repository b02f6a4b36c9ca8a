/*
 * Drives MainActivity under Robolectric and checks what the Download button does. The first test
 * types a URL, extends the key field and inspects the service intent that the click records. The
 * second checks that an empty URL starts nothing and that a URL saved under DEFAULT_SEARCH_URL
 * fills the field of an activity built after the save. Each test builds fresh activities, so the
 * saved URL reaches the second activity through shared preferences.
 */
package com.ralnoto.videodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.ralnoto.videodownload.service.PlaylistDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import data.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void downloadStartsTheServiceOnTheTypedUrlAndKey() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText key = activity.findViewById(R.id.key);
        // The key field starts as "?", so appending "k=1" gives the query "?k=1". MainActivity
        // passes the key without trimming it, and the intent must carry that query unchanged.
        assertEquals("?", key.getText().toString());

        ((EditText) activity.findViewById(R.id.playlist_url)).setText("http://example.test/v/clip.m3u8");
        key.append("k=1");
        activity.findViewById(R.id.download).performClick();

        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(PlaylistDownloader.class.getName(), started.getComponent().getClassName());
        assertEquals("http://example.test/v/clip.m3u8", started.getStringExtra("playlistUrl"));
        assertEquals("?k=1", started.getStringExtra("key"));
    }

    @Test
    public void showsTheStoredUrlAndStartsNothingWithoutOne() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Nothing is stored yet, so PreferenceStore.get returns its empty default, and the click
        // handler's empty-URL check returns before any service is started.
        assertEquals("", ((EditText) activity.findViewById(R.id.playlist_url)).getText().toString());
        activity.findViewById(R.id.download).performClick();
        assertNull(shadowOf(activity).getNextStartedService());

        // This writes to the same package-named store that onCreate reads. The next activity has
        // to be built after the put, because the field is filled only in onCreate.
        PreferenceStore.getInstance().open(activity, activity.getPackageName())
                .put("DEFAULT_SEARCH_URL", "http://example.test/pushed.m3u8");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("http://example.test/pushed.m3u8",
                ((EditText) activity.findViewById(R.id.playlist_url)).getText().toString());
    }
}
