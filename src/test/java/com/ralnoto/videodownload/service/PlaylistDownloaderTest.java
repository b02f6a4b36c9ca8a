/*
 * Runs PlaylistDownloader end to end against a local HttpServer that serves playlists, segments
 * and keys from the files map. Each download is started by tapping Download on the main screen, so
 * the service gets the same intent as in real use. The tests wait by pumping the main looper until
 * the service stops itself or its static download list empties. The server logs every request path
 * with its query in requests, and gates hold chosen responses open to force downloads to overlap.
 * completed checks the written file in AppConfig.downloadDir, its name and the notice that opens
 * it.
 */
package com.ralnoto.videodownload.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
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
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import util.AppConfig;

/**
 * Serves playlists and segments from 127.0.0.1 and downloads them as the main screen starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistDownloaderTest {

    /**
     * These sixteen bytes are served raw as the key file, and every encrypted segment is built
     * with them.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Concurrent collections are used because server handler threads write to them while the test
     * thread reads.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    // A request for one of these paths waits until its latch opens.
    private final Map<String, CountDownLatch> gates = new ConcurrentHashMap<>();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base records the real port after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            CountDownLatch gate = gates.get(exchange.getRequestURI().getPath());
            try {
                if (gate != null) {
                    // The wait is capped at 10 seconds, so a latch that never opens delays the
                    // response instead of hanging the server.
                    gate.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // An unknown path gets a 404 with no body (length -1). The fetch-failure test relies
            // on this.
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

    /** Serves the text encrypted by AES-128 with KEY and the given IV. */
    private void serveEncrypted(String path, String text, long iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"),
                new IvParameterSpec(ByteBuffer.allocate(16).putLong(8, iv).array()));
        files.put(path, cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Types the URL and key on the main screen, taps Download and returns the service start. */
    private Intent tapDownload(String url, String key) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.playlist_url)).setText(url);
        ((EditText) activity.findViewById(R.id.key)).setText(key);
        activity.findViewById(R.id.download).performClick();
        return shadowOf(activity).getNextStartedService();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Each round idles the main looper so background threads' posts run, then sleeps 20 ms;
        // 500 rounds come to about 10 seconds. The final assert fails the test if the condition
        // never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Runs the download of a playlist named clip.m3u8 and returns its file. */
    private File download(String url, String key) throws Exception {
        PlaylistDownloader service = Robolectric.buildService(PlaylistDownloader.class, tapDownload(url, key))
                .create().startCommand(0, 1).get();
        idleUntil(() -> shadowOf(service).isStoppedBySelf());
        // downloads is static, so an empty list also shows that no item is left over for the next
        // test.
        assertTrue(PlaylistDownloader.downloads.isEmpty());
        return completed(service, "clip");
    }

    /** Checks the file that a download of name.m3u8 wrote and the notice that tells of it. */
    private File completed(PlaylistDownloader service, String name) {
        // A file name must be the playlist name, an underscore, the 14-digit yyyyMMddHHmmss
        // timestamp and ".mp4". Requiring exactly one match also catches files left by earlier
        // runs.
        File[] out = new File(AppConfig.downloadDir).listFiles((dir, file) -> file.matches(name + "_\\d{14}\\.mp4"));
        assertEquals(1, out.length);
        out[0].deleteOnExit();

        NotificationManager manager = service.getSystemService(NotificationManager.class);
        for (NotificationChannel channel : manager.getNotificationChannels()) {
            // No channel may have IMPORTANCE_NONE, because notices posted on it would never be
            // shown.
            assertNotEquals(NotificationManager.IMPORTANCE_NONE, channel.getImportance());
        }
        // The finished notice is the one whose text starts with the file name and whose channel is
        // registered.
        Notification done = shadowOf(manager).getAllNotifications().stream()
                .filter(n -> manager.getNotificationChannel(n.getChannelId()) != null
                        && n.extras.getString(Notification.EXTRA_TEXT).startsWith(out[0].getName()))
                .findFirst().orElse(null);
        assertNotNull(done);
        assertTrue(done.contentIntent.isImmutable());
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("video/*", open.getType());
        assertEquals(out[0].getPath(), open.getData().toString());
        return out[0];
    }

    @Test
    public void downloadsTheBestVariantWithTheKey() throws Exception {
        // The master playlist lists the 1280000-bandwidth variant first. The request list below
        // shows the low variant is never fetched.
        serve("/v/clip.m3u8", "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1280000,RESOLUTION=1280x720\nhigh/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=640000\nlow/index.m3u8\n");
        serve("/v/low/index.m3u8", "#EXTM3U\n#EXTINF:4,\nlow.ts\n#EXT-X-ENDLIST\n");
        // Without IV each segment's sequence number is its IV; tag and blank lines follow the last.
        serve("/v/high/index.m3u8", "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n"
                + "#EXTINF:4,\none.ts\n#EXTINF:4,\ntwo.ts\n#EXT-X-ENDLIST\n\n");
        // The URI key.bin is relative, so HlsDecryptor resolves it against the variant playlist's
        // directory, /v/high/.
        files.put("/v/high/key.bin", KEY);
        // IVs 0 and 1 are the sequence numbers HlsDecryptor counts from 0 when the key tag has no
        // IV.
        serveEncrypted("/v/high/one.ts", "first-", 0);
        serveEncrypted("/v/high/two.ts", "second", 1);

        File out = download(base + "/v/clip.m3u8", "?k=1");

        assertArrayEquals("first-second".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(out.toPath()));
        // ?k=1 is added to the playlist and segment URLs but not to the key URL. The key is
        // fetched once, inside the first decrypt call, which runs after one.ts has been requested.
        assertEquals(List.of("/v/clip.m3u8?k=1", "/v/high/index.m3u8?k=1", "/v/high/one.ts?k=1",
                "/v/high/key.bin", "/v/high/two.ts?k=1"), requests);
        // java.util.Timer names its threads "Timer-" plus a number, so none may outlive the
        // download.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Timer-")));
        out.delete();
    }

    @Test
    public void segmentUrlWithAQueryIsFetchedWithoutTheKey() throws Exception {
        // The IV 0x2A equals the 42 the segment is encrypted with, and it takes the place of the
        // sequence number.
        serve("/clip.m3u8", "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"k.bin\",IV=0x0000000000000000000000000000002A\n"
                + "#EXTINF:4,\n" + base + "/cdn/seg.ts?sig=abc\n#EXT-X-ENDLIST\n");
        files.put("/k.bin", KEY);
        serveEncrypted("/cdn/seg.ts", "segment", 42);

        File out = download(base + "/clip.m3u8", "?k=1");

        assertArrayEquals("segment".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(out.toPath()));
        // An absolute segment URL that already has a query is fetched exactly as written, without
        // ?k=1.
        assertEquals(List.of("/clip.m3u8?k=1", "/cdn/seg.ts?sig=abc", "/k.bin"), requests);
        out.delete();
    }

    @Test
    public void aSecondDownloadStartedDuringTheFirstKeepsItsOwnFileNoticeAndItem() throws Exception {
        // secondStarted holds the first playlist until the second start has been sent.
        // firstChecked holds two.ts until the third start's notices have been checked.
        CountDownLatch secondStarted = new CountDownLatch(1);
        CountDownLatch firstChecked = new CountDownLatch(1);
        gates.put("/a/first.m3u8", secondStarted);
        gates.put("/b/two.ts", firstChecked);
        serve("/a/first.m3u8", "#EXTM3U\n#EXTINF:4,\none.ts\n#EXT-X-ENDLIST\n");
        serve("/a/one.ts", "one");
        serve("/b/second.m3u8", "#EXTM3U\n#EXTINF:4,\ntwo.ts\n#EXT-X-ENDLIST\n");
        serve("/b/two.ts", "two");
        serve("/c/third.m3u8", "#EXTM3U\n#EXTINF:4,\nthree.ts\n#EXT-X-ENDLIST\n");
        serve("/c/three.ts", "three");

        ServiceController<PlaylistDownloader> controller = Robolectric.buildService(PlaylistDownloader.class,
                tapDownload(base + "/a/first.m3u8", "?k=1")).create().startCommand(0, 1);
        controller.withIntent(tapDownload(base + "/b/second.m3u8", "?k=2")).startCommand(0, 2);
        secondStarted.countDown();
        PlaylistDownloader service = controller.get();

        idleUntil(() -> shadowOf(service).isStoppedBySelf());
        // By this point the first download has stopped itself. The second, blocked on two.ts, is
        // the only item left in the list.
        assertEquals(1, PlaylistDownloader.downloads.size());
        assertTrue(PlaylistDownloader.downloads.get(0).fileName.startsWith("second_"));
        // A third start gets its own progress notice beside the second's.
        controller.withIntent(tapDownload(base + "/c/third.m3u8", "?k=3")).startCommand(0, 3);
        // In-progress notices are titled with their file names, so two different titles must be
        // showing at once.
        assertEquals(2, shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> n.extras.getString(Notification.EXTRA_TITLE).matches("(second|third)_\\d{14}\\.mp4")).count());
        // This releases two.ts. Waiting for the static list to empty then covers both the second
        // and the third download.
        firstChecked.countDown();
        idleUntil(() -> PlaylistDownloader.downloads.isEmpty());

        assertArrayEquals("one".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(completed(service, "first").toPath()));
        assertArrayEquals("two".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(completed(service, "second").toPath()));
        assertArrayEquals("three".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(completed(service, "third").toPath()));
        // The order shows the two playlist fetches overlapping, and each download keeps its own
        // key query.
        assertEquals(List.of("/a/first.m3u8?k=1", "/b/second.m3u8?k=2", "/a/one.ts?k=1", "/b/two.ts?k=2",
                "/c/third.m3u8?k=3", "/c/three.ts?k=3"), requests);
    }

    @Test
    public void aPlaylistThatCannotBeFetchedEndsTheDownload() throws Exception {
        // An empty key adds no query. The 404 on the playlist must end the download with no notice
        // and no queued item.
        PlaylistDownloader service = Robolectric.buildService(PlaylistDownloader.class,
                tapDownload(base + "/gone.m3u8", "")).create().startCommand(0, 1).get();

        idleUntil(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(PlaylistDownloader.downloads.isEmpty());
        assertTrue(shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertEquals(List.of("/gone.m3u8"), requests);
    }
}
