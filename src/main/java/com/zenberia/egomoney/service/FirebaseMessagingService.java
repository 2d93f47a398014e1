/*
 * Turns incoming FCM data messages into a single status-bar notification. onMessageReceived reads
 * title, message, log_idx and badge from the data map, creates the channel on Android O and later,
 * and calls sendNotification. That method broadcasts a badge-count intent, then posts a
 * notification that opens MainActivity on the push detail page. Sound or vibration follows the
 * "SoundVibrate" preference, and every received message, with or without data, sets the
 * "notification" preference to "Y".
 */
package com.zenberia.egomoney.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zenberia.android.api.util.SPUtilManager;
import com.zenberia.egomoney.MainActivity;
import com.zenberia.egomoney.R;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    private static final String ADMIN_CHANNEL_ID = "admin_channel";

    private static final String TAG = "FirebaseMsgService";

    /**
     * context aliases the service itself, so context.sendBroadcast below is the service's own
     * sendBroadcast.
     */
    Context context = this;
    SPUtilManager spUtilManager = new SPUtilManager(this);

    /**
     * Set at the start of onMessageReceived so setupChannels can use it; sendNotification fetches
     * its own local manager instead.
     */
    private NotificationManager notificationManager;

    @Override
    public void onMessageReceived(RemoteMessage pRemoteMessage) {

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Only messages with a data payload produce a notification; others skip this block and
        // only set the flag below.
        if (pRemoteMessage.getData().size() > 0) { //handle message data

            Log.e(TAG,"Message data payload : " + pRemoteMessage.getData());

            Log.e(TAG,"Message data payload Title : " + pRemoteMessage.getData().get("title"));
            Log.e(TAG,"Message data payload Message : " + pRemoteMessage.getData().get("message"));
            Log.e(TAG,"Message data payload LogIdx : " + pRemoteMessage.getData().get("log_idx"));
            Log.e(TAG,"Message data payload badge : " + pRemoteMessage.getData().get("badge"));

            // NotificationChannel exists only from API 26; creating a channel whose ID already
            // exists updates it, so repeating this per message keeps one channel.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                setupChannels();
            }

            String messageTitle = pRemoteMessage.getData().get("title");
            String messageBody = pRemoteMessage.getData().get("message");
            String messageLogIdx = pRemoteMessage.getData().get("log_idx");
            String badge = pRemoteMessage.getData().get("badge");

            // A missing or non-numeric log_idx or badge counts as 0.
            sendNotification(messageTitle, messageBody, toInt(messageLogIdx), toInt(badge));
        }

        // Runs for every message, including ones without a data payload.
        spUtilManager.setValue("notification","Y");
    }

    private void setupChannels() {
        CharSequence adminChannelName = "알림설정";
        NotificationChannel adminChannel = new NotificationChannel(ADMIN_CHANNEL_ID, adminChannelName, NotificationManager.IMPORTANCE_HIGH);
        adminChannel.enableLights(true);
        adminChannel.setLightColor(Color.RED);
        adminChannel.enableVibration(true);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(adminChannel);
        }
    }

    /**
     * notify always uses ID 0, so each new message replaces the previous notification instead of
     * stacking.
     */
    private void sendNotification(String pMessageTitle, String pMessageBody, int pLogIdx, int pBadge) {

        Log.e(TAG,"노티 띄우기 messageTitle ::: " + pMessageTitle);
        Log.e(TAG,"노티 띄우기 messageBody ::: " + pMessageBody);
        Log.e(TAG,"노티 띄우기 badge ::: " + pBadge);


        // Any receiver registered for this action gets the count with this package and the
        // SplashActivity class name; with no receiver, nothing happens.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", pBadge);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", "com.zenberia.egomoney.SplashActivity");
        context.sendBroadcast(intent);


        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.putExtra("redirect_url", "push_detail");
        mainIntent.putExtra("push_log_idx", pLogIdx);
        // A service has no task of its own, so NEW_TASK is required; CLEAR_TOP finishes activities
        // above an existing MainActivity so it receives the new extras.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 is shared by every notification, so UPDATE_CURRENT replaces the extras of
        // the pending intent and only the newest push_log_idx survives; ONE_SHOT lets it fire
        // once.
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);


        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, ADMIN_CHANNEL_ID)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(getTitle(pMessageTitle))
                .setContentText(pMessageBody)
                .setAutoCancel(true)
                .setContentIntent(mPendingIntent);

        // Only an exact "N" selects vibration without sound; an unset preference reads as "" and
        // gets the default sound. On Android O and later the channel's own sound and vibration
        // settings apply instead of these builder calls.
        if(spUtilManager.getValue("SoundVibrate","").equals("N")){//무음
            notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        }else{//사운드, 무음 아닐시(소리,진동은 같이)
            notificationBuilder.setSound(defaultSoundUri);
        }

        // Context.getColor(int) exists only from API 23, so older devices keep the default color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationBuilder.setColor(getColor(R.color.colorGray));
        }
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Integer.parseInt also throws NumberFormatException for null, so a missing key takes the same
     * path: "12" gives 12, while "12a" or null gives 0.
     */
    private int toInt(String pValue) {
        try {
            return Integer.parseInt(pValue);
        } catch (NumberFormatException pE) {
            return 0;
        }
    }

    /**
     * A null or empty title falls back to the app name.
     */
    private String getTitle(String pTitle) {
        if (pTitle == null || pTitle.isEmpty()) {
            return getString(R.string.app_name);
        }
        return pTitle;
    }

    /**
     * Devices on API 21 and above get the Lollipop icon drawable, older ones the KitKat drawable.
     */
    private int getNotificationIcon() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_stat_lollipop : R.drawable.ic_stat_kitkat;
    }
}
