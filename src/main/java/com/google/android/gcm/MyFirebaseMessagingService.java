/*
 * Receives Firebase Cloud Messaging pushes, appends each data message to a log file, and turns
 * accepted ones into system notifications that open ActivitySplash. onMessageReceived first stores
 * the device and event type in fields, because appendLogFile reads them. It then either shows the
 * raw data map, or applies a two-second duplicate filter and the application's notification switch
 * before handing the intent to processMessage. processMessage pulls a device UID out of the msg
 * text, resolves it to a camera name through CameraDb, strips the UID and passes the text to
 * showNotification. New registration tokens go to ServerUtilities.
 */
package com.google.android.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.vallenor.security.gcm.ActivitySplash;
import com.vallenor.security.gcm.MainApplication;
import com.vallenor.security.gcm.R;
import com.vallenor.security.gcm.LogPaths;
import com.vallenor.security.gcm.CameraDb;
import com.vallenor.security.gcm.ServerUtilities;
import com.velvalia.P2PUtils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private boolean debugLog = true;
    /**
     * When true, every data message is shown as its raw map string, skipping the duplicate filter,
     * the notification switch and the camera lookup.
     */
    private boolean rawMode =false;
    /**
     * When true, processMessage puts the camera name and a colon in front of the message text.
     */
    private boolean prependSender = false;
    private boolean logToFile = true;

    /**
     * Receive time of the last message that passed the duplicate filter; it starts at 0, so the
     * first message always passes.
     */
    private long lastReceivedTime;
    private long sentTime;
    private Context context;
    /**
     * Overwritten on every data message before appendLogFile runs, which adds them to the log
     * entry; null when the push lacks the extra.
     */
    private String deviceType;
    private String eventType;
    /**
     * Static and incremented before each notification, so the first one uses 102; it serves as
     * both the notification id and the PendingIntent request code.
     */
    private static int notificationId = 101;

    private final String codeHead   = "94";
    private final String codeTail   = "44";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Kept in a field because showNotification and decryptPayload read context instead of
        // taking it as a parameter.
        context = getApplicationContext();

        if (debugLog)
            Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
            Intent jsonPackage = remoteMessage.toIntent();
            deviceType = jsonPackage.getStringExtra("device_type");
            eventType = jsonPackage.getStringExtra("event_type");
            sentTime = remoteMessage.getSentTime();		//返回訂息是被推送回FCM server端的時戳
            long currentTime = System.currentTimeMillis();
            // Logging runs before the duplicate filter, so dropped messages still appear in the
            // log file.
            if (logToFile)
                appendLogFile(currentTime, remoteMessage);
            if (rawMode) {
                showNotification(null, remoteMessage.getData().toString(), null);
            } else {
                // Math.abs also drops a message if the clock moved back by less than 2 s. Example:
                // last accepted at 10000 ms and next at 11500 ms gives 1500, so it is dropped and
                // lastReceivedTime stays 10000; a message at 12100 then passes.
                if (Math.abs(currentTime-lastReceivedTime)<2000)
                    return;		// drop messages arriving within 2 seconds of the previous one
                lastReceivedTime = currentTime;
                // When the switch is off the message is still logged and lastReceivedTime still
                // updated, but nothing is shown.
                if ( ((MainApplication) getApplication()).isGcmNotificationOn() ){
                    processMessage(context, jsonPackage);
                }
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * 當產生Token時，會呼叫到此方法
     */
    @Override
    public void onNewToken(String token) {
        Log.d("MyFirebaseMsgService", "Refreshed token");

        registerToken(token);
    }

    /**
     * Returns without showing anything when msg is missing, holds no device UID, or the UID has no
     * stored camera name.
     */
    private void processMessage(Context context, Intent jsonPackage) {
        String msg = jsonPackage.getStringExtra("msg");
        if(msg == null)     //防止空指標
            return;

        //去掉塞進json中的換行
        msg = msg.replaceAll("\n","");

        // msg中會包含設備UID，以此找出message對象
        String did = P2PUtils.extractDeviceUid(msg);
        if(did == null)		//若經P2PUtils.extractDeviceUid()中判斷為無內含Uid則不秀通知欄
            return;

        String camName = decryptPayload(did);
        if(camName == null)
            return;

        // replaceAll treats the UID as a regular expression and removes every occurrence. With
        // prependSender on, "Cam1 motion" and camName "Cam1" becomes "motion" and then
        // "Cam1:motion"; text not starting with the name just gets the prefix.
        msg = msg.replaceAll(did,"");
        if (prependSender) {
            if (msg.startsWith(camName)) {
                msg = msg.replaceFirst(camName, "");
                if (msg.startsWith(" "))
                    msg = msg.replaceFirst(" ", "");
            }
            //加上Name方便識別
            msg = camName + ":" + msg;
        }
        // The UID is passed as msgExtra and reaches ActivitySplash as the Notif extra.
        showNotification(did,msg,null);
    }

    /**
     * Passes the token to a ServerUtilities instance built from the application context; nothing
     * else in this class stores it.
     */
    private void registerToken(String token) {
        ServerUtilities.initWithContext(getApplicationContext()).setToken(token);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     * @param messageBody FCM message body received.
     */
    private void showNotification(String msgExtra, String messageBody, Bitmap attachment) {
        // Incremented before use so each notification gets a new id and does not replace an
        // earlier one still shown.
        notificationId++;
        NotificationManager manager = (NotificationManager) MyFirebaseMessagingService.this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null)
            return;

        String appName = context.getString(R.string.app_name);

        Intent intent = new Intent(this, ActivitySplash.class);
        if (msgExtra != null)
            intent.putExtra("Notif", msgExtra);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using notificationId as the request code keeps each PendingIntent distinct, so one
        // notification's Notif extra is not overwritten by a later one; FLAG_ONE_SHOT lets it fire
        // once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId,
                intent, PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder notificationBuild;
        // Android 8.0 and later need a channel; creating one whose id already exists leaves its
        // settings unchanged, so doing it for every notification is harmless.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = getString(R.string.event_notification_channel_id);
            String channelName = getString(R.string.event_notification_channel);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
            notificationBuild = new NotificationCompat.Builder(this, channelId);
        } else {
            notificationBuild = new NotificationCompat.Builder(this);
        }

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationBuild
                .setSmallIcon(R.drawable.ntf_alert)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        Notification newNotification;
        // Without a bitmap the compat builder is used; with one, a platform builder adds a
        // big-picture style and a timestamp.
        if (attachment == null) {
            newNotification = notificationBuild.build();
        } else {
            Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle();
            bigPictureStyle.bigPicture(attachment);
            Notification.Builder builder = new Notification.Builder(context);
            builder.setStyle(bigPictureStyle)
                    .setSmallIcon(R.drawable.ntf_alert)
                    .setContentTitle(appName)
                    .setContentText(messageBody)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setOngoing(false);
            newNotification = builder.build();
        }
        manager.notify(notificationId, newNotification);
    }

    /**
     * Looks up the camera name stored for the device UID; an exception from the query yields null,
     * and the database is closed either way.
     */
    private String decryptPayload(String did) {
        String camName = null;

        CameraDb camDb = new CameraDb(context);
        try {
            camName = camDb.getCameraName(did);
        } catch (Exception e) {
            e.printStackTrace();
        }
        camDb.close();
        return camName;
    }

    /**
     * Appends one text block per data message to the GCM log file; seconds holds the receive time
     * in milliseconds, passed from onMessageReceived.
     */
    private void appendLogFile(long seconds, RemoteMessage remoteMessage) {
        Intent jsonPackage = remoteMessage.toIntent();
        String msgExtra = jsonPackage.getStringExtra("msg");
        String did = P2PUtils.extractDeviceUid(msgExtra);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);
        // The send time comes from the google.sent_time extra; when it is absent, the default 0
        // formats as the start of the epoch in the device time zone.
        String sentTime = sdf.format(new Date(jsonPackage.getLongExtra("google.sent_time", 0)));

        String stringToAppend = "-== FileBaseMessage ==-" +
                "\nRec time=" + sdf.format(new Date(seconds)) +
                ",\nMsg time=" + sentTime +
                ",\nDID=" + did;

        if (msgExtra != null) {
            // Line breaks are removed only when a UID was found; otherwise the text is logged as
            // received.
            if (did != null) {
                msgExtra = msgExtra.replaceAll(did,"");
                msgExtra = msgExtra.replaceAll("\n","");
            }
            stringToAppend += ",\nMsg=" + msgExtra;
        }

        if (deviceType != null)
            stringToAppend += ",\nModel:" + deviceType;

        if (eventType != null)
            stringToAppend += ",\nEvent type:" + eventType;

        stringToAppend += ("\nRAW=" + remoteMessage.getData().toString());
        stringToAppend += "\n\n";

        String path = LogPaths.logDir;
        String name = LogPaths.gcmLogFile;
        try {
            // FileWriter opened in append mode keeps earlier entries; a write failure is only
            // printed and does not stop message handling.
            BufferedWriter buf = new BufferedWriter(new FileWriter(path + name, true));
            buf.write(stringToAppend);
            buf.flush();
            buf.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
