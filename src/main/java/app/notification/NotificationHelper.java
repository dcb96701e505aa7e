/*
 * Builds and posts system notifications from plain settings: icon names that map to resource ids,
 * a color string, a comma-separated vibration pattern, an optional sound file and optional action
 * buttons. show first ensures the channel exists on Android 8.0 and later, then fills a
 * NotificationCompat builder. It keeps one NodeExecutor per notification id in the callbacks map
 * and attaches tap and action PendingIntents that open NotificationClickActivity with the
 * notification and button ids. addAction checks that action ids are unique and registers each
 * action on that executor, while cancel drops the executor and removes the posted notification.
 * LED values set on the shared instance apply to every later show.
 */
package app.notification;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.framework.Drawables;
import com.pelvera.android.framework.activities.NotificationClickActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import app.sms.SmsIcons;
import app.util.ValueConverter;
import error.NotificationIcons;
import app.error.ImageUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class NotificationHelper {

    /**
     * Maps a notification id to its NodeExecutor. show reuses an existing entry, so a re-posted id
     * keeps its executor until cancel removes it.
     */
    public final Map callbacks;

    /**
     * LED settings take effect only when all three are set: a non-zero color and both durations
     * above zero. Otherwise show uses a white light.
     */
    public int ledColor;
    public int ledOnMs;
    public int ledOffMs;

    /**
     * Created on the first getInstance call; isInstantiated reports whether that has happened.
     */
    public static NotificationHelper instance;

    public NotificationHelper() {
        callbacks = new HashMap<>();
    }

    public static NotificationHelper getInstance() {
        if (instance == null) {
            instance = new NotificationHelper();
        }

        return instance;
    }

    public void setLedColor(int ledColor) {
        this.ledColor = ledColor;
    }

    public void setLedOnMs(int ledOnMs) {
        this.ledOnMs = ledOnMs;
    }

    public void setLedOffMs(int ledOffMs) {
        this.ledOffMs = ledOffMs;
    }

    /**
     * The executor is removed before cancelling, so a later show with the same id builds a fresh
     * one. Any exception, including a null id failing to unbox for cancel, is printed and
     * swallowed.
     */
    public void cancel(Integer notificationId) {
        try {
            callbacks.remove(notificationId);

            NotificationManagerCompat notificationManager = getNotifier();
            notificationManager.cancel(notificationId);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one action button to builder. definedNotificationIds holds the ids already used by this
     * notification, starting with the notification id itself. The action's node arg is checked
     * against it and then added. A repeated id, or one equal to the notification id, throws before
     * anything is added to builder.
     */
    public static void addAction(
            Context context,
            List definedNotificationIds,
            int notificationId,
            NotificationCompat.Builder builder,
            NodeExecutor nodeExecutor,
            NodeAction nodeAction) {
        Integer nodeIdArg = nodeAction.getNodeArg();
        CharSequence title = nodeAction.getTitle();
        Serializable parameters = nodeAction.getExtra();

        // Action IDs must not clash with the notification ID or with each other
        if (definedNotificationIds.contains(nodeIdArg)) {
            StringBuilder sb = new StringBuilder();
            sb.append("All notification IDs must be different. Notification ID ");
            sb.append(nodeIdArg);
            sb.append(" is repeated.");

            if (!TextUtils.isEmpty(title)) {
                sb.append("\nNotification title: ");
                sb.append(title);
            }

            // For id 5 with title "Reply", the message names id 5 as repeated and then adds the
            // title on a new line.
            throw new IllegalArgumentException(sb.toString());
        }

        definedNotificationIds.add(nodeIdArg);

        Intent onNotificationClickIntent = new Intent(context, NotificationClickActivity.class);
        // The click activity receives the notification id, the button id and the parameters. The
        // button id is what separates an action tap from a body tap built in show.
        onNotificationClickIntent.putExtra("notificationId", notificationId);
        onNotificationClickIntent.putExtra("notificationButtonId", nodeIdArg);
        onNotificationClickIntent.putExtra("notificationParameters", parameters);

        int immutableNotificationFlag = Utils.getPendingIntentFlags(
                true,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        // A random request code keeps this PendingIntent apart from others whose intents differ
        // only in extras. Otherwise FLAG_UPDATE_CURRENT would overwrite their extras. Two codes
        // can still collide by chance.
        int actionCode = new Random().nextInt();

        PendingIntent actionPendingIntent = PendingIntent.getActivity(
                context,
                actionCode,
                onNotificationClickIntent,
                immutableNotificationFlag
        );

        // Icon 0 gives the action no icon of its own.
        NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(
                0,
                title,
                actionPendingIntent
        );

        // Persistent actions get a RemoteInput keyed by the action id as text and labelled with
        // the subtitle, so the user can type a reply.
        if (nodeAction.isPersistent()) {
            RemoteInput.Builder wearableAction =
                    new RemoteInput.Builder(String.valueOf(nodeIdArg));
            wearableAction.setLabel(nodeAction.getSubtitle());

            actionBuilder.addRemoteInput(wearableAction.build());
        }

        NotificationCompat.Action actionExtender = actionBuilder.build();
        builder.addAction(actionExtender);

        // Registration comes last, so an action rejected for a duplicate id is never registered.
        nodeExecutor.registerAction(
                nodeIdArg,
                nodeAction
        );
    }

    /**
     * Maps an icon name to a small-icon resource. Null, unknown names and "app" all give
     * NotificationIcons.firstId, while "message" gives the SMS notification icon.
     */
    public static int getIconIdFromName(String name) {
        if (name == null) {
            return NotificationIcons.firstId;
        }

        switch (name) {
            case "message": {
                return SmsIcons.notificationIcon;
            }

            case "app": {
                return NotificationIcons.firstId;
            }

            case "app_icon1": {
                return Drawables.appIcon1;
            }

            case "app_icon2": {
                return Drawables.appIcon2;
            }

            case "app_icon3": {
                return Drawables.appIcon3;
            }

            case "app_icon4": {
                return Drawables.appIcon4;
            }

            case "app_icon5": {
                return Drawables.appIcon5;
            }

            case "app_icon6": {
                return Drawables.appIcon6;
            }

            case "app_icon7": {
                return Drawables.appIcon7;
            }

            case "app_icon8": {
                return Drawables.appIcon8;
            }

            case "app_icon9": {
                return Drawables.appIcon9;
            }

            case "app_icon10": {
                return Drawables.appIcon10;
            }

            default: break;
        }

        return NotificationIcons.firstId;
    }

    /**
     * Accepts the same names as getIconIdFromName, but "message" picks the alternate SMS icon and
     * "app" the app icon. Null or unknown names give 0, which show reads as no large icon.
     */
    public static int getLargeIconIdFromName(String name) {
        if (name == null) {
            return 0;
        }

        switch (name) {
            case "message": {
                return SmsIcons.notificationAltIcon;
            }

            case "app": {
                return Drawables.appIcon;
            }

            case "app_icon1": {
                return Drawables.appIcon1;
            }

            case "app_icon2": {
                return Drawables.appIcon2;
            }

            case "app_icon3": {
                return Drawables.appIcon3;
            }

            case "app_icon4": {
                return Drawables.appIcon4;
            }

            case "app_icon5": {
                return Drawables.appIcon5;
            }

            case "app_icon6": {
                return Drawables.appIcon6;
            }

            case "app_icon7": {
                return Drawables.appIcon7;
            }

            case "app_icon8": {
                return Drawables.appIcon8;
            }

            case "app_icon9": {
                return Drawables.appIcon9;
            }

            case "app_icon10": {
                return Drawables.appIcon10;
            }

            default: break;
        }

        return 0;
    }

    /**
     * Posts, or replaces, the notification with notificationId. Order matters: the channel must
     * exist before the builder names it, and the executor must be in callbacks before actions
     * register on it. With actions null, nothing but the body tap is wired. Otherwise each
     * NodeAction is added in list order, and a duplicate id throws before anything is posted.
     */
    public void show(
            final Context context,
            String icon,
            String largeIcon,
            CharSequence title,
            CharSequence body,
            CharSequence subtitle,
            boolean persistent,
            IXoneObject ownerObj,
            String ownerPath,
            final int notificationId,
            File soundFile,
            String vibratePattern,
            String color,
            Serializable parameters,
            List actions) {

        final Context applicationContext = context.getApplicationContext();
        final int iconId = getIconIdFromName(icon);
        final int largeIconId = getLargeIconIdFromName(largeIcon);

        // Runs before the builder so the channel id passed to it exists on Android 8.0 and later.
        createChannel(applicationContext, soundFile);

        final NotificationManagerCompat notificationManager = getNotifier();
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(
                applicationContext, channelId(soundFile)
        );

        // Each notification forms its own group, keyed by its id as text.
        builder.setGroup(String.valueOf(notificationId));
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setSmallIcon(iconId);

        if (!TextUtils.isEmpty(color)) {
            // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
            // IllegalArgumentException for others; the exception propagates out of show.
            int iColor = Color.parseColor(color);
            builder.setColor(iColor);
            builder.setColorized(true);
        }

        if (largeIconId != 0) {
            Resources resources = applicationContext.getResources();
            int iconDimension = (int) Utils.dpToPxCtx(applicationContext, 48.0F);
            Bitmap bm = BitmapFactory.decodeResource(
                    resources, largeIconId
            );

            // Vector drawables cannot be decoded directly
            if (bm == null) {
                bm = ImageUtils.drawableResToBitmap(
                        applicationContext,
                        largeIconId
                );
            }

            // If both decodes fail, no large icon is set.
            if (bm != null) {
                // Scales to a square of 48 dp in pixels without filtering, whatever the source's
                // aspect ratio.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm, iconDimension, iconDimension, false);
                builder.setLargeIcon(scaledBitmap);
            }
        }

        if (!TextUtils.isEmpty(subtitle)) {
            builder.setSubText(subtitle);
        }

        builder.setContentText(body);
        builder.setContentTitle(title);

        // Persistent notifications stay until cancelled; others go away when tapped.
        if (persistent) {
            builder.setOngoing(true);
            builder.setAutoCancel(false);
        } else {
            builder.setOngoing(false);
            builder.setAutoCancel(true);
        }

        builder.setPriority(NotificationCompat.PRIORITY_MAX);

        if (ledColor != 0 && ledOnMs > 0 && ledOffMs > 0) {
            builder.setLights(ledColor, ledOnMs, ledOffMs);
        } else {
            // Default light: white, 1000 ms on and 1000 ms off
            builder.setLights(Color.WHITE, 1000, 1000);
        }

        // Only an existing regular file becomes the sound; otherwise the channel or system default
        // sound applies.
        if (soundFile != null && soundFile.exists() && soundFile.isFile()) {
            Uri uri = Utils.getFileUri(applicationContext, soundFile);
            builder.setSound(uri);
        }

        if (!TextUtils.isEmpty(vibratePattern)) {
            // Parts are split on commas and converted by ValueConverter.toLong. For
            // "0,500,200,500", the device waits 0 ms, vibrates 500 ms, pauses 200 ms and vibrates
            // 500 ms.
            String[] vibratePatterns = vibratePattern.split(",");
            long[] vPatters = new long[vibratePatterns.length];

            for(int key = 0; key < vibratePatterns.length; key++) {
                vPatters[key] = ValueConverter.toLong(vibratePatterns[key]);
            }

            builder.setVibrate(vPatters);
        }

        // Big text style lets a long body expand past one line.
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));

        // Seeded with the notification id so no action may reuse it.
        List<Integer> definedNotificationIds = new ArrayList<>();
        definedNotificationIds.add(notificationId);

        // An executor left from an earlier show with this id is reused; a new one takes the owner
        // and path given now.
        NodeExecutor defaultActionExecutor = (NodeExecutor) callbacks.get(notificationId);

        if (defaultActionExecutor == null) {
            defaultActionExecutor = new NodeExecutor(
                    ownerObj,
                    ownerPath
            );

            callbacks.put(
                    notificationId,
                    defaultActionExecutor
            );
        }

        // Owner, node name, id and parameters are refreshed only when both an owner and a
        // non-empty path are given. Otherwise a reused executor keeps its earlier values.
        if (ownerObj != null && !TextUtils.isEmpty(ownerPath)) {
            defaultActionExecutor.setOwner(ownerObj);
            defaultActionExecutor.setNodeName(ownerPath);
            defaultActionExecutor.setNodeArg(
                    notificationId
            );
            defaultActionExecutor.setExtra(parameters);
        }

        Intent onNotificationClickIntent = new Intent(applicationContext, NotificationClickActivity.class);
        // This body-tap intent carries no button id, unlike the action intents built in addAction.
        onNotificationClickIntent.putExtra("notificationId", notificationId);
        onNotificationClickIntent.putExtra("notificationParameters", parameters);

        int immutableNotificationFlag = Utils.getPendingIntentFlags(
                true,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        // Random request code, for the same reason as in addAction.
        int actionCode = new Random().nextInt();

        PendingIntent pendingIntent = PendingIntent.getActivity(
                applicationContext,
                actionCode,
                onNotificationClickIntent,
                immutableNotificationFlag
        );

        builder.setContentIntent(pendingIntent);

        // Without actions, the notification is posted at once with only the body tap.
        if (actions == null) {
            notificationManager.notify(
                    notificationId,
                    builder.build()
            );
            return;
        }

        for (Object action : ((List) actions)) {
            NodeAction nodeAction = (NodeAction) action;
            addAction(
                    applicationContext,
                    definedNotificationIds,
                    notificationId,
                    builder,
                    defaultActionExecutor,
                    nodeAction
            );
        }

        notificationManager.notify(
                notificationId,
                builder.build()
        );
    }

    // One channel per custom sound file, since a channel's sound cannot be changed later
    public static String channelId(File soundFile) {
        // The base name is fixed. With a sound file, its file name is appended after an
        // underscore, so two files with the same name in different folders share one channel.
        StringBuilder sb = new StringBuilder();
        sb.append("XOne");
        sb.append("Framework");
        sb.append("Notification");
        sb.append("Channel");

        // Here exists() or isFile() suffices, while show and createChannel require both before
        // using the file as sound.
        if (soundFile != null && (soundFile.exists() || soundFile.isFile())) {
            sb.append("_");
            sb.append(soundFile.getName());
        }

        return sb.toString();
    }

    public static void createChannel(final Context context, File soundFile) {
        // Channels exist only from Android 8.0; earlier versions rely on the builder's own sound,
        // vibration and light settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        final String channelId = channelId(soundFile);
        final NotificationManager notificationManager = getNotificationManager();
        final NotificationChannel defaultChannel = notificationManager.getNotificationChannel(channelId);

        // An existing channel is left untouched, so its sound, importance and other settings from
        // first creation stay in effect.
        if (defaultChannel != null) {
            return;
        }

        // Every channel id gets the same visible channel name.
        String channelName = "XOneFramework" + " notification channel";

        NotificationChannel channel = new NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_HIGH
        );

        channel.enableLights(true);
        channel.enableVibration(true);

        // Without a usable file, the channel keeps the system default sound.
        if (soundFile != null && soundFile.exists() && soundFile.isFile()) {
            AudioAttributes.Builder attributesBuilder = new AudioAttributes.Builder();
            attributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
            attributesBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION);
            AudioAttributes attributes = attributesBuilder.build();
            Uri soundUri = Utils.getFileUri(context, soundFile);

            channel.setSound(soundUri, attributes);
        }

        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Returns the group of the channel with channelId, or null when the id is empty, the device is
     * below Android 9, the channel is missing or it has no group.
     */
    @TargetApi(Build.VERSION_CODES.P)
    public static NotificationChannelGroup getChannelGroup(
            NotificationManager notificationManager, String channelId) {
        if (TextUtils.isEmpty(channelId)) {
            return null;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }

        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);

        if (channel == null) {
            return null;
        }

        String groupId = channel.getGroup();

        if (TextUtils.isEmpty(groupId)) {
            return null;
        }

        return notificationManager.getNotificationChannelGroup(groupId);
    }

    /**
     * Uses the static application context, so no caller Context is needed. A missing service
     * throws with a message instead of returning null.
     */
    public static NotificationManager getNotificationManager() {
        Context context = xoneApp.getContext();
        Object systemService = context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (systemService == null) {
            throw new NullPointerException("Cannot obtain notification manager");
        }

        return (NotificationManager) systemService;
    }

    public static NotificationManagerCompat getNotifier() {
        return NotificationManagerCompat.from(
                xoneApp.getContext()
        );
    }

    public static boolean isInstantiated() {
        return instance != null;
    }

    /**
     * Returns the field itself, so changes made through it affect show and cancel.
     */
    public Map getCallbacks() { return callbacks; }
}
