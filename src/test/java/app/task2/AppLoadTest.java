package app.task2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import app.contacts.ContactsQueryTest;
import app.db.query.SqlQuery;
import app.db.query.SqlStatementType;
import app.standin.LoopbackServers;
import xone.runtime.core.XoneDataCollection;

@RunWith(RobolectricTestRunner.class)
public class AppLoadTest {

    // Job: the app folder of the assets is copied to app_demo/ beside the files directory.
    @Test
    public void installsTheAppBundledInTheAssets() {
        File dir = DemoApp.install();
        assertTrue(new File(dir, "license.ini").isFile());
        assertTrue(new File(dir, "mappings.xml").isFile());
        assertEquals(4, DemoApp.rows("SELECT COUNT(*) FROM gen_items"));
    }

    // Job: license.ini, master data, mappings and database, as NormalLoadAppTask does it.
    @Test
    public void loadsTheInstalledApp() {
        IXoneApp app = DemoApp.load();
        assertEquals("Items", app.getEntryPointCollection(app.GetCurrentVisualConditions()));
        assertTrue(app.GetCollection("Items").LoadAll());
    }

    // Job: the silent load (recovery of a pushed or restarted app) without the Empresas collection.
    @Test
    public void loadsTheAppSilently() {
        DemoApp.install();
        xoneApp.getInstance().createAppData("demo");
        assertNull(new SilentLoadAppTask(true, false, null, null, null).call());
        assertTrue(xoneApp.getAppData().GetCollection("Items").LoadAll());
    }

    // Job: a collection is loaded and browsed in the order of its sort attribute (StartBrowse stands on the first row).
    @Test
    public void getsAndBrowsesACollection() {
        XoneDataCollection items = (XoneDataCollection) DemoApp.load().GetCollection("Items");
        assertTrue(items.LoadAll());
        assertEquals(4, items.getCount());
        assertEquals("Apples", items.get(0).get("NAME"));
        assertEquals("Cheese", items.findObject("NAME = 'Cheese'").get("NAME"));
        items.Clear();
        assertTrue(items.StartBrowse());
        assertEquals("Apples", items.getCurrentItem().get("NAME"));
        items.MoveNext();
        assertEquals("Bread", items.getCurrentItem().get("NAME"));
        items.EndBrowse();
    }

    // Job: a search index on a collection's text finds its rows.
    @Test
    public void aSearchIndexFindsTheRowsByText() {
        XoneDataCollection items = (XoneDataCollection) DemoApp.load().GetCollection("Items");
        assertTrue(items.LoadAll());
        items.createSearchIndex("items_search", new String[]{"NAME"});
        items.doSearch("items_search", "Chee");
        assertEquals(1, items.getCount());
        assertEquals("Cheese", items.get(0).get("NAME"));
    }

    // Job: an object is created, saved as a new row and deleted again.
    @Test
    public void createsSavesAndDeletesAnObject() {
        IXoneApp app = DemoApp.load();
        IXoneCollection items = app.GetCollection("Items");
        IXoneObject eggs = items.CreateObject();
        eggs.put("NAME", "Eggs");
        eggs.put("QTY", 6);
        assertTrue(eggs.Save());
        assertEquals(6, DemoApp.rows("SELECT QTY FROM gen_items WHERE NAME = 'Eggs'"));
        ((xone.runtime.core.XoneDataObject) eggs).deleteObject();
        assertEquals(0, DemoApp.rows("SELECT COUNT(*) FROM gen_items WHERE NAME = 'Eggs'"));
    }

    // Jobs: collections on another app's content provider (browsed; a new record's Save returns) and on an RSS feed.
    @Test
    public void browsesAndSavesOnContentProviderAndRssConnections() throws Exception {
        Robolectric.setupContentProvider(ContactsQueryTest.Provider.class, "org.other.people");
        String feed = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>F</title><item><title>One</title>"
                + "<link>http://a/1</link></item><item><title>Two</title><link>http://a/2</link></item></channel></rss>";
        try (LoopbackServers.HttpEcho server = new LoopbackServers.HttpEcho(feed)) {
            String conn = "<connection name=\"%s\" connstring=\"provider=xone remote provider;progid=%s;data source=%s\"/>";
            IXoneApp app = DemoApp.loadWith(String.format(conn, "cp", "cgscontent.provider", "content://org.other.people/contacts")
                    + String.format(conn, "rss", "cgsrss.cproxy", server.url("/feed")),
                    "<coll name=\"People\" sql=\"SELECT _id, display_name FROM people\" objname=\"people\" idfieldname=\"_id\" connection=\"cp\"/>"
                    + "<coll name=\"News\" sql=\"SELECT * FROM news\" objname=\"news\" connection=\"rss\"/>");
            XoneDataCollection people = (XoneDataCollection) app.GetCollection("People");
            assertTrue(people.LoadAll());
            assertEquals("Luis", people.get(1).get("display_name"));
            IXoneObject eva = people.CreateObject();
            eva.put("display_name", "Eva");
            assertTrue(java.util.concurrent.CompletableFuture.supplyAsync(eva::Save).get(30, java.util.concurrent.TimeUnit.SECONDS));
            XoneDataCollection news = (XoneDataCollection) app.GetCollection("News");
            assertTrue(news.LoadAll());
            assertEquals(2, news.getCount());
            assertEquals("One", news.get(0).get("title"));
            assertEquals("http://a/2", news.get(1).get("link"));
        }
    }

