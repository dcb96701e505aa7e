package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.pelvera.android.framework.ViewIds;
import com.pelvera.interfaces.IXoneCollection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainListCollectionActivityTest {

    private ActivityController<MainListCollectionActivity> controller;
    private MainListCollectionActivity list;

    @Before
    public void openList() throws Exception {
        UiTestApp.load();
        // The intent mainEntry.openCollection builds for a collection in mode 0
        final IXoneCollection coll = UiTestApp.collection("Items");
        final Intent intent = XoneBaseActivity.createListActivityIntent(coll);
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("collname", "Items");
        intent.putExtra("mode", 0);
        intent.putExtra("mask", 255);
        controller = Robolectric.buildActivity(MainListCollectionActivity.class, intent).setup();
        list = controller.get();
        UiTestApp.waitFor("the first page", () -> list.listAdapter != null && list.listAdapter.getCount() > 0
                && list.listAdapter.getCount() == list.getLastIndexObjectView() && !list.getIsListViewRefreshing(), () -> Views.dialogTexts() + " count=" + (list.listAdapter == null ? -1 : list.listAdapter.getCount()));
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        UiTestApp.waitFor("the list's tasks", () -> !list.getIsListViewRefreshing());
    }

    @Test
    public void theListLoadsTheNextPageWhenItsLastRowsAreShownUntilTheLastRecord() {
        // A page is records-limit rows (ListModeTask.loadPage); a row is a screen high
        assertEquals(5, list.listAdapter.getCount());
        assertTrue(!list.getRecordsEof());

        list.listView.setSelection(list.listView.getHeaderViewsCount() + 4);
        UiTestApp.waitFor("the second page", () -> list.listAdapter.getCount() == 10 && !list.getIsListViewRefreshing(), () -> Views.dialogTexts() + " count=" + list.listAdapter.getCount());
        assertTrue(!list.getRecordsEof());

        list.listView.setSelection(list.listView.getHeaderViewsCount() + 9);
        UiTestApp.waitFor("the last page", () -> list.getRecordsEof() && !list.getIsListViewRefreshing(), () -> Views.dialogTexts() + " count=" + list.listAdapter.getCount());
        assertEquals(UiTestApp.ITEM_ROWS, list.listAdapter.getCount());
        assertEquals("Item 12", UiTestApp.collection("Items").get((String) list.listAdapter.getView(11, null, list.listView).getTag()).get("NAME"));
    }

    // Job: a list without a filter drawer offers the toolbar's search button for a text search.
    @Test
    public void aListWithoutAFilterDrawerShowsTheSearchButton() {
        assertEquals(View.VISIBLE, list.toolbarLayout.findViewById(ViewIds.searchButton).getVisibility());
    }

    @Test
    public void selectingARowOpensItsObjectInTheEditForm() {
        final View row = list.listAdapter.getView(1, null, list.listView);
        final String id = (String) row.getTag();
        assertNotNull(id);
        // The row's NAME and QTY sit in their frame frmMain (CollectionView.ensureRow)
        assertTrue(Views.all(row, View.class).stream().anyMatch(v -> v.getTag() instanceof String && ((String) v.getTag()).endsWith("|frmMain")));

        final int position = list.listView.getHeaderViewsCount() + 1;
        list.listView.performItemClick(row, position, position);

        final Intent started = shadowOf(list).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(EditViewHyperPortrait.class.getName(), started.getComponent().getClassName());
        assertEquals("Items", started.getStringExtra("collname"));
        assertEquals(id, started.getStringExtra("ID"));
        assertEquals("Item 2", UiTestApp.collection("Items").get(id).get("NAME"));
    }
}
