package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvera.android.framework.views.ContentFramePage;
import com.pelvera.android.framework.views.XOneContentExpandable;
import com.pelvera.android.framework.views.XOneContentNormalView;
import com.pelvera.android.framework.views.XOneContentPager;
import com.pelvera.android.framework.views.XOneContentRecyclerView;
import com.pelvera.android.framework.views.XOneContentSlider;
import com.pelvera.android.framework.views.XOneGridView;
import com.pelvera.android.framework.views.multilevelexpand.XOneMultiLevelExpandView;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import gridpage.ContentPager;

/**
 * The contents control of the edit form (a type Z property) in each of its other views: the
 * mappings' viewmode (or version) chooses the view, which shows the rows of the contents.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentViewsTest {

    private static final String LIST = "<prop name=\"LIST\" type=\"Z\" contents=\"AllItems\" group=\"2\" title=\"Items\"/>";

    private ActivityController<EditViewHyper> controller;

    @After
    public void close() {
        if (controller != null)
            controller.pause().stop().destroy();
    }

    /** Loads the test app with the entry form's contents LIST given these attributes, opens the form and waits for LIST. */
    private View openList(String attributes) throws Exception {
        return openList(attributes, UiTestApp.MAPPINGS);
    }

    private View openList(String attributes, String mappings) throws Exception {
        UiTestApp.load(mappings.replace(LIST,
                "<prop name=\"LIST\" type=\"Z\" contents=\"AllItems\" group=\"1\" title=\"Items\" " + attributes + "/>"));
        final IXoneApp appData = com.pelvera.android.framework.xoneApp.getAppData();
        controller = UiTestApp.<EditViewHyper>build(UiTestApp.entryIntent(appData.GetCollection("Menu"))).setup();
        final View root = controller.get().getWindow().getDecorView();
        UiTestApp.waitFor("the contents control", () -> Views.created(root, "LIST"), () -> Views.dialogTexts() + Views.describe(root));
        return Views.control(root, "LIST");
    }

    /** Waits until the control shows the row of "Item 1". */
    private static void waitForRows(View control) {
        UiTestApp.waitFor("the rows", () -> shows(control, "Item 1"), () -> Views.dialogTexts() + Views.describe(control)
                + Views.dispatcher(control));
    }

    /** Waits until the control holds the cells (frames) of the first rows, each bound to its row. */
    private static void waitForCells(View control, int cells) {
        UiTestApp.waitFor("the cells", () -> Views.all(control, ContentFramePage.class).size() >= cells, () -> Views.describe(control)
                + Views.dispatcher(control));
        final ContentFramePage first = Views.all(control, ContentFramePage.class).get(0);
        assertEquals("Item 1", first.getDataObject().get("NAME"));
        // The cell's controls are built and shown (not left hidden for a later refresh)
        UiTestApp.waitFor("the first cell's controls", () -> Views.created(first, "NAME", "QTY"), () -> Views.describe(first));
        assertEquals(View.VISIBLE, Views.control(first, "NAME").getVisibility());
    }

    private static boolean shows(View control, String text) {
        return Views.all(control, TextView.class).stream().anyMatch(t -> t.isShown() && text.contentEquals(t.getText()));
    }

    @Test
    public void aListWithoutFooterThatLoadsNothingAtFirstIsBuilt() throws Exception {
        // Items' show-footer and autocreatefill off: no footer to hide, no first load
        final View control = openList("", UiTestApp.MAPPINGS.replace("records-limit=\"5\"",
                "records-limit=\"5\" show-footer=\"false\" autocreatefill=\"false\""));
        assertTrue(control instanceof XOneContentNormalView);
    }

    @Test
    public void viewmodeGridviewShowsTheRowsInAGrid() throws Exception {
        final View control = openList("viewmode=\"gridview\"");
        assertTrue(control instanceof XOneGridView);
        waitForRows(control);
    }

    @Test
    public void aGridLoadsAPageOfRecordsLimitRows() throws Exception {
        final XOneGridView control = (XOneGridView) openList("viewmode=\"gridview\"");
        waitForRows(control);
        UiTestApp.waitFor("the first page", () -> !control.getIsListViewRefreshing(), () -> Views.describe(control));
        // Items' records-limit is 5
        assertEquals(5, control.listAdapter.getCount());
        assertEquals(5, control.getLastIndexObjectView());
    }

    @Test
    public void aGridWithPagingShowsTheRowsInPages() throws Exception {
        final View control = openList("viewmode=\"gridview\" paging-enabled=\"true\" columns=\"2\" rows=\"2\"");
        assertTrue(control instanceof ContentPager);
        // A page of two columns and two rows per four records: two pages hold a cell each at first
        waitForCells(control, 2);
    }

    @Test
    public void viewmodeExpandviewShowsTheRowsInExpandableGroups() throws Exception {
        // Each row of Items is a group; the view asks the row collection for a child contents
        final View control = openList("viewmode=\"expandview\"", UiTestApp.MAPPINGS.replace("      <rename>",
                "      <contents name=\"Children\" src=\"Items\"/>\n      <rename>"));
        assertTrue(control instanceof XOneContentExpandable);
        final XOneContentExpandable list = (XOneContentExpandable) control;
        UiTestApp.waitFor("the rows", () -> shows(control, "Item 1"), () -> Views.dialogTexts() + Views.describe(control)
                + Views.dispatcher(control) + " groups=" + list.adapter.getGroupCount() + " first=" + (list.adapter.getGroupCount() > 0 ? list.adapter.getGroup(0) : null));
        assertTrue(list.adapter.getGroupCount() > 0);
        // Expanding a group loads its row's child contents into it
        list.expandGroup(0);
        UiTestApp.waitFor("the child rows", () -> list.adapter.getChildrenCount(0) > 0, () -> Views.dialogTexts());
    }

    @Test
    public void expandingAGroupWhoseChildrenLoadAllLeavesTheGroupsPaging() throws Exception {
        // Items' rows are the groups, in pages of five; each group's children are every row of Kids,
        // which loads them all at once (loadall)
        final XOneContentExpandable list = (XOneContentExpandable) openList("viewmode=\"expandview\"", UiTestApp.MAPPINGS
                .replace("      <rename>", "      <contents name=\"Children\" src=\"Kids\"/>\n      <rename>")
                .replace("  </collprops>", "    <coll name=\"Kids\" sql=\"SELECT * FROM gen_items\" objname=\"kids\" idfieldname=\"ID\" sort=\"ID\" loadall=\"true\">\n"
                        + "      <prop name=\"NAME\" type=\"T\" title=\"Name\" visible=\"7\"/>\n    </coll>\n  </collprops>"));
        UiTestApp.waitFor("the first page of groups", () -> list.adapter.getGroupCount() > 0 && !list.getIsListViewRefreshing(),
                () -> Views.dialogTexts() + " groups=" + list.adapter.getGroupCount());
        assertTrue("more groups remain to load", list.adapter.getGroupCount() < UiTestApp.ITEM_ROWS && !list.getRecordsEof());

        list.expandGroup(0);
        UiTestApp.waitFor("the child rows", () -> list.adapter.getChildrenCount(0) == UiTestApp.ITEM_ROWS && !list.getIsListViewRefreshing(),
                () -> Views.dialogTexts() + " children=" + list.adapter.getChildrenCount(0));

        // Scrolling to the last group shown loads the groups of the next pages, up to the last row
        UiTestApp.waitFor("the remaining groups", () -> {
            list.setSelectedGroup(list.adapter.getGroupCount() - 1);
            return list.adapter.getGroupCount() == UiTestApp.ITEM_ROWS;
        }, () -> " groups=" + list.adapter.getGroupCount() + " lastIndex=" + list.getLastIndexObjectView() + " eof=" + list.getRecordsEof());
    }

    @Test
    public void viewmodeMultilevelexpanviewShowsTheRowsInATree() throws Exception {
        final View control = openList("viewmode=\"multilevelexpanview\"");
        assertTrue(control instanceof XOneMultiLevelExpandView);
        final XOneMultiLevelExpandView tree = (XOneMultiLevelExpandView) control;
        UiTestApp.waitFor("the tree's nodes", () -> tree.adapter.getItemCount() == UiTestApp.ITEM_ROWS);
        // Its list is laid out at the tree's size (the row cells are built when the list lays out)
        tree.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(control.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(control.getHeight(), View.MeasureSpec.EXACTLY));
        tree.recyclerView.layout(0, 0, control.getWidth(), control.getHeight());
        UiTestApp.waitFor("the rows", () -> shows(control, "Item 1"), () -> Views.dialogTexts() + " levels=" + tree.levels.size()
                + " items=" + tree.adapter.getItemCount() + " root=" + tree.adapter.root + Views.describe(control));
    }

    @Test
    public void viewmodeSlideviewShowsTheRowsInASlider() throws Exception {
        final View control = openList("viewmode=\"slideview\"");
        assertTrue(control instanceof XOneContentSlider);
        waitForCells(control, 3);
    }

    @Test
    public void versionV2ShowsTheRowsInARecyclerView() throws Exception {
        final View control = openList("version=\"v2\"");
        assertTrue(control instanceof XOneContentRecyclerView);
        waitForRows(control);
    }

    @Test
    public void tappingARowAfterTheRowAboveIsDeletedGivesItsNewPosition() throws Exception {
        // The form's script writes the position of the row tapped in LIST into its TITLE
        final XOneContentRecyclerView list = (XOneContentRecyclerView) openList("version=\"v2\"", UiTestApp.MAPPINGS
                .replace("version=\"1.0\" default-language", "version=\"1.0\" script-optimization-level=\"-1\" default-language")
                .replace("      <contents name=\"AllItems\"", "      <create><action name=\"runscript\"><script language=\"javascript\">"
                        + "self.bind('LIST', 'onselecteditem', function (e) { self.put('TITLE', 'row ' + e.position); });"
                        + "</script></action></create>\n      <contents name=\"AllItems\"")
                .replace("cell-height=\"100%\"", "cell-height=\"40\""));
        waitForRows(list);
        UiTestApp.waitFor("the first page", () -> !list.getIsListViewRefreshing() && Views.all(list, ContentFramePage.class).size() >= 3,
                () -> Views.describe(list));
        final int rows = list.listAdapter.getItemCount();

        // Long press on "Item 1" and Delete, the last option of the dialog: "Item 2" moves up to the first row
        Views.all(list, ContentFramePage.class).get(0).performLongClick();
        UiTestApp.waitFor("the options", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        final ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(null, options.getCount() - 1, 0);
        UiTestApp.waitFor("the row deleted", () -> list.listAdapter.getItemCount() == rows - 1, () -> Views.describe(list));

        final ContentFramePage second = Views.all(list, ContentFramePage.class).stream()
                .filter(cell -> "Item 2".equals(cell.getDataObject().get("NAME"))).findFirst().get();
        second.performClick();
        final IXoneObject form = controller.get().getDataObject();
        UiTestApp.waitFor("the script", () -> String.valueOf(form.get("TITLE")).startsWith("row "), Views::dialogTexts);
        assertEquals("row 0", form.get("TITLE"));
    }

    /**
     * Opens LIST with these attributes and runs the form's node that appends a new row of Items to it by
     * AddItem and another by AddToDataset; gives what each gave back, as the node writes it into TITLE.
     */
    private String addRows(String attributes) throws Exception {
        return addRows(attributes, UiTestApp.MAPPINGS);
    }

    private String addRows(String attributes, String mappings) throws Exception {
        final View control = openList(attributes, mappings
                .replace("version=\"1.0\" default-language", "version=\"1.0\" script-optimization-level=\"-1\" default-language")
                .replace("      <contents name=\"AllItems\"", "      <add><action name=\"runscript\"><script language=\"javascript\">"
                        + "function name(v) { return v == null ? 'off screen' : 'a view'; }"
                        + "var items = appData.getCollection('Items'); var a = items.createObject(); var b = items.createObject();"
                        + "self.put('TITLE', name(ui.getControl('LIST').addItem(a)) + ',' + name(ui.getControl('LIST').addToDataset(b)));"
                        + "</script></action></add>\n      <contents name=\"AllItems\""));
        waitForRows(control);
        UiTestApp.waitFor("the first page", () -> !((app.core.ListPagingView) control).getIsListViewRefreshing());
        final IXoneObject form = controller.get().getDataObject();
        final Thread script = new Thread(() -> form.ExecuteNode("add"));
        script.setDaemon(true);
        script.start();
        UiTestApp.waitFor("the script", () -> !script.isAlive(), () -> "TITLE=" + form.get("TITLE"));
        return String.valueOf(form.get("TITLE"));
    }

    @Test
    public void addingRowsPastTheRowsOnScreenReturnsToTheScript() throws Exception {
        // Items' cells are as high as the list, so only the first row is on screen
        assertEquals("off screen,off screen", addRows(""));
    }

    @Test
    public void addingCellsPastTheCellsOnScreenOfAGridReturnsToTheScript() throws Exception {
        assertEquals("off screen,off screen", addRows("viewmode=\"gridview\""));
    }

    @Test
    public void aSwipeJustBelowASliderIsTakenByTheGroupsPager() throws Exception {
        // The group's pager swipes its pages (page-swipe) and lies below the window's top; LIST is a slider 100 high
        final View slider = openList("viewmode=\"slideview\" height=\"100p\"", UiTestApp.MAPPINGS.replace(
                "screen-orientation=\"landscape\"", "screen-orientation=\"landscape\" page-swipe=\"true\""));
        waitForCells(slider, 3);
        View pager = slider;
        while (!(pager instanceof XOneContentPager))
            pager = (View) pager.getParent();
        final List<Integer> states = new ArrayList<>();
        ((XOneContentPager) pager).addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                states.add(state);
            }
        });
        final int[] origin = new int[2];
        pager.getLocationInWindow(origin);
        assertTrue(origin[1] > 0);

        // A finger drawn down from just below the slider, not on it
        final Rect rect = new Rect();
        slider.getGlobalVisibleRect(rect);
        final long time = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++)
            controller.get().dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, rect.centerX(), rect.bottom + 20 + i * 20, 0));
        assertTrue("the pager took the swipe: " + states, states.contains(ViewPager.SCROLL_STATE_DRAGGING));
    }

    @Test
    public void addingPagesPastTheLaidOutPagesOfASliderReturnsToTheScript() throws Exception {
        // All twelve rows of Items load at once; the slider lays out ten pages on each side of the current one
        assertEquals("off screen,off screen", addRows("viewmode=\"slideview\"", UiTestApp.MAPPINGS.replace("records-limit=\"5\"", "records-limit=\"20\"")));
    }

    @Test
    public void aListWhoseRowsAllFitOnScreenAddsNoBlankRowsPastTheLast() throws Exception {
        // Items' twelve rows, in pages of five, are all on screen at once
        final XOneContentNormalView list = (XOneContentNormalView) openList("", UiTestApp.MAPPINGS.replace("cell-height=\"100%\"", "cell-height=\"20\""));
        UiTestApp.waitFor("the last row", () -> shows(list, "Item 12") && !list.getIsListViewRefreshing(), () -> Views.describe(list));
        final long end = System.currentTimeMillis() + 1000;
        UiTestApp.waitFor("a second", () -> System.currentTimeMillis() > end);
        assertEquals(UiTestApp.ITEM_ROWS, list.listAdapter.getCount());
    }

    @Test
    public void aGridWhoseCellsAllFitOnScreenAddsNoBlankCellsPastTheLast() throws Exception {
        final XOneGridView grid = (XOneGridView) openList("viewmode=\"gridview\"", UiTestApp.MAPPINGS.replace("cell-height=\"100%\"", "cell-height=\"20\""));
        UiTestApp.waitFor("the last cell", () -> shows(grid, "Item 12") && !grid.getIsListViewRefreshing(), () -> Views.describe(grid));
        final long end = System.currentTimeMillis() + 1000;
        UiTestApp.waitFor("a second", () -> System.currentTimeMillis() > end);
        assertEquals(UiTestApp.ITEM_ROWS, grid.gridView.getAdapter().getCount());
    }
}
