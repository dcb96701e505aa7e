package com.pelvera.android.framework.activities;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneCollection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.task2.NormalLoadAppTask;

/**
 * Writes a small app (mappings with groups, frames, field types, scripts and a CSS file, and a
 * database) into the app folder the runtime reads, and loads it the way LoadAppActivity does.
 */
final class UiTestApp {
    static final String NAME = "uitest";
    static final int ITEM_ROWS = 12;

    static final String MAPPINGS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<mappings>\n"
            + "  <app name=\"uitest\" version=\"1.0\" default-language=\"vbscript\" entry-point=\"Menu\">\n"
            + "    <style url=\"app.css\"/>\n"
            + "  </app>\n"
            + "  <collprops>\n"
            + "    <coll name=\"Menu\" sql=\"SELECT * FROM gen_menu\" objname=\"menu\" idfieldname=\"ID\" screen-orientation=\"landscape\">\n"
            + "      <group id=\"1\" name=\"Home\"/>\n"
            + "      <group id=\"2\" name=\"Tools\"/>\n"
            + "      <prop name=\"TITLE\" type=\"TL\" group=\"1\" title=\"Welcome\"/>\n"
            + "      <prop name=\"OPENITEMS\" type=\"B\" group=\"1\" title=\"Items\"/>\n"
            + "      <prop name=\"ABOUT\" type=\"B\" group=\"2\" title=\"About\"/>\n"
            + "      <contents name=\"AllItems\" src=\"Items\"/>\n"
            + "      <prop name=\"LIST\" type=\"Z\" contents=\"AllItems\" group=\"2\" title=\"Items\"/>\n"
            + "    </coll>\n"
            + "    <coll name=\"Items\" sql=\"SELECT * FROM gen_items\" objname=\"items\" idfieldname=\"ID\" sort=\"ID\" records-limit=\"5\" cell-height=\"100%\" screen-orientation=\"portrait\">\n"
            + "      <group id=\"1\" name=\"General\"/>\n"
            + "      <group id=\"2\" name=\"Details\"/>\n"
            + "      <frame name=\"frmMain\" group=\"1\"/>\n"
            + "      <prop name=\"NAME\" type=\"T\" size=\"50\" title=\"Name\" group=\"1\" frame=\"frmMain\" class=\"big\" visible=\"7\"/>\n"
            + "      <prop name=\"QTY\" type=\"N\" title=\"Quantity\" group=\"1\" frame=\"frmMain\" visible=\"7\"/>\n"
            + "      <prop name=\"DONE\" type=\"NC\" title=\"Done\" group=\"1\" visible=\"1\"/>\n"
            + "      <prop name=\"DUE\" type=\"D\" title=\"Due\" group=\"2\" visible=\"1\"/>\n"
            + "      <prop name=\"PHOTO\" type=\"IMG\" title=\"Photo\" group=\"2\" visible=\"1\"/>\n"
            + "      <prop name=\"SIGN\" type=\"IMG\" readonly=\"false\" title=\"Signature\" group=\"2\" visible=\"1\"/>\n"
            + "      <prop name=\"PAGE\" type=\"WEB\" title=\"Page\" group=\"2\" visible=\"1\"/>\n"
            + "      <prop name=\"DRAW\" type=\"DR\" title=\"Drawing\" group=\"2\" visible=\"1\"/>\n"
            + "      <prop name=\"RENAME\" type=\"B\" title=\"Rename\" group=\"1\" visible=\"1\" method=\"ExecuteNode(rename)\"/>\n"
            + "      <rename>\n"
            + "        <action name=\"runscript\">\n"
            + "          <script language=\"VBScript\">\n"
            + "            This(\"NAME\") = \"Renamed\"\n"
            + "            ui.Refresh \"NAME\"\n"
            + "          </script>\n"
            + "        </action>\n"
            + "      </rename>\n"
            + "      <ask>\n"
            + "        <action name=\"runscript\">\n"
            + "          <script language=\"VBScript\">\n"
            + "            This(\"QTY\") = ui.MsgBox(\"Delete it?\", \"Items\", 4)\n"
            + "          </script>\n"
            + "        </action>\n"
            + "      </ask>\n"
            + "    </coll>\n"
            + "  </collprops>\n"
            + "</mappings>\n";

