package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.pelvera.android.framework.views.XOneButton;
import com.pelvera.interfaces.IXoneObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.inline.MessageBoxFragment;
import app.util.ValueConverter;

@RunWith(RobolectricTestRunner.class)
public class MessageBoxFragmentTest {

    // A template collection whose page is the message box; its buttons give the result
    static final String PROMPT = "    <coll name=\"Prompt\" sql=\"SELECT * FROM gen_prompt\" objname=\"prompt\" idfieldname=\"ID\">\n"
            + "      <group id=\"1\" name=\"Box\"/>\n"
            + "      <prop name=\"MSG\" type=\"TL\" title=\"Keep it?\" group=\"1\" visible=\"1\"/>\n"
            + "      <prop name=\"KEEP\" type=\"B\" title=\"Keep\" group=\"1\" visible=\"1\" button-option=\"6\"/>\n"
            + "      <prop name=\"SKIP\" type=\"B\" title=\"Skip\" group=\"1\" visible=\"1\" button-option=\"7\"/>\n"
            + "    </coll>\n";

    static final String CUSTOM = "      <custom>\n"
            + "        <action name=\"runscript\">\n"
            + "          <script language=\"VBScript\">\n"
            + "            Set prompts = appData.GetCollection(\"Prompt\")\n"
            + "            Set box = prompts.CreateObject()\n"
            + "            This(\"QTY\") = ui.MsgBox(box)\n"
            + "          </script>\n"
            + "        </action>\n"
            + "      </custom>\n";

    // Job: a script's MsgBox with a data object shows that object's page as a dialog on the screen;
    // the button-option of the button pressed is the script's result and closes the dialog.
    @Test
    public void aScriptsCustomMessageBoxShowsTheTemplatePageAndReturnsTheButtonOption() throws Exception {
        final EditViewHyper form = openForm(CUSTOM);

        final IXoneObject item = form.getDataObject();
        final Thread script = new Thread(() -> item.ExecuteNode("custom"));
        script.start();
        UiTestApp.waitFor("the custom message box", () -> box(form) != null && box(form).getView() != null
                && Views.created(box(form).getView(), "MSG", "KEEP", "SKIP"), () -> Views.dialogTexts());
        final MessageBoxFragment box = box(form);
        assertTrue(box.getDialog().isShowing());

        final XOneButton keep = (XOneButton) Views.control(box.getView(), "KEEP");
        assertEquals(View.VISIBLE, keep.getVisibility());
        keep.performClick();
        script.join(10000);
        UiTestApp.waitFor("the box to close", () -> box(form) == null);
        assertEquals(6, ValueConverter.toInt(item.get("QTY")));
    }

    // Job: a script's SetMessageBoxResult closes the shown message box, and MsgBox returns that result.
    @Test
    public void setMessageBoxResultFromAScriptClosesTheBoxWithItsResult() throws Exception {
        final String close = "      <close>\n        <action name=\"runscript\">\n          <script language=\"VBScript\">\n"
                + "            ui.SetMessageBoxResult 7\n          </script>\n        </action>\n      </close>\n";
        final EditViewHyper form = openForm(CUSTOM + close);

        final IXoneObject item = form.getDataObject();
        final Thread script = new Thread(() -> item.ExecuteNode("custom"));
        script.start();
        UiTestApp.waitFor("the custom message box", () -> box(form) != null && box(form).getView() != null, () -> Views.dialogTexts());
        item.ExecuteNode("close");
        script.join(10000);
        UiTestApp.waitFor("the box to close", () -> box(form) == null, () -> Views.dialogTexts());
        assertEquals(7, ValueConverter.toInt(item.get("QTY")));
    }

    static MessageBoxFragment box(XoneBaseActivity form) {
        return (MessageBoxFragment) form.getSupportFragmentManager().findFragmentByTag("fragment_custom_dialog");
    }

    /** Loads the app with the given Items nodes and the Prompt collection, and opens the form of item 3. */
    static EditViewHyper openForm(String nodes) throws Exception {
        UiTestApp.load(UiTestApp.MAPPINGS.replace("      <ask>\n", nodes + "      <ask>\n").replace("  </collprops>\n", PROMPT + "  </collprops>\n"),
                "CREATE TABLE gen_prompt (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, MSG TEXT)");
        final Intent intent = XoneBaseActivity.createActivityIntent(UiTestApp.collection("Items"));
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("collname", "Items");
        intent.putExtra("ID", "3");
        final EditViewHyper form = UiTestApp.<EditViewHyper>build(intent).setup().get();
        UiTestApp.waitFor("the edit form", () -> Views.created(form.findViewById(android.R.id.content), "NAME", "QTY"));
        return form;
    }
}
