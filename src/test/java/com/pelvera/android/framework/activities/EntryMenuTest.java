package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.pelvera.android.framework.views.XOneButton;
import com.pelvera.android.framework.views.XOneContentNormalView;
import com.pelvera.android.framework.views.XOneEditText;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.ui.GroupTabButton;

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

    static View root(EditViewHyper activity) {
        return activity.getWindow().getDecorView();
    }
}
