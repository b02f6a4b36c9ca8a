/*
 * Shows a full-screen splash with a fading title image, stores the device's Android ID in the
 * shared app config, and then moves on to MainActivity. If writing to storage is not granted yet,
 * it first asks for write and read storage permissions, and onRequestPermissionsResult moves on
 * once the user answers, whatever the answer is. Each path posts an empty message to a Handler
 * with a 100 ms delay, and the handler starts MainActivity and finishes this activity, so the
 * splash is not kept on the back stack.
 */
package com.ralnoto.videodownload;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import base.BaseActivity;

public class TitleActivity  extends BaseActivity {

    /**
     * Request code checked in onRequestPermissionsResult; a result with any other code falls
     * through the switch and the splash does not move on from there.
     */
    private static final int MY_PERMISSIONS_REQUEST = 2909;

    ImageView titleImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //풀스크린을 설정한다. 상태바가 사라진다.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_title);

        titleImage = findViewById(R.id.title_image);


        // Starts the alpha animation on the title image; the activity can finish before the
        // animation ends, since the hand-off waits only 100 ms.
        Animation ani  = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha_0_100);
        titleImage.startAnimation(ani);

        // Set before any navigation, so code that runs after the splash finds the device id in the
        // static config field.
        util.AppConfig.androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // The storage permissions are requested only when storage writes are not granted yet.
        // Otherwise the splash goes straight on.
        if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            try {
                // If this call throws, the catch below uses the same delayed hand-off so the
                // splash still moves on; in that case no permission callback arrives.
                requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST);
            } catch (Exception e) {

                Handler mHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        Intent it = new Intent(TitleActivity.this, MainActivity.class);
                        startActivity(it);
                        //현재 Activity 소멸
                        finish();
                    }
                };
                // The message's what value 0 is ignored by handleMessage; only the 100 ms delay
                // matters.
                mHandler.sendEmptyMessageDelayed(0, 100);

            }

        } else {

            Handler mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    Intent it = new Intent(TitleActivity.this, MainActivity.class);
                    startActivity(it);
                    //현재 Activity 소멸
                    finish();
                }
            };
            mHandler.sendEmptyMessageDelayed(0, 100);
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST:
                // Only the first result, the write permission, is checked, and an empty array
                // counts as denied; both branches navigate the same way, so only the log line
                // differs.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                    Log.e("Permission", "Granted");
                    Handler mHandler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            Intent it = new Intent(TitleActivity.this, MainActivity.class);
                            startActivity(it);
                            //현재 Activity 소멸
                            finish();
                        }
                    };
                    mHandler.sendEmptyMessageDelayed(0, 100);

                } else {

                    Log.e("Permission", "Denied");
                    Handler mHandler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            Intent it = new Intent(TitleActivity.this, MainActivity.class);
                            startActivity(it);
                            //현재 Activity 소멸
                            finish();
                        }
                    };
                    mHandler.sendEmptyMessageDelayed(0, 100);
                }
                break;
        }
    }
}
