package app.calendar2;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.text.TextUtils;

import java.util.TimeZone;

public abstract class CalendarHelper {

    // Calendar provider content URIs
    public static final Uri CALENDARS_URI = Uri.parse("content://calendar/calendars");
    public static final Uri EVENTS_URI = Uri.parse("content://calendar/events");


    /**
     * Without both calendar permissions the event cannot be written directly, so the editor is
     * opened for the user to save it.
     */
    public static long addEvent(Context context, Bundle eventBundle) {
        if (hasCalendarPermissions(context)) {
            return insertEventViaProvider(context, eventBundle);
        }

        return addEventViaIntent(context, eventBundle);
    }

    /**
     * Inserts a new calendar event in the primary calendar through the calendar content provider.
     * Requires the runtime calendar permissions.
     *
     * @param context     Application context
     * @param eventBundle event details
     * @return ID of the newly added calendar event
     */
    public static long insertEventViaProvider(Context context, Bundle eventBundle) {

        // Missing Bundle keys give 0 for the start and end times and null for title, description
        // and location.
        Context appContext = context.getApplicationContext();
        ContentValues eventValues;
        long primaryCalendarId;
        Uri eventInsertResult;
        String lastPathId;

        primaryCalendarId = findPrimaryCalendarId(appContext);

        eventValues = new ContentValues();
        eventValues.put(CalendarContract.Events.CALENDAR_ID, primaryCalendarId);
        eventValues.put(CalendarContract.Events.DTSTART, eventBundle.getLong(CalendarContract.Events.DTSTART));
        eventValues.put(CalendarContract.Events.DTEND, eventBundle.getLong(CalendarContract.Events.DTEND));

        eventValues.put(CalendarContract.Events.TITLE, eventBundle.getString(CalendarContract.Events.TITLE));
        eventValues.put(CalendarContract.Events.DESCRIPTION, eventBundle.getString(CalendarContract.Events.DESCRIPTION));
        eventValues.put(CalendarContract.Events.EVENT_LOCATION, eventBundle.getString(CalendarContract.Events.EVENT_LOCATION));
        // The device's current zone is used; start and end are stored as given.
        eventValues.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        eventValues.put(CalendarContract.Events.ALL_DAY, false);

        eventInsertResult = appContext.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, eventValues);

        if (null == eventInsertResult) {
            throw new NullPointerException("Cannot obtain newly added calendar item URI");
        }

        // The provider URI ends with the new row ID, e.g. ".../events/42" gives 42; a non-numeric
        // segment makes parseLong throw.
        lastPathId = eventInsertResult.getLastPathSegment();

        if (TextUtils.isEmpty(lastPathId)) {
            throw new NullPointerException("Cannot obtain newly added calendar item ID");
        }

        return Long.parseLong(lastPathId);
    }

    /**
     * Returns the ID of the user's primary calendar, or of the last listed calendar if none is
     * marked as primary.
     *
     * @param context Application context
     * @return ID of the user's primary calendar, 1 if there are no calendars
     */
    public static long findPrimaryCalendarId(Context context) {

        Context appContext = context.getApplicationContext();
        ContentResolver resolver = appContext.getContentResolver();
        Cursor calendar = resolver.query(
                Calendars.CONTENT_URI,
                new String[]{Calendars._ID, Calendars.ACCOUNT_NAME, Calendars.CALENDAR_DISPLAY_NAME, Calendars.OWNER_ACCOUNT, Calendars.IS_PRIMARY},
                null,
                null,
                null
        );

        if (null == calendar)
            throw new NullPointerException("Cannot obtain calendar ID");

        //noinspection TryFinallyCanBeTryWithResources
        try {

            // Stays 1 only when the query returns no rows.
            long id = 1L;

            if (calendar.moveToFirst()) {
                // Scans in provider order and stops at the first row flagged primary; otherwise
                // the last row's ID is kept.
                do {
                    id = calendar.getLong(0);

                    // Column 4 is IS_PRIMARY in the projection above, so reordering that array
                    // breaks this index.
                    if ("1".equals(calendar.getString(4))) {
                        return id;
                    }
                } while (calendar.moveToNext());
            }

            return id;

        } finally {
            // Closed on every path, including the early return from inside the loop.
            calendar.close();
        }

    }

    /**
     * Opens the calendar app's event editor prefilled with the event details.
     *
     * @param context Application context
     * @param eventBundle Event details
     * @return always 1
     */
    public static long addEventViaIntent(Context context, Bundle eventBundle) {

        Intent cal_obj;

        cal_obj = new Intent(Intent.ACTION_EDIT);
        cal_obj.setType("vnd.android.cursor.item/event");
        cal_obj.putExtra("beginTime", eventBundle.getLong(CalendarContract.Events.DTSTART));
        cal_obj.putExtra("allDay", false);
        cal_obj.putExtra("endTime", eventBundle.getLong(CalendarContract.Events.DTEND));

        cal_obj.putExtra("title", eventBundle.getString(CalendarContract.Events.TITLE));
        cal_obj.putExtra("description", eventBundle.getString(CalendarContract.Events.DESCRIPTION));

        // For any other Context type no activity is started, yet 1 is still returned.
        if (context instanceof Activity) { // Context is typically a usable activity

            Activity activity = (Activity) context;
            activity.startActivity(cal_obj);

        } else if (context instanceof Application) { // Context is the application context

            // Starting an activity from a non-Activity context needs a new task.
            cal_obj.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(cal_obj);
        }

        return 1L;
    }

    /**
     * Check if the current app has the required calendar permissions.
     *
     * @param context Application context
     * @return true if both the required read and write calendar permissions are granted, false otherwise.
     */
    public static boolean hasCalendarPermissions(Context context) {

        Context appContext = context.getApplicationContext();
        boolean readSuccessful;
        boolean writeSuccessful;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true; // runtime permissions only exist from Marshmallow on

        // Write is only checked when read is granted; both must be granted.
        readSuccessful = hasPermission(appContext, Manifest.permission.READ_CALENDAR);
        if (!readSuccessful) {
            return false;
        }
        writeSuccessful = hasPermission(appContext, Manifest.permission.WRITE_CALENDAR);

        return writeSuccessful;
    }

    /**
     * Shortcut to determine whether a single permission is currently granted
     *
     * @param context    Application context
     * @param permission permission string to check
     * @return true if permission is granted, false otherwise
     */
    public static boolean hasPermission(Context context, String permission) {

        int checkResult;

        // checkSelfPermission exists only from API 23, so callers must first rule out older
        // versions as hasCalendarPermissions does.
        checkResult = context.checkSelfPermission(permission);

        return (checkResult == PackageManager.PERMISSION_GRANTED);
    }
}
