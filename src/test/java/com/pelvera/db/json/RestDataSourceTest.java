package com.pelvera.db.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import app.api.JsonServiceException;
import app.standin.RestDataServer;

import com.pelvera.db.commons.DbResultSet;
import com.pelvera.db.commons.DbStatement;

import java.util.HashMap;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The JSON data source (JSONConnection, RemoteDbConnection, JsonCursor, token logon, AES layer) against the REST stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RestDataSourceTest {
    RestDataServer server;
    Application context;

    @Before
    public void setUp() throws Exception {
        server = new RestDataServer();
        server.tables.put("gen_items", new JSONArray("[{\"ID\":1,\"NAME\":\"uno\"},{\"ID\":2,\"NAME\":\"dos\"}]"));
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.close();
    }

    JSONConnection connect(String options) {
        // The constructor DynamicConnectionData finds by reflection.
        return new JSONConnection("data source=" + server.url() + "/api;timeout=10" + options, context, "demo", context.getFilesDir().getPath());
    }

    @Test
    public void queryReturnsServerRowsWithBasicAuth() {
        server.requireBasic("ana", "secreto");

        DbResultSet rows = connect(";security level=1;xoneuser=ana;xonepass=secreto").createStatement().executeQuery2("SELECT ID, NAME FROM gen_items", 10);

        assertTrue(rows.next());
        assertEquals("uno", rows.getColumnString("NAME"));
        assertTrue(rows.next());
        assertEquals("dos", rows.getColumnString("NAME"));
        assertFalse(rows.next());
        assertEquals("POST", server.last().method);
        assertEquals("SELECT ID, NAME FROM gen_items", server.last().text());
    }

    // Rules and error paths.

    @Test
    public void updateReturnsRecordsAffected() {
        Object affected = connect("").createStatement().execute("UPDATE gen_items SET NAME='tres' WHERE ID=1");

        assertEquals(1, ((Number) affected).intValue());
    }

    @Test
    public void statementThatFailedIsNotSentAgainWithTheNextOne() {
        DbStatement statement = connect("").createStatement();
        try {
            statement.execute("UPDATE missing SET NAME='x'");
            fail();
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("Unknown table"));
        }

        assertEquals(1, ((Number) statement.execute("UPDATE gen_items SET NAME='tres' WHERE ID=1")).intValue());
        assertEquals("UPDATE gen_items SET NAME='tres' WHERE ID=1", server.last().text());
    }

    @Test
    public void serverErrorAndRefusedCredentialsThrow() {
        try {
            connect("").createStatement().executeQuery2("SELECT * FROM missing", 10);
            fail();
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("Unknown table"));
        }
        server.requireBasic("ana", "secreto");
        try {
            connect(";security level=1;xoneuser=ana;xonepass=mal").createStatement().executeQuery2("SELECT * FROM gen_items", 10);
            fail();
        } catch (JsonServiceException expected) {
            // HTTP 401 from the server
        }
    }

    JSONConnection secure(String password) {
        HashMap<String, Object> crypto = new HashMap<>();
        crypto.put("logonkey", "clave-de-prueba");
        return new JSONConnection("data source=" + server.url() + "/api;timeout=10;security level=2;auth=true;user id=ana;password=" + password,
                context, "demo", context.getFilesDir().getPath(), crypto);
    }

    // Job: at security level 2 the token request logs on, then the query goes out AES-encrypted with the token and
    // the rows come back encrypted.
    @Test
    public void encryptedQueryCarriesTheTokenFromLogon() throws Exception {
        server.acceptLogon("clave-de-prueba", "ana", "bien");

        DbResultSet rows = secure("bien").createStatement().executeQuery2("SELECT ID, NAME FROM gen_items", 10);

        assertTrue(rows.next());
        assertEquals("uno", rows.getColumnString("NAME"));
        assertTrue(server.last().path.endsWith("/Action/"));
        assertFalse(server.last().text().contains("gen_items"));
        assertEquals(server.tokens.get(0), server.actions.get(0).getString("tk"));
        assertEquals("SELECT ID, NAME FROM gen_items", server.actions.get(0).getString("q"));
    }

    // Rule: a "Session expired" answer gets a new token and the query is sent once more.
    @Test
    public void expiredSessionLogsOnAgainAndRetries() throws Exception {
        server.acceptLogon("clave-de-prueba", "ana", "bien");
        server.expired.add("standin-token-1");

        DbResultSet rows = secure("bien").createStatement().executeQuery2("SELECT ID, NAME FROM gen_items", 10);

        assertTrue(rows.next());
        assertEquals(2, server.tokens.size());
        assertEquals("standin-token-2", server.actions.get(1).getString("tk"));
    }

    @Test
    public void tokenRequestRefusedByServerIsASecurityError() {
        server.acceptLogon("clave-de-prueba", "ana", "bien");
        try {
            secure("mal").createStatement().executeQuery2("SELECT * FROM gen_items", 10);
            fail();
        } catch (SecurityException expected) {
            assertEquals("Invalid credentials.", expected.getMessage());
        }
        assertTrue(server.last().path.endsWith("/Auth/"));
    }
}
