package data;

/**
 * A queued download: its playlist URL, its file name and its progress as text.
 */
public class DownloadItem {

    public String url;
    public String fileName;
    public String progress;

    public DownloadItem(String url, String fileName, String progress) {
        this.url = url;
        this.fileName = fileName;
        this.progress = progress;
    }
}
