/*
 * A started service that downloads an HLS video to one file. onStartCommand builds an output path
 * in the download directory, puts a DownloadItem at the front of the shared static list, and calls
 * startDownload, which posts a foreground progress notification and runs PlaylistFetcher. The
 * fetcher reads the playlist in the background; if any line has BANDWIDTH it treats it as a master
 * playlist and fetches the variant with the highest bandwidth, otherwise downloadSegments walks
 * the lines, passes each key tag to the HlsDecryptor and queues one AsyncTask per segment that
 * decrypts the segment and appends it to the file. The task for the last segment removes the list
 * item and the progress notice, posts a completion notification that opens the file, and stops the
 * service. A later start overwrites the per-download instance fields, so the fetcher and segment
 * tasks copy the values they need when they are created.
 */
package com.ralnoto.videodownload.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.ralnoto.videodownload.MainActivity;
import com.ralnoto.videodownload.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import data.DownloadItem;
import data.HlsDecryptor;

import util.AppUtils;

public class PlaylistDownloader extends Service {

    /**
     * The playlist being processed; onPostExecute replaces it with the chosen variant's URL before
     * that variant is fetched.
     */
    private URL playlistUrl;
    /**
     * Every raw playlist line, with tags and blank lines kept, so a line index here is what the
     * segment tasks use as progress.
     */
    private List<String> segmentLines;
    private ProgressListener listener;
    private HlsDecryptor hlsDecryptor;
    /**
     * Last percent shown by any segment task; startDownload also uses it as the starting value of
     * a new progress bar.
     */
    private int progress = 0;
    PendingIntent contentIntent;

    Notification.Builder notificationBuilder;
    NotificationManager notificationManager;
    private int notificationId;

    /**
     * Shared across service starts. onStartCommand pushes new items at the front, and a finished
     * download removes its own item.
     */
    public static List<DownloadItem> downloads;
    public static boolean downloading;

    /**
     * Each call registers a channel with a newly generated id, so each download gets its own
     * channel. The importance passed to the constructor is lowered to LOW before registration, so
     * the progress notice comes without sound.
     */
    private String createChannel() {
        String notificationChannelId = getString(R.string.app_name) + "_" + AppUtils.generateId();
        String name = "download_" + AppUtils.generateId();

        NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, name, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);

