package xone.runtime.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.data.ParamSet;
import app.task2.DemoApp;
import runtime.DebugCommand;

/**
 * Rules of the script debugger's commands (the job itself, over the debugger's socket: DebugSocketTest). The app
 * gets its DebugThread unstarted, and the commands go to ProcessDebuggingCommand as that thread hands them on.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugEvaluateTest {

    // Rules: with no script stopped, evaluate answers "Empty"; a removed breakpoint no longer stops the script.
    @Test
    public void evaluateWithNoScriptStoppedAndARemovedBreakpoint() throws Exception {
        XoneApplication app = (XoneApplication) DemoApp.load();
        XoneDataCollection items = app.GetCollection("Items");
        items.LoadAll();
        XoneDataObject item = (XoneDataObject) items.get(0);
        ExecutorService scriptThread = Executors.newSingleThreadExecutor();
        attachDebugger(app);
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

    // What StartDebugging does, but the thread is not started, so nothing listens on the port.
    static void attachDebugger(XoneApplication app) {
        app.debugBreakpoints = new debugger.DebugThread(app);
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
