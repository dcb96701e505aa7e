package com.pelvera.android.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.e_2;
import app.callbacks2.JavascriptTask;
import app.core.ActivityHost2;
import app.core.AppContext;
import app.error.FileUtils;
import app.error.Reflect;
import app.error.Throwables;
import app.inline.MessageBoxFragment;
import app.javascript.ScriptUtils;
import app.notification.NodeAction;
import app.notification.NotificationHelper;
import app.resources.ThemeUtils;
import app.util.StringUtils;
import app.util.ValueConverter;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.mozilla.javascript.d0_2;
import org.mozilla.javascript.x0_2;

import xone.runtime.core.XoneDataObject;

/**
 * Script-facing UI calls. Methods that need a screen return -1 or throw when no current activity
 * is found.
 */
@SuppressWarnings({"deprecation"})
@ScriptAllowed
@Keep
public final class XoneGlobalUI implements IRuntimeObject {
    // These three fields carry a dialog's answer back to signDataObject. bIsExecuting stays true
    // while it waits, and clearing it ends the wait early.
    private boolean bIsExecuting;
    // A negative value means no answer yet. signDataObject polls until a button code of zero or
    // more is stored here.
    private int nResponseButton;
    private CharSequence sResponseText;

    // Both setters store the same field, so either one ends the wait in signDataObject.
    public void setMessageBoxButtonClick(int nCode) {
        nResponseButton = nCode;
    }

    public void setMessageBoxResponseButton(int nCode) {
        nResponseButton = nCode;
    }

