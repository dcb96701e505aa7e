package app.nfc;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;

import com.pelvera.android.nfc.NfcReceiverActivity;
import com.pelvera.interfaces.IXoneApp;

import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.standin.NfcTagStandIn;
import app.task2.DemoApp;

/**
 * A tag with an NDEF message held to the device while the app runs: the system hands it to
 * NfcReceiverActivity (NDEF_DISCOVERED, declared in the manifest), which runs the current company's
 * onnfctagdiscovered node with the tag; the node's script reads the tag's text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NfcTagTest.RealTagTechnology.class, NfcTagTest.RealIsoDep.class})
public class NfcTagIntentTest {

    // The node of the demo app's Empresas collection.
    static final String COMPANY_NODES =
            "      <onnfctagdiscovered>\n"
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
            + "      </onnfctagdiscovered>\n";

    IXoneApp app;

    void loadTheAppAndLogOn(String companyNodes) throws Exception {
        app = DemoApp.loadWithCompanyNodes(DemoApp.install(), companyNodes);
        assertNotNull(app.LogonUser("admin", "", "", false));
    }

    @Test
    public void discoveredTagRunsTheCompanysNodeWithTheTag() throws Exception {
        loadTheAppAndLogOn(COMPANY_NODES);
        NdefMessage message = NfcTagTest.text("Pan de molde");
        NfcTagStandIn chip = new NfcTagStandIn(new byte[] {4, 1, 2, 3, 4, 5, 6}).ndef(message, true);
        Intent discovered = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, chip.tag())
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
        Robolectric.buildActivity(NfcReceiverActivity.class, discovered).create();

        DemoApp.idleUntil(() -> DemoApp.rows("SELECT COUNT(*) FROM gen_items WHERE NAME = 'Pan de molde'") == 1);
    }

    /** A VBScript node calls the tag's methods by their names: GetBase64Id gives the id in Base64. */
    @Test
    public void scriptGetsTheTagsIdInBase64() throws Exception {
        loadTheAppAndLogOn("      <onnfctagdiscovered>\n"
                + "        <action name=\"runscript\">\n"
                + "          <script language=\"vbscript\">\n"
                + "            appData.ExecuteSQL \"UPDATE gen_items SET NAME = '\" &amp; Param1.GetBase64Id &amp; \"' WHERE NAME = 'Bread'\"\n"
                + "          </script>\n"
                + "        </action>\n"
                + "      </onnfctagdiscovered>\n");
        byte[] id = {4, 1, 2, 3, 4, 5, 6};
        NdefMessage message = NfcTagTest.text("Pan de molde");
        Intent discovered = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, new NfcTagStandIn(id).ndef(message, true).tag())
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
        Robolectric.buildActivity(NfcReceiverActivity.class, discovered).create();

        DemoApp.idleUntil(() -> DemoApp.rows("SELECT COUNT(*) FROM gen_items WHERE NAME = '" + Base64.getEncoder().encodeToString(id) + "'") == 1);
    }
}
