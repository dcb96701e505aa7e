package xone.runtime.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import app.data.ParamSet;
import app.task2.DemoApp;
import runtime.DebugCommand;

/**
 * The script debugger: StartDebugging attaches it (its thread serves the debugger's socket), and each command the
 * client sends goes to ProcessDebuggingCommand, as the debugger thread (XoneApplication.onRefresh) hands it on.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugEvaluateTest {

    // Job: the evaluate command works out an expression in a script stopped at a breakpoint on another thread.
    @Test
    public void debuggerEvaluatesAnExpressionInAStoppedScript() throws Exception {
        XoneApplication app = (XoneApplication) DemoApp.load();
        XoneDataCollection items = app.GetCollection("Items");
        items.LoadAll();
        XoneDataObject item = (XoneDataObject) items.get(0);
        ExecutorService scriptThread = Executors.newSingleThreadExecutor();
        app.StartDebugging();
        try {
            app.ProcessDebuggingCommand(DebugCommand.AddBreakpoint, breakpoint("vbs", 3));
            Future<Object> run = scriptThread.submit(() -> app.runScript("vbs", "vbscript",
                    "\r\nx = 4\r\nx = x + 1\r\nx = 100\r\nThis(\"QTY\") = x\r\n", new ParamSet(item)));
            // WaitForBreak answers 1 once the script's thread stands at the breakpoint.
            byte[] stopped = null;
            for (int i = 0; i < 100 && (stopped == null || stopped[0] != 1); i++) {
                stopped = app.ProcessDebuggingCommand(DebugCommand.WaitForBreak, null);
                Thread.sleep(100);
            }
            assertArrayEquals(new byte[] {1, 0, 0, 0}, stopped);
            assertEquals("10", evaluate(app, "x + Len(\"abcde\")"));
            assertNotEquals("", evaluate(app, "4 +"));
            assertNotEquals("9", evaluate(app, "4 +"));
            app.ProcessDebuggingCommand(DebugCommand.FreeRun, null);
            run.get(30, TimeUnit.SECONDS);
            assertEquals(100, ((Number) item.get("QTY")).intValue());
        } finally {
            app.StopDebugging();
            scriptThread.shutdownNow();
        }
    }

    // Rules: with no script stopped, evaluate answers "Empty"; a removed breakpoint no longer stops the script.
    @Test
    public void evaluateWithNoScriptStoppedAndARemovedBreakpoint() throws Exception {
        XoneApplication app = (XoneApplication) DemoApp.load();
        XoneDataCollection items = app.GetCollection("Items");
        items.LoadAll();
        XoneDataObject item = (XoneDataObject) items.get(0);
        ExecutorService scriptThread = Executors.newSingleThreadExecutor();
        app.StartDebugging();
        try {
            assertEquals("Empty", evaluate(app, "1 + 1"));
            app.ProcessDebuggingCommand(DebugCommand.AddBreakpoint, breakpoint("vbs", 1));
            app.ProcessDebuggingCommand(DebugCommand.RemoveBreakpoint, breakpoint("vbs", 1));
            scriptThread.submit(() -> app.runScript("vbs", "vbscript", "\r\nThis(\"QTY\") = 8\r\n", new ParamSet(item))).get(30, TimeUnit.SECONDS);
            assertEquals(8, ((Number) item.get("QTY")).intValue());
        } finally {
            app.StopDebugging();
            scriptThread.shutdownNow();
        }
    }

    // A breakpoint packet: the line (4 bytes, little endian), then the module name.
    static byte[] breakpoint(String module, int line) {
        byte[] name = module.getBytes(StandardCharsets.US_ASCII);
        return ByteBuffer.allocate(4 + name.length).order(ByteOrder.LITTLE_ENDIAN).putInt(line).put(name).array();
    }

    static String evaluate(XoneApplication app, String expression) {
        return new String(app.ProcessDebuggingCommand(DebugCommand.EvaluateExpression, expression.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }
}
