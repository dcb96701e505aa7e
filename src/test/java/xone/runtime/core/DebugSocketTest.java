package xone.runtime.core;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data.ParamSet;
import app.task2.DemoApp;
import runtime.DebugCommand;

/**
 * The script debugger as its client uses it: StartDebugging serves the socket on the port XoneApplication.onRefresh
 * fixes (7797 on 127.0.0.1), and each command goes over it.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugSocketTest {

    // Job: the debugger client, on the debugger's socket, evaluates an expression in a script stopped at a breakpoint.
    @Test
    public void clientEvaluatesAnExpressionOverTheDebuggerSocket() throws Exception {
        XoneApplication app = (XoneApplication) DemoApp.load();
        XoneDataCollection items = app.GetCollection("Items");
        items.LoadAll();
        XoneDataObject item = (XoneDataObject) items.get(0);
        ExecutorService scriptThread = Executors.newSingleThreadExecutor();
        app.StartDebugging();
        Socket client = null;
        try {
            for (int i = 0; i < 50 && client == null; i++) {
                try {
                    client = new Socket("127.0.0.1", app.debugPort);
                } catch (java.io.IOException notYet) {
                    Thread.sleep(100);
                }
            }
            client.setSoTimeout(30000);
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            DataInputStream in = new DataInputStream(client.getInputStream());
            byte[] name = "vbs".getBytes(StandardCharsets.US_ASCII);
            send(out, in, DebugCommand.AddBreakpoint, ByteBuffer.allocate(4 + name.length).order(ByteOrder.LITTLE_ENDIAN).putInt(3).put(name).array());
            Future<Object> run = scriptThread.submit(() -> app.runScript("vbs", "vbscript",
                    "\r\nx = 4\r\nx = x + 1\r\nx = 100\r\nThis(\"QTY\") = x\r\n", new ParamSet(item)));
            byte[] stopped = null;
            for (int i = 0; i < 100 && (stopped == null || stopped[0] != 1); i++) {
                stopped = send(out, in, DebugCommand.WaitForBreak, new byte[0]);
            }
            assertEquals(1, stopped[0]);
            assertEquals("10", new String(send(out, in, DebugCommand.EvaluateExpression, "x + Len(\"abcde\")".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
            send(out, in, DebugCommand.FreeRun, new byte[0]);
            run.get(30, TimeUnit.SECONDS);
            assertEquals(100, ((Number) item.get("QTY")).intValue());
        } finally {
            if (client != null) client.close();
            app.StopDebugging();
            scriptThread.shutdownNow();
        }
    }

    // A request is the command's code, the payload's length (4 bytes each, little endian) and the payload; the
    // answer is a length and the bytes.
    static byte[] send(DataOutputStream out, DataInputStream in, DebugCommand command, byte[] payload) throws Exception {
        out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(command.ordinal()).putInt(payload.length).array());
        out.write(payload);
        out.flush();
        byte[] length = new byte[4];
        in.readFully(length);
        byte[] answer = new byte[ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt()];
        in.readFully(answer);
        return answer;
    }
}
