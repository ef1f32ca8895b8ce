/*
 * Turns each incoming Firebase data message into a system notification. onMessageReceived takes
 * the alert id and text from the message's data map and passes them to generateNotification. That
 * method builds a PendingIntent that opens NotificationSwitch with both values as extras, creates
 * a high-importance channel on Android 8.0 and later, and posts the notification. The other
 * callbacks only defer to the base class.
 */
package net.valretra.phone.fwapp;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.Map;

public class FCMIntentService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        String alertSendId = "";
        String content = "";  //消息内容
        // Keys are read only when present, so a message missing either key still posts a
        // notification with an empty alert id or text.
        Map<String,String> dataMap = remoteMessage.getData();  //获取推送内容
        if(dataMap != null){
            if( dataMap.containsKey("alertSendId"))
                alertSendId = dataMap.get("alertSendId");
            if( dataMap.containsKey("message"))
                content = dataMap.get("message");
        }

        // A notification is posted even when both strings are still empty.
        generateNotification(this, content, alertSendId);
    }

    /**
     * Deleted messages, send results and new tokens are all left to the base class, so no token is
     * stored by this service.
     */
    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
    }

    @Override
    public void onSendError(String s, Exception e) {
        super.onSendError(s, e);
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
    }


    /**
     * Synchronized on the service instance, so two alerts arriving together build and post their
     * notifications one at a time.
     */
    private synchronized void generateNotification(Context context, String alertMessage, String alertSendId) {

        // This one timestamp serves both as the notification's shown time and as the PendingIntent
        // request code.
        long when = System.currentTimeMillis();

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        String title = context.getString(R.string.app_name);
        // Pass the notification in extra through intent
        Bundle bundle = new Bundle();
        // The alert id is stored under "alertSendID", with a capital D, unlike the data key
        // "alertSendId", so the receiving activity must read this spelling.
        bundle.putString("alertMessage", alertMessage );
        bundle.putString("alertSendID",alertSendId);

        // The PendingIntent to launch our activity if the user selects this
        // notification
        Intent notificationIntent = new Intent(context, NotificationSwitch.class);
        notificationIntent.putExtras(bundle);
        Log.i("valretra", "service alertSendID:" + alertSendId);
        // CLEAR_TOP with SINGLE_TOP reuses a NotificationSwitch already on top of the task instead
        // of stacking a new one, and FLAG_UPDATE_CURRENT replaces the extras of a matching
        // PendingIntent.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Each notification gets its own request code, so its PendingIntent keeps its own alert's
        // extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, (int) when,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        @SuppressLint("WrongConstant") NotificationChannel mChannel;
        // The channel id is the package name plus "_1", so every alert shares one channel, and
        // creating a channel that already exists does not make a second one.
        String idm = context.getPackageName() + "_1";
        String name = title;
        // NotificationChannel exists only from API 26, so older devices skip both the channel and
        // the channel id set on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            mChannel = new NotificationChannel(idm, name, importance);
            notificationManager.createNotificationChannel(mChannel);
        }

        //new NotificationBuilder
        Notification.Builder builder = new Notification.Builder(context);
        // Auto-cancel removes the notification once the user taps it.
        builder.setAutoCancel(true);
        builder.setContentTitle(title);
        builder.setContentText(alertMessage);
        builder.setContentIntent(contentIntent);
        builder.setWhen(when);
        builder.setSmallIcon(R.drawable.notify_icon_small);

        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        // On API 26 and later the channel's settings govern the sound, so this default matters
        // only on older versions.
        builder.setDefaults(Notification.DEFAULT_SOUND);
        // The post below takes its id from a second clock read cast to int, so alerts normally get
        // different ids and stack instead of replacing each other.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setChannelId(idm);
        // Build the notification
        Notification notification = builder.build();

        //Notify notification
        notificationManager.notify((int) new Date().getTime(), notification);
    }
}
