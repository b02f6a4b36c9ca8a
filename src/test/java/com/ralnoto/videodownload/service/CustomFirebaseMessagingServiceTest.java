/*
 * Feeds data messages straight into CustomFirebaseMessagingService.onMessageReceived and checks
 * the notice it posts and the value it stores. Title and body arrive URL-encoded and are expected
 * decoded in the notice. The decoded body is saved under DEFAULT_SEARCH_URL in the package-named
 * preferences, the store MainActivity reads when it starts. A message without a body still posts a
 * notice but leaves the stored value alone.
 */
package com.ralnoto.videodownload.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;
import com.ralnoto.videodownload.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomFirebaseMessagingServiceTest {

    private final CustomFirebaseMessagingService service =
            Robolectric.setupService(CustomFirebaseMessagingService.class);

    private Notification posted() {
        // The notice is looked up by id 0, so both tests expect the service to post under that id.
        return shadowOf(service.getSystemService(NotificationManager.class)).getNotification(0);
    }

    private SharedPreferences preferences() {
        // Mode 0 is MODE_PRIVATE, and the package name matches the name PreferenceStore is opened
        // with.
        return service.getSharedPreferences(service.getPackageName(), 0);
    }

    @Test
    public void showsTheDecodedPushAndStoresItsBody() {
        // Decoding turns "+" into a space and "%21" into "!", giving "New video!"; the body
        // decodes to a plain http URL.
        service.onMessageReceived(new RemoteMessage.Builder("to")
                .addData("title", "New+video%21")
                .addData("body", "http%3A%2F%2Fexample.test%2Fclip.m3u8")
                .build());

        Notification notification = posted();
        assertEquals("channel_id", notification.getChannelId());
        assertEquals("New video!", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("http://example.test/clip.m3u8", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("http://example.test/clip.m3u8", preferences().getString("DEFAULT_SEARCH_URL", null));
    }

    @Test
    public void aPushWithoutBodyIsShownAndKeepsTheStoredUrl() {
        // commit writes synchronously, so the old URL is in place before the message arrives.
        preferences().edit().putString("DEFAULT_SEARCH_URL", "http://example.test/old.m3u8").commit();

        service.onMessageReceived(new RemoteMessage.Builder("to").addData("title", "Hi").build());

        Notification notification = posted();
        assertEquals("Hi", notification.extras.getString(Notification.EXTRA_TITLE));
        // A missing body is shown as empty text, not null.
        assertEquals("", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("http://example.test/old.m3u8", preferences().getString("DEFAULT_SEARCH_URL", null));
    }
}