    static final String CSS = ".big { forecolor: #FF0000; }\n";

    private UiTestApp() {
    }

    static File appDir() {
        final xoneApp app = xoneApp.getInstance();
        return new File(app.getFilesDir().getParent(), "app_" + NAME);
    }

    /** Writes the app and loads it: license, mappings, CSS and database. */
    static void load() throws IOException {
        load(MAPPINGS);
    }

    /** Writes the app with these mappings and loads it. */
    static void load(String mappings) throws IOException {
        load(mappings, new String[0]);
    }

    /** Writes the app with these mappings, runs these statements on its database, and loads it. */
    static void load(String mappings, String... extraSql) throws IOException {
        // Utils keeps the application context of the process; each Robolectric test has a new application
        com.pelvera.android.utils.Utils.appContext = null;
        // Likewise the script engine, made for an earlier test's app
        com.pelvera.android.javascript.XOneJavascript.rhinoEngine = null;
        final File dir = appDir();
        new File(dir, "bd").mkdirs();
        write(new File(dir, "license.ini"), "License=\nConnString=bd/gestion.db\n");
        write(new File(dir, "mappings.xml"), mappings);
        write(new File(dir, "app.css"), CSS);
        final File db = new File(dir, "bd/gestion.db");
        db.delete();
        try (SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null)) {
            sql.execSQL("CREATE TABLE gen_menu (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, TITLE TEXT)");
            sql.execSQL("CREATE TABLE gen_items (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, NAME TEXT, QTY INTEGER, DONE INTEGER, DUE TEXT, PHOTO TEXT, SIGN TEXT, PAGE TEXT, DRAW TEXT)");
            for (int i = 1; i <= ITEM_ROWS; i++) {
                final ContentValues row = new ContentValues();
                row.put("ROWID", "R" + i);
                row.put("NAME", "Item " + i);
                row.put("QTY", i);
                row.put("DONE", 0);
                sql.insert("gen_items", null, row);
            }
            for (String statement : extraSql)
                sql.execSQL(statement);
        }

        final xoneApp app = xoneApp.getInstance();
        // A device always has an ANDROID_ID; Robolectric's settings start without one
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        app.createAppData(NAME);
        final NormalLoadAppTask task = new NormalLoadAppTask();
        final Throwable err = task.call();
        if (err != null)
            throw new AssertionError("the app did not load", err);
        task.onLoadComplete(null);
        // As mainEntry does once the app is loaded: scripts' "ui" is the screen's user interface
        xoneApp.getAppData().setUserInterface(new com.pelvera.android.framework.XoneGlobalUI());
    }

    static IXoneCollection collection(String name) {
        return xoneApp.getAppData().GetCollection(name);
    }

    private static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Runs the main looper until the condition holds; the runtime builds screens on worker threads. */
    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, () -> "");
    }

    static void waitFor(String what, BooleanSupplier condition, java.util.function.Supplier<String> state) {
        final long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        fail("timed out waiting for " + what + " " + state.get());
    }

    /** Builds the activity an intent names (the form of the collection's screen-orientation). */
    @SuppressWarnings("unchecked")
    static <T extends android.app.Activity> org.robolectric.android.controller.ActivityController<T> build(Intent intent) {
        try {
            return org.robolectric.Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The intent mainEntry.startEntryCollection builds for the entry point. */
    static Intent entryIntent(IXoneCollection coll) {
        final Intent intent = XoneBaseActivity.createActivityIntent(coll);
        intent.putExtra("collname", coll.getName());
        intent.putExtra("mask", 0);
        intent.putExtra("newobject", true);
        return intent;
    }
}
