package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.view.View;

import app.standin.MapServicesServer;
import app.task2.NormalLoadAppTask;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.calendarcontent.views.XoneContentCalendar;
import com.pelvera.android.openstreetmap.views.XOneOpenStreetMapView;
import com.pelvera.android.script.runtimeobjects.FutureScriptWrapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Controls the edit form builds for contents properties: the osmdroid map (viewmode
 * "openstreetmap": markers from the contents rows, a WMS layer whose tiles come from the map
 * services stand-in on 127.0.0.1) and the calendar (viewmode "calendarview").
 */
@RunWith(RobolectricTestRunner.class)
public class MapAndCalendarControlsTest {

    static final String MAPPINGS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<mappings>\n"
            + "  <app name=\"maptest\" version=\"1.0\" default-language=\"vbscript\" entry-point=\"Places\"/>\n"
            + "  <collprops>\n"
            + "    <coll name=\"Places\" sql=\"SELECT * FROM gen_places\" objname=\"places\" idfieldname=\"ID\">\n"
            + "      <group id=\"1\" name=\"General\"/>\n"
            + "      <prop name=\"NAME\" type=\"T\" title=\"Name\" group=\"1\" visible=\"1\"/>\n"
            + "      <prop name=\"MAP\" type=\"Z\" contents=\"Pois\" viewmode=\"openstreetmap\" group=\"1\" visible=\"1\""
            + " width=\"300dp\" height=\"300dp\" show-async=\"false\" show-user-location=\"false\" show-minimap=\"false\" show-pois=\"false\"/>\n"
            + "      <prop name=\"AGENDA\" type=\"Z\" contents=\"Events\" viewmode=\"calendarview\" group=\"1\" visible=\"1\"/>\n"
            + "      <contents name=\"Pois\" src=\"Pois\"/>\n"
            + "      <contents name=\"Events\" src=\"Events\"/>\n"
            + "    </coll>\n"
            + "    <coll name=\"Events\" sql=\"SELECT * FROM gen_events\" objname=\"events\" idfieldname=\"ID\">\n"
            + "      <prop name=\"TITLE\" type=\"T\"/>\n"
            + "      <prop name=\"DFROM\" type=\"D\" datefrom=\"true\"/>\n"
            + "      <prop name=\"DTO\" type=\"D\" dateto=\"true\"/>\n"
            + "    </coll>\n"
            + "    <coll name=\"Pois\" sql=\"SELECT * FROM gen_pois\" objname=\"pois\" idfieldname=\"ID\" loadall=\"true\">\n"
            + "      <prop name=\"TITLE\" type=\"T\" mapview-description=\"true\"/>\n"
            + "      <prop name=\"LAT\" type=\"N2\" mapview-latitude=\"true\"/>\n"
            + "      <prop name=\"LON\" type=\"N2\" mapview-longitude=\"true\"/>\n"
            + "    </coll>\n"
            + "  </collprops>\n"
            + "</mappings>\n";

