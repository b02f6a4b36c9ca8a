package com.ralnoto.videodownload;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ralnoto.videodownload.service.PlaylistDownloader;

import base.BaseActivity;
import data.PreferenceStore;

/**
 * Main screen. The user enters an HLS playlist URL and a key, and Download starts
 * PlaylistDownloader on them.
 */
public class MainActivity extends BaseActivity {

    // Notifications built outside an activity use this context.
    public static Context appContext;

    EditText playlistUrl;
    EditText key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        setContentView(R.layout.activity_main);

        playlistUrl = findViewById(R.id.playlist_url);
        key = findViewById(R.id.key);

        // The push service stores the URL of the last message here.
        playlistUrl.setText(PreferenceStore.getInstance().open(this, getPackageName())
                .get("DEFAULT_SEARCH_URL"));

        findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = playlistUrl.getText().toString().trim();
                if (url.isEmpty()) {
                    return;
                }
                Intent intent = new Intent(MainActivity.this, PlaylistDownloader.class);
                intent.putExtra("playlistUrl", url);
                intent.putExtra("key", key.getText().toString());
                startService(intent);
            }
        });
    }
}
