package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.pelvera.android.framework.ViewIds;
import com.pelvera.interfaces.IXoneObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.inline.ShowInlineDialogFragment;

@RunWith(RobolectricTestRunner.class)
public class ShowInlineDialogFragmentTest {

    // An inline field whose list comes from the mapcol-values of its linkedto field; choosing a row
    // runs the field's node with the row's text
    static final String PICK = "      <prop name=\"COLOURS\" type=\"T\" title=\"Colours\" visible=\"0\" mapcol-values=\"Red,Green,Blue\"/>\n"
            + "      <prop name=\"PICK\" type=\"T\" title=\"Colour\" group=\"1\" visible=\"1\" showinline=\"true\" linkedto=\"COLOURS\" linkedfield=\"NAME\"/>\n"
            + "      <PICK>\n"
            + "        <action name=\"runscript\">\n"
            + "          <script language=\"VBScript\">\n"
            + "            This(\"NAME\") = Param1\n"
            + "          </script>\n"
            + "        </action>\n"
            + "      </PICK>\n";

    // Rule: a click on an inline field's button (ItemSelectTask, then onPropertySelected) opens its list dialog;
    // the row chosen reaches the field's node and closes the dialog.
    @Test
    public void selectingAnInlineFieldListsItsValuesAndTheChosenOneReachesItsNode() throws Exception {
        UiTestApp.load(UiTestApp.MAPPINGS.replace("      <ask>\n", PICK + "      <ask>\n"));
        final Intent intent = XoneBaseActivity.createActivityIntent(UiTestApp.collection("Items"));
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("collname", "Items");
        intent.putExtra("ID", "3");
        final EditViewHyper form = UiTestApp.<EditViewHyper>build(intent).setup().get();
        UiTestApp.waitFor("the edit form", () -> Views.created(form.findViewById(android.R.id.content), "NAME", "QTY", "PICK"));
        final IXoneObject item = form.getDataObject();

        Views.control(form.findViewById(android.R.id.content), "PICK").findViewById(ViewIds.editInlineButton).performClick();
        UiTestApp.waitFor("the inline list", () -> inline(form) != null && inline(form).getDialog() != null
                && inline(form).getDialog().isShowing(), () -> Views.dialogTexts());
        final ListView list = ((AlertDialog) inline(form).getDialog()).getListView();
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(1).toString().contains("Green"));

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        UiTestApp.waitFor("the chosen value in the field", () -> "Green".equals(item.get("NAME")), () -> item.get("NAME") + " " + Views.dialogTexts());
        UiTestApp.waitFor("the list to close", () -> inline(form) == null);
    }

    // Rule: when the node a chosen row runs leaves an app error with a number and a failed SQL statement, the
    // message the form shows holds the error's description followed by that statement.
    @Test
    public void aNodesErrorWithAFailedStatementShowsTheStatementInItsMessage() throws Exception {
        UiTestApp.load(UiTestApp.MAPPINGS.replace("      <ask>\n", PICK.replace("This(\"NAME\") = Param1",
                "appData.Error.Number = 5\n"
                + "            appData.Error.Description = \"Could not save \" &amp; Param1\n"
                + "            appData.Error.FailedSQL = \"UPDATE gen_items SET NAME = 'x' WHERE ID = 3\"") + "      <ask>\n"));
        final Intent intent = XoneBaseActivity.createActivityIntent(UiTestApp.collection("Items"));
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("collname", "Items");
        intent.putExtra("ID", "3");
        final EditViewHyper form = UiTestApp.<EditViewHyper>build(intent).setup().get();
        UiTestApp.waitFor("the edit form", () -> Views.created(form.findViewById(android.R.id.content), "NAME", "QTY", "PICK"));

        Views.control(form.findViewById(android.R.id.content), "PICK").findViewById(ViewIds.editInlineButton).performClick();
        UiTestApp.waitFor("the inline list", () -> inline(form) != null && inline(form).getDialog() != null
                && inline(form).getDialog().isShowing(), () -> Views.dialogTexts());
        final ListView list = ((AlertDialog) inline(form).getDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        UiTestApp.waitFor("the error message", () -> Views.dialogTexts().contains("Could not save Green"), () -> Views.dialogTexts());
        assertTrue(Views.dialogTexts(), Views.dialogTexts().contains("Could not save Green\r\nUPDATE gen_items SET NAME = 'x' WHERE ID = 3"));
    }

    static ShowInlineDialogFragment inline(XoneBaseActivity form) {
        return (ShowInlineDialogFragment) form.getSupportFragmentManager().findFragmentByTag("ShowInlineDialogFragment");
    }
}
