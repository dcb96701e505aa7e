/*
 * Matches an incoming SMS against rules kept in preference slots and runs the commands attached to
 * the first matching rule of each registered app. applyRules reads the ';'-separated app list,
 * then each app's connection path (slot -1) and its command slots 0, 1, 2 and so on until an empty
 * one. A slot holds "rule('arg');command(...);command(...)": matchSmsRule tests the rule, and
 * executeCommandList dispatches the commands to runExecuteCommand, insertSmsRecord or
 * notifyCommand. Arguments in both rules and commands go through parseArguments, which relies on
 * findClosingQuote and trimQuotes. An execute command reaches the app's data object through
 * handleSmsReceived, which checks getAppStatus and, when needed, initializes the app and logs on
 * the user remembered in lastexecuted.ini before running the named node. All state lives in the
 * passed AppContext and the preferences; the class keeps no fields.
 */
package app.sms;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import app.util.LocalizationUtils;
import app.util.IniFile;
import app.error.Throwables;
import app.error.ImageUtils;
import app.db.query.SqlStatementType;
import app.core.XmlNode;
import app.core.AppContext;

import app.connection.ConnectionFactory;
import app.state.AppState;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public abstract class SmsDecoder {
    public SmsDecoder() {
    }

    /**
     * Posts the notification under the fixed id 1015, so each new SMS notification replaces the
     * previous one instead of stacking. onClickActionText matters only by being non-empty: it then
     * adds a tap action that launches the ".mainEntry" activity as a launcher MAIN intent, with
     * appNameFromRule in the "appname" extra.
     */
    public static void showSmsNotification(AppContext ctx, String appNameFromRule, CharSequence title, CharSequence message, int icon, int largeIcon, String onClickActionText) {
        PendingIntent pending = null;
        if(!TextUtils.isEmpty(onClickActionText)) {
            String entryPoint = findEntryActivityName(ctx);
            String packageName = ctx.getPackageName();
            Intent intent = new Intent();
            intent.setClassName(packageName, entryPoint);
            intent.setAction("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.LAUNCHER");
            intent.putExtra("appname", appNameFromRule);
            pending = PendingIntent.getActivity((Context) ctx, 0, intent, 0);
        }

        long when = System.currentTimeMillis();
        NotificationManagerCompat mNotificationManager = getNotificationCompat(ctx);
        // On Android 8 and later the channel must exist before notify, or the notification is not
        // shown; the builder uses the same channel id.
        ensureNotificationChannel(ctx);
        NotificationCompat.Builder mBuilder = (new NotificationCompat.Builder((Context) ctx, "notification_channel_sms")).setContentTitle(title).setContentText(message).setWhen(when).setSmallIcon(icon).setAutoCancel(true);
        // A missing or undecodable large icon leaves the notification with only the small icon.
        Bitmap largeIconBitmap = loadNotificationIcon(ctx, largeIcon);
        if(largeIconBitmap != null) {
            mBuilder.setLargeIcon(largeIconBitmap);
        }

        if(pending != null) {
            mBuilder.setContentIntent(pending);
        }

        mNotificationManager.notify(1015, mBuilder.build());
    }

    /**
     * Strips every leading and trailing single quote, not just one pair: "''a''" becomes "a" and
     * "'''" becomes the empty string. Null or empty input also yields "".
     */
    public static String trimQuotes(String s) {
        if(!TextUtils.isEmpty(s)) {
            while(s.startsWith("'")) {
                s = s.substring(1);
            }

            while(s.endsWith("'")) {
                s = s.substring(0, s.length() - 1);
            }

            return s;
        } else {
            return "";
        }
    }

    /**
     * Creates the high-importance channel, with lights, vibration and the default notification
     * sound, only when it does not exist yet, so repeated calls are cheap. getNotificationManager
     * runs on every API level and throws when the service is unavailable, even below Android 8
     * where no channel is needed.
     */
    public static void ensureNotificationChannel(AppContext context) {
        NotificationManager notificationManager = getNotificationManager(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel("notification_channel_sms") == null) {
                NotificationChannel notificationChannel = new NotificationChannel("notification_channel_sms", "CloudStudio", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                notificationChannel.setLightColor(Color.RED);

                AudioAttributes.Builder audioAttr = new AudioAttributes.Builder();
                audioAttr.setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN);
                audioAttr.setUsage(AudioAttributes.USAGE_NOTIFICATION);
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                notificationChannel.setSound(uri, audioAttr.build());

                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * Checks every registered app in list order. Within one app, slots are scanned from 0 until
     * the first empty one, and only the first rule that matches, whether exact (2) or wildcard
     * (1), has its commands run. An exception from a command ends the whole call, so later
     * commands and apps are skipped.
     */
    public static void applyRules(AppContext ctx, String sender, String txtSMS) {
        String appnames = SmsHelper.getPreferenceValue(ctx, "appname");
        if(!TextUtils.isEmpty(appnames)) {
            Pattern pattern = Pattern.compile(";");
            String[] appNameList = pattern.split(appnames);
            int appCount = appNameList.length;

            for(int index = 0; index < appCount; ++index) {
                String appname = appNameList[index];
                // The connection path is read once per app and handed to every command, though
                // only insert uses it.
                String connStringPref = SmsHelper.getPreferenceValue(ctx, SmsHelper.buildPreferenceKey(appname, "connstring", -1));

                int cmd;
                String command;
                for(cmd = 0; !TextUtils.isEmpty(command = SmsHelper.getPreferenceValue(ctx, SmsHelper.buildPreferenceKey(appname, "command", cmd))); ++cmd) {
                    int matchRule = matchSmsRule(txtSMS, sender, command);
                    if(matchRule > 0) {
                        runCommand(ctx, appname, txtSMS, sender, connStringPref, command);
                        break;
                    }
                }
            }
        }

    }

    /**
     * Splitting on ';' means neither rules nor command arguments may contain a semicolon, even
     * inside quotes.
     */
    public static void runCommand(AppContext ctx, String appname, String txtSMS, String sender, String connstring, String command) {
        Pattern pattern = Pattern.compile(";");
        String[] cmds = pattern.split(command);
        executeCommandList(ctx, appname, txtSMS, sender, connstring, cmds);
    }

    /**
     * The first argument names the node to execute; "onsmsreceived" is used when it is missing or
     * empty. For "execute('mynode')" the node is "mynode". The app name is passed on as the
     * application id for initialization.
     */
    public static void runExecuteCommand(AppContext ctx, String appname, String sender, String txtSMS, String command) {
        String[] args = parseArguments(command);
        String fileExec = null;
        if(args.length >= 1) {
            fileExec = args[0];
        }

        if(TextUtils.isEmpty(fileExec)) {
            fileExec = "onsmsreceived";
        }

        handleSmsReceived(ctx, fileExec, sender, txtSMS, appname);
    }

    /**
     * Runs the named node on the company object with exactly two string arguments, sender then
     * text, each null replaced by "". A missing app, company or node is only logged and nothing
     * runs. An exception from the node is rethrown unchecked.
     */
    public static void executeSmsNode(AppContext ctx, String fileExec, String sender, String txtSMS) {
        IXoneApp appData = ctx.getXoneApp();
        if(appData == null) {
            SmsHelper.log("FrameworkSmsDecoder(): AppData not found");
        } else {
            IXoneObject comp = appData.getCompany();
            if(comp == null) {
                SmsHelper.log("FrameworkSmsDecoder(): Company not found");
            } else {
                XmlNode node = comp.GetNode(fileExec);
                if(node == null) {
                    SmsHelper.log("FrameworkSmsDecoder(): Node " + fileExec + " not found in data object " + comp);
                } else {
                    try {
                        comp.ExecuteNode(node, new String[]{sender == null?"":sender, txtSMS == null?"":txtSMS});
                    } catch (Exception e) {
                        throw Throwables.propagate(e);
                    }
                }
            }

        }
    }

    /**
     * Builds one row from positional arguments: table (default "gen_recsms"), text column
     * ("TEXTO"), a column set to 1 ("ACTUALIZADO"), sender column ("REMITENTE"), and a column
     * holding the current "yyyy-MM-dd HH:mm:ss" time ("FECHA"). A random UUID always fills ROWID.
     * For "insert('sms','body')" the row goes to table sms with the text in body, and the other
     * three columns use their defaults.
     */
    public static void insertSmsRecord(AppContext ctx, String txtSMS, String sender, String connstring, String command) {
        ContentValues values = new ContentValues();
        String tabla = "gen_recsms";
        String[] parArray = new String[0];
        // A command with no '(' skips parsing, so a bare "insert" uses every default.
        int pos = command.indexOf(40);
        if(pos >= 0) {
            parArray = parseArguments(command);
        }

        if(parArray.length >= 1) {
            tabla = parArray[0];
        }

        if(parArray.length >= 2) {
            values.put(parArray[1], txtSMS);
        } else {
            values.put("TEXTO", txtSMS);
        }

        if(parArray.length >= 3) {
            values.put(parArray[2], Integer.valueOf(1));
        } else {
            values.put("ACTUALIZADO", Integer.valueOf(1));
        }

        if(parArray.length >= 4) {
            values.put(parArray[3], sender);
        } else {
            values.put("REMITENTE", sender);
        }

        if(parArray.length >= 5) {
            values.put(parArray[4], getCurrentDateTime());
        } else {
            values.put("FECHA", getCurrentDateTime());
        }

        values.put("ROWID", UUID.randomUUID().toString());
        // connstring is the stored database file path. A missing file, a missing connection, or an
        // insert that returns -1 each ends in an exception that propagates to the caller.
        File dbFile = new File(connstring);
        if(!dbFile.exists()) {
            throw Throwables.throwFileNotFound("Database not found in path " + connstring);
        } else {
            DbConnection connection = ConnectionFactory.getConnection((Context) ctx, dbFile);
            if(connection == null) {
                throw new SQLException("Cannot obtain database connection");
            } else {
                long ret = connection.executeOperation(SqlStatementType.Insert, tabla, values, null);
                if(ret == -1L) {
                    throw new SQLException("doInsert(): Error inserting row in table " + tabla);
                }
            }
        }
    }

    /**
     * Chooses how to reach a logged-on app before running the node. Running runs it directly;
     * NotLoggedInYet first logs the stored user on to the existing app data; NotRunning
     * initializes the app and then logs on. The node is skipped when no user name was ever stored.
     */
    public static void handleSmsReceived(AppContext ctx, String sms_file, String sender, String txtSMS, String applicationId) {
        AppState result = getAppStatus(ctx);
        switch(result) {
            case NotRunning:
                try {
                    // Prepares a Looper for the current thread. A thread that already has one
                    // throws, and that exception is caught and only printed.
                    Looper.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                IXoneObject loginResult = getLoggedInObject(ctx, applicationId);
                if(loginResult == null) {
                    SmsHelper.log("Cannot create application scope, skipping sms received node execution");
                    return;
                }

                executeSmsNode(ctx, sms_file, sender, txtSMS);
                ctx.setStatus("FrameworkSmsDecoder.doLoginCheckInternal()", false);
                break;
            case NotLoggedInYet:
                IXoneApp appData = ctx.getXoneApp();
                if(appData == null) {
                    Utils.logLine("XOneDebug.log", "FRAMEWORK_STATUS_NOT_LOGGED_IN_YET, inconsistent state, appData is null");
                    return;
                }

                String storedUser = getStoredUserName(ctx);
                if(storedUser == null) {
                    SmsHelper.log("User has never loggued in the app before, skipping sms received node execution");
                    return;
                }

                IXoneObject loggedUser = null;

                try {
                    // Logs on with empty strings as the second and third arguments. Unlike in
                    // getLoggedInObject, a failure here is rethrown rather than turned into null.
                    loggedUser = appData.LogonUser(storedUser, "", "", true);
                } catch (Exception e) {
                    throw Throwables.propagate(e);
                }

                if(loggedUser != null) {
                    executeSmsNode(ctx, sms_file, sender, txtSMS);
                } else {
                    Utils.logLine("XOneDebug.log", "FrameworkSmsDecoder.doLoginCheckInternal(): FRAMEWORK_STATUS_NOT_LOGGED_IN_YET, cannot login");
                }
                break;
            case Running:
                executeSmsNode(ctx, sms_file, sender, txtSMS);
        }

    }

    /**
     * Arguments are title, message and click text, defaulting to "SMS", "DATA IN" and no click
     * action. The same icon resource serves as both small and large icon. For
     * "notify('Hi','Body')" the title is "Hi", the text is "Body", and tapping launches nothing.
     */
    public static void notifyCommand(AppContext ctx, String appname, String command) {
        String[] params = parseArguments(command);
        String title = "SMS";
        String message = "DATA IN";
        String onClickActionText = "";
        int iconResourceId;
        if(params.length >= 1) {
            title = params[0];
        }

        if(params.length >= 2) {
            message = params[1];
        }

        if(params.length >= 3) {
            onClickActionText = params[2];
        }

        iconResourceId = SmsIcons.notificationIcon;
        showSmsNotification(ctx, appname, title, message, iconResourceId, iconResourceId, onClickActionText);
    }

    /**
     * Initializes the app only when no app object exists yet, then logs on the user stored in
     * lastexecuted.ini. Returns null when initialization fails, when no user was stored, or when
     * the logon throws; that exception is printed and swallowed.
     */
    public static IXoneObject getLoggedInObject(AppContext ctx, String applicationId) {
        if(ctx.getXoneApp() == null && !initializeApp(ctx, applicationId)) {
            return null;
        } else {
            IXoneApp appData = ctx.getXoneApp();
            if(appData == null) {
                return null;
            } else {

                try {
                    String storedUser = getStoredUserName(ctx);
                    if(storedUser == null) {
                        SmsHelper.log("User has never loggued in the app before");
                        return null;
                    }

                    return appData.LogonUser(storedUser, "", "", true);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
    }

    // The first entry is the matching rule itself, the following ones are the commands to run.
    public static void executeCommandList(AppContext ctx, String appname, String txtSMS, String sender, String connstring, String[] cmds) {
        // Each entry is dispatched by its lowercase text before '(', or by the whole entry if
        // there is no '('. Names are therefore case-insensitive but must not carry surrounding
        // spaces. Unknown names are ignored, and commands run in their written order.
        if(cmds != null && cmds.length != 0) {
            for(int i = 1; i < cmds.length; i++) {
                int openParenthesis = cmds[i].indexOf(40);
                if(openParenthesis < 0) {
                    openParenthesis = cmds[i].length();
                }

                String commandName = cmds[i].substring(0, openParenthesis).toLowerCase();
                switch(commandName) {
                    case "execute":
                        runExecuteCommand(ctx, appname, sender, txtSMS, cmds[i]);
                        break;
                    case "insert":
                        insertSmsRecord(ctx, txtSMS, sender, connstring, cmds[i]);
                        break;
                    case "notify":
                        notifyCommand(ctx, appname, cmds[i]);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Throws rather than returning null, so callers can rely on a non-null manager.
     */
    public static ActivityManager getActivityManager(AppContext ctx) {
        Object amManager = ctx.getSystemService("activity");
        if(amManager == null) {
            throw new NullPointerException("Cannot obtain ActivityManager service");
        } else {
            return (ActivityManager)amManager;
        }
    }

    /**
     * Looks up the version name followed by "##user" in the global section of lastexecuted.ini. A
     * missing file, a missing key, an empty value and any exception all give null, so callers
     * treat null as "never logged in".
     */
    public static String getStoredUserName(AppContext ctx) {
        try {
            IniFile lastExecStore = getLastExecutedStore(ctx);
            if(lastExecStore == null) {
                return null;
            }

            String key = ctx.getVersionName() + "##user";
            if(!lastExecStore.hasGlobalKey(key)) {
                return null;
            }

            String userName = lastExecStore.getString(key);
            return TextUtils.isEmpty(userName)?null:userName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Locale.US keeps ASCII digits whatever the device language; the time is in the default time
     * zone.
     */
    public static String getCurrentDateTime() {
        return (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)).format(Calendar.getInstance().getTime());
    }

    /**
     * Flag 1 is PackageManager.GET_ACTIVITIES, which is needed for packageInfo.activities to be
     * filled. Returns the first declared activity whose name ends in ".mainEntry" and throws when
     * there is none.
     */
    public static String findEntryActivityName(AppContext ctx) {
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 1);
            ActivityInfo[] lstActivities = packageInfo.activities;
            if(lstActivities == null) {
                throw new NullPointerException("lstActivities == null");
            }

            for(ActivityInfo activity : lstActivities) {
                if(activity.name.endsWith(".mainEntry")) {
                    return activity.name;
                }
            }

            throw new NullPointerException("Cannot find framework entry point activity!");
        } catch (PackageManager.NameNotFoundException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * No app object means NotRunning, and a logged-on user means Running. Otherwise the top task
     * decides: this package on top gives NotLoggedInYet, another package gives Running, and a
     * failed lookup (empty name) gives NotRunning.
     */
    public static AppState getAppStatus(AppContext ctx) {
        IXoneApp appData = ctx.getXoneApp();
        if(appData == null) {
            return AppState.NotRunning;
        } else if(appData.getUser() != null) {
            return AppState.Running;
        } else {
            String topPackageName = getTopPackageName(ctx);
            return TextUtils.isEmpty(topPackageName)?AppState.NotRunning:(topPackageName.compareTo(ctx.getPackageName()) == 0?AppState.NotLoggedInYet:AppState.Running);
        }
    }

    /**
     * BitmapFactory cannot decode vector or other non-bitmap drawables and returns null for them,
     * so those are rendered through ImageUtils instead. Either result is scaled to a square of 48
     * dp converted to pixels. Null comes back only when both attempts fail.
     */
    public static Bitmap loadNotificationIcon(AppContext ctx, int iconId) {
        Resources res = ctx.getResources();
        int sizeLimit = (int)Utils.dpToPxRes(res, 48.0F);
        Bitmap largeIcon = null;
        Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), iconId);
        if(bitmap != null) {
            largeIcon = scaleBitmap(sizeLimit, bitmap);
        } else {
            bitmap = ImageUtils.drawableResToBitmap((Context) ctx, iconId);
            if(bitmap != null) {
                largeIcon = scaleBitmap(sizeLimit, bitmap);
            }
        }

        return largeIcon;
    }

    /**
     * Returns null when the file does not exist rather than creating it.
     */
    public static IniFile getLastExecutedStore(AppContext ctx) {
        File varsFile = new File(ctx.getFilesDir(), "lastexecuted.ini");
        return !varsFile.exists()?null:new IniFile(varsFile);
    }

    /**
     * Returns the index of the quote that closes the first quoted token at or after position. With
     * no quote, or no closing quote, ahead it returns the length, or -1 when position is already
     * at or past the end; empty input gives 0. For "'Hi','Body')" from 0 the result is 3. An empty
     * pair '' is not accepted as a token, and the search restarts at its second quote.
     */
    public static int findClosingQuote(String s, int position) {
        if(TextUtils.isEmpty(s)) {
            return 0;
        } else {
            int start = s.indexOf(39, position);
            if(start < 0) {
                return position >= s.length()?-1:s.length();
            } else {
                int end = s.indexOf(39, start + 1);
                if(end < start) {
                    return position >= s.length()?-1:s.length();
                } else {
                    byte[] bArray = s.getBytes();
                    return end > start + 1 && bArray[end - 1] != 39?end:findClosingQuote(s, end);
                }
            }
        }
    }

    /**
     * instanceof also rejects a null service, so the method either returns a manager or throws.
     */
    public static NotificationManager getNotificationManager(AppContext ctx) {
        Object oManager = ((Context)ctx).getSystemService("notification");
        if(!(oManager instanceof NotificationManager)) {
            throw new NullPointerException("Cannot obtain NotificationManager");
        } else {
            return (NotificationManager)oManager;
        }
    }

    public static NotificationManagerCompat getNotificationCompat(AppContext ctx) {
        return NotificationManagerCompat.from((Context)ctx);
    }

    /**
     * Parses the quoted, comma-separated arguments after the first '('. Each token runs up to its
     * closing quote and is stripped of quotes, so "notify('Hi','Body')" gives ["Hi", "Body"].
     * Arguments should not contain commas, because the next token starts after the first comma in
     * the remaining text.
     */
    public static String[] parseArguments(String command) {
        int openParenthesis = command.indexOf(40);
        if(openParenthesis < 0) {
            openParenthesis = 0;
        }

        ArrayList arguments = new ArrayList();
        String workingString = command.substring(openParenthesis + 1);
        boolean endParsing = false;

        do {
            int quoteOpen = findClosingQuote(workingString, 0);
            // A result of 0 or less means nothing is left to parse, which ends the list.
            if(quoteOpen <= 0) {
                break;
            }

            String token = trimQuotes(workingString.substring(0, quoteOpen));
            arguments.add(token);
            int nextComma = workingString.indexOf(44);
            if(nextComma < 0) {
                endParsing = true;
            } else {
                workingString = workingString.substring(nextComma + 1);
            }
        } while(!endParsing);

        String[] argArray = new String[0];
        argArray = (String[])arguments.toArray(argArray);
        return argArray;
    }

    /**
     * Returns the package of the activity on top of the most recent task. Every exception is
     * caught, so an unavailable manager, task list or top activity gives "".
     */
    public static String getTopPackageName(AppContext ctx) {
        try {
            ActivityManager am = getActivityManager(ctx);
            List task = am.getRunningTasks(1);
            ActivityManager.RunningTaskInfo taskInfo = (ActivityManager.RunningTaskInfo)task.get(0);
            ComponentName cName = taskInfo.topActivity;
            return cName == null?"":cName.getPackageName();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // Returns the match result of the first stored rule that matches the sms, or 0 if none does.
    public static int findMatchingRule(AppContext ctx, String sender, String txtSMS) {
        String appnames = SmsHelper.getPreferenceValue(ctx, "appname");
        if(TextUtils.isEmpty(appnames)) {
            return 0;
        }

        // Apps are checked in stored order, and each app's slots from 0 until the first empty one.
        // Unlike applyRules, nothing is run, and the first positive result across all apps is
        // returned.
        for(String appname : Pattern.compile(";").split(appnames)) {
            String command = SmsHelper.getPreferenceValue(ctx, SmsHelper.buildPreferenceKey(appname, "command", 0));
            int cmd = 0;
            for(; !TextUtils.isEmpty(command); command = SmsHelper.getPreferenceValue(ctx, SmsHelper.buildPreferenceKey(appname, "command", cmd))) {
                int matchRule = matchSmsRule(txtSMS, sender, command);
                if(matchRule > 0) {
                    return matchRule;
                }
                cmd++;
            }
        }

        return 0;
    }

    // Returns 2 when the rule matches, 1 when a rule ending in '*' matches and 0 otherwise.
    public static int matchSmsRule(String txtSMS, String sender, String command) {
        // Only the first ';'-separated entry is the rule; the rest are the commands it triggers.
        String[] cmds = Pattern.compile(";").split(command);
        if(cmds != null && cmds.length != 0) {
            String rule = cmds[0];
            int openParenthesis = rule.indexOf(40);
            // A rule needs a name before '(', so an entry that starts with '(' or has no '(' never
            // matches.
            if(openParenthesis <= 0) {
                return 0;
            }

            String ruleName = rule.substring(0, openParenthesis).toLowerCase();
            // Any '*' in the name marks a wildcard and is removed before the type is compared. So
            // "startwith*('PIN')" against "PIN 1234" gives 1, while "startwith('PIN')" gives 2.
            // Text comparisons are case-sensitive, though the rule name is not.
            boolean isWildcard = ruleName.endsWith("*");
            String ruleType = ruleName.replace("*", "");
            if(findClosingQuote(rule, openParenthesis) <= openParenthesis) {
                return 0;
            }

            String[] params = parseArguments(rule);
            switch(ruleType) {
                case "startwith":
                    if(params.length > 0 && txtSMS.startsWith(params[0])) {
                        if(isWildcard) {
                            return 1;
                        }
                        return 2;
                    }
                    break;
                case "endwith":
                    if(params.length > 0 && txtSMS.endsWith(params[0])) {
                        if(isWildcard) {
                            return 1;
                        }
                        return 2;
                    }
                    break;
                case "equals":
                    if(params.length > 0 && txtSMS.equals(params[0])) {
                        if(isWildcard) {
                            return 1;
                        }
                        return 2;
                    }
                    break;
                case "sender":
                    // This rule compares the argument with the sender string instead of the text;
                    // a null or empty sender never matches.
                    if(!TextUtils.isEmpty(sender) && sender.equals(params[0])) {
                        if(isWildcard) {
                            return 1;
                        }
                        return 2;
                    }
                    break;
                case "contains":
                    if(params.length > 0 && txtSMS.contains(params[0])) {
                        if(isWildcard) {
                            return 1;
                        }
                        return 2;
                    }
                    break;
                default:
                    break;
            }
        }

        return 0;
    }

    /**
     * Returns true only after the app data has been configured and initialized against an existing
     * SQLite file; any failure, including an exception, yields false. When no app object exists
     * yet, the context is first reset and rebuilt for applicationId. Two app.ini flags are then
     * passed to the context: "UseTranslation" (default true) and "EncryptApp" (default false).
     */
    public static boolean initializeApp(AppContext context, String applicationId) {
        String mappingsName = "mappings.xne";
        IXoneApp appData = context.getXoneApp();

        try {
            if(appData == null) {
                context.resetState();
                context.writeFile(applicationId);
                appData = context.getXoneApp();
                context.recreateActivity();
                File appIni = new File(context.getLanguage(), "app.ini");
                IniFile ini = new IniFile(appIni);
                context.setScreenOn(ini.getGlobalBoolean("UseTranslation", true));
                context.setBusy(ini.getGlobalBoolean("EncryptApp", false));
            }

            try {
                appData.setDatemask("ymd");

                InputStream license = null;
                try {
                    license = context.openResource((Context) context, "license.ini");
                    // A missing license.ini resource, or an InitMasterData result of -1 or -2,
                    // aborts initialization.
                    if(license == null) {
                        return false;
                    }

                    int masterDataResult = appData.InitMasterData(license);
                    if(masterDataResult == -1 || masterDataResult == -2) {
                        return false;
                    }
                } finally {
                    Utils.closeQuietly(license);
                }

                // Configuration requires a localized mappings.xml to exist. app.xml, or
                // app.xml.sec when files are encrypted, is optional and is passed as null when
                // absent.
                File file = new File(LocalizationUtils.localizeFilePath((Context) context, context.resolvePath("mappings.xml"), context.isOnline()));
                if(file.exists()) {
                    String appDir = context.getLanguage();
                    boolean bEncrypt = appData.isEncryptFiles();
                    File appXmlFile = new File(LocalizationUtils.localizeFilePath((Context) context, context.resolvePath("app.xml" + (bEncrypt ? ".sec" : "")), context.isOnline()));
                    InputStream isApp = appXmlFile.exists()?context.openStream("app.xml", bEncrypt):null;

                    InputStream isMappings = null;
                    int mappingsType;
                    try {
                        // The .xne mappings are used with type 2 when the context reports that
                        // feature; otherwise mappings.xml is used with type 1. Both streams are
                        // closed even if loading throws.
                        if(context.isFeatureEnabled("mappings.xne", appData.isEncryptFiles())) {
                            mappingsType = 2;
                        } else {
                            mappingsName = "mappings.xml";
                            mappingsType = 1;
                        }

                        isMappings = context.openStream(mappingsName, appData.isEncryptFiles());
                        appData.LoadConfigFile(appDir, isApp, isMappings, context.isOnline(), mappingsType);
                    } finally {
                        Utils.closeQuietly(isMappings);
                        Utils.closeQuietly(isApp);
                    }

                    appData.setObjectPrefix("gen");
                    // The database file must already exist; the connection string is "sqlite:"
                    // followed by its absolute path.
                    StringBuilder connectionString = (new StringBuilder("sqlite:"));
                    file = new File(context.resolvePath(appData.getDataBasePath()));
                    if(!file.exists()) {
                        return false;
                    }

                    appData.Initialize(connectionString.append(file.getAbsolutePath()).toString());
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the same bitmap when it is already a newSize square. Otherwise it returns a square
     * copy, ignoring aspect ratio, and recycles the original, which callers must not use
     * afterwards. The finally block recycles the original even when scaling throws.
     */
    public static Bitmap scaleBitmap(int newSize, Bitmap oldBitmap) {
        if(oldBitmap.getWidth() == newSize && oldBitmap.getHeight() == newSize) {
            return oldBitmap;
        } else {
            try {
                return Bitmap.createScaledBitmap(oldBitmap, newSize, newSize, false);
            } finally {
                ImageUtils.recycleBitmap(oldBitmap);
            }
        }
    }
}
