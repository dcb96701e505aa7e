package app.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.ApduServiceInfo;
import android.nfc.cardemulation.HostApduService;
import android.nfc.tech.IsoDep;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.nfc.emv.ScriptEmvCard;
import com.pelvera.android.nfc.ndef.emulator.NdefTagEmulatorService;
import com.pelvera.android.nfc.runtimeobjects.NdefMessageWrapper;
import com.pelvera.android.nfc.runtimeobjects.NfcTagScriptWrapper;
import com.pelvera.android.nfc.runtimeobjects.XoneNFCRuntime;
import com.pelvera.android.script.runtimeobjects.RuntimeObjectTestBase;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;

import app.standin.NfcTagStandIn;
import nfc.tag.ApduConstants;

/**
 * NFC tags as scripts reach them through the "XOneNFC" object: a tag held to the device is handed
 * to the script callback, which reads and writes its NDEF message or reads a contactless bank card
 * over ISO-DEP; and the device answering as an NDEF tag (card emulation) to a reader's APDUs.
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

        // A read-only tag refuses the write as Android reports it: an I/O error, not a format error
        NfcTagStandIn locked = new NfcTagStandIn(new byte[] {4, 1, 2, 3, 4, 5, 6}).ndef(text("fixed"), false);
        shadowOf(adapter).dispatchTagDiscovered(locked.tag());
        NfcTagScriptWrapper lockedTag = (NfcTagScriptWrapper) tags.poll(5, TimeUnit.SECONDS);
        lockedTag.setType("ndef");
        lockedTag.connect();
        try {
            lockedTag.writeNdefText("second");
            throw new AssertionError("a read-only tag took the message");
        } catch (Exception e) {
            assertTrue(String.valueOf(e), e instanceof java.io.IOException);
        }
        assertEquals("fixed", lockedTag.getNdefMessage().getRecord(0).getText());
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

        // Android's NFC service routes a reader to the host APDU service that the manifest declares, with the
        // permission it requires, for the AID that the service answers (its resource lists it)
        ResolveInfo declared = app.getPackageManager().queryIntentServices(new Intent(HostApduService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
        assertEquals(android.Manifest.permission.BIND_NFC_SERVICE, declared.serviceInfo.permission);
        assertEquals(Arrays.asList(hex(ApduConstants.SW_SELECT_CC)), new ApduServiceInfo(app.getPackageManager(), declared, true).getAids());

        // NFC Forum type 4 tag: select the NDEF application, the capability container, the NDEF file
        assertEquals("9000", hex(card.processCommandApdu(apdu("00A4040007" + hex(ApduConstants.SW_SELECT_CC) + "00"), null)));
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

    /** A BER-TLV with a one-byte length, in hex. */
    static String tlv(String tag, String value) {
        return tag + String.format("%02X", value.length() / 2) + value;
    }

    static String ascii(String s) {
        return hex(s.getBytes(StandardCharsets.US_ASCII));
    }

    static final String AID = "A0000000041010";

    /**
     * A contactless EMV card (Mastercard application): no contact PSE, the PPSE lists the one
     * application, whose GET PROCESSING OPTIONS wants the PDOL's data and points at one record with
     * the card data and a CDOL1, which GENERATE AC then gets. Malformed commands get an error word.
     */
    static class BankCard implements NfcTagStandIn.Card {
        static final String PDOL = "9F6604" + "9F0206" + "9F3704" + "5F2A02" + "9A03";
        static final String CDOL1 = "9F0206" + "9F0306" + "9F1A02" + "9505" + "5F2A02" + "9A03" + "9C01" + "9F3704";

        @Override
        public byte[] transceive(byte[] c) {
            String h = hex(c);
            if (h.equals("00A404000E" + ascii("1PAY.SYS.DDF01") + "00"))
                return apdu("6A82");
            if (h.equals("00A404000E" + ascii("2PAY.SYS.DDF01") + "00"))
                return apdu(tlv("6F", tlv("84", ascii("2PAY.SYS.DDF01")) + tlv("A5", tlv("BF0C", tlv("61",
                        tlv("4F", AID) + tlv("50", ascii("MASTERCARD")) + tlv("87", "01"))))) + "9000");
            if (h.equals("00A4040007" + AID + "00"))
                return apdu(tlv("6F", tlv("84", AID) + tlv("A5", tlv("50", ascii("MASTERCARD")) + tlv("9F38", PDOL))) + "9000");
            // 83, the PDOL's 19 bytes of terminal data, the transaction date last
            if (h.startsWith("80A80000158313") && h.length() == 54
                    && h.substring(46, 52).equals(new SimpleDateFormat("yyMMdd", Locale.US).format(new Date())))
                return apdu(tlv("77", tlv("82", "1980") + tlv("94", "08010100")) + "9000");
            if (h.equals("00B2010C00"))
                return apdu(tlv("70", tlv("8C", CDOL1) + tlv("5A", "5555555555554444") + tlv("5F24", "311231")
                        + tlv("5F20", ascii("GARCIA/ANA"))) + "9000");
            if (h.startsWith("80AE00001D") && h.length() == 2 * (5 + 29 + 1))
                return apdu(tlv("77", tlv("9F27", "80") + tlv("9F36", "0001") + tlv("9F26", "0102030405060708")) + "9000");
            return apdu("6D00");
        }
    }

    @Test
    public void scriptReadsTheNumberAndExpiryOfABankCard() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        XoneNFCRuntime nfc = create("XOneNFC");
        LinkedBlockingQueue<Object> tags = new LinkedBlockingQueue<>();
        nfc.setOnTagDiscoveredCallback(obj("callback", collect(tags), "window", host));
        NfcTagStandIn chip = new NfcTagStandIn(new byte[] {0x08, 0x12, 0x34, 0x56}).isoDep(new BankCard());
        shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(chip.tag());

        NfcTagScriptWrapper tag = (NfcTagScriptWrapper) tags.poll(5, TimeUnit.SECONDS);
        assertTrue(tag.getAvailableTechnologies().contains("iso_dep"));
        tag.setType("iso_dep");
        ScriptEmvCard card = tag.readEmvCard();

        assertEquals(AID, card.getAid());
        assertEquals("MASTERCARD", card.getLabel());
        assertEquals("5555555555554444", card.getPan());
        assertEquals("GARCIA/ANA", card.getCardHolderName());
        Calendar expiry = Calendar.getInstance();
        expiry.setTime(card.getExpirationDate());
        assertEquals(2031, expiry.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, expiry.get(Calendar.MONTH));
        // PSE, PPSE, SELECT, GPO, READ RECORD, GENERATE AC
        assertEquals(6, chip.commands.size());
    }

    /** The card's record names the holder before the number, and the Z of the name is the number's tag byte. */
    @Test
    public void scriptReadsTheNumberOfABankCardWhoseRecordNamesTheHolderFirst() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        XoneNFCRuntime nfc = create("XOneNFC");
        LinkedBlockingQueue<Object> tags = new LinkedBlockingQueue<>();
        nfc.setOnTagDiscoveredCallback(obj("callback", collect(tags), "window", host));
        NfcTagStandIn chip = new NfcTagStandIn(new byte[] {0x08, 0x65, 0x43, 0x21}).isoDep(new BankCard() {
            @Override
            public byte[] transceive(byte[] c) {
                if (hex(c).equals("00B2010C00"))
                    return apdu(tlv("70", tlv("8C", CDOL1) + tlv("5F20", ascii("PEREZ/LUIS")) + tlv("5A", "5555555555554444")
                            + tlv("5F24", "311231")) + "9000");
                return super.transceive(c);
            }
        });
        shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(chip.tag());

        NfcTagScriptWrapper tag = (NfcTagScriptWrapper) tags.poll(5, TimeUnit.SECONDS);
        tag.setType("iso_dep");
        ScriptEmvCard card = tag.readEmvCard();

        assertEquals("PEREZ/LUIS", card.getCardHolderName());
        assertEquals("5555555555554444", card.getPan());
    }

    /** The card answers GET PROCESSING OPTIONS in format 1: the AIP and the AFL in one 80 template. */
    @Test
    public void scriptReadsABankCardGivingItsProcessingOptionsInFormat1() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        XoneNFCRuntime nfc = create("XOneNFC");
        LinkedBlockingQueue<Object> tags = new LinkedBlockingQueue<>();
        nfc.setOnTagDiscoveredCallback(obj("callback", collect(tags), "window", host));
        NfcTagStandIn chip = new NfcTagStandIn(new byte[] {0x08, 0x11, 0x22, 0x33}).isoDep(new BankCard() {
            @Override
            public byte[] transceive(byte[] c) {
                byte[] answer = super.transceive(c);
                return hex(answer).startsWith("77") && hex(c).startsWith("80A8") ? apdu(tlv("80", "1980" + "08010100") + "9000") : answer;
            }
        });
        shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(chip.tag());

        NfcTagScriptWrapper tag = (NfcTagScriptWrapper) tags.poll(5, TimeUnit.SECONDS);
        tag.setType("iso_dep");
        ScriptEmvCard card = tag.readEmvCard();

        assertEquals("5555555555554444", card.getPan());
        assertEquals("GARCIA/ANA", card.getCardHolderName());
    }

    /** The card leaves the field while its record is read: the read fails as Android reports it. */
    @Test
    public void bankCardLeavingTheFieldDuringTheReadFailsTheRead() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        XoneNFCRuntime nfc = create("XOneNFC");
        LinkedBlockingQueue<Object> tags = new LinkedBlockingQueue<>();
        nfc.setOnTagDiscoveredCallback(obj("callback", collect(tags), "window", host));
        NfcTagStandIn chip = new NfcTagStandIn(new byte[] {0x08, 0x44, 0x55, 0x66}).isoDep(new BankCard());
        android.nfc.INfcTag lost = (android.nfc.INfcTag) java.lang.reflect.Proxy.newProxyInstance(android.nfc.INfcTag.class.getClassLoader(),
                new Class<?>[] {android.nfc.INfcTag.class}, (proxy, method, args) -> method.getName().equals("transceive")
                        && hex((byte[]) args[1]).startsWith("00B2") ? new android.nfc.TransceiveResult(android.nfc.TransceiveResult.RESULT_TAGLOST, null)
                        : method.invoke(chip, args));
        android.nfc.Tag held = chip.tag();
        java.lang.reflect.Field service = android.nfc.Tag.class.getDeclaredField("mTagService");
        service.setAccessible(true);
        service.set(held, lost);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(held);

        NfcTagScriptWrapper tag = (NfcTagScriptWrapper) tags.poll(5, TimeUnit.SECONDS);
        tag.setType("iso_dep");
        try {
            ScriptEmvCard card = tag.readEmvCard();
            throw new AssertionError("the read gave a card without its record, number \"" + card.getPan() + "\"");
        } catch (Exception e) {
            assertTrue(String.valueOf(e), e instanceof android.nfc.TagLostException);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02X", x));
        return sb.toString();
    }
}
