package app.sms;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Telephony;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.sms.FrameworkSmsCommandReceiver;
import com.pelvera.android.sms.FrameworkSmsReceiverJobIntentService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SMS commands: a received SMS that matches one of the app's rules runs the rule's commands (here:
 * the text is inserted into the app's table).
 */
@RunWith(RobolectricTestRunner.class)
public class SmsCommandTest {

    xoneApp app;
    File db;

    @Before
    public void setUp() throws Exception {
        app = (xoneApp) RuntimeEnvironment.getApplication();
        app.createAppData("demo");
        db = new File(app.getFilesDir(), "sms.db");
        SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null);
        sql.execSQL("CREATE TABLE gen_recsms (ROWID TEXT, TEXTO TEXT, ACTUALIZADO INTEGER, REMITENTE TEXT, FECHA TEXT)");
        sql.close();
        File rules = new File(app.getFilesDir(), "smsrules.ini");
        try (FileWriter w = new FileWriter(rules)) {
            w.write("rule1=startwith('ALERT');insert('gen_recsms')\n");
        }
        SmsAppPrefs.importRules(app, rules, "demo", db);
    }

    /** A GSM SMS-DELIVER PDU from an international number, text in the 7-bit alphabet. */
    static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00); // no SMSC
        out.write(0x04); // SMS-DELIVER
        out.write(from.length());
        out.write(0x91);
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2)
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        out.write(0x00); // PID
        out.write(0x00); // DCS: 7-bit default alphabet
        byte[] scts = {0x62, 0x21, 0x71, 0x40, 0x00, 0x00, 0x00};
        out.write(scts, 0, scts.length);
        byte[] septets = text.getBytes(StandardCharsets.US_ASCII);
        out.write(septets.length);
        int acc = 0, bits = 0;
        for (byte s : septets) {
            acc |= (s & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(acc & 0xFF);
                acc >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0)
            out.write(acc & 0xFF);
        return out.toByteArray();
    }

    static Intent received(String from, String text) {
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", new Object[] {pdu(from, text)});
        intent.putExtra("format", "3gpp");
        return intent;
    }

    int rows(String where) {
        SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = sql.rawQuery("SELECT COUNT(*) FROM gen_recsms WHERE " + where, null)) {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            sql.close();
        }
    }

    /** The receiver hands the SMS to the job service, which the system then runs. */
    void deliver(Intent sms) {
        new FrameworkSmsCommandReceiver().onReceive(app, sms);
        Robolectric.buildService(FrameworkSmsReceiverJobIntentService.class).create().get().onHandleWork(sms);
    }

    @Test
    public void matchingSmsIsInsertedIntoTheAppsTable() {
        deliver(received("34600111222", "ALERT fuego 42"));
        assertEquals(1, rows("TEXTO = 'ALERT fuego 42' AND REMITENTE = '+34600111222' AND ACTUALIZADO = 1"));
    }

    @Test
    public void smsMatchingNoRuleRunsNoCommand() {
        deliver(received("34600111222", "hello"));
        assertEquals(0, rows("1"));
    }

    @Test
    public void ruleKinds() {
        assertEquals(2, SmsDecoder.matchSmsRule("ALERT x", "1", "startwith('ALERT');notify('a','b')"));
        assertEquals(1, SmsDecoder.matchSmsRule("ALERT x", "1", "startwith*('ALERT')"));
        assertEquals(2, SmsDecoder.matchSmsRule("a x b", "1", "contains(' x ')"));
        assertEquals(2, SmsDecoder.matchSmsRule("any", "+34600", "sender('+34600')"));
        assertEquals(0, SmsDecoder.matchSmsRule("any", "1", "(x)"));
        assertEquals(0, SmsDecoder.matchSmsRule("ALERT", "1", "unknown('ALERT')"));
    }
}
