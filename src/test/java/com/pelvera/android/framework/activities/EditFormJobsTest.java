package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.pelvera.android.framework.StartApp;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.views.XOneContentNormalView;
import com.pelvera.interfaces.IXoneObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util.ValueConverter;

/**
 * The edit form as a new user meets it: an app of one's own (Products with text, number, check box,
 * linked, combo and slider fields, a button and a contents list; Categories and Lines) started from
 * the launcher, its list opened as a menu item does, a row opened, values typed and the form left.
 */
@RunWith(RobolectricTestRunner.class)
public class EditFormJobsTest {

    static final String MAPPINGS = "<mappings>\n"
            + "  <app name=\"shop\" version=\"1.0\" default-language=\"vbscript\" entry-point=\"Products\" entry-point-mode=\"grid\"/>\n"
            + "  <collprops>\n"
            + "    <coll name=\"Empresas\" sql=\"SELECT * FROM gen_empresas\" objname=\"empresas\" idfieldname=\"ID\"/>\n"
            + "    <coll name=\"Categories\" sql=\"SELECT * FROM gen_categories\" objname=\"categories\" idfieldname=\"ID\" sort=\"ID\">\n"
            + "      <prop name=\"NAME\" type=\"T\" title=\"Name\" visible=\"7\"/>\n"
            + "    </coll>\n"
            + "    <coll name=\"Lines\" sql=\"SELECT * FROM gen_lines\" objname=\"lines\" idfieldname=\"ID\" sort=\"ID\">\n"
            + "      <prop name=\"NOTE\" type=\"T\" title=\"Note\" visible=\"7\"/>\n"
            + "    </coll>\n"
            + "    <coll name=\"Products\" sql=\"SELECT t1.*, t2.NAME AS MAP_CATEGORY, t2.NAME AS MAP_KIND FROM gen_products t1 LEFT OUTER JOIN gen_categories t2 ON t1.IDCATEGORY = t2.ID\" objname=\"products\" updateobj=\"products\" idfieldname=\"ID\" sort=\"ID\">\n"
            + "      <prop name=\"NAME\" type=\"T\" title=\"Name\" visible=\"3\"/>\n"
            + "      <prop name=\"PRICE\" type=\"N\" title=\"Price\" visible=\"3\"/>\n"
            + "      <prop name=\"ACTIVE\" type=\"NC\" title=\"Active\" visible=\"1\"/>\n"
            + "      <prop name=\"IDCATEGORY\" type=\"N\" mapcol=\"Categories\" mapfld=\"ID\" visible=\"0\"/>\n"
            + "      <prop name=\"MAP_CATEGORY\" type=\"T\" linkedto=\"IDCATEGORY\" linkedfield=\"NAME\" title=\"Category\" visible=\"1\"/>\n"
            + "      <prop name=\"MAP_KIND\" type=\"T\" linkedto=\"IDCATEGORY\" linkedfield=\"NAME\" showinline=\"true\" viewmode=\"spinner\" title=\"Kind\" visible=\"1\"/>\n"
            + "      <prop name=\"STOCK\" type=\"N\" viewmode=\"slider\" max=\"50\" title=\"Stock\" visible=\"1\"/>\n"
            + "      <prop name=\"TOUCH\" type=\"B\" title=\"Touch\" visible=\"1\" method=\"ExecuteNode(touch)\"/>\n"
            + "      <prop name=\"NOTHING\" type=\"B\" title=\"Nothing\" visible=\"1\" method=\"ExecuteNode()\"/>\n"
            + "      <contents name=\"Lines\" src=\"Lines\"/>\n"
            + "      <prop name=\"LINES\" type=\"Z\" contents=\"Lines\" title=\"Lines\" visible=\"1\"/>\n"
            + "      <touch><action name=\"runscript\"><script language=\"VBScript\">\n"
            + "        This(\"NAME\") = \"Touched\"\n"
            + "        This(\"PRICE\") = 9\n"
            + "        ui.Refresh \"NAME\", \"PRICE\"\n"
            + "      </script></action></touch>\n"
            + "    </coll>\n"
            + "  </collprops>\n"
            + "</mappings>\n";

