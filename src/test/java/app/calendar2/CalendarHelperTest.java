package app.calendar2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;

import app.data.ParamSet;
import app.task2.DemoApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xone.runtime.core.XoneApplication;

/**
 * The device calendar as the script call ui.addCalendarItem reaches it: CalendarHelper.addEvent
 * with the application and an event bundle.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarHelperTest {

    /** The device calendar provider: calendars and events in an in-memory database. */
    public static class FakeCalendarProvider extends ContentProvider {
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT, calendar_displayName TEXT, ownerAccount TEXT, isPrimary TEXT)");
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, dtstart INTEGER, dtend INTEGER, title TEXT, description TEXT, eventLocation TEXT, eventTimezone TEXT, allDay INTEGER)");
            return true;
        }

        static String table(Uri uri) {
            return uri.getPathSegments().get(0);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query(table(uri), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update(table(uri), values, selection, args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(table(uri), selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    Application app;
    Bundle event;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FakeCalendarProvider.class, CalendarContract.AUTHORITY);
        FakeCalendarProvider.db.execSQL("INSERT INTO calendars VALUES (3, 'a@x', 'Holidays', 'h@x', '0')");
        FakeCalendarProvider.db.execSQL("INSERT INTO calendars VALUES (7, 'me@x', 'Me', 'me@x', '1')");
        FakeCalendarProvider.db.execSQL("INSERT INTO calendars VALUES (9, 'b@x', 'Work', 'w@x', '0')");
        event = new Bundle();
        event.putString(CalendarContract.Events.TITLE, "Visit");
        event.putString(CalendarContract.Events.DESCRIPTION, "Client");
        event.putLong(CalendarContract.Events.DTSTART, 1_700_000_000_000L);
        event.putLong(CalendarContract.Events.DTEND, 1_700_003_600_000L);
    }

    // Job: a script's ui.addCalendarItem writes the event, with its place, to the primary calendar.
    @Test
    public void addEventWritesToThePrimaryCalendar() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        XoneApplication demo = (XoneApplication) DemoApp.load();

        Object id = demo.runScript("js", "javascript", "ui.addCalendarItem({title: 'Visit', description: 'Client', location: 'Plaza Mayor 1', "
                + "startDate: new Date(1700000000000), endDate: new Date(1700003600000)});", new ParamSet(demo.GetCollection("Items")));

        try (Cursor c = FakeCalendarProvider.db.rawQuery("SELECT calendar_id, title, description, dtstart, dtend, allDay, eventLocation FROM events WHERE _id = ?", new String[]{String.valueOf(((Number) id).longValue())})) {
            c.moveToFirst();
            assertEquals(7, c.getLong(0));
            assertEquals("Visit", c.getString(1));
            assertEquals("Client", c.getString(2));
            assertEquals(1_700_000_000_000L, c.getLong(3));
            assertEquals(1_700_003_600_000L, c.getLong(4));
            assertEquals(0, c.getInt(5));
            assertEquals("Plaza Mayor 1", c.getString(6));
        }
    }

    @Test
    public void withoutAPrimaryCalendarTheLastListedOneIsUsed() {
        FakeCalendarProvider.db.execSQL("UPDATE calendars SET isPrimary = '0'");
        assertEquals(9, CalendarHelper.findPrimaryCalendarId(app));
        FakeCalendarProvider.db.execSQL("DELETE FROM calendars");
        assertEquals(1, CalendarHelper.findPrimaryCalendarId(app));
    }

    @Test
    public void aCalendarWithoutThePrimaryFlagIsPassedOver() {
        FakeCalendarProvider.db.execSQL("UPDATE calendars SET isPrimary = NULL WHERE _id = 3");
        assertEquals(7, CalendarHelper.findPrimaryCalendarId(app));
    }

    @Test
    public void withoutWritePermissionTheEventEditorOpens() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CALENDAR);

        assertEquals(1L, CalendarHelper.addEvent(app, event));

        Intent editor = shadowOf(app).getNextStartedActivity();
        assertNotNull(editor);
        assertEquals(Intent.ACTION_EDIT, editor.getAction());
        assertEquals("vnd.android.cursor.item/event", editor.getType());
        assertEquals("Visit", editor.getStringExtra("title"));
        assertEquals(1_700_003_600_000L, editor.getLongExtra("endTime", 0));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, editor.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        try (Cursor c = FakeCalendarProvider.db.rawQuery("SELECT COUNT(*) FROM events", null)) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
        }
    }
}
