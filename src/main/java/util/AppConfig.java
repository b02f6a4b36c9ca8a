package util;

import android.os.Environment;

/**
 * Values shared across the app.
 */
public class AppConfig {

    // Set by the splash screen from Settings.Secure.ANDROID_ID.
    public static String androidId;

    // PlaylistDownloader writes its files here.
    public static String downloadDir =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
}
