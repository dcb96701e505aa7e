package com.pelvera.android.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.pelvera.android.framework.activities.MainListCollectionActivity;
import com.pelvera.android.nfc.NfcReceiverActivity;
import com.pelvera.android.utils.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.nfc.NfcTagTest;
import app.standin.NfcTagStandIn;
import app.task2.DemoApp;

/**
 * The launcher started by Android with extras: by an NFC tag, or through the message alias. It loads the app
 * without the load screen, opens its entry point and runs the company's node (onnfctagdiscovered with the tag,
 * onmessage).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NfcTagTest.RealTagTechnology.class, NfcTagTest.RealIsoDep.class})
public class ColdStartTest {

    static final String NODES = "      <onnfctagdiscovered>\n"
            + "        <action name=\"runscript\">\n"
            + "          <script language=\"javascript\">Param1.setType(\"ndef\"); Param1.connect();"
            + " appData.executeSql(\"UPDATE gen_items SET NAME = '\" + Param1.getNdefMessage().getRecord(0).getText() + \"'\");</script>\n"
            + "        </action>\n"
            + "      </onnfctagdiscovered>\n"
            + "      <onmessage>\n"
            + "        <action name=\"runscript\">\n"
            + "          <script language=\"javascript\">appData.executeSql(\"UPDATE gen_items SET NAME = 'Message'\");</script>\n"
            + "        </action>\n"
            + "      </onmessage>\n";

    /** App "tags" of one's own: a company with NODES and the entry point Items, holding one item. */
    static File installApp() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir().getParent(), "app_tags");
        new File(dir, "bd").mkdirs();
        Files.write(new File(dir, "license.ini").toPath(), "License=\nConnString=bd/gestion.db\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "mappings.xml").toPath(), ("<mappings>\n"
                + "  <app name=\"tags\" version=\"1.0\" entry-point=\"Items\" entry-point-mode=\"grid\" script-optimization-level=\"-1\"/>\n"
                + "  <collprops>\n"
                + "    <coll name=\"Empresas\" sql=\"SELECT * FROM gen_empresas\" objname=\"empresas\" idfieldname=\"ID\">\n"
                + NODES
                + "    </coll>\n"
                + "    <coll name=\"Items\" sql=\"SELECT * FROM gen_items\" objname=\"items\" idfieldname=\"ID\">\n"
                + "      <prop name=\"NAME\" type=\"T\" size=\"50\" title=\"Name\"/>\n"
                + "    </coll>\n"
                + "  </collprops>\n"
                + "</mappings>\n").getBytes(StandardCharsets.UTF_8));
        File db = new File(dir, "bd/gestion.db");
        try (SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null)) {
            sql.execSQL("CREATE TABLE gen_empresas (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, NAME TEXT)");
            sql.execSQL("INSERT INTO gen_empresas (ROWID, NAME) VALUES ('E1', 'Main')");
            sql.execSQL("CREATE TABLE gen_items (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, NAME TEXT)");
            sql.execSQL("INSERT INTO gen_items (ROWID, NAME) VALUES ('I1', 'Bread')");
            sql.execSQL("CREATE TABLE master_replica_queue (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, OPERID TEXT, TIMESTAMP TEXT, OPER INTEGER, SESSIONID INTEGER, MID INTEGER, SQL TEXT, TBL TEXT)");
        }
        return db;
    }

    /** Starts the launcher, expects the entry point's list, then waits for the node to name the item. */
    static void startAndAwaitItem(Intent start, File db, String name) throws Exception {
        mainEntry entry = StartApp.startLauncher(start);
        assertEquals(MainListCollectionActivity.class.getName(), StartApp.nextScreen(entry, 30000).getComponent().getClassName());
        DemoApp.idleUntil(() -> {
            try (SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
                return DatabaseUtils.stringForQuery(sql, "SELECT NAME FROM gen_items", null).equals(name);
            }
        });
    }

    static Tag tag(String text) {
        return new NfcTagStandIn(new byte[] {4, 1, 2, 3, 4, 5, 6}).ndef(new NdefMessage(NdefRecord.createTextRecord("es", text)), true).tag();
    }

    // Job: the launcher started with a tag in its "nfcTag" extra runs the tag's node.
    @Test
    public void tagThatStartsTheAppReachesItsNode() throws Exception {
        File db = installApp();
        startAndAwaitItem(new Intent(Intent.ACTION_MAIN).putExtra("appname", "tags").putExtra("nfcTag", tag("Pan de molde")), db, "Pan de molde");
    }

    // Branch: on a new device the launcher, started by a tag (NDEF_DISCOVERED with the app not running), first
    // installs the bundled app; the tag goes on with it to the silent load that runs its node, not to the load screen.
    @Test
    public void tagOnANewDeviceGoesOnWithTheBundledApp() {
        Tag tag = tag("Pan");
        Robolectric.buildActivity(NfcReceiverActivity.class, new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)).create();
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(tag, launch.getParcelableExtra("nfcTag"));

        StartApp.startLauncher(launch);

        DemoApp.idleUntil(() -> xoneApp.getAppData() != null && xoneApp.getAppData().getConfigFile() != null);
        assertEquals("demo", xoneApp.getInstance().getAppName());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // Job: the message alias, started without extras (the last app is loaded), runs in message mode: onmessage.
    @Test
    public void messageAliasWithoutExtrasRunsTheMessageNode() throws Exception {
        File db = installApp();
        Utils.saveLastExecuted(RuntimeEnvironment.getApplication(), "tags", "appname");
        startAndAwaitItem(new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.pelvera.android.framework.MainEntryMessageAlias"), db, "Message");
    }
}
