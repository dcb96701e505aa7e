package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelvera.android.calendarview.EventView;
import com.pelvera.android.framework.StartApp;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.views.XOneContentExpandable;
import com.pelvera.android.framework.xoneApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ui.HotspotView;
import calendar.view.CalendarCellView;

/**
 * An app of its own (shop), started from the launcher: its entry form holds the calendar
 * contents of the visits, the picture map of the floor and the expandable contents of the areas;
 * its buttons open the list of the products, with its sort picker (ui.openMenu from JavaScript), and the calendar of
 * the visits (ui.OpenMenu from VBScript).
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionListsTest {

    static final String MAPPINGS = "<mappings>\n"
            + "  <app name=\"shop\" version=\"1.0\" entry-point=\"Shop\" script-optimization-level=\"-1\"/>\n"
            + "  <collprops>\n"
            + "    <coll name=\"Empresas\" sql=\"SELECT * FROM gen_empresas\" objname=\"empresas\" idfieldname=\"ID\"/>\n"
            + "    <coll name=\"Shop\" sql=\"SELECT * FROM gen_shop\" objname=\"shop\" idfieldname=\"ID\">\n"
            + "      <group id=\"1\" name=\"Home\"/>\n"
            + "      <group id=\"2\" name=\"Floor\"/>\n"
            + "      <group id=\"3\" name=\"Areas\"/>\n"
            + "      <prop name=\"PRODUCTS\" type=\"B\" title=\"Products\" group=\"1\" visible=\"1\" method=\"ExecuteNode(products)\"/>\n"
            + "      <prop name=\"VISITS\" type=\"B\" title=\"Visits\" group=\"1\" visible=\"1\" method=\"ExecuteNode(visits)\"/>\n"
            + "      <prop name=\"AGENDA\" type=\"Z\" contents=\"Visits\" viewmode=\"calendarview\" group=\"1\" visible=\"1\" height=\"300dp\"/>\n"
            + "      <prop name=\"FLOOR\" type=\"Z\" contents=\"Spots\" viewmode=\"picturemap\" imgbk=\"./icons/floor.png\" group=\"2\" visible=\"1\" width=\"200dp\" height=\"150dp\"/>\n"
            + "      <prop name=\"AREAS\" type=\"Z\" contents=\"Areas\" viewmode=\"expandview\" group=\"3\" visible=\"1\" height=\"600dp\"/>\n"
            + "      <contents name=\"Visits\" src=\"Visits\"/>\n"
            + "      <contents name=\"Spots\" src=\"Areas\"/>\n"
            + "      <contents name=\"Areas\" src=\"Areas\"/>\n"
            + "      <products><action name=\"runscript\"><script language=\"javascript\">ui.openMenu(\"Products\", 255, 0);</script></action></products>\n"
            + "      <visits><action name=\"runscript\"><script language=\"VBScript\">\nui.OpenMenu \"Visits\", 255, 0\n</script></action></visits>\n"
            + "    </coll>\n"
            + "    <coll name=\"Products\" sql=\"SELECT * FROM gen_products\" objname=\"products\" idfieldname=\"ID\" sort=\"ID\">\n"
            + "      <prop name=\"NAME\" type=\"T\" title=\"Name\" visible=\"7\"/>\n"
            + "      <prop name=\"PRICE\" type=\"N2\" title=\"Price\" visible=\"7\" auto-sort=\"true\"/>\n"
            + "    </coll>\n"
            + "    <coll name=\"Visits\" sql=\"SELECT * FROM gen_visits\" objname=\"visits\" idfieldname=\"ID\" viewmode=\"calendar\">\n"
            + "      <prop name=\"TITLE\" type=\"T\" title=\"Visit\" visible=\"7\"/>\n"
            + "      <prop name=\"DFROM\" type=\"D\" title=\"From\" datefrom=\"true\" visible=\"7\"/>\n"
            + "      <prop name=\"DTO\" type=\"D\" title=\"To\" dateto=\"true\" visible=\"7\"/>\n"
            + "    </coll>\n"
            + "    <coll name=\"Areas\" sql=\"SELECT * FROM gen_areas\" objname=\"areas\" idfieldname=\"ID\">\n"
            + "      <prop name=\"NAME\" type=\"T\" title=\"Area\" visible=\"7\"/>\n"
            + "      <contents name=\"Stands\" src=\"Products\" filter=\"AREAID=##ID##\"/>\n"
            + "    </coll>\n"
            + "  </collprops>\n"
            + "</mappings>\n";

    static final Set<Integer> VISIT_DAYS = new TreeSet<>(Arrays.asList(3, 12, 21));

    static mainEntry launcher;

    /** Writes the app shop (mappings, database, icons/floor.png) where the launcher finds it, starts the launcher and opens the entry form. */
    static EditViewHyper openShop() throws Exception {
        final File dir = new File(xoneApp.getInstance().getFilesDir().getParent(), "app_shop");
        new File(dir, "bd").mkdirs();
        new File(dir, "icons").mkdirs();
        Files.write(new File(dir, "license.ini").toPath(), "License=\nConnString=bd/gestion.db\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "app.ini").toPath(), "EncryptApp=false\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "mappings.xml").toPath(), MAPPINGS.getBytes(StandardCharsets.UTF_8));
        // An 8x6 PNG
        Files.write(new File(dir, "icons/floor.png").toPath(), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAGCAIAAABxZ0isAAAAEUlEQVR4nGNQaDiAFTEMpAQAObNCAdPwE6cAAAAASUVORK5CYII="));
        final Calendar now = Calendar.getInstance();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "bd/gestion.db"), null)) {
            db.execSQL("CREATE TABLE gen_shop (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT)");
            db.execSQL("CREATE TABLE gen_products (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, NAME TEXT, PRICE REAL, AREAID INTEGER)");
            // Prices 7.5, 4.5, 1.5, 8.5, 5.5, 2.5, 9.5, 6.5, 3.5, 0.5
            for (int i = 1; i <= 10; i++)
                db.execSQL("INSERT INTO gen_products (ROWID, NAME, PRICE, AREAID) VALUES (?, ?, ?, ?)", new Object[]{"P" + i, "Product " + i, (i * 7) % 10 + 0.5, i % 3 + 1});
            db.execSQL("CREATE TABLE gen_visits (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, TITLE TEXT, DFROM TEXT, DTO TEXT)");
            for (int day : VISIT_DAYS) {
                final String date = String.format("%04d-%02d-%02d 10:00:00", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, day);
                db.execSQL("INSERT INTO gen_visits (ROWID, TITLE, DFROM, DTO) VALUES (?, ?, ?, ?)", new Object[]{"V" + day, "Visit " + day, date, date});
            }
            db.execSQL("CREATE TABLE gen_areas (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, NAME TEXT)");
            for (String area : new String[]{"North", "South", "East"})
                db.execSQL("INSERT INTO gen_areas (ROWID, NAME) VALUES (?, ?)", new Object[]{area, area});
        }
        launcher = StartApp.startLauncher(new Intent(Intent.ACTION_MAIN).putExtra("appname", "shop"));
        final EditViewHyper form = (EditViewHyper) open(StartApp.nextScreen(launcher, 30000));
        UiTestApp.waitFor("the form", () -> Views.created(form.getWindow().getDecorView(), "PRODUCTS", "VISITS", "AGENDA"), Views::dialogTexts);
        return form;
    }

    static Activity open(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Presses the form's button, whose script opens a collection through the launcher, and opens the screen it starts. */
    static Activity press(EditViewHyper form, String button) throws Exception {
        Views.control(form.getWindow().getDecorView(), button).performClick();
        return open(StartApp.nextScreen(launcher, 20000));
    }

    /** Draws the view as the screen does. */
    static View draw(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
        return view;
    }

    /** The current month's days on which these drawn cells show a visit. */
    static Set<Integer> daysWithVisits(List<? extends View> cells) {
        final int month = Calendar.getInstance().get(Calendar.MONTH);
        final Set<Integer> days = new TreeSet<>();
        for (View cell : cells) {
            final Calendar date = cell instanceof CalendarCellView ? ((CalendarCellView) cell).getDate() : ((EventView) cell).date;
            final boolean drawn = cell instanceof CalendarCellView ? !((CalendarCellView) cell).drawnBounds.isEmpty()
                    : ((EventView) cell).cellRects != null && !((EventView) cell).cellRects.isEmpty();
            if (drawn && date.get(Calendar.MONTH) == month)
                days.add(date.get(Calendar.DAY_OF_MONTH));
        }
        return days;
    }

    @Test
    public void sortPickerOrdersTheListByPriceDescending() throws Exception {
        final MainListCollectionActivity list = (MainListCollectionActivity) press(openShop(), "PRODUCTS");
        UiTestApp.waitFor("the products", () -> shownProducts(list.listView).size() > 3, Views::dialogTexts);
        assertEquals("Product 1", shownProducts(list.listView).get(0));

        list.toolbarLayout.findViewById(ViewIds.sortButton).performClick();
        final View sortList = list.toolbarLayout.findViewById(ViewIds.sortList);
        UiTestApp.waitFor("the sort options", () -> sortRow(sortList, "Price") != null, () -> Views.describe(sortList));
        sortRow(sortList, "Price").findViewById(ViewIds.sortDescending).performClick();

        UiTestApp.waitFor("the rows by price, highest first", () -> shownProducts(list.listView).size() > 3
                && shownProducts(list.listView).subList(0, 4).equals(Arrays.asList("Product 7", "Product 4", "Product 1", "Product 8")),
                () -> shownProducts(list.listView).toString());
    }

    static List<String> shownProducts(View list) {
        return Views.all(list, TextView.class).stream().filter(View::isShown).map(t -> t.getText().toString())
                .filter(t -> t.startsWith("Product ")).collect(Collectors.toList());
    }

    static View sortRow(View sortList, String title) {
        return Views.all(sortList, TextView.class).stream().filter(t -> t.getId() == ViewIds.sortDescription && title.contentEquals(t.getText()))
                .map(t -> (View) t.getParent()).findFirst().orElse(null);
    }

    @Test
    public void bothCalendarsDrawTheVisitsOnTheirDays() throws Exception {
        final EditViewHyper form = openShop();
        final View agenda = Views.control(form.getWindow().getDecorView(), "AGENDA");
        UiTestApp.waitFor("the visits in the calendar contents", () -> VISIT_DAYS.equals(daysWithVisits(Views.all(draw(agenda), CalendarCellView.class))),
                () -> daysWithVisits(Views.all(agenda, CalendarCellView.class)).toString());

        final MainCalendarViewActivity calendar = (MainCalendarViewActivity) press(form, "VISITS");
        final View root = calendar.getWindow().getDecorView();
        UiTestApp.waitFor("the visits in the calendar screen", () -> VISIT_DAYS.equals(daysWithVisits(Views.all(draw(root), EventView.class))),
                () -> daysWithVisits(Views.all(root, EventView.class)) + Views.dialogTexts());
    }

    /** Opens the shop's entry form on this group and returns the control of the property once it is built. */
    static View control(int group, String propName) throws Exception {
        final EditViewHyper form = openShop();
        form.showGroup(group);
        final View root = form.getWindow().getDecorView();
        UiTestApp.waitFor(propName, () -> Views.created(root, propName), Views::dialogTexts);
        return Views.control(root, propName);
    }

    @Test
    public void pictureMapLoadsItsImageFromTheAppsIconsFolder() throws Exception {
        final HotspotView floor = (HotspotView) control(1, "FLOOR");
        UiTestApp.waitFor("the floor image", () -> ((HotspotView) draw(floor)).isImageLoaded());
        assertEquals(8, floor.getSWidth());
        assertEquals(6, floor.getSHeight());
    }

    @Test
    public void expandableContentsKeepOneGroupPerRowWhenAGroupExpands() throws Exception {
        final XOneContentExpandable areas = (XOneContentExpandable) control(2, "AREAS");
        UiTestApp.waitFor("the groups", () -> draw(areas) == areas && areas.adapter.getGroupCount() == 3 && areas.getRecordsEof());

        // An area's stands are the products of its id: North 1, South 2
        for (String[] area : new String[][]{{"North", "Product 3", "Product 6", "Product 9"}, {"South", "Product 1", "Product 4", "Product 7", "Product 10"}}) {
            areas.expandGroup(groupNames(areas).indexOf(area[0]));
            UiTestApp.waitFor(area[0] + "'s stands", () -> draw(areas) == areas && !areas.getIsListViewRefreshing()
                    && shownProducts(areas).equals(Arrays.asList(area).subList(1, area.length)), () -> shownProducts(areas).toString());
        }
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            draw(areas);
        }
        assertEquals(Arrays.asList("East", "North", "South"), groupNames(areas).stream().sorted().collect(Collectors.toList()));
        assertEquals(3, areas.adapter.getGroupCount());
    }

    static List<String> groupNames(XOneContentExpandable areas) {
        return Arrays.asList(0, 1, 2).stream().map(i -> (String) ((app.list.ListItemCache) areas.adapter.getGroup(i)).get("NAME")).collect(Collectors.toList());
    }
}
