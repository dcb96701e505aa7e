package xone.runtime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pelvera.interfaces.IXoneObject;

import app.data.ParamSet;
import app.task2.DemoApp;

@RunWith(RobolectricTestRunner.class)
public class ScriptRulesTest {
    XoneApplication app;
    XoneDataObject item;

    @Before
    public void loadDemoApp() {
        app = (XoneApplication) DemoApp.load();
        XoneDataCollection items = app.GetCollection("Items");
        items.LoadAll();
        item = (XoneDataObject) items.get(0);
    }

    // Job: a script parses XML with the DOMParser global and writes it back with XMLSerializer.
    @Test
    public void javascriptParsesAndSerializesXml() {
        Object result = app.runScript("js", "javascript",
                "var doc = new DOMParser().parseFromString('<order id=\"7\"><line>Apples</line><line>Bread</line></order>', 'text/xml');\n"
                + "var lines = doc.getElementsByTagName('line');\n"
                + "lines.getLength() + ':' + lines.item(1).getTextContent() + ':' + doc.getDocumentElement().getAttribute('id')"
                + " + ':' + (new XMLSerializer().serialize(doc).indexOf('<line>Apples</line>') >= 0);", new ParamSet(item));
        assertEquals("2:Bread:7:true", String.valueOf(result));
    }

    // Job: a script walks an element's children with getNextSibling until it gets null.
    @Test
    public void javascriptWalksXmlSiblingsToTheEnd() {
        Object result = app.runScript("js", "javascript",
                "var doc = new DOMParser().parseFromString('<order><line>Apples</line><line>Bread</line></order>', 'text/xml');\n"
                + "var s = '';\n"
                + "for (var n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) s += n.getTextContent() + ';';\n"
                + "s;", new ParamSet(item));
        assertEquals("Apples;Bread;", String.valueOf(result));
    }

    // Rules of the VBScript statements: recursion, Select Case, While/Wend, Do Until with Exit Do, arrays from Split.
    @Test
    public void vbscriptStatements() {
        app.runScript("vbs", "vbscript", "\r\nFunction Fact(n)\r\n  If n <= 1 Then\r\n    Fact = 1\r\n  Else\r\n"
                + "    Fact = n * Fact(n - 1)\r\n  End If\r\nEnd Function\r\n"
                + "Select Case Fact(4)\r\n  Case 6\r\n    s = \"B\"\r\n  Case 24\r\n    s = \"A\"\r\n  Case Else\r\n    s = \"C\"\r\nEnd Select\r\n"
                + "k = 0\r\nWhile k < 5\r\n  k = k + 1\r\nWend\r\n"
                + "Do Until k = 100\r\n  k = k + 1\r\n  If k = 8 Then\r\n    Exit Do\r\n  End If\r\nLoop\r\n"
                + "parts = Split(\"x,y,z\", \",\")\r\n"
                + "This(\"NAME\") = s & k & UBound(parts) & parts(2) & Trim(\"  q \") & LCase(\"W\") & Left(\"hello\", 2)\r\n",
                new ParamSet(item));
        assertEquals("A82zqwhe", item.get("NAME"));
    }

    // Rule of the VBScript ^ operator: a fractional exponent gives the root, also for a base well above 2.
    @Test
    public void vbsPowerWithAFractionalExponentGivesTheRoot() {
        app.runScript("vbs", "vbscript", "\r\nThis(\"NAME\") = 100 ^ 0.5\r\n", new ParamSet(item));
        assertEquals(10.0, Double.parseDouble(String.valueOf(item.get("NAME"))), 1e-9);
    }

    // Job: an is-greater-than rule of a field refuses a value that is not greater.
    @Test
    public void aGreaterThanRuleRefusesALowerQuantity() {
        app.core.XmlNode rules = ScriptRunTest.node("<validate field=\"QTY\"><rule name=\"is-greater-than\" value=\"5\" type=\"N\"/></validate>");
        item.put("QTY", 3L);
        assertFalse(item.validateRules(rules, null));
        item.put("QTY", 9L);
        assertTrue(item.validateRules(rules, null));
    }

    // Job: the is-valid-nif rule accepts a valid company tax code.
    @Test
    public void theNifRuleAcceptsAValidCompanyTaxCode() {
        item.put("NAME", "B12345674");
        assertTrue(item.validateRules(ScriptRunTest.node("<validate field=\"NAME\"><rule name=\"is-valid-nif\"/></validate>"), null));
    }

    // Job: a new object whose unique-filter finds an existing row is not inserted.
    @Test
    public void aUniqueFilterStopsADuplicateInsert() throws Exception {
        IXoneObject copy = DemoApp.loadWith("", "<coll name=\"UniqueItems\" sql=\"SELECT * FROM gen_items\" objname=\"items\" updateobj=\"items\" idfieldname=\"ID\">"
                + "<prop name=\"NAME\" type=\"T\" unique-filter=\"NAME = '##FLD_NAME##'\"/><prop name=\"QTY\" type=\"N\"/></coll>")
                .GetCollection("UniqueItems").CreateObject();
        copy.put("NAME", "Bread");
        assertThrows(RuntimeException.class, copy::Save);
        assertEquals(1, DemoApp.rows("SELECT COUNT(*) FROM gen_items WHERE NAME = 'Bread'"));
    }
}
