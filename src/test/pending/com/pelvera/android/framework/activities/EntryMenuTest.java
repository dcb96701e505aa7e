package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.pelvera.android.framework.views.XOneButton;
import com.pelvera.interfaces.IXoneApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.ui.GroupTabButton;

@RunWith(RobolectricTestRunner.class)
public class EntryMenuTest {

    @Before
    public void loadApp() throws Exception {
        UiTestApp.load();
    }

    @Test
    public void theEntryPointOpensItsMenuWithAGroupTabPerGroupAndItsButtons() {
        final IXoneApp appData = com.pelvera.android.framework.xoneApp.getAppData();
        final String entry = appData.getEntryPointCollection(appData.GetCurrentVisualConditions());
        assertEquals("Menu", entry);

        final ActivityController<EditViewHyper> controller = Robolectric.buildActivity(EditViewHyper.class,
                UiTestApp.entryIntent(appData.GetCollection(entry))).setup();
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
        UiTestApp.waitFor("the Tools group", () -> Views.control(root(menu), "ABOUT") != null, () -> Views.describe(root(menu)));
        assertEquals(1, menu.groupPager.getCurrentItem());
        controller.pause().stop().destroy();
    }

    static View root(EditViewHyper activity) {
        return activity.getWindow().getDecorView();
    }
}
