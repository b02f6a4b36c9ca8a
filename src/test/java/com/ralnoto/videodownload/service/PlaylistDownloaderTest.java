package com.ralnoto.videodownload.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.ralnoto.videodownload.MainActivity;
import com.ralnoto.videodownload.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import util.AppConfig;

/**
 * Serves playlists and segments from 127.0.0.1 and downloads them as the main screen starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistDownloaderTest {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(String path, String body) {
        files.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Types the URL and key on the main screen, taps Download and runs the service it starts. */
    private File download(String url, String key) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.playlist_url)).setText(url);
        ((EditText) activity.findViewById(R.id.key)).setText(key);
        activity.findViewById(R.id.download).performClick();
        Intent started = shadowOf(activity).getNextStartedService();
        PlaylistDownloader service = Robolectric.buildService(PlaylistDownloader.class, started).create()
                .startCommand(0, 1).get();

        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(PlaylistDownloader.downloads.isEmpty());

        File[] out = new File(AppConfig.downloadDir).listFiles((dir, name) -> name.matches("clip_\\d{14}\\.mp4"));
        assertEquals(1, out.length);
        out[0].deleteOnExit();

        NotificationManager manager = service.getSystemService(NotificationManager.class);
        Notification done = shadowOf(manager).getAllNotifications().stream()
                .filter(n -> manager.getNotificationChannel(n.getChannelId()) != null
                        && n.extras.getString(Notification.EXTRA_TEXT).startsWith(out[0].getName()))
                .findFirst().orElse(null);
        assertNotNull(done);
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("video/*", open.getType());
        assertEquals(out[0].getPath(), open.getData().toString());
        return out[0];
    }

    @Test
    public void downloadsTheBestVariantWithTheKey() throws Exception {
        serve("/v/clip.m3u8", "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1280000,RESOLUTION=1280x720\nhigh/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=640000\nlow/index.m3u8\n");
        serve("/v/low/index.m3u8", "#EXTM3U\n#EXTINF:4,\nlow.ts\n#EXT-X-ENDLIST\n");
        serve("/v/high/index.m3u8", "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x01\n"
                + "#EXTINF:4,\none.ts\n#EXTINF:4,\ntwo.ts\n#EXT-X-ENDLIST\n");
        serve("/v/high/one.ts", "first-");
        serve("/v/high/two.ts", "second");

        File out = download(base + "/v/clip.m3u8", "?k=1");

        assertArrayEquals("first-second".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(out.toPath()));
        assertEquals(List.of("/v/clip.m3u8?k=1", "/v/high/index.m3u8?k=1", "/v/high/one.ts?k=1",
                "/v/high/two.ts?k=1"), requests);
        out.delete();
    }

    @Test
    public void segmentUrlWithAQueryIsFetchedWithoutTheKey() throws Exception {
        serve("/clip.m3u8", "#EXTM3U\n#EXTINF:4,\n" + base + "/cdn/seg.ts?sig=abc\n#EXT-X-ENDLIST\n");
        serve("/cdn/seg.ts", "segment");

        File out = download(base + "/clip.m3u8", "?k=1");

        assertArrayEquals("segment".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(out.toPath()));
        assertEquals(List.of("/clip.m3u8?k=1", "/cdn/seg.ts?sig=abc"), requests);
        out.delete();
    }
}
