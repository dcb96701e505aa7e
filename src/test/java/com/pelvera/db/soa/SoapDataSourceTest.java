package com.pelvera.db.soa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import app.data.ParamSet;
import app.standin.SoapServer;
import app.task2.DemoApp;

import com.pelvera.db.commons.DbResultSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import xone.runtime.core.XoneApplication;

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

    // A where value of two words (a quoted space) still goes to the server as the parameter.
    @Test
    public void queryWithATwoWordWhereValueSendsIt() {
        connect("").createStatement().executeQuery2("SELECT * FROM GetItem WHERE CODE='A 1'", 10);

        assertEquals("A 1", server.lastParameters.get("CODE"));
    }

    // Job: a script hands a record of a collection on a SOAP data source to the server
    // (GetObject -> lookupObjectByObject -> SOAConnection.execute(ObjectHolder)): its fields go as
    // the parameters of the operation its object name names, and the answer is the record back.
    @Test
    public void scriptSendsARecordToTheServer() throws Exception {
        server.operations.put("Order", params -> "<Order><ID>7</ID><CODE>" + params.get("CODE") + "</CODE><NAME>sent</NAME></Order>");
        File dir = DemoApp.install();
        File mappings = new File(dir, "mappings.xml");
        Files.write(mappings.toPath(), new String(Files.readAllBytes(mappings.toPath()), StandardCharsets.UTF_8).replace("<coll name=\"Empresas\"",
                "<coll name=\"Orders\" sql=\"SELECT * FROM Order\" objname=\"Order\" idfieldname=\"ID\" connection=\"soap\">\n"
                + "<connection name=\"soap\" connstring=\"provider=xone remote provider;progid=com.pelvera.db.soa.SOAConnection;data source="
                + server.url() + "/ws;namespace=http://tempuri.org/\"/>\n"
                + "<prop name=\"CODE\" type=\"T\"/><prop name=\"NAME\" type=\"T\"/></coll>\n<coll name=\"Empresas\"").getBytes(StandardCharsets.UTF_8));
        XoneApplication app = (XoneApplication) DemoApp.loadWithCompanyNodes(dir, "");

        Object name = app.runScript("js", "javascript", "var orders = appData.getCollection('Orders'); var o = orders.createObject();"
                + " o.setValue('CODE', 'A1'); orders.getObject(o).get('NAME');", new ParamSet(app.GetCollection("Items")));

        assertEquals("Order", server.lastOperation);
        assertEquals("A1", server.lastParameters.get("CODE"));
        assertEquals("sent", name);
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
