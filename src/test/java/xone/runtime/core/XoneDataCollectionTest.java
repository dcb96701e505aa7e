package xone.runtime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.task2.DemoApp;

@RunWith(RobolectricTestRunner.class)
public class XoneDataCollectionTest {

    // Job: a collection whose SQL has WHERE and GROUP BY is loaded with a filter; both conditions hold.
    @Test
    public void aFilterKeepsTheWhereOfAGroupedQuery() throws Exception {
        XoneApplication app = (XoneApplication) DemoApp.loadWith("",
                "<coll name=\"Stock\" sql=\"SELECT MIN(ID) AS ID, NAME, SUM(QTY) AS QTY FROM gen_items WHERE QTY &gt; 4 GROUP BY NAME\""
                + " objname=\"stock\" idfieldname=\"ID\" userawsql=\"true\" sort=\"NAME\">"
                + "<prop name=\"NAME\" type=\"T\"/><prop name=\"QTY\" type=\"N\"/></coll>");
        XoneDataCollection stock = app.GetCollection("Stock");
        stock.setFilter("NAME <> 'Dates'");
        assertTrue(stock.LoadAll());
        assertEquals(2, stock.getCount());
        assertEquals("Apples", stock.get(0).get("NAME"));
        assertEquals("Cheese", stock.get(1).get("NAME"));
    }

    // Job: a sort whose middle term is an unresolved macro loads in the order of the other terms.
    @Test
    public void aMacroTermInTheMiddleOfTheSortIsLeftOut() throws Exception {
        XoneApplication app = (XoneApplication) DemoApp.loadWith("",
                "<coll name=\"ByQty\" sql=\"SELECT * FROM gen_items\" objname=\"byqty\" idfieldname=\"ID\" sort=\"QTY DESC,##SORTFIELD##,NAME\">"
                + "<prop name=\"NAME\" type=\"T\"/><prop name=\"QTY\" type=\"N\"/></coll>");
        XoneDataCollection byQty = app.GetCollection("ByQty");
        assertTrue(byQty.LoadAll());
        assertEquals("Dates", byQty.get(0).get("NAME"));
        assertEquals("Bread", byQty.get(3).get("NAME"));
    }
}
