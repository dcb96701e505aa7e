package xone.runtime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.objects.NativeTimeout;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.runtimeobjects.FutureScriptWrapper;
import com.pelvera.android.script.runtimeobjects.IniParser;
import com.pelvera.android.script.runtimeobjects.WebWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.core.RuntimeObjectFactory;
import app.data.ParamSet;
import app.task2.DemoApp;
import app.xml.XmlDocument;
import app.core.XmlNode;

@RunWith(RobolectricTestRunner.class)
public class ScriptRunTest {
    XoneApplication app;
    XoneDataObject item;

    @Before
    public void loadDemoApp() {
        app = (XoneApplication) DemoApp.load();
        XoneDataCollection items = app.GetCollection("Items");
        items.LoadAll();
        item = (XoneDataObject) items.get(0);
    }

    // Job: the VBScript of an action node runs on its object (DoRunScript -> XoneApplication.runScript).
    @Test
    public void runsTheVbscriptOfAnActionNode() {
        // The action node of a button property in its collection's definition, as in mappings.xml.
        item.DoRunScript(node("<coll name=\"Items\"><prop name=\"CALC\" type=\"B\"><action name=\"calc\"><script language=\"vbscript\">\n"
                + "Function Twice(n)\n  Twice = n * 2\nEnd Function\n"
                + "Sub SetQty(v)\n  This(\"QTY\") = v\nEnd Sub\n"
                + "total = 0\n"
                + "For i = 1 To 10\n  If i &gt; 4 Then\n    Exit For\n  End If\n  total = total + i\nNext\n"
                + "n = 0\nDo While n &lt; 3\n  n = n + 1\nLoop\n"
                + "SetQty Twice(total) + n + Len(UCase(\"abc\"))\n"
                + "</script></action></prop></coll>").getChildNodesByName("prop").get(0).getChildNodesByName("action").get(0), null);
        assertEquals(26, number(item.get("QTY")));
    }

    // A script of the mappings written as CDATA (so '<' and '>' need no escaping) runs as written.
    @Test
    public void runsAScriptWrittenAsCdata() {
        item.DoRunScript(node("<coll name=\"Items\"><prop name=\"CALC\" type=\"B\"><action name=\"calc\"><script language=\"vbscript\">"
                + "<![CDATA[\nIf 2 < 3 Then\n  This(\"QTY\") = 11\nEnd If\n]]></script></action></prop></coll>")
                .getChildNodesByName("prop").get(0).getChildNodesByName("action").get(0), null);
        assertEquals(11, number(item.get("QTY")));
    }

    // A Do Until / Loop Until whose condition is one variable runs until that variable is True.
    @Test
    public void untilLoopsTakeASingleVariableAsCondition() {
        app.runScript("vbs", "vbscript", "\r\ndone = False\r\nn = 0\r\nDo Until done\r\n  n = n + 1\r\n"
                + "  If n = 2 Then\r\n    done = True\r\n  End If\r\nLoop\r\ndone = False\r\nDo\r\n  n = n + 1\r\n"
                + "  If n = 5 Then\r\n    done = True\r\n  End If\r\nLoop Until done\r\nThis(\"QTY\") = n\r\n", new ParamSet(item));
        assertEquals(5, number(item.get("QTY")));
    }

    // A variable declared as an array and then given a plain value holds that value.
    @Test
    public void anArrayVariableTakesAPlainValue() {
        app.runScript("vbs", "vbscript", "\r\nDim a(2)\r\na(0) = 1\r\na = 7\r\nThis(\"QTY\") = a\r\n", new ParamSet(item));
        assertEquals(7, number(item.get("QTY")));
    }

    // A Set statement whose target is the script's own object leaves it as it is, and the script goes on.
    @Test
    public void aSetOnTheScriptsObjectLetsTheScriptGoOn() {
        app.runScript("vbs", "vbscript", "\r\nSet This = This\r\nThis(\"QTY\") = 4\r\n", new ParamSet(item));
        assertEquals(4, number(item.get("QTY")));
    }

    // Job: a JavaScript function of the app runs interpreted (XOneJavascript.callMethod -> ScriptEngine).
    @Test
    public void runsAJavascriptFunction() {
        Object result = app.runScript("js", "javascript", "function twice(x) { return x * 2; }\ntwice(21);", new ParamSet(item));
        assertEquals(42, number(result));
    }

    // Job: scripts get runtime objects by name through the app's factory (CreateObject, createObject).
    @Test
    public void scriptsCreateRuntimeObjectsByName() {
        app.runScript("vbs", "vbscript", "\r\nSet ini = CreateObject(\"IniParser\")\r\nini.ParseFromString \"A=7\"\r\n"
                + "This(\"QTY\") = CInt(ini.GetValue(\"A\"))\r\n", new ParamSet(item));
        assertEquals(7, number(item.get("QTY")));
        assertEquals("5", String.valueOf(app.runScript("js", "javascript",
                "createObject('IniParser').parseFromString('A=5').getValue('A');", new ParamSet(item))));
    }

