package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.pelvera.android.framework.StartApp;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.task2.DemoApp;

/**
 * An app of one's own with a login form (Login), its users (Usuarios with LOGIN/PWD), and a company whose
 * onrecovery node logs on and whose ondatashare node records what it receives, started from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginShareTest {

    private static final String NODE = "<%s><action name=\"runscript\"><script language=\"javascript\">%s</script></action></%1$s>\n";

    private static void writeApp() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir().getParent(), "app_logon");
        new File(dir, "bd").mkdirs();
        Files.write(new File(dir, "license.ini").toPath(), "License=\nConnString=bd/gestion.db\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "mappings.xml").toPath(), ("<mappings>\n"
                + "  <app name=\"logon\" version=\"1.0\" entry-point=\"Items\" entry-point-mode=\"grid\" login-coll=\"Login\" script-optimization-level=\"-1\"/>\n"
                + "  <collprops>\n"
                + "    <coll name=\"Empresas\" sql=\"SELECT * FROM gen_empresas\" objname=\"empresas\" idfieldname=\"ID\">\n"
                + "      <prop name=\"NAME\" type=\"T\"/>\n"
                + String.format(NODE, "onrecovery", "self.setVariables('##LOGIN_NEWUSER##', '0,ana'); self.setVariables('##LOGIN_NEWPASS##', '0,secret');"
                        + " appData.failWithMessage(-1, '##LOGIN_START##');")
                + String.format(NODE, "ondatashare", "appData.executeSql(\"INSERT INTO gen_shares (TXT, PATH) VALUES ('\" + Param1 + \"', '\" + Param2 + \"')\");")
                + "    </coll>\n"
                + "    <coll name=\"Login\" sql=\"SELECT * FROM gen_usuarios\" objname=\"login\" idfieldname=\"ID\">\n"
                + "      <prop name=\"LOGIN\" type=\"T\" size=\"20\" title=\"User\"/>\n"
                + "      <prop name=\"PWD\" type=\"T\" size=\"20\" title=\"Password\"/>\n"
                // The form shows the last user; Enter on the password checks it and hands the user to the launcher.
                + String.format(NODE, "create", "self.put('LOGIN', self.getOwnerCollection().getVariables('##LOGIN_LASTUSER##'));"
                        + " self.bind('PWD', 'oneditoraction', function (e) {"
                        + " if (appData.getCollection('Usuarios').findObject(\"LOGIN = '\" + self.get('LOGIN') + \"' AND PWD = '\" + e.text + \"'\") == null)"
                        + " appData.failWithMessage(-1, 'Wrong password');"
                        + " self.setVariables('##LOGIN_NEWUSER##', '0,' + self.get('LOGIN')); self.setVariables('##LOGIN_NEWPASS##', '0,' + e.text);"
                        + " appData.failWithMessage(-1, '##LOGIN_START##'); });")
                + "    </coll>\n"
                + "    <coll name=\"Usuarios\" sql=\"SELECT * FROM gen_usuarios\" objname=\"usuarios\" idfieldname=\"ID\">\n"
                + "      <prop name=\"LOGIN\" type=\"T\" size=\"20\"/>\n"
                + "      <prop name=\"PWD\" type=\"T\" size=\"20\"/>\n"
                + "      <prop name=\"IDEMPRESA\" type=\"N\" mapcol=\"Empresas\" mapfld=\"ID\"/>\n"
                + "    </coll>\n"
                + "    <coll name=\"Items\" sql=\"SELECT * FROM gen_items\" objname=\"items\" idfieldname=\"ID\">\n"
                + "      <prop name=\"NAME\" type=\"T\" size=\"50\" title=\"Name\"/>\n"
                + "    </coll>\n"
                + "  </collprops>\n"
                + "</mappings>\n").getBytes(StandardCharsets.UTF_8));
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "bd/gestion.db"), null)) {
            db.execSQL("CREATE TABLE gen_empresas (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, NAME TEXT)");
            db.execSQL("INSERT INTO gen_empresas (ROWID, NAME) VALUES ('E1', 'Shop')");
            db.execSQL("CREATE TABLE gen_usuarios (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, LOGIN TEXT, PWD TEXT, IDEMPRESA INTEGER)");
            db.execSQL("INSERT INTO gen_usuarios (ROWID, LOGIN, PWD, IDEMPRESA) VALUES ('U1', 'ana', 'secret', 1)");
            db.execSQL("CREATE TABLE master_replica_queue (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, OPERID TEXT, TIMESTAMP TEXT, OPER INTEGER, SESSIONID INTEGER, MID INTEGER, SQL TEXT, TBL TEXT)");
            db.execSQL("CREATE TABLE gen_shares (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, TXT TEXT, PATH TEXT)");
            db.execSQL("CREATE TABLE gen_items (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, NAME TEXT)");
        }
    }

    private static void pressEnter(EditText field, String text) {
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    // Job: Enter on the login form's password logs on with the right one and opens the entry point; a wrong one
    // shows the error and keeps the form.
    @Test
    public void enterOnTheLoginFormLogsOnWithTheRightPassword() throws Exception {
        writeApp();
        // The user logged on here before: the form shows the name.
        Utils.saveLastExecuted(RuntimeEnvironment.getApplication(), "ana", "logon##user");
        mainEntry entry = StartApp.startLauncher(new Intent(Intent.ACTION_MAIN).putExtra("appname", "logon"));
        Intent login = StartApp.nextScreen(entry, 30000);
        assertEquals("Login", login.getStringExtra("collname"));
        Activity form = Robolectric.buildActivity(EditViewHyper.class, login).setup().get();
        View root = form.getWindow().getDecorView();
        UiTestApp.waitFor("the login form", () -> Views.created(root, "LOGIN", "PWD"), () -> Views.dialogTexts() + Views.describe(root));
        EditText password = Views.all(Views.control(root, "PWD"), EditText.class).get(0);

        pressEnter(password, "guess");
        UiTestApp.waitFor("the error", () -> Views.dialogTexts().contains("Wrong password"), Views::dialogTexts);
        assertFalse(form.isFinishing());

        pressEnter(password, "secret");
        UiTestApp.waitFor("the form to close", form::isFinishing);
        shadowOf(entry).receiveResult(login, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        Intent first = StartApp.nextScreen(entry, 10000);
        assertTrue(xoneApp.getInstance().userLogged);
        assertEquals(MainListCollectionActivity.class.getName(), first.getComponent().getClassName());
    }

    // Job: a user of the XoneUser class whose password is kept as a SHA-2 hash logs on from the login form.
    @Test
    public void aUserWithASha2HashedPasswordLogsOn() throws Exception {
        writeApp();
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir().getParent(), "app_logon");
        File mappings = new File(dir, "mappings.xml");
        Files.write(mappings.toPath(), new String(Files.readAllBytes(mappings.toPath()), StandardCharsets.UTF_8)
                .replace("objname=\"usuarios\"", "objname=\"usuarios\" classname=\"XoneUser\"")
                .replace("<prop name=\"PWD\" type=\"T\" size=\"20\"/>", "<prop name=\"PWD\" type=\"T\" size=\"64\" hash-type=\"sha2\" encode=\"hex\"/>")
                .replace(" AND PWD = '\" + e.text + \"'", "").getBytes(StandardCharsets.UTF_8));
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(dir, "bd/gestion.db").getPath(), null, 0)) {
            // SHA-256 of "secret"
            db.execSQL("UPDATE gen_usuarios SET PWD = '2bb80d537b1da3e38bd30361aa855686bde0eacd7162fef6a25fe97bf527a25b'");
        }
        Utils.saveLastExecuted(RuntimeEnvironment.getApplication(), "ana", "logon##user");
        mainEntry entry = StartApp.startLauncher(new Intent(Intent.ACTION_MAIN).putExtra("appname", "logon"));
        Intent login = StartApp.nextScreen(entry, 30000);
        Activity form = Robolectric.buildActivity(EditViewHyper.class, login).setup().get();
        View root = form.getWindow().getDecorView();
        UiTestApp.waitFor("the login form", () -> Views.created(root, "LOGIN", "PWD"), () -> Views.dialogTexts() + Views.describe(root));

        pressEnter(Views.all(Views.control(root, "PWD"), EditText.class).get(0), "secret");
        UiTestApp.waitFor("the form to close", form::isFinishing);
        shadowOf(entry).receiveResult(login, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        Intent first = StartApp.nextScreen(entry, 10000);
        assertEquals(MainListCollectionActivity.class.getName(), first.getComponent().getClassName());
    }

    // Jobs: a file shared while the app is closed starts the launcher in recovery; the onrecovery node logs on
    // and the entry point opens; the ondatashare node gets the text and the path of the file's copy.
    @Test
    public void aSharedFileReachesTheNodeAfterTheRecoveryLogon() throws Exception {
        writeApp();
        Context context = RuntimeEnvironment.getApplication();
        Utils.saveLastExecuted(context, "logon", "appname");
        Uri stream = Uri.parse("content://com.other.app/notes/7");
        shadowOf(context.getContentResolver()).registerInputStream(stream, new ByteArrayInputStream("shared bytes".getBytes(StandardCharsets.UTF_8)));
        Robolectric.buildActivity(ShareActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Notes").putExtra(Intent.EXTRA_STREAM, stream)).setup();
        Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

        mainEntry entry = StartApp.startLauncher(relaunch);
        Intent first = StartApp.nextScreen(entry, 30000);
        assertEquals(MainListCollectionActivity.class.getName(), first.getComponent().getClassName());
        DemoApp.idleUntil(() -> share() != null);
        shadowOf(Looper.getMainLooper()).idle();
        // The entry point opened once.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("Notes", share()[0]);
        File copy = new File(share()[1]);
        assertTrue(copy.getName().startsWith("share_"));
        assertEquals("shared bytes", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
    }

    /** The text and path the ondatashare node recorded, or null. */
    private static String[] share() {
        File db = new File(RuntimeEnvironment.getApplication().getFilesDir().getParent(), "app_logon/bd/gestion.db");
        try (SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             android.database.Cursor c = sql.rawQuery("SELECT TXT, PATH FROM gen_shares", null)) {
            return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1)} : null;
        }
    }
}