    static File db() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir().getParent(), "app_shop/bd/gestion.db");
    }

    static String query(String sql) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(db().getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.stringForQuery(db, sql, null);
        }
    }

    /** Writes the app, starts the launcher on it, opens the Products list as a menu item does and its first row's form. */
    static EditViewHyper openFirstProduct() throws Exception {
        File dir = db().getParentFile().getParentFile();
        new File(dir, "bd").mkdirs();
        Files.write(new File(dir, "license.ini").toPath(), "License=\nConnString=bd/gestion.db\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "mappings.xml").toPath(), MAPPINGS.getBytes(StandardCharsets.UTF_8));
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(db(), null)) {
            db.execSQL("CREATE TABLE master_replica_queue (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, OPERID TEXT, TIMESTAMP TEXT, OPER INTEGER, SESSIONID INTEGER, MID INTEGER, SQL TEXT, TBL TEXT)");
            db.execSQL("CREATE TABLE gen_empresas (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, NAME TEXT)");
            db.execSQL("CREATE TABLE gen_categories (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, NAME TEXT)");
            db.execSQL("INSERT INTO gen_categories (ROWID, NAME) VALUES ('C1', 'Bakery'), ('C2', 'Dairy'), ('C3', 'Fruit')");
            db.execSQL("CREATE TABLE gen_lines (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, NOTE TEXT)");
            db.execSQL("INSERT INTO gen_lines (ROWID, NOTE) VALUES ('L1', 'First'), ('L2', 'Second')");
            db.execSQL("CREATE TABLE gen_products (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, NAME TEXT, PRICE INTEGER, ACTIVE INTEGER, IDCATEGORY INTEGER, STOCK INTEGER)");
            db.execSQL("INSERT INTO gen_products (ROWID, NAME, PRICE, ACTIVE, IDCATEGORY, STOCK) VALUES ('P1', 'Milk', 2, 0, 2, 10)");
        }
        mainEntry entry = StartApp.startLauncher(new Intent(Intent.ACTION_MAIN).putExtra("appname", "shop"));
        StartApp.nextScreen(entry, 30000);
        entry.openCollection("Products", 0, 255);
        MainListCollectionActivity list = (MainListCollectionActivity) start(StartApp.nextScreen(entry, 30000));
        UiTestApp.waitFor("the list", () -> list.listAdapter != null && list.listAdapter.getCount() > 0 && !list.getIsListViewRefreshing(), Views::dialogTexts);
        int position = list.listView.getHeaderViewsCount();
        list.listView.performItemClick(list.listAdapter.getView(0, null, list.listView), position, position);
        EditViewHyper form = (EditViewHyper) start(shadowOf(list).getNextStartedActivity());
        UiTestApp.waitFor("the form", () -> Views.created(root(form), "NAME", "PRICE", "ACTIVE", "MAP_CATEGORY", "STOCK", "TOUCH", "LINES"), Views::dialogTexts);
        // Robolectric keeps the list's start of the form among those the form started
        while (shadowOf(form).getNextStartedActivityForResult() != null);
        return form;
    }

    /**
     * The linked spinner loads its rows on AsyncTask's serial executor, which the process keeps: a load still
     * waiting for the main looper when the test ends would hold it for every later test.
     */
    @After
    public void drainSerialTasks() {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        UiTestApp.waitFor("the serial tasks", done::get);
    }

    static Activity start(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    static View root(Activity screen) {
        return screen.getWindow().getDecorView();
    }

    static String text(EditViewHyper form, String propName) {
        return EditViewHyperTest.text(Views.control(root(form), propName));
    }

    /** The next screen the form starts for a result, with this request code. */
    static IntentForResult started(EditViewHyper form, int requestCode) {
        UiTestApp.waitFor("screen " + requestCode, () -> shadowOf(form).peekNextStartedActivityForResult() != null);
        IntentForResult next = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(requestCode, next.requestCode);
        return next;
    }

    // Job: text typed in a field reaches the object when the focus moves on, and the form, left with
    // back, saves the record to the database (also the value still in focus).
    @Test
    public void typedValuesReachTheRecordAndLeavingTheFormSavesThem() throws Exception {
        EditViewHyper form = openFirstProduct();
        EditText name = Views.all(Views.control(root(form), "NAME"), EditText.class).get(0);
        EditText price = Views.all(Views.control(root(form), "PRICE"), EditText.class).get(0);
        name.requestFocus();
        name.setText("Oat milk");
        price.requestFocus();
        UiTestApp.waitFor("the typed name", () -> "Oat milk".equals(form.getDataObject().get("NAME")));
        price.setText("3");

        form.onBackPressed();
        assertTrue(form.isFinishing());
        assertEquals("Oat milk|3", query("SELECT NAME || '|' || PRICE FROM gen_products WHERE ID=1"));
    }

    // Job: a linked field (MAP_CATEGORY, linkedto the key IDCATEGORY, its name joined in the
    // collection's SELECT) shows its linked row's name; its search button lists the linked
    // collection, the row chosen there becomes the key and shows its name, and leaving saves the key.
    @Test
    public void theLinkedFieldsSearchButtonPicksARowOfTheLinkedCollection() throws Exception {
        EditViewHyper form = openFirstProduct();
        assertEquals("Dairy", text(form, "MAP_CATEGORY"));

        Views.control(root(form), "MAP_CATEGORY").findViewById(ViewIds.mapButton).performClick();
        Intent pick = started(form, 506).intent;
        MainListCollectionActivity categories = (MainListCollectionActivity) start(pick);
        UiTestApp.waitFor("the categories", () -> categories.listAdapter != null && categories.listAdapter.getCount() == 3 && !categories.getIsListViewRefreshing(), Views::dialogTexts);
        int position = categories.listView.getHeaderViewsCount() + 2;
        categories.listView.performItemClick(categories.listAdapter.getView(2, null, categories.listView), position, position);
        assertTrue(categories.isFinishing());
        shadowOf(form).receiveResult(pick, shadowOf(categories).getResultCode(), shadowOf(categories).getResultIntent());

        UiTestApp.waitFor("the chosen category", () -> "Fruit".equals(text(form, "MAP_CATEGORY")), () -> text(form, "MAP_CATEGORY"));
        assertEquals(3, ValueConverter.toInt(form.getDataObject().get("IDCATEGORY")));
        form.onBackPressed();
        assertEquals("3", query("SELECT IDCATEGORY FROM gen_products WHERE ID=1"));
    }

    // Job: a button's node refreshes the fields its script names; after it, a check box still writes
    // its value; each field takes the height of its content.
    @Test
    public void afterAButtonsNodeTheFieldsItNamesShowTheirValuesAndTheCheckBoxStillWrites() throws Exception {
        EditViewHyper form = openFirstProduct();
        View checkBox = Views.control(root(form), "ACTIVE");
        assertTrue(checkBox.getHeight() < 100);
        assertTrue(Views.control(root(form), "MAP_CATEGORY").getHeight() > 20);

        Views.control(root(form), "TOUCH").performClick();
        UiTestApp.waitFor("the node's values on screen", () -> "Touched".equals(text(form, "NAME")) && "9".equals(text(form, "PRICE")),
                () -> Views.dialogTexts() + " " + text(form, "NAME") + " " + text(form, "PRICE"));
        UiTestApp.waitFor("the node's end", () -> form.runningNodes.isEmpty());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        Views.all(checkBox, CompoundButton.class).get(0).performClick();
        UiTestApp.waitFor("the check box's value", () -> ValueConverter.toInt(form.getDataObject().get("ACTIVE")) == 1);
    }

    // Job: a button whose method names no node does nothing, and the check box still writes after it.
    @Test
    public void afterAButtonWithAnEmptyNodeTheCheckBoxStillWrites() throws Exception {
        EditViewHyper form = openFirstProduct();
        Views.control(root(form), "NOTHING").performClick();

        Views.all(Views.control(root(form), "ACTIVE"), CompoundButton.class).get(0).performClick();
        UiTestApp.waitFor("the check box's value", () -> ValueConverter.toInt(form.getDataObject().get("ACTIVE")) == 1);
    }

    // Job: a row of a contents list opens the form of that row's object.
    @Test
    public void aContentsRowOpensTheFormOfItsObject() throws Exception {
        EditViewHyper form = openFirstProduct();
        XOneContentNormalView lines = (XOneContentNormalView) Views.control(root(form), "LINES");
        UiTestApp.waitFor("the lines", () -> lines.getListAdapter() != null && lines.getListAdapter().getCount() == 2);
        lines.performItemClick(lines.getListAdapter().getView(1, null, lines), 1, 1);

        EditViewHyper line = (EditViewHyper) start(started(form, 503).intent);
        UiTestApp.waitFor("the line's form", () -> Views.created(root(line), "NOTE"), Views::dialogTexts);
        IXoneObject object = line.getDataObject();
        assertEquals("Second", object.get("NOTE"));
        assertEquals(form.getDataObject(), object.getOwnerCollection().getOwnerObject());
    }
}
