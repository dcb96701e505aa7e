package com.pelvera.db.soa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import app.standin.SoapServer;

import com.pelvera.db.commons.DbResultSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A SOAP data source (SOAConnection, SoaDatabase, SoapTransport, ResultCursor) against the SOAP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SoapDataSourceTest {
    SoapServer server;
    Application context;

    @Before
    public void setUp() throws Exception {
        server = new SoapServer();
        server.operations.put("GetItem", params -> "<GetItemResult><CODE>" + params.get("CODE") + "</CODE><NAME>uno</NAME></GetItemResult>");
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.close();
    }

    SOAConnection connect(String options) {
        return new SOAConnection("data source=" + server.url() + "/ws;namespace=http://tempuri.org/" + options, context, "demo", context.getFilesDir().getPath());
    }

    @Test
    public void queryCallsOperationWithWhereValues() {
        DbResultSet rows = connect(";basichttpusername=ana;basichttppassword=secreto").createStatement().executeQuery2("SELECT * FROM GetItem WHERE CODE='A1'", 10);

        assertEquals("GetItem", server.lastOperation);
        assertEquals("A1", server.lastParameters.get("CODE"));
        assertEquals("http://tempuri.org/GetItem", server.last().header("SOAPAction"));
        assertTrue(rows.next());
        assertEquals("uno", rows.getColumnString("NAME"));
        assertFalse(rows.next());
    }

    // Error path.

    @Test
    public void faultFromServerThrowsWithStatus() {
        try {
            connect("").createStatement().executeQuery2("SELECT * FROM NoSuchOp WHERE CODE='A1'", 10);
            fail();
        } catch (Exception expected) {
            // The fault comes back as HTTP 500 (an IOException passed through unchecked).
            assertTrue(expected.getMessage(), expected.getMessage().contains("HTTP status code 500"));
        }
    }
}