    // Job: SQL that a script hands to the app (appData.ExecuteSQL) runs on the app's database.
    @Test
    public void runsSqlGivenByAScript() {
        IXoneApp app = DemoApp.load();
        ((xone.runtime.core.XoneApplication) app).executeSql("UPDATE gen_items SET QTY = 0 WHERE NAME = 'Bread'");
        assertEquals(0, DemoApp.rows("SELECT QTY FROM gen_items WHERE NAME = 'Bread'"));
    }

    // Job: a change queued for replication and released (SESSIONID NULL, as the location tracker also queues
    // them) is still in the queue after the app loads again.
    @Test
    public void aQueuedChangeOutlivesTheNextLoad() {
        File dir = DemoApp.install();
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(new File(dir, "bd/gestion.db").getPath(), null, 0);
        db.execSQL("INSERT INTO master_replica_queue (ROWID, OPERID, TIMESTAMP, OPER, MID, SQL, TBL)"
                + " VALUES ('R1', 'R1-01', '2024-01-05 10:00:00', 2, 1, 'UPDATE gen_items SET QTY=1', 'gen_items')");
        db.close();
        xoneApp.getInstance().createAppData("demo");
        assertNull(new NormalLoadAppTask().call());
        assertEquals(1, DemoApp.rows("SELECT COUNT(*) FROM master_replica_queue"));
    }

    // Rules of the load: a missing license.ini stops it; a License that is not 24 characters is refused.
    @Test
    public void licenceRulesStopTheLoad() throws IOException {
        File dir = DemoApp.install();
        xoneApp.getInstance().createAppData("demo");
        assertTrue(new File(dir, "license.ini").delete());
        assertTrue(new NormalLoadAppTask().call() instanceof java.io.FileNotFoundException);
        try (FileWriter w = new FileWriter(new File(dir, "license.ini"))) { w.write("License=SHORT\n"); }
        assertTrue(new NormalLoadAppTask().call() instanceof IllegalArgumentException);
    }

    // Rule of the install: a reinstall keeps the License of the installed license.ini.
    @Test
    public void reinstallKeepsTheInstalledLicence() throws IOException {
        File dir = DemoApp.install();
        try (FileWriter w = new FileWriter(new File(dir, "license.ini"))) { w.write("License=KEPT\n"); }
        DemoApp.install();
        assertEquals("KEPT", new app.util.IniFile(new File(dir, "license.ini")).getString("License"));
    }

    // Rules of an ini file: a section named twice keeps the keys of both, a value keeps its last "="
    @Test
    public void iniFileKeepsARepeatedSectionAndATrailingEquals() {
        app.util.IniFile ini = new app.util.IniFile("[a]\nx=1\n[b]\ny=2\n[a]\nz=k3=\n");
        assertEquals("1", ini.getValue("a", "x"));
        assertEquals("k3=", ini.getValue("a", "z"));
    }

    // Rules of the SQL that collections and objects send: parsed and built again, errors recognised.
    @Test
    public void sqlQueryParsesAndRebuildsStatements() {
        SqlQuery query = new SqlQuery("ID");
        assertEquals(SqlStatementType.Update, query.parseSql("UPDATE gen_items SET QTY = 5 WHERE ID = 1"));
        assertEquals("gen_items", query.tableName);
        assertEquals("5", query.getColumnValue("QTY"));
        SqlQuery again = new SqlQuery("ID");
        assertEquals(SqlStatementType.Update, again.parseSql(query.buildSql()));
        assertEquals("5", again.getColumnValue("QTY"));
        assertEquals(SqlStatementType.Select, query.parseSql("SELECT NAME FROM gen_items WHERE QTY > 4 ORDER BY NAME"));
        assertNotNull(query.buildSql());
        assertEquals(SqlStatementType.Error, query.parseSql("DROP TABLE gen_items"));
        assertEquals(SqlStatementType.Error, query.parseSql("((SELECT * FROM gen_items)"));
    }

    // Rules of the SQL that collections send: ORDER BY, UNION and outer brackets are rebuilt as written.
    @Test
    public void sqlQueryRebuildsOrderUnionAndBracketedSelects() {
        DemoApp.install();
        SqlQuery ordered = new SqlQuery("ID");
        assertEquals(SqlStatementType.Select, ordered.parseSql("SELECT NAME FROM gen_items ORDER BY NAME"));
        assertEquals("SELECT NAME FROM gen_items ORDER BY NAME", ordered.buildSql().replaceAll("\\s+", " ").trim());
        SqlQuery union = new SqlQuery("ID");
        assertEquals(SqlStatementType.Select, union.parseSql("SELECT NAME FROM gen_items UNION SELECT NAME FROM gen_items"));
        assertEquals(DemoApp.rows("SELECT COUNT(DISTINCT NAME) FROM gen_items"), DemoApp.rows("SELECT COUNT(*) FROM (" + union.buildSql() + ")"));
        assertEquals(SqlStatementType.Select, new SqlQuery("ID").parseSql("(SELECT * FROM gen_items)"));
    }
}
