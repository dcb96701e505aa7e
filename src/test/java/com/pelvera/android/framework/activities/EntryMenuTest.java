package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelvera.android.framework.StartApp;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.views.XOneButton;
import com.pelvera.android.framework.views.XOneContentNormalView;
import com.pelvera.android.framework.views.XOneEditText;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import app.ui.GroupTabButton;
import menu.MenuTabLayout;

@RunWith(RobolectricTestRunner.class)
public class EntryMenuTest {

    @Test
    public void theEntryPointOpensItsMenuWithAGroupTabPerGroupAndItsButtons() throws Exception {
        UiTestApp.load();
        final IXoneApp appData = com.pelvera.android.framework.xoneApp.getAppData();
        final String entry = appData.getEntryPointCollection(appData.GetCurrentVisualConditions());
        assertEquals("Menu", entry);

        // Menu asks for screen-orientation="landscape": its form is EditViewHyperLandscape
        final android.content.Intent intent = UiTestApp.entryIntent(appData.GetCollection(entry));
        assertEquals(EditViewHyperLandscape.class.getName(), intent.getComponent().getClassName());
        final ActivityController<EditViewHyper> controller = UiTestApp.<EditViewHyper>build(intent).setup();
        final EditViewHyper menu = controller.get();
        UiTestApp.waitFor("the menu", () -> menu.groupPager != null && Views.control(root(menu), "OPENITEMS") != null,
                () -> "prepared=" + menu.layoutPrepared + " root=" + menu.rootLayout + " groups=" + menu.normalGroups + " " + Views.dialogTexts() + Views.describe(root(menu)));

        assertEquals(2, Views.all(menu.tabBar, GroupTabButton.class).size());
        assertEquals(View.VISIBLE, ((View) menu.tabBar.getParent()).getVisibility());
        final XOneButton items = (XOneButton) Views.control(root(menu), "OPENITEMS");
        assertEquals("Items", items.getText().toString());
        assertNotNull(Views.control(root(menu), "TITLE"));
        assertTrue(menu.getDataObject() != null && "Menu".equals(menu.getDataObject().getOwnerCollection().getName()));

        // The second tab shows the second group
        menu.showGroup(1);
        UiTestApp.waitFor("the Tools group", () -> Views.created(root(menu), "ABOUT", "LIST"), () -> Views.describe(root(menu)));
        assertEquals(1, menu.groupPager.getCurrentItem());
        // Its contents LIST shows the rows of Items in a list (XOneContentNormalView)
        final XOneContentNormalView list = (XOneContentNormalView) Views.control(root(menu), "LIST");
        UiTestApp.waitFor("the contents rows", () -> list.getListAdapter() != null && list.getListAdapter().getCount() > 0, () -> Views.dialogTexts() + Views.describe(list));
        UiTestApp.waitFor("the first row's name", () -> Views.all(list, android.widget.TextView.class).stream()
                .anyMatch(t -> t.isShown() && "Item 1".contentEquals(t.getText())), () -> Views.describe(list) + Views.dispatcher(list));
        controller.pause().stop().destroy();
    }

    @Test
    public void theBundledAppsEntryPointOpensItsFormWithItsFields() {
        final IXoneApp appData = app.task2.DemoApp.load();
        final IXoneCollection items = appData.GetCollection(appData.getEntryPointCollection(appData.GetCurrentVisualConditions()));
        final ActivityController<EditViewHyper> controller = UiTestApp.<EditViewHyper>build(UiTestApp.entryIntent(items)).setup();
        final View root = root(controller.get());
        UiTestApp.waitFor("the demo form", () -> Views.created(root, "NAME", "QTY"), () -> Views.dialogTexts() + Views.describe(root));

        assertTrue(Views.control(root, "NAME") instanceof XOneEditText);
        assertEquals("Items", controller.get().getDataObject().getOwnerCollection().getName());
        controller.pause().stop().destroy();
    }

    // Job: an app without an entry point opens its appwizard.xml menus in the launcher. A menu item that has no
    // props child takes its caption from its own attributes: the page's caption heads the tab and the entry's
    // caption labels its entry.
    @Test
    public void aMenuItemWithoutPropsShowsTheCaptionOnItsOwnElement() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final File dir = new File(context.getFilesDir().getParent(), "app_wizard");
        new File(dir, "bd").mkdirs();
        Files.write(new File(dir, "license.ini").toPath(), "License=\nConnString=bd/gestion.db\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "mappings.xml").toPath(), ("<mappings>\n"
                + "  <app name=\"wizard\" version=\"1.0\"/>\n"
                + "  <collprops>\n"
                + "    <coll name=\"Empresas\" sql=\"SELECT * FROM gen_empresas\" objname=\"empresas\" idfieldname=\"ID\"/>\n"
                + "    <coll name=\"Items\" sql=\"SELECT * FROM gen_items\" objname=\"items\" idfieldname=\"ID\">\n"
                + "      <prop name=\"NAME\" type=\"T\" size=\"50\" title=\"Name\"/>\n"
                + "    </coll>\n"
                + "  </collprops>\n"
                + "</mappings>\n").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "appwizard.xml").toPath(), ("<appwizard><menus name=\"Main\">"
                + "<item name=\"shop\" caption=\"Shop\"><item name=\"items\" caption=\"All items\"><coll name=\"Items\"/></item></item>"
                + "</menus></appwizard>").getBytes(StandardCharsets.UTF_8));
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "bd/gestion.db"), null)) {
            db.execSQL("CREATE TABLE gen_empresas (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, NAME TEXT)");
            db.execSQL("CREATE TABLE gen_items (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, NAME TEXT)");
        }

        final mainEntry entry = StartApp.startLauncher(new Intent(Intent.ACTION_MAIN).putExtra("appname", "wizard"));
        final View root = entry.getWindow().getDecorView();
        final ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
        // Plays the part of Android for the loading screens the launcher starts, until its menu is shown
        final long end = System.currentTimeMillis() + 30000;
        while (Views.all(root, MenuTabLayout.class).isEmpty()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no menu after the load " + Views.dialogTexts() + Views.describe(root));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            final Intent next = system.getNextStartedActivity();
            if (next == null || next.getComponent() == null)
                continue;
            final Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            assertTrue("the launcher opened " + type.getName() + " rather than its menu", LoadAppActivity.class.isAssignableFrom(type));
            final Activity loading = Robolectric.buildActivity(type, next).setup().get();
            UiTestApp.waitFor("the load", loading::isFinishing);
            shadowOf(entry).receiveResult(next, shadowOf(loading).getResultCode(), shadowOf(loading).getResultIntent());
        }

        UiTestApp.waitFor("the captions", () -> shown(root, "All items") && shown(root, "Shop"), () -> Views.describe(root));
    }

    static boolean shown(View root, String text) {
        return Views.all(root, TextView.class).stream().anyMatch(t -> t.isShown() && text.contentEquals(t.getText()));
    }

    static View root(EditViewHyper activity) {
        return activity.getWindow().getDecorView();
    }
}