    @ScriptAllowed
    public int setMessageBoxResult(Object... args) {
        Utils.checkArgsPresent("SetMessageBoxResult", args);
        Utils.checkArgCount("SetMessageBoxResult", args, 1);

        // A first argument that can't be converted becomes result code 0 instead of failing.
        int resultCode = ValueConverter.toIntOr(args[0], 0);

        xoneApp app = xoneApp.getInstance();
        FragmentActivity activity = app.getCurrentActivity();
        if (activity == null)
            return -1;

        // The only dialog looked up is the one tagged "fragment_custom_dialog". With no current
        // activity or no such dialog, -1 is returned and the result code is not stored.
        e_2 dialog = (MessageBoxFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_custom_dialog");
        if (dialog == null)
            return -1;

        dialog.t0();
        setMessageBoxButtonClick(resultCode);

        return 0;
    }

    public void setMessageBoxText(CharSequence sData) {
        sResponseText = sData;
    }

    @ScriptAllowed
    public int setNotificationLed(Object... args) {
        Utils.checkArgsPresent("SetNotificationLed", args);
        Utils.checkArgCount("SetNotificationLed", args, 3);

        // The colour string goes through Color.parseColor, so a value it doesn't recognise throws
        // IllegalArgumentException before any LED setting changes, for example "#FF0000" is
        // accepted.
        int nLedColor = Color.parseColor(StringUtils.toStringOrNull(args[0]));
        int nLedOnMilliseconds = ValueConverter.toInt(args[1]);
        int nLedOffMilliseconds = ValueConverter.toInt(args[2]);

        // Both durations must be at least 1 ms. They are checked before the helper is touched, so
        // a rejected call leaves the colour unchanged too.
        if (nLedOnMilliseconds <= 0)
            throw new IllegalArgumentException("SetNotificationLed" + "(): nLedOnMilliseconds <= 0");

        if (nLedOffMilliseconds <= 0)
            throw new IllegalArgumentException("SetNotificationLed" + "(): nLedOffMilliseconds <= 0");

        NotificationHelper helper = NotificationHelper.getInstance();
        helper.setLedColor(nLedColor);
        helper.setLedOnMs(nLedOnMilliseconds);
        helper.setLedOffMs(nLedOffMilliseconds);

        return 0;
    }

    @ScriptAllowed
    public boolean setPlaySoundVolume(Object... args) {
        Utils.checkArgsPresent("SetPlaySoundVolume", args);
        Utils.checkArgCount("SetPlaySoundVolume", args, 1);

        int streamVolume = ValueConverter.toInt(args[0]);

        AudioManager audioManager = getAudioManager();

        int streamType = AudioManager.STREAM_MUSIC;
        int maxStreamVolume = audioManager.getStreamMaxVolume(streamType);
        // Only the upper bound is clamped. With a maximum of 15, a request of 20 sets 15.
        streamVolume = (streamVolume > maxStreamVolume ? maxStreamVolume : streamVolume);

        audioManager.setStreamVolume(streamType, streamVolume, AudioManager.FLAG_SHOW_UI);
        return true;
    }

    @ScriptAllowed
    public void setScaleFontSize(Object... args) {
        // Only the count is checked here. A missing or non-boolean value is caught below when
        // parsing yields null.
        Utils.checkArgCount("SetScaleFontSize", args, 1);

        Boolean scaleFontSize = StringUtils.parseBooleanObject(StringUtils.toStringOr(args[0], null), null);
        if (scaleFontSize == null)
            throw new IllegalArgumentException("SetScaleFontSize" + "(): Empty scale fontsize argument");

        xoneApp.getInstance().setFontScale(scaleFontSize);
    }

    @ScriptAllowed
    public int setSelection(Object... args) {
        xoneApp app = xoneApp.getInstance();

        XoneBaseActivity activity = (XoneBaseActivity) app.getCurrentActivity();
        if (activity == null)
            return -1;

        return activity.setSelection(args);
    }

    @ScriptAllowed
    public int setWaitDialogText(Object... args) {
        xoneApp app = xoneApp.getInstance();

        XoneBaseActivity activity = (XoneBaseActivity) app.getCurrentActivity();
        if (activity == null)
            return -1;

        activity.setWaitDialogText(args);
        return 0;
    }

    @ScriptAllowed
    public int shareData(Object... args) {
        Utils.checkArgsPresent("ShareData", args);
        Utils.checkArgCount("ShareData", args, 3);

        String subject = StringUtils.toStringOrNull(args[0]);
        String message = StringUtils.toStringOrNull(args[1]);
        String imagePath = StringUtils.toStringOrNull(args[2]);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);

        xoneApp app = getApp();

        // A blank or whitespace-only path shares plain text. Any other path switches the type to
        // images, even when the file turns out not to exist and no stream is attached.
        if (TextUtils.isEmpty(imagePath) || imagePath.trim().isEmpty()) {
            intent.setType("text/plain");
        } else {
            intent.setType("image/*");

            File imageFile = Utils.getFileFromPathFlagged(
                    app.getBasePath(), app.getRootDirectory(),
                    imagePath, false);

            if (imageFile.exists()) {
                final Uri bitmapUri = Utils.getFileUri(app, imageFile);

                intent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
            }
        }

        String shareTitle = getApp().getString(StringIds.chooserTitleId);

        // Falls back from the foreground activity to the current activity to the main entry, and
        // throws only when all three are null.
        Activity activity = app.getForegroundActivity();
        if (activity == null)
            activity = app.getCurrentActivity();

        if (activity == null)
            activity = app.getMainEntry();

        if (activity == null)
            throw new NullPointerException("ShareData" + "(): Cannot find activity");

        activity.startActivity(
                Intent.createChooser(intent, shareTitle));

        return 0;
    }

    /**
     * @deprecated Use {@link #shareData(Object...)}
     */
    @ScriptAllowed
    @Deprecated
    public int sharedData(Object... args) {
        return shareData(args);
    }

    @ScriptAllowed
    public int showConsoleReplica() {
        mainEntry activity = xoneApp.getInstance().getMainEntry();
        if (activity == null)
            return -1;

        activity.openReplicaConsole();
        return 0;
    }

