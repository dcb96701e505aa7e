package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvera.android.framework.views.XOneButton;
import com.pelvera.android.framework.views.XOneCheckBox;
import com.pelvera.android.framework.views.XOneDateTime;
import com.pelvera.android.framework.views.XOneEditText;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.page.PageSource;
import app.ui.dialogs.MessageBoxDialog;
import app.util.ValueConverter;
import app.ui.DataTextView;
import app.ui.GroupTabButton;

@RunWith(RobolectricTestRunner.class)
public class EditViewHyperTest {

    private ActivityController<EditViewHyper> controller;
    private EditViewHyper form;

    @Before
    public void openForm() throws Exception {
        UiTestApp.load();
        // The intent MainListCollectionActivity.openEditActivity builds for a selected row
        final IXoneCollection coll = UiTestApp.collection("Items");
        final Intent intent = XoneBaseActivity.createActivityIntent(coll);
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("collname", "Items");
        intent.putExtra("ID", "3");
        intent.putExtra("locked", Boolean.FALSE);
        // Items asks for screen-orientation="portrait": its form is EditViewHyperPortrait
        assertEquals(EditViewHyperPortrait.class.getName(), intent.getComponent().getClassName());
        controller = UiTestApp.<EditViewHyper>build(intent).setup();
        form = controller.get();
        UiTestApp.waitFor("the edit form", () -> Views.created(root(), "NAME", "QTY", "DONE", "RENAME"), () -> Views.dialogTexts() + Views.describe(root()));
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private View root() {
        return form.getWindow().getDecorView();
    }

    @Test
    public void theFormLaysOutGroupsAsTabsAndFieldsInTheirFrames() {
        assertEquals(2, Views.all(form.tabBar, GroupTabButton.class).size());
        assertEquals("[1, 2]", form.normalGroups.toString());

        final PageSource general = form.getRootLayout().getGroup("1");
        assertNotNull(general.getChild("frmMain"));
        assertNotNull(general.getChild("frmMain").getChild("NAME"));
        assertNotNull(general.getChild("frmMain").getChild("QTY"));
        assertNull(general.getChild("DUE"));

        // The second group's controls appear when its tab is chosen
        form.refreshGroupField("2", form.getDataObject());
        UiTestApp.waitFor("the Details group", () -> Views.created(root(), "DUE"));
        assertEquals(1, form.groupPager.getCurrentItem());
    }

    @Test
    public void eachFieldTypeGetsItsControlShowingTheObjectsValue() {
        assertTrue(Views.control(root(), "NAME") instanceof XOneEditText);
        assertTrue(Views.control(root(), "QTY") instanceof XOneEditText);
        assertTrue(Views.control(root(), "DONE") instanceof XOneCheckBox);
        assertTrue(Views.control(root(), "RENAME") instanceof XOneButton);
        assertEquals("Item 3", text(Views.control(root(), "NAME")));
        assertEquals("3", text(Views.control(root(), "QTY")));
        assertEquals("Rename", ((XOneButton) Views.control(root(), "RENAME")).getText().toString());

        form.showGroup(1);
        UiTestApp.waitFor("the Details group", () -> Views.created(root(), "DUE", "PHOTO", "SIGN", "PAGE", "DRAW"), () -> Views.dialogTexts() + Views.describe(root()));
        assertTrue(Views.control(root(), "DUE") instanceof XOneDateTime);
        assertTrue(Views.control(root(), "PHOTO") instanceof com.pelvera.android.framework.views.XOneImageView);
        assertTrue(Views.control(root(), "SIGN") instanceof com.pelvera.android.framework.views.XOneSignView);
        assertTrue(Views.control(root(), "PAGE") instanceof com.pelvera.android.framework.views.XOneWebView);
        assertTrue(Views.control(root(), "DRAW") instanceof com.pelvera.android.framework.views.XOneDrawing);
    }

    @Test
    public void aClassFromTheAppsStyleSheetColoursTheField() {
        assertEquals("#FF0000", form.getDataObject().FieldPropertyValue("NAME", "forecolor"));
        final EditText edit = Views.all(Views.control(root(), "NAME"), EditText.class).get(0);
        assertEquals(0xFFFF0000, edit.getCurrentTextColor());
        final EditText qty = Views.all(Views.control(root(), "QTY"), EditText.class).get(0);
        assertTrue(qty.getCurrentTextColor() != 0xFFFF0000);
    }

    @Test
    public void aButtonsScriptChangesTheValueShownInAnotherControl() {
        final XOneButton rename = (XOneButton) Views.control(root(), "RENAME");
        rename.performClick();
        UiTestApp.waitFor("the script's value on screen", () -> "Renamed".equals(text(Views.control(root(), "NAME"))));
        assertEquals("Renamed", form.getDataObject().get("NAME"));
    }

    @Test
    public void aButtonWhoseMethodStartsNoTaskCanBePressedAgain() {
        final XOneButton rename = (XOneButton) Views.control(root(), "RENAME");
        form.getDataObject().SetFieldPropertyValue("RENAME", "method", "ExecuteNode()");
        rename.performClick();
        assertTrue(rename.isClickable());
    }

    @Test
    public void aScriptsMessageBoxWaitsForTheButtonThePersonPresses() throws Exception {
        final IXoneObject item = form.getDataObject();
        final Thread script = new Thread(() -> item.ExecuteNode("ask"));
        script.start();
        UiTestApp.waitFor("the message box", () -> ShadowDialog.getLatestDialog() instanceof MessageBoxDialog
                && ShadowDialog.getLatestDialog().isShowing());

        final Dialog box = ShadowDialog.getLatestDialog();
        final Button yes = box.findViewById(ViewIds.messageBoxPositive);
        final Button no = box.findViewById(ViewIds.messageBoxNeutral);
        assertEquals(View.VISIBLE, yes.getVisibility());
        assertEquals(View.GONE, ((Button) box.findViewById(ViewIds.messageBoxNegative)).getVisibility());
        assertTrue(Views.all(box.getWindow().getDecorView(), TextView.class).stream()
                .anyMatch(t -> t.getText().toString().equals("Delete it?")));

        no.performClick();
        script.join(10000);
        assertTrue(!box.isShowing());
        assertEquals(7, ValueConverter.toInt(item.get("QTY")));
    }

    // Rule: a Cancel-only message box (options 5) shows its Cancel button alone
    @Test
    public void aCancelOnlyMessageBoxShowsOnlyCancel() {
        final Dialog box = XoneBaseActivity.createMessageBoxDialog(form, 5, "Items", "Stopped", null, null, 0);
        box.show();
        assertEquals(View.GONE, box.findViewById(ViewIds.messageBoxPositive).getVisibility());
        assertEquals(View.GONE, box.findViewById(ViewIds.messageBoxNeutral).getVisibility());
        assertEquals(View.VISIBLE, box.findViewById(ViewIds.messageBoxNegative).getVisibility());
    }

    static String text(View control) {
        for (TextView view : Views.all(control, EditText.class))
            return view.getText().toString();
        return control instanceof TextView ? ((TextView) control).getText().toString() : null;
    }
}
