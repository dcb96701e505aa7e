package xone.runtime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import app.task2.DemoApp;

/**
 * Pending: evaluateExpression binds on the stack of a script stopped at a breakpoint (BlockStatement reads
 * getStack().getCurrentLocation()); this test gives the context a Validator but no stopped script yet, so it
 * fails with "getCurrentLocation() is null". Needs a script paused on another thread through the debugger.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugEvaluateTest {

    // Job: the script debugger's evaluate command works out an expression on the thread being debugged.
    @Test
    public void debuggerEvaluatesAnExpression() {
        XoneApplication app = (XoneApplication) DemoApp.load();
        // A script stopped in the debugger: its thread context holds the run's Validator (as runScript sets it).
        app.getDebugContext().setValidator(new app.data.Validator(app));
        app.attachDebugContext(app.getDebugContext(), "vbs");
        assertEquals("9", evaluate(app, "4 + Len(\"abcde\")"));
        assertTrue(evaluate(app, "4 +").length() > 0);
        assertTrue(!evaluate(app, "4 +").equals("9"));
    }

    static String evaluate(XoneApplication app, String expression) {
        return new String(app.evaluateExpression(expression.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }
}
