package com.pelvera.android.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.MainListCollectionActivity;
import com.pelvera.android.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

import app.task2.DemoApp;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    // Job: the launcher installs and loads the bundled app and opens its entry point, the list of Items.
    @Test
    public void launchOpensTheEntryPointList() throws Exception {
        Activity list = StartApp.launch(30000);
        assertTrue(list instanceof MainListCollectionActivity);
        View root = list.getWindow().getDecorView();
        DemoApp.idleUntil(() -> StartApp.texts(root).contains("Dates"));
        assertTrue(StartApp.texts(root).contains("Apples"));
        // No error was shown on the way.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    // Job: an app with a login collection opens it first; the user it returns logs on and the entry point opens.
    @Test
    public void loginCollectionLogsOnAndOpensTheEntryPoint() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir().getParent(), "app_login");
        new File(dir, "bd").mkdirs();
        Files.write(new File(dir, "license.ini").toPath(), "License=\nConnString=bd/gestion.db\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "mappings.xml").toPath(), ("<mappings>\n"
                + "  <app name=\"login\" version=\"1.0\" entry-point=\"Items\" entry-point-mode=\"grid\" login-coll=\"Login\"/>\n"
                + "  <collprops>\n"
                + "    <coll name=\"Empresas\" sql=\"SELECT * FROM gen_empresas\" objname=\"gen_empresas\" idfieldname=\"ID\"/>\n"
                + "    <coll name=\"Login\" sql=\"SELECT * FROM gen_usuarios\" objname=\"gen_usuarios\" idfieldname=\"ID\">\n"
                + "      <prop name=\"LOGIN\" type=\"T\" size=\"20\" title=\"User\"/>\n"
                + "      <prop name=\"PWD\" type=\"T\" size=\"20\" title=\"Password\"/>\n"
                + "    </coll>\n"
                + "    <coll name=\"Usuarios\" sql=\"SELECT * FROM gen_usuarios\" objname=\"gen_usuarios\" idfieldname=\"ID\">\n"
                + "      <prop name=\"LOGIN\" type=\"T\" size=\"20\"/>\n"
                + "      <prop name=\"PWD\" type=\"T\" size=\"20\"/>\n"
                + "    </coll>\n"
                + "    <coll name=\"Items\" sql=\"SELECT * FROM gen_items\" objname=\"gen_items\" idfieldname=\"ID\">\n"
                + "      <prop name=\"NAME\" type=\"T\" size=\"50\" title=\"Name\"/>\n"
                + "    </coll>\n"
                + "  </collprops>\n"
                + "</mappings>\n").getBytes(StandardCharsets.UTF_8));
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "bd/gestion.db"), null)) {
            db.execSQL("CREATE TABLE gen_usuarios (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, LOGIN TEXT, PWD TEXT)");
            db.execSQL("INSERT INTO gen_usuarios (ROWID, LOGIN, PWD) VALUES ('U1', 'ana', 'secret')");
            db.execSQL("CREATE TABLE gen_items (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, NAME TEXT)");
        }

        mainEntry entry = StartApp.startLauncher(new Intent(Intent.ACTION_MAIN).putExtra("appname", "login"));
        Intent login = StartApp.nextScreen(entry, 30000);
        assertEquals(EditViewHyper.class.getName(), login.getComponent().getClassName());
        assertEquals("Login", login.getStringExtra("collname"));

        // The login screen hands back the user and password it was given.
        shadowOf(entry).receiveResult(login, mainEntry.ACTIVITY_RESULT_CODE_OK,
                new Intent().putExtra("##LOGIN_NEWUSER##", "0,ana").putExtra("##LOGIN_NEWPASS##", "0,secret"));
        Intent first = StartApp.nextScreen(entry, 10000);
        assertTrue(xoneApp.getInstance().userLogged);
        assertEquals(MainListCollectionActivity.class.getName(), first.getComponent().getClassName());
    }

    // Job: another app queries the content provider; with the app not running, it loads the last app, logs on its
    // last user and answers with what the company's ondataquery node puts in the result
    // (its arguments: Param1 the columns asked for, Param2 the result).
    @Test
    public void contentProviderAnswersWithTheDataQueryNode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getFilesDir().getParent(), "app_prov");
        new File(dir, "bd").mkdirs();
        Files.write(new File(dir, "license.ini").toPath(), "License=\nConnString=bd/gestion.db\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "app.ini").toPath(), "EncryptApp=false\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "mappings.xml").toPath(), ("<mappings>\n"
                + "  <app name=\"prov\" version=\"1.0\" script-optimization-level=\"-1\"/>\n"
                + "  <collprops>\n"
                + "    <coll name=\"Empresas\" sql=\"SELECT * FROM gen_empresas\" objname=\"empresas\" idfieldname=\"ID\">\n"
                + "      <prop name=\"NAME\" type=\"T\" size=\"20\"/>\n"
                + "      <ondataquery>\n"
                + "        <action name=\"runscript\">\n"
                + "          <script language=\"javascript\">Param2.add(\"COLUMNS\", Param1.length); Param2.add(Param1[0], \"Apples\");</script>\n"
                + "        </action>\n"
                + "      </ondataquery>\n"
                + "    </coll>\n"
                + "    <coll name=\"Usuarios\" sql=\"SELECT * FROM gen_usuarios\" objname=\"usuarios\" idfieldname=\"ID\">\n"
                + "      <prop name=\"LOGIN\" type=\"T\" size=\"20\"/>\n"
                + "      <prop name=\"IDEMPRESA\" type=\"N\" mapcol=\"Empresas\"/>\n"
                + "    </coll>\n"
                + "  </collprops>\n"
                + "</mappings>\n").getBytes(StandardCharsets.UTF_8));
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "bd/gestion.db"), null)) {
            db.execSQL("CREATE TABLE gen_empresas (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, NAME TEXT)");
            db.execSQL("INSERT INTO gen_empresas (ROWID, NAME) VALUES ('E1', 'Shop')");
            db.execSQL("CREATE TABLE gen_usuarios (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, LOGIN TEXT, PWD TEXT, IDEMPRESA INTEGER)");
            db.execSQL("INSERT INTO gen_usuarios (ROWID, LOGIN, PWD, IDEMPRESA) VALUES ('U1', 'admin', '', 1)");
        }
        Utils.saveLastExecuted(context, "prov", "appname");

        // Other apps call the provider on a binder thread, not on the main thread.
        FutureTask<Cursor> query = new FutureTask<>(() -> context.getContentResolver().query(
                Uri.parse("content://com.pelvera.android.framework.dataprovider/items"), new String[]{"NAME", "", "QTY"}, null, null, null));
        new Thread(query).start();
        DemoApp.idleUntil(query::isDone);
        try (Cursor cursor = query.get()) {
            assertTrue(cursor.moveToFirst());
            assertEquals(2, cursor.getInt(cursor.getColumnIndexOrThrow("COLUMNS")));
            assertEquals("Apples", cursor.getString(cursor.getColumnIndexOrThrow("NAME")));
        }
        assertNull(xoneApp.getAppData());
    }
}