        return notificationChannelId;
    }

    /**
     * Runs on the main thread from onPostExecute and only builds URLs and queues tasks; the
     * network reads happen in downloadSegment. The key is appended as given to any segment URL
     * that has no query, so it has to include its own separator.
     */
    private void downloadSegments(final String outFileName, String key) throws MalformedURLException {
        listener.onUrlChanged(playlistUrl.toString());

        hlsDecryptor = new HlsDecryptor(getBaseUrl(playlistUrl), "1234");
        // total counts the lines up to the last segment; blank and tag lines after it don't count.
        int total = segmentLines.size();
        // Example: lines [#EXTM3U, #EXTINF, a.ts, #EXTINF, b.ts, #EXT-X-ENDLIST, ""] have size 7;
        // the blank line and the end tag are dropped, which gives total 5, so b.ts at index 4 is
        // total - 1 and its task takes the finishing branch.
        while (total > 0 && (segmentLines.get(total - 1).trim().isEmpty() || segmentLines.get(total - 1).trim().startsWith("#"))) {
            total--;
        }
        for (int i = 0; i < segmentLines.size(); i++) {
            String segmentLine = segmentLines.get(i).trim();
            if (segmentLine.startsWith("#EXT-X-KEY")) {
                // Key tags change the shared decryptor in place, in playlist order with the
                // segments that are queued.
                hlsDecryptor.parseKey(segmentLine);

                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                    }
                }, 0, 10);

            } else if (segmentLine.length() > 0 && !segmentLine.startsWith("#")) {
                //line is segment, download
                URL segmentUrl;

                if (!segmentLine.startsWith("http")) {
                    //resolve relative url
                    String baseUrl = getBaseUrl(playlistUrl);
                    segmentUrl = new URL(baseUrl + segmentLine);
                } else {
                    //absolute url
                    segmentUrl = new URL(segmentLine);
                }

                if(!segmentUrl.toString().contains("?")) {

                    segmentUrl = new URL(segmentUrl.toString() + key);

                }

                // Progress uses the line index i against total.
                downloadSegment(segmentUrl, outFileName, i, total);
            }
        }
    }

    /**
     * currProgress is the segment's line index and total is the index bound from downloadSegments,
     * so the percent is currProgress*100/total; for example index 2 of total 5 gives 40.
     */
    private void downloadSegment(final URL segmentUrl, final String outFileName, final int currProgress, final int total) {

        final byte[] buffer = new byte[8192];

        // execute() uses AsyncTask's serial executor by default, so segment tasks run one at a
        // time in the order they were queued, and appends reach the file in playlist order.
        new AsyncTask<Void, Integer, Void>() {
            // This download's notice and key, as another download may start before this segment runs.
            private final int notificationId = PlaylistDownloader.this.notificationId;
            private final Notification.Builder notificationBuilder = PlaylistDownloader.this.notificationBuilder;
            private final ProgressListener listener = PlaylistDownloader.this.listener;
            private final HlsDecryptor hlsDecryptor = PlaylistDownloader.this.hlsDecryptor;

            @Override
            protected Void doInBackground(Void... params) {
                System.out.println("segmentUrl.toString() : " + segmentUrl.toString());
                //downloads and appends a segment
                try {
                    InputStream input = hlsDecryptor.decrypt(segmentUrl.openStream());
                    File f = null;
                    FileOutputStream output;
                    if (outFileName != null) {
                        //write to the output file
                        f = new File(outFileName);
                        // Opens in append mode once the file exists, so segments are joined into
                        // one file; the first segment creates it.
                        output = new FileOutputStream(outFileName, f.exists());
                    } else {
                        //write to file with the same filename as the one from the url
                        String path = segmentUrl.getPath();
                        String filename = path.substring(path.lastIndexOf('/') + 1);
                        // Without an output name, each segment gets its own file named after the
                        // last part of its URL path, resolved against the process working
                        // directory.
                        output = new FileOutputStream(filename, false);
                    }

                    int read = 0;

                    while ((read = input.read(buffer)) >= 0) {
                        output.write(buffer, 0, read);
                    }

                    System.out.println("currProgress : " + currProgress + ", size : " + (total - 1));

                    // Finishing is judged by line index: the last segment is at total - 1.
                    if (currProgress >= total - 1) {
                        downloading = false;

                        notificationManager.cancel(notificationId);
                        // Matches the item that onStartCommand made: outFileName
                        // ".../clip_123.mp4" removes the item whose fileName is "clip_123".
                        downloads.removeIf(item -> outFileName.endsWith("/" + item.fileName + ".mp4"));

                        Bitmap bitmap = BitmapFactory.decodeResource( getResources(), R.mipmap.ic_launcher);

                        //통지를 터치하였을때 받은 영상을 재생
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                        viewIntent.setDataAndType(Uri.parse(outFileName), "video/*");
                        PendingIntent pendingIntent = PendingIntent.getActivity(MainActivity.appContext, 0, viewIntent, PendingIntent.FLAG_IMMUTABLE);

                        // The completion channel id is the progress id plus 1000, so it does not
                        // clash with the channel of the progress notice.
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(MainActivity.appContext, Integer.toString(notificationId + 1000))
                                // Create the notification
                                .setContentTitle(getString(R.string.app_name))
                                .setContentText(f.getName() + " : " + PlaylistDownloader.this.getResources().getString(R.string.file_download_complete_alert))
                                .setAutoCancel(true)
                                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)) 		//올라올때 소리 나도록 설정
                                .setContentIntent(pendingIntent)
                                .setContentInfo(f.getName() + " : " + PlaylistDownloader.this.getResources().getString(R.string.file_download_complete_alert))
                                .setLargeIcon(bitmap)            //우측 하단의 아이콘
                                .setColor(Color.RED)
                                .setLights(Color.RED, 1000, 300)   //led 색상,기간, 사라지는 시간
                                .setPriority(android.app.Notification.PRIORITY_MAX)
                                .setSmallIcon(R.mipmap.ic_launcher);

                        //통지 매니저 객체 가져오기

                        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                        //알림 채널 생성
                        NotificationChannel mChannel = new NotificationChannel(Integer.toString(notificationId + 1000), AppUtils.generateId(), NotificationManager.IMPORTANCE_DEFAULT);
                        mChannel.setDescription("channel description");
                        mChannel.setShowBadge(true);
                        mChannel.canShowBadge();
                        mChannel.enableLights(true); 		//설정시 Noti가 올라올때 led 점멸할때 있는경우도 있고없는경우도 있다
                        mChannel.setLightColor(Color.RED);
                        mChannel.enableVibration(true);
                        mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});

                        manager.createNotificationChannel(mChannel);

                        // A new generated id, so completion notices for different downloads do not
                        // replace one another.
                        manager.notify(Integer.parseInt(AppUtils.generateId()), builder.build());

                        PlaylistDownloader.this.stopSelf();
                    } else {
                        // Runs only for segments before the last one; onProgressUpdate gets the
                        // value on the main thread.
                        publishProgress(currProgress*100/(total));
                    }

                    input.close();
                    output.close();
                } catch (final IOException ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... progress_now) {
                super.onProgressUpdate(progress_now);
                System.out.println("id : " + notificationId + " , progress_now[0] : " + progress_now[0]);


                // Updates the shared progress field, but the notice is updated with this task's
                // own id and builder, so it goes to this download's notification.
                progress = progress_now[0];
                notificationBuilder.setContentText("("+progress+" %)");
                notificationBuilder.setProgress(100, progress, false);
                notificationManager.notify(notificationId, notificationBuilder.build());

                listener.onProgress(progress_now[0]);
            }
        }.execute();
    }

    private String getBaseUrl(URL url) {
        String urlStr = url.toString();
        int lastSlash = urlStr.lastIndexOf('/');
        return urlStr.substring(0, lastSlash+1);
    }

    /**
     * Returns null when the resolved string is not a valid URL; onPostExecute then goes to its
     * fallback branch.
     */
    private URL resolveUrl(String str) {
        URL url = null;
        if (!str.startsWith("http")) {
            //resolve relative url
            String baseUrl = getBaseUrl(playlistUrl);
            str = baseUrl + str;
        }
        try {
            url = new URL(str);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * A .m3u8 path part "video.m3u8?t=1" gives the notification title "video_<timestamp>.mp4"; if
     * no part contains ".m3u8", the title stays empty.
     */
    public void  startDownload(String urlStr, String outFileName,String key, ProgressListener listener) throws MalformedURLException {

        // A new id for each download, never 0, which startForeground rejects.
        notificationId = Integer.parseInt(AppUtils.generateId());

        String[] url_list = urlStr.split("/");
        String fileName = "";
        for (int i = 0; i < url_list.length; i++) {
            System.out.println("url_list[" + i + "] : " + url_list[i]);

            if(url_list[i].contains(".m3u8")) {
                fileName = url_list[i].substring(0, url_list[i].indexOf(".m3u8")) + "_" + AppUtils.timestamp() + ".mp4";
                break;
            }
        }

        // The channel has to exist before the builder is bound to its id and posted.
        String notificationChannelId = createChannel();
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_MUTABLE);

        notificationBuilder = new Notification.Builder(this, notificationChannelId)
                .setSmallIcon(R.drawable.ic_file_download)
                .setContentTitle(fileName);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setAutoCancel(true);

        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationBuilder.setProgress(100, progress, false);
        notificationManager.notify(notificationId, notificationBuilder.build());

        // Uses the same id as the notify above, so the foreground notice is the progress notice;
        // getNotification is the older name of build.
        startForeground(notificationId, notificationBuilder.getNotification());

        // These fields must be set before new PlaylistFetcher(), because the fetcher's field
        // initializers copy them when it is built.
        playlistUrl = new URL(urlStr);
        segmentLines = new ArrayList<>();
        this.listener = listener;

        //fetch and parse playlist file
        new PlaylistFetcher().execute(outFileName, key);
    }

    private class PlaylistFetcher extends AsyncTask<String, Void, Boolean> {

        private String outFileName;
        private String key;
        // This download's state, as a later start sets the service's fields for its own.
        private URL playlistUrl = PlaylistDownloader.this.playlistUrl;
        private final List<String> lines = segmentLines;
        private final int notificationId = PlaylistDownloader.this.notificationId;
        private final Notification.Builder notificationBuilder = PlaylistDownloader.this.notificationBuilder;
        private final ProgressListener listener = PlaylistDownloader.this.listener;
        //for handling master playlist
        boolean hasVariants = false;
        long maxBandwidth = 0L;
        int bestVariantIndex = 0;

        @Override
        protected Boolean doInBackground(String... params) {

            int lineNo = 0;
            outFileName = params[0];
            key = params[1];
            try {

                // The key is appended only to a URL without a query; a URL that already has one is
                // rebuilt unchanged. Variant URLs get the same treatment on their own fetch.
                if(playlistUrl.toString().contains("?")) {
                    playlistUrl = new URL(playlistUrl.toString());
                } else {
                    playlistUrl = new URL(playlistUrl.toString() + key);
                }

            } catch (Exception e) {


                e.printStackTrace();

            }




            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(playlistUrl.openStream()));
                String line;
                while((line = reader.readLine()) != null) {
                    lines.add(line);

                    //check master playlist for variant url
                    if (line.contains("BANDWIDTH")) {
                        hasVariants = true;
                    }
                    if (hasVariants) {
                        if (line.contains("BANDWIDTH")) {
                            //parse playlist bandwidth for variant selection
                            try {
                                String bandwidth;
                                // For "#EXT-X-STREAM-INF:BANDWIDTH=1280000,RESOLUTION=1280x720",
                                // 10 is the length of "BANDWIDTH=", the value runs up to the next
                                // comma, which gives "1280000"; when there is no comma after it,
                                // the value runs to the end of the line.
                                int bandwidthIndex = line.lastIndexOf("BANDWIDTH=") + 10;
                                int nextCommaIndex = line.indexOf(",", bandwidthIndex);
                                if (nextCommaIndex < 0 || nextCommaIndex < bandwidthIndex) {
                                    //last parameter?
                                    nextCommaIndex = line.length();
                                }

                                bandwidth = line.substring(bandwidthIndex, nextCommaIndex);
                                long bw = Long.parseLong(bandwidth);
                                maxBandwidth = Math.max(bw, maxBandwidth);
                                // On equal bandwidths the later variant wins, since equality also
                                // moves the index.
                                if (bw == maxBandwidth) {
                                    bestVariantIndex = lineNo+1;
                                }
                            } catch (NumberFormatException e) {
                                //Not a valid bandwidth
                            }
                        }
                    }
                    lineNo++;
                }

                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
                // The download ends here: no segment is fetched, and its notice and item go.
                cancel(false);
                notificationManager.cancel(notificationId);
                downloads.removeIf(item -> outFileName.endsWith("/" + item.fileName + ".mp4"));
                stopSelf();
            }

            return hasVariants;
        }

        @Override
        protected void onPostExecute(Boolean variant) {
            // The steps below read the service's fields, so they get this download's state.
            PlaylistDownloader.this.playlistUrl = playlistUrl;
            segmentLines = lines;
            PlaylistDownloader.this.notificationId = notificationId;
            PlaylistDownloader.this.notificationBuilder = notificationBuilder;
            PlaylistDownloader.this.listener = listener;
            if (variant) {
                //master playlist, get the best quality segmentLine
                URL variantUrl = resolveUrl(segmentLines.get(bestVariantIndex));
                if (variantUrl != null) {
                    //fetch the variant playlist
                    PlaylistDownloader.this.playlistUrl = variantUrl;
                    // Cleared before the new fetcher is built, so it copies the same list, now
                    // empty, and the variant URL; fetching repeats until a playlist has no
                    // BANDWIDTH line.
                    segmentLines.clear();
                    new PlaylistFetcher().execute(outFileName, key);
                }
                else {
                    try {
                        // When the variant URL is malformed, the master playlist's own lines are
                        // treated as segments.
                        downloadSegments(outFileName, key);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            } else {
                //fallback to normal playlist file containing segments
                try {
                    downloadSegments(outFileName, key);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public interface ProgressListener {
        void onUrlChanged(String newUrl);
        void onProgress(int progress);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Reads the extras playlistUrl, outfile and key; a missing extras bundle throws here. The
        // outfile value is only printed and is then replaced below.
        String urlStr = intent.getExtras().getString("playlistUrl");
        String outFileName = intent.getExtras().getString("outfile");
        String key = intent.getExtras().getString("key");

        System.out.println("outfile : " + outFileName);

        String[] url_list = urlStr.split("/");
        String fileName = "";
        for (int i = 0; i < url_list.length; i++) {
            if(url_list[i].contains(".m3u8")) {
                fileName = url_list[i].substring(0, url_list[i].indexOf(".m3u8"));
                break;
            }
        }

        // For "video.m3u8" this gives downloadDir + "/video_<timestamp>.mp4", and fileName becomes
        // "video_<timestamp>", the name the finishing code matches when it removes the item.
        outFileName = util.AppConfig.downloadDir + "/"+ fileName + "_" + AppUtils.timestamp() +".mp4";
        fileName = outFileName.substring(outFileName.lastIndexOf('/') + 1, outFileName.lastIndexOf(".mp4"));


        DownloadItem downloadItem = new DownloadItem(urlStr, fileName, "0");
        // Created on first start as a synchronized list, because segment and fetcher tasks remove
        // items from background threads.
        if (downloads == null) {
            downloads = Collections.synchronizedList(new LinkedList<DownloadItem>());
        }
        // Added at index 0, so the newest download is listed first.
        downloads.add(0, downloadItem);


        try {

            startDownload(urlStr,outFileName,key, new ProgressListener() {
                @Override
                public void onUrlChanged(String newUrl) {

                }

                @Override
                public void onProgress(int progress) {

                }
            });
        } catch (Exception e) {

            e.printStackTrace();
        }

        // START_NOT_STICKY: if the process is killed, the service is not restarted and the
        // download is not resumed.
        return START_NOT_STICKY;
    }

}