    @ScriptAllowed
    public void showDatePicker(Object... args) {
        Utils.checkArgsPresent("ShowDatePicker", args);
        Utils.checkArgCount("ShowDatePicker", args, 1);
        // The single argument must be a script object. It needs at least a targetProperty or an
        // onDateSet function.
        final x0_2 arg = (x0_2) args[0];

        final String propertyName = ScriptUtils.getStringOrEmpty(arg, "targetProperty");
        final Object onDateSet = ScriptUtils.getRaw(arg, "onDateSet");
        if (TextUtils.isEmpty(propertyName) && (onDateSet == null))
            throw new IllegalArgumentException("ShowDatePicker" + "(): A target property or a callback function must be set");

        final String title = ScriptUtils.getStringOr(arg, "title", "");

        final XoneBaseActivity activity = (XoneBaseActivity) xoneApp.getInstance().getCurrentActivity();
        if (activity == null) throw new NullPointerException("ShowDatePicker" + "(): Cannot find activity");


        final IXoneObject selfObject = getSelfObject();
        DatePickerDialog.OnDateSetListener listener = (view, year, monthOfYear, dayOfMonth) -> {
            if (activity.isCancelled()) return;

            try {
                if (onDateSet != null) {
                    final AppContext appContext = (AppContext) activity.getApplicationContext();
                    // The picker reports months from 0, while scripts get 1 to 12, so March
                    // arrives as 3.
                    Object[] dateArgs = {year, monthOfYear + 1, dayOfMonth};
                    (new JavascriptTask(appContext, selfObject, false, onDateSet, dateArgs)
                    ).runSeriallyAsyncTask();
                } else {
                    IXoneObject dataObject = activity.getDataObject();

                    // With no data object on the activity the picked date is dropped silently.
                    if (dataObject == null) return;

                    // Only the date fields are replaced, so the stored value keeps the current
                    // time of day from the moment the date was picked.
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, monthOfYear);
                    cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    dataObject.put(propertyName, cal.getTime());
                    activity.refresh(propertyName);
                }
            } catch (Exception e) {
                activity.logError(e);
            }
        };

        Calendar cal = Calendar.getInstance();
        int year = ScriptUtils.getIntOr(arg, "initialYear", cal.get(Calendar.YEAR));
        // Scripts give months from 1 to 12, while Calendar and the picker count from 0, so
        // initialMonth 3 becomes 2. The default is the current month, shifted up and then back.
        int month = ScriptUtils.getIntOr(arg, "initialMonth", cal.get(Calendar.MONTH) + 1) - 1;
        int day = ScriptUtils.getIntOr(arg, "initialDay", cal.get(Calendar.DAY_OF_MONTH));
        final String theme = ScriptUtils.getStringOr(arg, "theme", "");

