/*
 * Keeps an app-wide foreground service running whose only job is to show a persistent,
 * low-importance notification. launch stores the notification title and text in a private
 * preferences file named after the class, then starts the service. onCreate reads them back,
 * creates the notification channel and calls startForeground. stopAppService stops the service,
 * and onDestroy removes the notification. There is no onStartCommand override, so the text is read
 * only when the service is first created.
 */
package com.pelvera.android.framework.services;

import app.permissions.PermissionsManager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.pelvera.android.framework.StringIds;
import com.pelvera.android.framework.receivers.AppForegroundServiceClickReceiver;
import com.pelvera.android.utils.Utils;

import app.error.ResIdsGroupB;

import java.util.Random;

import androidx.core.app.NotificationCompat;

public final class AppForegroundService extends Service {
    public static void launch(Context applicationContext, String notificationTitle, String notificationText) {
        applicationContext = applicationContext.getApplicationContext();
        SharedPreferences.Editor editor = applicationContext.
                getSharedPreferences(AppForegroundService.class.getSimpleName(), Context.MODE_PRIVATE).edit();
        editor.putString("notification_title", notificationTitle);
        editor.putString("notification_text", notificationText);
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // onCreate in the same process sees the new values. A launch while the service is already
        // running stores new text but leaves the shown notification unchanged.
        editor.apply();

        Intent serviceIntent = new Intent();
        serviceIntent.setClass(applicationContext, AppForegroundService.class);
        // On Android 14+ with target 34+, the data-sync permission must be declared. Without it,
        // onCreate only shows a toast and never calls startForeground, so a plain startService
        // avoids the startForeground deadline that startForegroundService would set.
        if(Utils.getTargetSdkVersion(applicationContext) >= 34 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                !PermissionsManager.isInManifest(applicationContext, "android.permission.FOREGROUND_SERVICE_DATA_SYNC")) {
            applicationContext.startService(serviceIntent);
        } else
            ContextCompat.startForegroundService(applicationContext, serviceIntent);
    }

    public static void stopAppService(Context applicationContext) {
        applicationContext = applicationContext.getApplicationContext();

        Intent serviceIntent = new Intent();
        serviceIntent.setClass(applicationContext, AppForegroundService.class);
        applicationContext.stopService(serviceIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences preferences = getSharedPreferences(AppForegroundService.class.getSimpleName(),
                Context.MODE_PRIVATE);
        // The single-space default is not empty, so a missing text gives the channel a one-space
        // name. Only an explicitly stored empty text falls back to the StringIds channel name.
        String notificationTitle = preferences.getString("notification_title", " ");
        String notificationText = preferences.getString("notification_text", " ");
        Context context = getApplicationContext();

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(),
                Utils.getPendingIntentFlags(false, 0));

        String channelId = AppForegroundService.class.getSimpleName() + "2";
        String channelName;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            channelName = TextUtils.isEmpty(notificationText) ? getString(StringIds.channelName) : notificationText;
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setShowBadge(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent clickIntent = new Intent(context, AppForegroundServiceClickReceiver.class);
        // A random request code gives each service creation its own broadcast PendingIntent.
        PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, new Random().nextInt(),
                clickIntent, Utils.getPendingIntentFlags(true, PendingIntent.FLAG_UPDATE_CURRENT));
        Notification notification = new NotificationCompat.Builder(context, channelId).
                setSmallIcon(ResIdsGroupB.firstId).setContentTitle(notificationTitle).setContentText(notificationText).
                setContentIntent(pendingIntent).
                setSound(null).
                setVibrate(null).
                setPriority(Notification.PRIORITY_MIN).
                setContentIntent(clickPendingIntent).
                build();
        if(Utils.getTargetSdkVersion(context) >= 34 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // This is the same condition as in launch; the manifest check chooses between the
            // data-sync type and a warning toast.
            if(PermissionsManager.isInManifest(context, "android.permission.FOREGROUND_SERVICE_DATA_SYNC"))
                startForeground(19149, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            else Utils.showToastShort(context, "FOREGROUND_SERVICE_DATA_SYNC is not declared. Foreground service cannot be launched");
        } else startForeground(19149, notification);
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        // Stops the service when the system reports its foreground time limit has run out.
        stopSelf();
        super.onTimeout(startId, fgsType);
    }
}