    // Rules of the VBScript built-ins, If/Else, and SQL run from a script.
    @Test
    public void vbscriptBuiltInsAndBranches() {
        app.runScript("vbs", "vbscript", "\r\nIf InStr(\"abcdef\", \"cd\") = 3 Then\r\n"
                + "  This(\"NAME\") = Mid(\"abcdef\", 2, 3) & Replace(\"a-b\", \"-\", \"+\") & Right(\"xyz\", 1)\r\n"
                + "Else\r\n  This(\"NAME\") = \"wrong\"\r\nEnd If\r\n"
                + "appData.ExecuteSQL \"UPDATE gen_items SET QTY = 9 WHERE NAME = 'Bread'\"\r\n", new ParamSet(item));
        assertEquals("bcda+bz", item.get("NAME"));
        assertEquals(9, DemoApp.rows("SELECT QTY FROM gen_items WHERE NAME = 'Bread'"));
    }

    // Rule of VariantToString: flag 2 drops the time of a date, so an afternoon date gives its midnight.
    @Test
    public void variantToStringDropsTheTimeOfAnAfternoonDate() {
        Object result = app.runScript("js", "javascript", "appData.variantToString(new Date(2024, 0, 5, 15, 30, 0), 2);", new ParamSet(item));
        assertEquals("'2024-01-05 00:00:00'", String.valueOf(result));
    }

    // Job: a setTimeout callback runs once, and its timer is not kept after it has run.
    @Test
    public void aTimeoutIsDroppedOnceItHasRun() throws Exception {
        Object id = app.runScript("js", "javascript", "setTimeout(function() {}, 0);", new ParamSet(item));
        Integer timerId = number(id);
        long end = System.currentTimeMillis() + 5000;
        while (NativeTimeout.tasks.containsKey(timerId) && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertFalse(NativeTimeout.tasks.containsKey(timerId));
    }

    // Job: a script appends a copy of a property node to its collection's definition.
    @Test
    public void appendChildAddsTheNodeToTheDefinition() {
        Object found = app.runScript("js", "javascript", "var def = appData.getCollection('Items').getXmlNode();\n"
                + "var prop = def.selectNodes('prop').get(0).clone();\nprop.setAttribute('name', 'EXTRA');\n"
                + "def.appendChild(prop);\ndef.selectNodes('prop', 'name', 'EXTRA').count();", new ParamSet(item));
        assertEquals(1, number(found));
    }

    // Job: a script looks up a property of the definition by name, with the four-argument form.
    @Test
    public void selectSingleNodeWithAValueAndAFlagFindsTheNodeWithThatValue() {
        Object found = app.runScript("js", "javascript", "appData.getCollection('Items').getXmlNode()"
                + ".selectSingleNode('prop', 'name', 'QTY', true).getAttribute('title');", new ParamSet(item));
        assertEquals("Quantity", String.valueOf(found));
    }

    // Job: two script workers run at once on one executor, each with its own "self"; the script's
    // "self" is as it was once both are done.
    @Test
    public void workersRunningAtOnceLeaveTheScriptsSelf() throws Exception {
        app.runScript("js", "javascript", "1;", new ParamSet(item));
        ScriptableObject global = XOneJavascript.getGlobalScope();
        Object before = ScriptableObject.getProperty(global, "self");
        CountDownLatch secondStarted = new CountDownLatch(1);
        AtomicReference<FutureScriptWrapper<?>> first = new AtomicReference<>();
        first.set(new WebWorker().setCallback(new BaseFunction() {
            @Override
            public Object call(Context c, Scriptable s, Scriptable thisObj, Object[] args) {
                try {
                    return secondStarted.await(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }).setExecutor("pair", 2).setSelfObject(item).start());
        FutureScriptWrapper<?> second = new WebWorker().setCallback(new BaseFunction() {
            @Override
            public Object call(Context c, Scriptable s, Scriptable thisObj, Object[] args) {
                secondStarted.countDown();
                try {
                    return first.get().get(new Object[] { 2000 });
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }).setExecutor("pair", 2).setSelfObject(item).start();
        second.get(new Object[] { 10_000 });
        assertSame(before, ScriptableObject.getProperty(global, "self"));
    }

    // Error paths: an unknown function and a JavaScript error reach the caller.
    @Test
    public void scriptErrorsReachTheCaller() {
        assertThrows(RuntimeException.class, () -> app.runScript("vbs", "vbscript", "\r\nx = NoSuchFunction(1)\r\n", new ParamSet(item)));
        assertThrows(RuntimeException.class, () -> app.runScript("js", "javascript", "noSuchFunction(1);", new ParamSet(item)));
    }

    // Rules of the factory: names ignore case, unknown names give null, findObject keeps one object per app.
    @Test
    public void factoryMapsNamesToClasses() {
        RuntimeObjectFactory factory = app.getSession();
        assertTrue(factory.createObject("iniparser") instanceof IniParser);
        assertNotSame(factory.createObject("IniParser"), factory.createObject("IniParser"));
        assertSame(factory.findObject("IniParser"), factory.findObject("INIPARSER"));
        assertNull(factory.createObject("NoSuchObject"));
    }

    static XmlNode node(String xml) {
        XmlDocument doc = XmlDocument.create();
        doc.load(xoneApp.getInstance(), null, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), false);
        return doc.getRootNode();
    }

    static int number(Object value) {
        return (int) Double.parseDouble(String.valueOf(value));
    }
}
