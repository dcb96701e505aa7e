package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.android.xone.controls.views.XOneSlider;
import com.pelvera.android.framework.views.pdf.XOnePdfView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import app.ui.SpinnerView;
import app.util.ValueConverter;
import pdf.view.ZoomableImageView;
import robolectric.ShadowPdfRenderer;

/**
 * Field controls of the edit form that the mappings choose by viewmode or link: the pdf control (a
 * "T" field with viewmode="pdfview" shows the PDF file its value names, from the app's files, a page
 * per pager item, with a page counter that jumps to a page), the slider and the combo of a linked field.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class FieldControlsTest {

    /** Three pages of 144x72 points (the second /Type /Pages is the page tree, not a page). */
    private static final String PDF = "%PDF-1.4\n"
            + "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
            + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R 5 0 R] /Count 3 >> endobj\n"
            + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 144 72] >> endobj\n"
            + "4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 144 72] >> endobj\n"
            + "5 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 144 72] >> endobj\n"
            + "trailer << /Root 1 0 R >>\n%%EOF\n";

    private ActivityController<EditViewHyper> controller;
    private XOnePdfView pdf;
    private EditViewHyper form;

    @Before
    public void openForm() throws Exception {
        UiTestApp.load(UiTestApp.MAPPINGS
                .replace("<prop name=\"PAGE\" type=\"WEB\" title=\"Page\" group=\"2\" visible=\"1\"/>",
                        "<prop name=\"PAGE\" type=\"T\" viewmode=\"pdfview\" height=\"300\" title=\"Manual\" group=\"1\" visible=\"1\"/>\n"
                        // A combo: the link MAP_PARENT to another row of Items, shown by the NAME of that row
                        + "      <prop name=\"MAP_PARENT\" type=\"N\" mapcol=\"Items\" mapfld=\"ID\" title=\"Parent\" visible=\"0\"/>\n"
                        + "      <prop name=\"PARENTNAME\" type=\"T\" linkedto=\"MAP_PARENT\" linkedfield=\"NAME\" showinline=\"true\" viewmode=\"spinner\" title=\"Parent\" group=\"1\" visible=\"1\"/>")
                .replace("<prop name=\"QTY\" type=\"N\" title=\"Quantity\"", "<prop name=\"QTY\" type=\"N\" viewmode=\"slider\" max=\"20\" title=\"Quantity\""),
                "ALTER TABLE gen_items ADD COLUMN MAP_PARENT INTEGER", "ALTER TABLE gen_items ADD COLUMN PARENTNAME TEXT",
                "UPDATE gen_items SET PAGE = 'manual.pdf', MAP_PARENT = 2, PARENTNAME = 'Item 2' WHERE ID = 3");
        final File files = new File(UiTestApp.appDir(), "files");
        files.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(files, "manual.pdf"))) {
            out.write(PDF.getBytes(StandardCharsets.ISO_8859_1));
        }

        final Intent intent = XoneBaseActivity.createActivityIntent(UiTestApp.collection("Items"));
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("collname", "Items");
        intent.putExtra("ID", "3");
        controller = UiTestApp.<EditViewHyper>build(intent).setup();
        final View root = controller.get().getWindow().getDecorView();
        UiTestApp.waitFor("the controls", () -> Views.created(root, "PAGE", "QTY", "PARENTNAME"), () -> Views.dialogTexts() + Views.describe(root));
        pdf = (XOnePdfView) Views.control(root, "PAGE");
        form = controller.get();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    @Test
    public void theFieldsPdfIsShownPageByPage() {
        assertEquals(3, pdf.getPageCount());
        UiTestApp.waitFor("the first page", () -> "1/3".contentEquals(pdf.getPaginationTextView().getText()),
                () -> pdf.getPaginationTextView().getText() + Views.describe(pdf));
        UiTestApp.waitFor("the rendered page", () -> !Views.all(pdf, ZoomableImageView.class).isEmpty()
                && Views.all(pdf, ZoomableImageView.class).get(0).getDrawable() != null, () -> Views.describe(pdf));
        // 144x72 points at the screen's density
        final int dpi = pdf.getResources().getDisplayMetrics().densityDpi;
        final Bitmap page = ((BitmapDrawable) Views.all(pdf, ZoomableImageView.class).get(0).getDrawable()).getBitmap();
        assertEquals(144 * dpi / 72, page.getWidth());
        assertEquals(72 * dpi / 72, page.getHeight());
        assertEquals(Color.WHITE, page.getPixel(0, 0));

        assertTrue(pdf.nextPage());
        UiTestApp.waitFor("the second page", () -> "2/3".contentEquals(pdf.getPaginationTextView().getText()));
        assertEquals(1, pdf.pager.getCurrentItem());
        pdf.previousPage();
        UiTestApp.waitFor("the first page again", () -> "1/3".contentEquals(pdf.getPaginationTextView().getText()));
        pdf.setPage(2);
        UiTestApp.waitFor("the last page", () -> "3/3".contentEquals(pdf.getPaginationTextView().getText()),
                () -> pdf.getPaginationTextView().getText().toString());
    }

    @Test
    public void loadPdfReplacesTheDocument() throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(UiTestApp.appDir(), "files/other.pdf"))) {
            out.write(PDF.replace("5 0 obj << /Type /Page ", "5 0 obj << /Type /Font ").getBytes(StandardCharsets.ISO_8859_1));
        }
        pdf.loadPdf("other.pdf");
        UiTestApp.waitFor("the new document", () -> "1/2".contentEquals(pdf.getPaginationTextView().getText()),
                () -> pdf.getPaginationTextView().getText().toString());
        assertEquals(2, pdf.getPageCount());
    }

    @Test
    public void thePageCounterJumpsToTheChosenPage() {
        pdf.getPaginationTextView().performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        final Spinner pages = Views.all(dialog.getWindow().getDecorView(), Spinner.class).get(0);
        assertEquals(3, pages.getCount());
        assertEquals("Página 3", pages.getItemAtPosition(2));

        pages.setSelection(2);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UiTestApp.waitFor("the chosen page", () -> "3/3".contentEquals(pdf.getPaginationTextView().getText()),
                () -> pdf.getPaginationTextView().getText().toString());
    }

    @Test
    public void viewmodeSliderShowsTheNumberAndWritesWhereThePersonLetsGo() {
        final XOneSlider slider = (XOneSlider) Views.control(form.getWindow().getDecorView(), "QTY");
        final SeekBar bar = Views.all(slider, SeekBar.class).get(0);
        assertEquals(20, bar.getMax());
        assertEquals(3, bar.getProgress());

        bar.setProgress(7);
        slider.onStopTrackingTouch(bar);
        UiTestApp.waitFor("the new quantity", () -> ValueConverter.toInt(form.getDataObject().get("QTY")) == 7);
    }

    @Test
    public void aLinkedFieldsComboListsTheLinkedRowsAndWritesTheChosenLink() {
        final SpinnerView combo = (SpinnerView) Views.control(form.getWindow().getDecorView(), "PARENTNAME");
        UiTestApp.waitFor("the linked rows", () -> combo.adapter != null && combo.adapter.getCount() > 4
                && combo.popup.getSelectedItemPosition() == 1, () -> Views.dialogTexts() + " count=" + (combo.adapter == null ? -1 : combo.adapter.getCount())
                + " selected=" + combo.popup.getSelectedItemPosition() + " PARENTNAME=" + form.getDataObject().get("PARENTNAME")
                + " MAP_PARENT=" + form.getDataObject().get("MAP_PARENT") + " first=" + combo.adapter.getItem(0));

        combo.popup.setSelection(4);
        UiTestApp.waitFor("the chosen link", () -> ValueConverter.toInt(form.getDataObject().get("MAP_PARENT")) == 5,
                () -> Views.dialogTexts() + " MAP_PARENT=" + form.getDataObject().get("MAP_PARENT"));
        assertEquals("Item 5", form.getDataObject().get("PARENTNAME"));
    }
}