    MapServicesServer server;
    ActivityController<EditViewHyper> controller;

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
        if (server != null) server.close();
    }

    /** Writes the app, loads it and opens the edit form of its one place. */
    View openForm() throws Exception {
        return openForm(MAPPINGS);
    }

    View openForm(String mappings, String... statements) throws Exception {
        final xoneApp app = xoneApp.getInstance();
        final File dir = new File(app.getFilesDir().getParent(), "app_maptest");
        new File(dir, "bd").mkdirs();
        Files.write(new File(dir, "license.ini").toPath(), "License=\nConnString=bd/gestion.db\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "mappings.xml").toPath(), mappings.getBytes(StandardCharsets.UTF_8));
        try (SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(new File(dir, "bd/gestion.db"), null)) {
            sql.execSQL("CREATE TABLE gen_places (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, NAME TEXT)");
            sql.execSQL("CREATE TABLE gen_pois (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, TITLE TEXT, LAT REAL, LON REAL)");
            sql.execSQL("INSERT INTO gen_places (ROWID, NAME) VALUES ('P1', 'Madrid')");
            sql.execSQL("CREATE TABLE gen_events (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, TITLE TEXT, DFROM TEXT, DTO TEXT)");
            final Object[][] pois = {{"Sol", 40.4168, -3.7038}, {"Retiro", 40.4153, -3.6844}};
            for (Object[] poi : pois) {
                final ContentValues row = new ContentValues();
                row.put("TITLE", (String) poi[0]);
                row.put("LAT", (Double) poi[1]);
                row.put("LON", (Double) poi[2]);
                sql.insert("gen_pois", null, row);
            }
            for (String statement : statements)
                sql.execSQL(statement);
        }
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        app.createAppData("maptest");
        final NormalLoadAppTask task = new NormalLoadAppTask();
        final Throwable err = task.call();
        if (err != null) throw new AssertionError("the app did not load", err);
        task.onLoadComplete(null);

        final Intent intent = XoneBaseActivity.createActivityIntent(UiTestApp.collection("Places"));
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("collname", "Places");
        intent.putExtra("ID", "1");
        intent.putExtra("locked", Boolean.FALSE);
        controller = Robolectric.buildActivity(EditViewHyper.class, intent).setup();
        final View root = controller.get().getWindow().getDecorView();
        UiTestApp.waitFor("the form", () -> Views.control(root, "NAME") != null, () -> Views.dialogTexts() + Views.describe(root));

        return root;
    }

    @Test
    public void mapShowsTheContentsAsMarkersAndLoadsWmsTilesFromTheServer() throws Exception {
        server = new MapServicesServer();
        final View root = openForm();
        UiTestApp.waitFor("the map control", () -> Views.control(root, "MAP") != null, () -> Views.dialogTexts() + Views.describe(root));
        final XOneOpenStreetMapView map = (XOneOpenStreetMapView) Views.control(root, "MAP");
        assertTrue(map.isCreated());
        UiTestApp.waitFor("the markers", () -> markers(map) == 2, () -> Views.dialogTexts() + " markers=" + markers(map));

        final org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
        try {
            final NativeObject options = (NativeObject) cx.newObject(cx.initStandardObjects());
            options.put("urlDomain", options, server.url() + "/wms");
            options.put("name", options, "roads");
            options.put("layers", options, "roads");
            options.put("width", options, 256);
            options.put("height", options, 256);
            map.addWmsTileOverlay(options);
        } finally {
            org.mozilla.javascript.Context.exit();
        }
        assertTrue(map.getOpenStreetMap().getOverlays().contains(map.wmsOverlay));
        final long tile = MapTileIndex.getTileIndex(3, 3, 2);
        UiTestApp.waitFor("the WMS tile", () -> map.wmsTileProvider.getMapTile(tile) != null, () -> "requests=" + server.requests.size());
        assertEquals("/wms", server.last().path);
        assertTrue(server.last().query, server.last().query.contains("request=GetMap&layers=roads&bbox="));
    }

    /**
     * A script's DownloadTiles on a map kept at zoom 12 counts the uncached tiles along its route: from the
     * middle of tile column 2005 to that of column 2009 in row 1544, each crossed tile with its
     * right and lower neighbours, so columns 2005 to 2010 in rows 1544 and 1545.
     */
    @Test
    public void downloadTilesCountsTheTilesAlongTheRoute() throws Exception {
        final View root = openForm(MAPPINGS.replace("show-pois=\"false\"", "show-pois=\"false\" min-zoom=\"12\" max-zoom=\"12\""));
        UiTestApp.waitFor("the map control", () -> Views.control(root, "MAP") != null, () -> Views.dialogTexts() + Views.describe(root));
        final XOneOpenStreetMapView map = (XOneOpenStreetMapView) Views.control(root, "MAP");
        UiTestApp.waitFor("the map", map::isCreated, Views::dialogTexts);

        final FutureScriptWrapper<Integer> count;
        final org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
        try {
            final Scriptable scope = cx.initStandardObjects();
            final NativeObject options = (NativeObject) cx.newObject(scope);
            final Scriptable from = cx.newObject(scope), to = cx.newObject(scope);
            from.put("latitude", from, 40.42);
            from.put("longitude", from, -3.735);
            to.put("latitude", to, 40.43);
            to.put("longitude", to, -3.384);
            options.put("coordinates", options, cx.newArray(scope, new Object[] {from, to}));
            count = map.downloadTiles(options);
        } finally {
            org.mozilla.javascript.Context.exit();
        }
        UiTestApp.waitFor("the count", count::isDone);
        assertEquals(12, ((Number) count.getResult()).intValue());
    }

    static int markers(XOneOpenStreetMapView map) {
        if (map.getOpenStreetMap() == null) return -1;
        return (int) map.getOpenStreetMap().getOverlays().stream().filter(o -> o instanceof Marker).count();
    }

    @Test
    public void calendarControlShowsTheEventsCollection() throws Exception {
        final View root = openForm();
        UiTestApp.waitFor("the calendar control", () -> Views.control(root, "AGENDA") != null, () -> Views.dialogTexts() + Views.describe(root));
        final XoneContentCalendar calendar = (XoneContentCalendar) Views.control(root, "AGENDA");
        UiTestApp.waitFor("the calendar", calendar::isCreated, Views::dialogTexts);
        assertTrue(Views.all(calendar, androidx.viewpager.widget.ViewPager.class).size() + Views.all(calendar, android.widget.GridView.class).size() > 0);
    }

    /** An event from the 10th to the 11th of this month shows on both days. */
    @Test
    public void calendarShowsAnEventOnEachDayOfItsRange() throws Exception {
        final java.util.Calendar now = java.util.Calendar.getInstance();
        final String month = String.format("%04d-%02d-", now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH) + 1);
        final View root = openForm(MAPPINGS, "INSERT INTO gen_events (ROWID, TITLE, DFROM, DTO) VALUES ('E1', 'Trip', '"
                + month + "10 09:00:00', '" + month + "11 18:00:00')");
        UiTestApp.waitFor("the calendar control", () -> Views.control(root, "AGENDA") != null, () -> Views.dialogTexts() + Views.describe(root));
        final XoneContentCalendar calendar = (XoneContentCalendar) Views.control(root, "AGENDA");
        final java.util.function.IntPredicate shown = day -> Views.all(calendar, calendar.view.CalendarCellView.class).stream()
                .anyMatch(cell -> cell.date != null && cell.date.get(java.util.Calendar.MONTH) == now.get(java.util.Calendar.MONTH)
                        && cell.date.get(java.util.Calendar.DAY_OF_MONTH) == day && cell.events != null && !cell.events.isEmpty());
        UiTestApp.waitFor("the event on the 10th", () -> shown.test(10), Views::dialogTexts);
        UiTestApp.waitFor("the event on the 11th, its last day", () -> shown.test(11), Views::dialogTexts);
    }

    /** The toolbar's next button turns the page, and its today button goes back to today's page. */
    @Test
    public void calendarToolbarTurnsToTheNextPageAndBackToToday() throws Exception {
        final View root = openForm(MAPPINGS.replace("objname=\"events\"", "objname=\"events\" show-toolbar=\"true\""));
        UiTestApp.waitFor("the calendar control", () -> Views.control(root, "AGENDA") != null, () -> Views.dialogTexts() + Views.describe(root));
        final XoneContentCalendar calendar = (XoneContentCalendar) Views.control(root, "AGENDA");
        UiTestApp.waitFor("the calendar", calendar::isCreated, Views::dialogTexts);
        final androidx.viewpager.widget.ViewPager pager = Views.all(calendar, androidx.viewpager.widget.ViewPager.class).get(0);
        final int page = pager.getCurrentItem();
        calendar.findViewById(res.CalendarIds.btn_calendar_next).performClick();
        assertEquals(page + 1, pager.getCurrentItem());
        calendar.findViewById(res.CalendarIds.btn_calendar_today).performClick();
        assertEquals(page, Views.all(calendar, androidx.viewpager.widget.ViewPager.class).get(0).getCurrentItem());
        // The new pages load on AsyncTask's serial executor, which later tests share.
        final java.util.concurrent.atomic.AtomicBoolean loaded = new java.util.concurrent.atomic.AtomicBoolean();
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> loaded.set(true));
        UiTestApp.waitFor("the pages' loads", loaded::get);
    }
}