        // The dialog is built on the UI thread. Failures there are logged rather than thrown back
        // to the script, which has already returned.
        activity.runOnUiThread(() -> {
            if (activity.isCancelled()) return;

            try {
                // Theme id 0 leaves the picker on the activity's default dialog theme.
                int nThemeId = 0;
                if (!TextUtils.isEmpty(theme))
                    nThemeId = ThemeUtils.getDialogThemeId(theme);

                DatePickerDialog dialog = new DatePickerDialog(activity, nThemeId, listener, year, month, day);
                dialog.setTitle(title);
                dialog.show();
            } catch (Exception e) {
                activity.logError(e);
            }
        });
    }

    @ScriptAllowed
    public int showGroup(Object... args) {
        XoneBaseActivity activity = (XoneBaseActivity) getApp().getCurrentActivity();
        if (activity == null)
            return -1;

        return activity.showGroup(args);
    }

    @ScriptAllowed
    public boolean showKeyboardOptions(Object... args) {
        InputMethodManager imeManager = xoneApp.getInputMethodManager();
        imeManager.showInputMethodPicker();
        return true;
    }

    @ScriptAllowed
    public int showNotification(Object... args) {
        Utils.checkArgsPresent("ShowNotification", args);
        // One argument is an options object. Three or four are id, title, text and an optional
        // image. Five or six add a data object and script, with an optional node name before them.
        Utils.checkArgRange("ShowNotification", args, 1, 6);

        final NotificationHelper helper = NotificationHelper.getInstance();
        if (args.length == 1) {
            final x0_2 arg = (x0_2) args[0];
            final String icon = ScriptUtils.getStringOr(arg, "icon", "");
            final String largeIcon = ScriptUtils.getStringOr(arg, "largeIcon", "");
            final int id = ScriptUtils.getIntOr(arg, "id", 0);
            final String title = ScriptUtils.getStringOr(arg, "title", "");
            final String textHtml = ScriptUtils.getStringOr(arg, "textHtml", "");
            final CharSequence text = TextUtils.isEmpty(textHtml) ?
                    ScriptUtils.getStringOr(arg, "text", "") :
                    Html.fromHtml(textHtml.toString());
            final String tickerTextHtml = ScriptUtils.getStringOr(arg, "tickerTextHtml", "");
            final CharSequence tickerText = TextUtils.isEmpty(tickerTextHtml) ?
                    ScriptUtils.getStringOr(arg, "tickerText", "") :
                    Html.fromHtml(tickerTextHtml.toString());
            final String backgroundColor = ScriptUtils.getStringOr(arg, "backgroundColor", null);
            final boolean cancelable = ScriptUtils.getBoolean(arg, "cancelable", true);
            final IXoneObject dataObject = ScriptUtils.getXoneObject(arg, "dataObject");
            final String nodeName = ScriptUtils.getStringOr(arg, "nodeName", "");
            final String sound = ScriptUtils.getStringOr(arg, "sound", "");
            File soundUri = null;
            final String vibratePattern = ScriptUtils.getStringOr(arg, "vibratePattern", "");
            final String extra = ScriptUtils.getStringOrEmpty(arg, "parameters");

            d0_2 buttonsArray = ScriptUtils.getArrayOr(arg, "buttons", null);

            final List<NodeAction> actions = new ArrayList<>();

            if (buttonsArray != null) {
                for (int i = 0, l = buttonsArray.size(); i < l; i++) {
                    x0_2 button = (x0_2) buttonsArray.get(i);
                    // -1 marks a missing id, so a button can't use -1 as its real id.
                    int buttonId = ScriptUtils.getIntOr(button, "id", -1);
                    if (buttonId == -1) throw new IllegalArgumentException("ShowNotification" + "(): Empty button id");

                    String buttonTitle = ScriptUtils.getStringOrEmpty(button, "title");
                    boolean directReply = ScriptUtils.getBoolean(button, "directReply", false);
                    String directReplyLabel = ScriptUtils.getStringOr(button, "directReplyLabel", null);
                    IXoneObject buttonDataObject = ScriptUtils.getXoneObject(button, "dataObject");
                    String buttonNodeName = ScriptUtils.getStringOr(button, "nodeName", "");
                    String buttonExtra = ScriptUtils.getStringOrEmpty(arg, "parameters");

                    actions.add(new NodeAction.NodeActionBuilder()
                            .setNodeArg(buttonId)
                            .setTitle(buttonTitle)
                            .setOwner(buttonDataObject)
                            .setNodeName(buttonNodeName)
                            .setPersistent(directReply)
                            .setSubtitle(directReplyLabel)
                            .setExtra(buttonExtra)
                            .build());
                }
            }

            xoneApp app = getApp();
            // A named sound must resolve to an existing regular file. Otherwise the call throws
            // before any notification is shown.
            if (!TextUtils.isEmpty(sound)) {
                File file = Utils.getFileFromPathFlagged(
                        app.getBasePath(), app.getRootDirectory(),
                        sound, false);

                if (file.exists() && file.isFile()) {
                    soundUri = file;
                } else {
                    throw Throwables.throwFileNotFound("ShowNotification" + "(): File " + file.getAbsolutePath() + " does not exist");
                }
            }

            helper.show(app,
                    icon, largeIcon,
                    title, text,
                    tickerText,
                    cancelable,
                    dataObject, nodeName,
                    id,
                    soundUri, vibratePattern,
                    backgroundColor,
                    extra,
                    actions
            );
        } else {
            final int id = ValueConverter.toInt(args[0]);
            final String title = StringUtils.toStringOrNull(args[1]);
            final String text = StringUtils.toStringOrNull(args[2]);
            // The positional forms always make the notification cancelable and pass empty icon
            // names.
            if (args.length == 3 || args.length == 4) {
                final String builderImage = args.length == 4 ? StringUtils.toStringOrNull(args[3]) : null;
                helper.show(xoneApp.getContext(),
                        "", "",
                        title, text, builderImage,
                        true, null, null, id,
                        null, null, null, null,
                        null
                );
            } else if (args.length == 5 || args.length == 6) {
                String nodeName = null;
                XoneDataObject dataObject;
                String javascript;
                if (args.length == 5) {
                    dataObject = (XoneDataObject) args[3];
                    javascript = StringUtils.toStringOrNull(args[4]);
                } else {
                    nodeName = StringUtils.toStringOrNull(args[3]);
                    dataObject = (XoneDataObject) args[4];
                    javascript = StringUtils.toStringOrNull(args[5]);
                }

                helper.show(xoneApp.getContext(),
                        "", "",
                        title, text,
                        nodeName,
                        true, dataObject, javascript,
                        id,
                        null, null,
                        null, null, null)
                ;
            }
        }
        return 0;
    }

    @ScriptAllowed
    public boolean showNotificationChannelSettings(Object... args) {
        Utils.checkArgsPresent("ShowNotificationChannelSettings", args);
        Utils.checkArgCount("ShowNotificationChannelSettings", args, 1);

        final String channelId = StringUtils.toStringOr(args[0], "");

        // Notification channels exist only from Android 8.0, so older devices get false and no
        // settings screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return false;

        final NotificationManager notificationManager = xoneApp.getNotificationManager();

        final NotificationChannel channel = notificationManager.getNotificationChannel(channelId);

        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        // The screen is started from the application context, which needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel.getId());
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getApp().getPackageName());
        getApp().startActivity(intent);

        return true;
    }

    @ScriptAllowed
    @SuppressLint("InlinedApi")
    public boolean showNotificationSettings() {

        xoneApp app = getApp();
        String packageName = app.getPackageName();
        ApplicationInfo applicationInfo = app.getApplicationInfo();

        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Below API 26 the settings screen is given the package and uid under these extra names
        // instead of EXTRA_APP_PACKAGE.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
        } else {
            intent.putExtra("app_package", packageName);
            intent.putExtra("app_uid", applicationInfo.uid);
        }

        app.startActivity(intent);
        return true;
    }

    @ScriptAllowed
    public boolean showSnackbar(Object... args) {
        xoneApp app = getApp();

        // Returns false and only logs when there is no current activity.
        XoneBaseActivity activity = (EditViewHyper) app.getCurrentActivity();
        if (activity == null) {
            Utils.logLine("XOneAndroidFramework", "ShowSnackbar" + "(): No valid activity instance found, cancelling snackbar");
            return false;
        }

        return activity.showSnackbar(args);
    }

    @ScriptAllowed
    public int showSoftwareKeyboard(Object... args) {
        ActivityHost2 activityHost = (ActivityHost2) xoneApp.getInstance().getCurrentActivity();
        if (activityHost == null)
            return -1;

        return activityHost.showSoftwareKeyboard(args);
    }

    @ScriptAllowed
    public void showTimePicker(Object... args) {
        Utils.checkArgsPresent("ShowTimePicker", args);
        Utils.checkArgCount("ShowTimePicker", args, 1);
        final x0_2 arg = (x0_2) args[0];

        // Same contract as showDatePicker: a target property, a callback, or both must be given.
        final String targetProperty = ScriptUtils.getStringOrEmpty(arg, "targetProperty");
        final Object onTimeSet = ScriptUtils.getRaw(arg, "onTimeSet");
        if (TextUtils.isEmpty(targetProperty) && (onTimeSet == null))
            throw new IllegalArgumentException("ShowTimePicker" + "(): A target property or a callback function must be set");

        final String title = ScriptUtils.getStringOr(arg, "title", "");

        final XoneBaseActivity activity = (XoneBaseActivity) xoneApp.getInstance().getCurrentActivity();
        if (activity == null) throw new NullPointerException("ShowTimePicker" + "(): Cannot find activity");

        final IXoneObject selfObject = getSelfObject();
        TimePickerDialog.OnTimeSetListener listener = (view, hour, minute) -> {
            if (activity.isCancelled()) return;

            try {
                if (onTimeSet != null) {
                    final AppContext appContext = (AppContext) activity.getApplicationContext();
                    Object[] dateArgs = {hour, minute};
                    (new JavascriptTask(appContext, selfObject, false, onTimeSet, dateArgs)
                    ).runSeriallyAsyncTask();
                } else {
                    IXoneObject dataObject = activity.getDataObject();

                    if (dataObject == null) return;

                    // Stored as text "HH:MM", each part padded to width two, not as a date value.
                    String time = Utils.padLeft(String.valueOf(hour), 2) + ":" + Utils.padLeft(String.valueOf(minute), 2);

                    dataObject.put(targetProperty, time);
                    activity.refresh(targetProperty);
                }
            } catch (Exception e) {
                activity.logError(e);
            }
        };

        Calendar cal = Calendar.getInstance();
        int hour = ScriptUtils.getIntOr(arg, "initialHour", cal.get(Calendar.HOUR_OF_DAY));
        int minute = ScriptUtils.getIntOr(arg, "initialMinute", cal.get(Calendar.MINUTE));
        // 24-hour mode is the default unless the script sets is24HoursMode to false.
        boolean is24mode = ScriptUtils.getBoolean(arg, "is24HoursMode", true);

        final String theme = ScriptUtils.getStringOr(arg, "theme", "");

        activity.runOnUiThread(() -> {
            if (activity.isCancelled()) return;

            try {
                int nThemeId = 0;
                if (!TextUtils.isEmpty(theme))
                    nThemeId = ThemeUtils.getDialogThemeId(theme);

                TimePickerDialog dialog = new TimePickerDialog(activity, nThemeId, listener, hour, minute, is24mode);
                dialog.setTitle(title);

                dialog.show();
            } catch (Exception e) {
                activity.logError(e);
            }
        });
    }

    @ScriptAllowed
    public Object showToast(Object... args) {
        Utils.checkArgsPresent("ShowToast", args);
        Utils.checkArgCount("ShowToast", args, 1);

        // Falls back to the application context when no activity is current. The wear overlay
        // below then can't be used.
        ContextWrapper context = getApp().getCurrentActivity();
        if (context == null)
            context = getApp();

        Object argument = args[0];

        if (argument instanceof IXoneObject) {
            IXoneObject dataObject = (IXoneObject) argument;

            Utils.showViewToast(context, getNewEditFramePage(dataObject));
            return null;
        }

        if (argument instanceof IXoneCollection) {
            IXoneCollection col = (IXoneCollection) argument;
            // A collection is shown through a newly created object of that collection.
            IXoneObject dataObject = col.CreateObject();

            Utils.showViewToast(context, getNewEditFramePage(dataObject));
            return null;
        }

        if (argument instanceof x0_2) {
            final x0_2 arg = (x0_2) argument;

            final String color = ScriptUtils.getStringOr(arg, "color", "");
            final String duration = ScriptUtils.getStringOr(arg, "duration", "long");
            final String text = ScriptUtils.getStringOr(arg, "text", "");
            final String textColor = ScriptUtils.getStringOr(arg, "textColor", "");
            final String textFont = ScriptUtils.getStringOr(arg, "textFont", "");
            final int textSize = ScriptUtils.getIntOr(arg, "textSize", 0);
            final boolean rounded = ScriptUtils.getBoolean(arg, "rounded", false);
            final String wearAnimation = ScriptUtils.getStringOr(arg, "wearAnimation", null);

            // Colours that can't be parsed fall back to 0.
            int bgColor = StringUtils.parseColorOr(color, 0);
            int fgColor = StringUtils.parseColorOr(textColor, 0);

            // Plain toasts take Toast.LENGTH_* flags, while the overlay path takes milliseconds:
            // 2000 for long and 1000 for short. Any other duration string throws.
            int duracion;
            switch (duration) {
                case "long":
                    duracion = TextUtils.isEmpty(wearAnimation) ?
                            Toast.LENGTH_LONG : 2000;
                    break;

                case "short":
                    duracion = TextUtils.isEmpty(wearAnimation) ?
                            Toast.LENGTH_SHORT : 1000;
                    break;

                default:
                    throw new IllegalArgumentException("ShowToast" + "(): Unknown duration argument: " + duration);
            }

            File fontFile = null;
            // The font is looked up under "fonts/" in the root directory. A missing file is
            // ignored and the default font is used.
            if (!TextUtils.isEmpty(textFont)) {
                File f = new File(getApp().getRootDirectory(), "fonts/" + textFont);
                if (f.exists() && f.isFile())
                    fontFile = f;
            }

            if (TextUtils.isEmpty(wearAnimation) || !(context instanceof Activity))
                Utils.showStyledToast(context, bgColor, text, fgColor, fontFile, textSize, duracion, rounded);
            else
                showConfirmationOverlay((Activity) context, text, duracion, wearAnimation);

            return null;
        } else {
            // Any other argument is shown as text in a long toast.
            String sMessage = StringUtils.toStringOrNull(argument);
            Utils.showToastWith(context, sMessage, Toast.LENGTH_LONG);
            return null;
        }
    }

    @ScriptAllowed
    public int showWaitDialog(Object... args) {
        XoneBaseActivity activity = (XoneBaseActivity) xoneApp.getInstance().getCurrentActivity();
        if (activity == null)
            return -1;

        activity.showWaitDialog(args);
        return 0;
    }

    @ScriptAllowed
    public Object signDataObject(Object... args) {
        Utils.checkArgsPresent("SignDataObject", args);
        Utils.checkArgCount("SignDataObject", args, 2);

        String sPin = StringUtils.toStringOrNull(args[0]);
        int nGetOrSend = ValueConverter.toInt(args[1]);

        // -1 is returned when no signer instance can be created.
        Object oSigner = Reflect.newInstance("com.pelvera.sign.signer");
        if (oSigner == null)
            return -1;

        try {
            bIsExecuting = true;
            // Resets the answer so the loop below waits for a new button press, not a stale one.
            nResponseButton = -1;

            getApp().showPinDialog(10, "PIN", "Escriba el PIN", "##DEFAULT##", null, 1);
            // The calling thread blocks here, checking every 100 ms, until a button code arrives
            // through the setters or bIsExecuting is cleared.
            while (nResponseButton < 0) {
                if (!bIsExecuting)
                    break;

                Thread.sleep(100);
            }

            bIsExecuting = false;
            if (nResponseButton != 1) // Confirm
                return -1;
        } catch (Exception e) {
            bIsExecuting = false;
            return -1;
        }

        // The text typed into the PIN dialog and the app's template.xml are handed to the signer
        // along with the script's own PIN and mode arguments.
        Object oResult = Reflect.invokeDeclaredMethod(
                oSigner,
                "SignDataObject",
                new Object[]{
                        getApp().getMainEntry(),
                        null,
                        sResponseText.toString(),
                        FileUtils.resolvePath(getAppData().getAppPath(), "template.xml"),
                        sPin,
                        nGetOrSend
                }
        );
        return oResult;
    }

}
