package app.nfc;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;

import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.nfc.NfcReceiverActivity;
import com.pelvera.interfaces.IXoneApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.standin.NfcTagStandIn;
import app.task2.DemoApp;
import app.task2.NormalLoadAppTask;

/**
 * A tag with an NDEF message held to the device while the app runs: the system hands it to
 * NfcReceiverActivity (NDEF_DISCOVERED, declared in the manifest), which runs the current company's
 * onnfctagdiscovered node with the tag; the node's script reads the tag's text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NfcTagTest.RealTagTechnology.class, NfcTagTest.RealIsoDep.class})
public class NfcTagIntentTest {

    // The demo app's Empresas collection with the node, and the user whose IDEMPRESA gives the current company.
    static final String COMPANIES_AND_USERS =
            "<coll name=\"Empresas\" sql=\"SELECT * FROM gen_empresas\" objname=\"empresas\" idfieldname=\"ID\">\n"
            + "      <onnfctagdiscovered>\n"
            + "        <action name=\"runscript\">\n"
            + "          <script language=\"javascript\">\n"
            + "            var tag = Param1;\n"
            + "            tag.setType(\"ndef\");\n"
            + "            tag.connect();\n"
            + "            var text = tag.getNdefMessage().getRecord(0).getText();\n"
            + "            tag.close();\n"
            + "            appData.executeSql(\"UPDATE gen_items SET NAME = '\" + text + \"' WHERE NAME = 'Bread'\");\n"
            + "          </script>\n"
            + "        </action>\n"
            + "      </onnfctagdiscovered>\n"
            + "    </coll>\n"
            + "    <coll name=\"Usuarios\" sql=\"SELECT * FROM gen_usuarios\" objname=\"usuarios\" idfieldname=\"ID\">\n"
            + "      <prop name=\"LOGIN\" type=\"T\"/>\n"
            + "      <prop name=\"PWD\" type=\"T\"/>\n"
            + "      <prop name=\"IDEMPRESA\" type=\"N\" mapcol=\"Empresas\" mapfld=\"ID\"/>\n"
            + "    </coll>";

    IXoneApp app;

    @Before
    public void loadTheAppAndLogOn() throws Exception {
        File dir = DemoApp.install();
        File mappings = new File(dir, "mappings.xml");
        String text = new String(Files.readAllBytes(mappings.toPath()), StandardCharsets.UTF_8);
        String extended = text.replaceFirst("(?s)<coll name=\"Empresas\"[^>]*?(/>|>.*?</coll>)", Matcher.quoteReplacement(COMPANIES_AND_USERS));
        assertNotEquals(text, extended);
        Files.write(mappings.toPath(), extended.getBytes(StandardCharsets.UTF_8));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(dir, "bd/gestion.db").getPath(), null, 0);
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS gen_empresas (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, NAME TEXT)");
            db.execSQL("CREATE TABLE gen_usuarios (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, LOGIN TEXT, PWD TEXT, IDEMPRESA INTEGER)");
            db.execSQL("INSERT INTO gen_empresas (ROWID, NAME) VALUES ('E1', 'Main')");
            db.execSQL("INSERT INTO gen_usuarios (ROWID, LOGIN, PWD, IDEMPRESA) VALUES ('U1', 'admin', '', 1)");
        } finally {
            db.close();
        }
        // Loaded as DemoApp.load does.
        com.pelvera.android.javascript.XOneJavascript.rhinoEngine = null;
        xoneApp.getInstance().createAppData("demo");
        xoneApp.getAppData().setUserInterface(new XoneGlobalUI());
        assertNull(new NormalLoadAppTask().call());
        app = xoneApp.getAppData();
        assertNotNull(app.LogonUser("admin", "", "", false));
    }

    @Test
    public void discoveredTagRunsTheCompanysNodeWithTheTag() {
        NdefMessage message = NfcTagTest.text("Pan de molde");
        NfcTagStandIn chip = new NfcTagStandIn(new byte[] {4, 1, 2, 3, 4, 5, 6}).ndef(message, true);
        Intent discovered = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, chip.tag())
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
        Robolectric.buildActivity(NfcReceiverActivity.class, discovered).create();

        DemoApp.idleUntil(() -> DemoApp.rows("SELECT COUNT(*) FROM gen_items WHERE NAME = 'Pan de molde'") == 1);
    }
}
