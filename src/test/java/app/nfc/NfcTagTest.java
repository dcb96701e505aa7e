package app.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.nfc.ndef.emulator.NdefTagEmulatorService;
import com.pelvera.android.nfc.runtimeobjects.NdefMessageWrapper;
import com.pelvera.android.nfc.runtimeobjects.NfcTagScriptWrapper;
import com.pelvera.android.nfc.runtimeobjects.XoneNFCRuntime;
import com.pelvera.android.script.runtimeobjects.RuntimeObjectTestBase;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;

import app.standin.NfcTagStandIn;

/**
 * NFC tags as scripts reach them through the "XOneNFC" object: a tag held to the device is handed
 * to the script callback, which reads and writes its NDEF message; and the device answering as an
 * NDEF tag (card emulation) to a reader's APDUs.
 */
@Config(shadows = {NfcTagTest.RealTagTechnology.class, NfcTagTest.RealIsoDep.class})
public class NfcTagTest extends RuntimeObjectTestBase {

    /** Tag technologies talk to the tag through the NFC service (the tag stand-in). */
    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class RealTagTechnology {
    }

    @Implements(IsoDep.class)
    public static class RealIsoDep {
    }

    /** A screen of the app in the foreground, for reader mode. */
    public static class Host extends XoneBaseActivity {
        @Override
        public void setMenuItemsEnabled(boolean enabled, java.util.Set items) {
        }
    }

    @org.junit.Before
    public void nfcOn() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    static NdefMessage text(String s) {
        return new NdefMessage(NdefRecord.createTextRecord("en", s));
    }

    @Test
    public void scriptCallbackReadsAndWritesTheTagsNdefMessage() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        XoneNFCRuntime nfc = create("XOneNFC");
        LinkedBlockingQueue<Object> tags = new LinkedBlockingQueue<>();
        nfc.setOnTagDiscoveredCallback(obj("callback", collect(tags), "window", host));

        NfcTagStandIn chip = new NfcTagStandIn(new byte[] {4, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66}).ndef(text("first"), true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        shadowOf(adapter).dispatchTagDiscovered(chip.tag());

        NfcTagScriptWrapper tag = (NfcTagScriptWrapper) tags.poll(5, TimeUnit.SECONDS);
        assertNotNull(tag);
        assertEquals("04112233445566", tag.getHexId().toUpperCase());
        tag.setType("ndef");
        tag.connect();
        NdefMessageWrapper read = tag.getNdefMessage();
        assertEquals("first", read.getRecord(0).getText());
        tag.writeNdefText("second");
        tag.close();

        NdefRecord written = chip.getMessage().getRecords()[0];
        assertArrayEquals(NdefRecord.RTD_TEXT, written.getType());
        String payload = new String(written.getPayload(), StandardCharsets.UTF_8);
        assertTrue(payload, payload.endsWith("second"));
    }

    static byte[] apdu(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    @Test
    public void emulatedTagAnswersAReaderWithTheScriptsText() throws Exception {
        XoneNFCRuntime nfc = create("XOneNFC");
        nfc.startNdefTagEmulation(obj("ndefType", "text", "ndefData", "hola"));
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        NdefTagEmulatorService card = Robolectric.buildService(NdefTagEmulatorService.class, started).create().startCommand(0, 1).get();

        // NFC Forum type 4 tag: select the NDEF application, the capability container, the NDEF file
        assertEquals("9000", hex(card.processCommandApdu(apdu("00A4040007D276000085010100"), null)));
        assertEquals("9000", hex(card.processCommandApdu(apdu("00A4000C02E103"), null)));
        byte[] cc = card.processCommandApdu(apdu("00B000000F"), null);
        assertEquals("9000", hex(Arrays.copyOfRange(cc, cc.length - 2, cc.length)));
        assertEquals("9000", hex(card.processCommandApdu(apdu("00A4000C02E104"), null)));
        byte[] len = card.processCommandApdu(apdu("00B0000002"), null);
        int n = ((len[0] & 0xff) << 8) | (len[1] & 0xff);
        byte[] body = card.processCommandApdu(apdu("00B00002" + String.format("%02X", n)), null);
        NdefMessage message = new NdefMessage(Arrays.copyOf(body, n));
        String payload = new String(message.getRecords()[0].getPayload(), StandardCharsets.UTF_8);
        assertTrue(payload, payload.endsWith("hola"));
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02X", x));
        return sb.toString();
    }
}
