package app.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.pelvera.android.framework.StartApp;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.views.XOneButton;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import app.nfc2.NfcReadCallback;
import app.standin.NfcTagStandIn;
import app.task2.DemoApp;
import messaging.MessageHandler;

/**
 * A button of an Items form runs a script that asks XOneNFC to read a tag's NDEF message and run
 * the node "ontag" with the result. The tag held to the device is read in reader mode; the result
 * goes as message 2022 to the launcher's handler, which hands it to the form; its object runs the
 * node with the error text, the tag id and the texts read (Param1..Param3).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NfcTagTest.RealTagTechnology.class, NfcTagTest.RealIsoDep.class})
public class NfcAsyncReadTest {

    static final String NODES =
            "<prop name=\"READTAG\" type=\"B\" title=\"Read tag\" visible=\"1\" method=\"ExecuteNode(readtag)\"/>\n"
            + "      <readtag>\n"
            + "        <action name=\"runscript\">\n"
            + "          <script language=\"javascript\">XOneNFC.readNdefMessageAsync(\"ontag\");</script>\n"
            + "        </action>\n"
            + "      </readtag>\n"
            + "      <ontag>\n"
            + "        <action name=\"runscript\">\n"
            + "          <script language=\"javascript\">\n"
            + "            if (Param1 == \"\")\n"
            + "              appData.executeSql(\"UPDATE gen_items SET NAME = '\" + Param3[0] + \" \" + Param2 + \"' WHERE NAME = 'Bread'\");\n"
            + "          </script>\n"
            + "        </action>\n"
            + "      </ontag>\n"
            + "    </coll>";

    @Test
    public void tagReadForTheFormsScriptRunsItsNodeWithTheText() throws Exception {
        // A new process has no script engine yet; Robolectric keeps the one an earlier test made.
        com.pelvera.android.javascript.XOneJavascript.rhinoEngine = null;
        shadowOf(xoneApp.getInstance().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(xoneApp.getInstance())).setEnabled(true);
        ShadowApplication system = shadowOf(xoneApp.getInstance());
        mainEntry entry = StartApp.startLauncher(new Intent(Intent.ACTION_MAIN));
        // The launcher has copied the bundled app and starts loading it: the node goes into its mappings first.
        DemoApp.idleUntil(() -> system.peekNextStartedActivity() != null);
        File mappings = new File(xoneApp.getInstance().getFilesDir().getParent(), "app_demo/mappings.xml");
        String text = new String(Files.readAllBytes(mappings.toPath()), StandardCharsets.UTF_8);
        String extended = text.replaceFirst("(?s)(<coll name=\"Items\".*?)</coll>", "$1" + NODES);
        assertNotEquals(text, extended);
        Files.write(mappings.toPath(), extended.getBytes(StandardCharsets.UTF_8));
        Intent list = StartApp.nextScreen(entry, 60000);
        Robolectric.buildActivity(Class.forName(list.getComponent().getClassName()).asSubclass(Activity.class), list).setup();
        assertTrue(xoneApp.getInstance().getMainHandler() instanceof MessageHandler);

        // The form of the row Bread, as the list opens it.
        Intent edit = XoneBaseActivity.createActivityIntent(xoneApp.getAppData().GetCollection("Items"));
        edit.setAction(Intent.ACTION_MAIN).putExtra("collname", "Items").putExtra("ID", "2").putExtra("locked", Boolean.FALSE);
        Activity form = Robolectric.buildActivity(Class.forName(edit.getComponent().getClassName()).asSubclass(Activity.class), edit).setup().get();
        View root = form.getWindow().getDecorView();
        DemoApp.idleUntil(() -> button(root) != null);
        // Reader mode goes on the screen in front, the form.
        assertSame(form, xoneApp.getInstance().getCurrentActivity());
        button(root).performClick();
        DemoApp.idleUntil(() -> shadowOf(NfcAdapter.getDefaultAdapter(form)).isInReaderMode());

        NfcTagStandIn chip = new NfcTagStandIn(new byte[] {4, 1, 2, 3, 4, 5, 6}).ndef(NfcTagTest.text("Rye"), true);
        shadowOf(NfcAdapter.getDefaultAdapter(form)).dispatchTagDiscovered(chip.tag());

        DemoApp.idleUntil(() -> DemoApp.rows("SELECT COUNT(*) FROM gen_items WHERE NAME = 'Rye 04010203040506'") == 1);
        assertEquals(0, DemoApp.rows("SELECT COUNT(*) FROM gen_items WHERE NAME = 'Bread'"));
    }

    @Test
    public void tagWithoutNdefGoesToTheNodeAsAReadError() {
        final Message[] sent = new Message[1];
        xoneApp.getInstance().setMainHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                sent[0] = Message.obtain(msg);
            }
        });
        NfcTagStandIn card = new NfcTagStandIn(new byte[] {8, 1, 2, 3}).isoDep(command -> new byte[] {(byte) 0x90, 0});
        new NfcReadCallback(xoneApp.getInstance(), "ontag").onTagDiscovered(card.tag());
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(sent[0]);
        assertEquals(2022, sent[0].what);
        assertEquals("ontag", sent[0].getData().getString("nodename"));
        assertNotEquals("", sent[0].getData().getString("readerror"));
    }

    static XOneButton button(View view) {
        if (view instanceof XOneButton && "READTAG".equals(((IXoneView) view).getPropName()))
            return (XOneButton) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                XOneButton found = button(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
