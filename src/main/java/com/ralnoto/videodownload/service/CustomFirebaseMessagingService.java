/*
 * Handles Firebase Cloud Messaging: a refreshed registration token is only printed, and each
 * received message's URL-decoded title and body become a system notification that opens
 * MainActivity. A non-empty body is also saved in PreferenceStore under DEFAULT_SEARCH_URL, so a
 * push can replace that stored value. The notification always uses the same channel and the same
 * id, so a new push replaces the one before it.
 */
package com.ralnoto.videodownload.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;

import com.ralnoto.videodownload.MainActivity;
import com.ralnoto.videodownload.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URLDecoder;
import java.util.Map;

import data.PreferenceStore;

public class CustomFirebaseMessagingService extends FirebaseMessagingService {



    //토큰이 변경되었을때 토큰값 가져오는 부분
    @Override
    public void onNewToken(String token) {
        System.out.println("Refreshed token : " + token);

        logToken(token);
    }

    //푸시메세지 가져오는 부분
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        System.out.println("remoteMessage: " + remoteMessage);

        Map<String, String> data = remoteMessage.getData();

        remoteMessage.getNotification();
        String body = "";
        String title = "";
        try {

            // URLDecoder.decode(String) uses the platform default charset. A missing key gives
            // null, decode then throws and the catch below keeps the defaults: with no "title"
            // both stay empty, and with a title but no "body" only the body stays empty.
            title = URLDecoder.decode(data.get("title"));
            body = URLDecoder.decode(data.get("body"));

        } catch (Exception e) {

            e.printStackTrace();
        }
        // Called even if decoding failed, so a message without these data fields still posts a
        // blank notification.
        showNotification(title, body);



    }


    //토큰 로그로 출력하는 부분
    private void logToken(String token) {
        System.out.println("Refreshed token : " + token);
    }

    //푸시 알림메세지 받았을경우 띄우기
    private void showNotification(String title, String message) {

        //통지에 사용할 아이콘 리소스를 비트맵으로 불러옴
        Bitmap bitmap = BitmapFactory.decodeResource( getResources(), R.mipmap.ic_launcher);

        // CLEAR_TOP brings back an existing MainActivity instead of stacking a new one above it.
        Intent intent = new Intent(this, MainActivity.class);

        //통지를 터치하였을때는 MainActivity로 부름
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 and an intent with no extras mean every push gets an equal PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // A fixed channel id, so repeated createNotificationChannel calls below register the same
        // channel again; on Android a second registration does not change the importance or
        // vibration of an existing channel.
        String channelId = "channel_id";
        String channelDescription = "channel description";

        int importance = NotificationManager.IMPORTANCE_DEFAULT; //Set the importance level
        // A constant id means notify replaces the previous push notification instead of adding
        // another one.
        int NOTIFY_ID = 0;

        // On Android 8 and later, sound, lights and priority come from the channel; the builder's
        // values for these only apply on older versions.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                // Create the notification
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)) 		//올라올때 소리 나도록 설정
                .setContentIntent(pendingIntent)
                .setContentInfo(message)
                .setLargeIcon(bitmap)            //우측 하단의 아이콘
                .setColor(Color.RED)
                .setLights(Color.RED, 1000, 300)   //led 색상,기간, 사라지는 시간
                .setPriority(android.app.Notification.PRIORITY_MAX)
                .setSmallIcon(R.mipmap.ic_launcher);
        


        // With a null or empty body nothing is saved, and the value already stored under
        // DEFAULT_SEARCH_URL stays.
        if (message != null && !"".equals(message)) {

            try {


                try {

                    //기본 검색 URL 저장(푸시 수신 시)
                    PreferenceStore.getInstance().open(this, getPackageName())
                            .put("DEFAULT_SEARCH_URL", message);


                } catch (Exception e) {

                    e.printStackTrace();
                }

            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        //통지 매니저 객체 가져오기

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //알림 채널 생성
        NotificationChannel mChannel = new NotificationChannel(channelId, "channel_name", importance);
        mChannel.setDescription(channelDescription);
        mChannel.setShowBadge(true);
        mChannel.canShowBadge();
        mChannel.enableLights(true); 		//설정시 Noti가 올라올때 led 점멸할때 있는경우도 있고없는경우도 있다
        mChannel.setLightColor(Color.RED);
        mChannel.enableVibration(true);
        mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});

        // The channel has to exist before notify, or Android 8 and later do not show the
        // notification.
        manager.createNotificationChannel(mChannel);

        manager.notify(NOTIFY_ID, builder.build());
    }





}
