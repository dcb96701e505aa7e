package com.jaltemex.db.impl.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.cache.CachedQueryExecutor;
import app.cache.XmlResultSet;
import app.standin.XmlQueryProxyServer;

import com.pelvera.db.commons.DbResultSet;
import com.pelvera.interfaces.IXoneApp;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The XML query proxy (CGSProxyConnection, CachedQueryExecutor, DownloadThread, XmlResultSet) with its offline cache. */
@RunWith(RobolectricTestRunner.class)
public class XmlQueryProxyTest {
    XmlQueryProxyServer server;
    Application context;

    @Before
    public void setUp() throws Exception {
        server = new XmlQueryProxyServer();
        server.rows.add(row("A1", "uno"));
        server.rows.add(row("B2", "dos"));
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.close();
    }

    static Map<String, String> row(String code, String name) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("CODE", code);
        row.put("NAME", name);
        return row;
    }

    /** The owner app the connection reads its Android context and path from. */
    IXoneApp owner() {
        return (IXoneApp) Proxy.newProxyInstance(IXoneApp.class.getClassLoader(), new Class[]{IXoneApp.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getAndroidApp":
                    return context;
                case "getAppPath":
                    return context.getFilesDir().getPath();
                default:
                    return null;
            }
        });
    }

    @Test
    public void queryFiltersOnServerAndOfflineCacheAnswersWhenServerIsDown() {
        CGSProxyConnection connection = new CGSProxyConnection(owner(), "data source=" + server.url() + "/query;cache=true;timeout=10");
        String sql = "SELECT * FROM items WHERE (CODE='A1')";

        DbResultSet rows = connection.createStatement().executeQuery2(sql, 10);
        assertTrue(rows.next());
        assertEquals("uno", rows.getColumnString("NAME"));
        assertFalse(rows.next());
        assertEquals("CODE=A1", server.last().query);

        server.offline = true;
        DbResultSet cached = connection.createStatement().executeQuery2(sql, 10);
        assertTrue(cached.next());
        assertEquals("uno", cached.getColumnString("NAME"));
    }

    /** The offline cache keeps responses in the app's private cache dir and reads them back from there. */
    @Test
    public void offlineCacheLivesInTheAppsPrivateCacheDir() throws Exception {
        CGSProxyConnection connection = new CGSProxyConnection(owner(), "data source=" + server.url() + "/query;cache=true;timeout=10");
        CachedQueryExecutor statement = (CachedQueryExecutor) connection.createStatement();
        String sql = "SELECT * FROM items WHERE (CODE='B2')";
        assertTrue(statement.executeQuery2(sql, 10).next());

        File cached = new File(statement.cacheFilePath(sql));
        assertEquals(new File(context.getCacheDir(), "xone/cache"), cached.getParentFile());
        assertTrue(cached.isFile());

        Files.write(cached.toPath(), "<D><R><F N=\"NAME\" V=\"tres\" T=\"\"/></R></D>".getBytes(StandardCharsets.ISO_8859_1));
        server.offline = true;
        DbResultSet rows = statement.executeQuery2(sql, 10);
        assertTrue(rows.next());
        assertEquals("tres", rows.getColumnString("NAME"));
    }

    @Test
    public void filterWithSpacesAroundTheEqualsSignReachesTheServer() {
        CGSProxyConnection connection = new CGSProxyConnection(owner(), "data source=" + server.url() + "/query;timeout=10");

        DbResultSet rows = connection.createStatement().executeQuery2("SELECT * FROM items WHERE CODE = 'B2'", 10);
        assertTrue(rows.next());
        assertEquals("dos", rows.getColumnString("NAME"));
        assertFalse(rows.next());
        assertEquals("CODE=B2", server.last().query);
    }

    @Test
    public void latinOneRowWithANestedSetKeepsItsColumns() throws Exception {
        XmlResultSet rows = new XmlResultSet();
        rows.parseXml("<D><R><F N=\"LINES\" T=\"Z\"><R><F N=\"QTY\" V=\"2\" T=\"N\"/></R></F><F N=\"NAME\" V=\"Espa\u00f1a\" T=\"\"/></R></D>"
                .getBytes(StandardCharsets.ISO_8859_1));

        assertTrue(rows.next());
        assertEquals("Espa\u00f1a", rows.getColumnString("NAME"));
    }

    // Rule: without the cache option a server that is down gives no rows.

    @Test
    public void noCacheAndServerDownGivesNoRows() {
        server.offline = true;
        CGSProxyConnection connection = new CGSProxyConnection(owner(), "data source=" + server.url() + "/query;timeout=10");

        assertFalse(connection.createStatement().executeQuery2("SELECT * FROM items WHERE (CODE='A1')", 10).next());
    }
}
