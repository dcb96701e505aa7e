package app.print;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.xoneApp;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.standin.PrintServerStandIn;

/**
 * Printing from a script through the "ui" object: StartPrint binds the print server app with the
 * printer's library, Print and EndPrint go to it over its binder interface.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintServerTest {

    static final ComponentName SERVER = new ComponentName("com.pelvera.print.server", "com.pelvera.print.server.XonePrintServerService");

    xoneApp app;
    PrintServerStandIn server;
    ExecutorService scriptThread = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() {
        app = (xoneApp) RuntimeEnvironment.getApplication();
        app.createAppData("demo");
        PackageInfo info = new PackageInfo();
        info.packageName = SERVER.getPackageName();
        shadowOf(app.getPackageManager()).installPackage(info);
        server = new PrintServerStandIn();
        shadowOf(app).setComponentNameAndServiceForBindService(SERVER, server);
    }

    @After
    public void tearDown() {
        scriptThread.shutdownNow();
    }

    /** Scripts run off the main thread; the service connection arrives on the main looper. */
    <T> T runScript(Callable<T> script) throws Exception {
        Future<T> result = scriptThread.submit(script);
        while (!result.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result.get();
    }

    @Test
    public void scriptPrintsThroughThePrintServer() throws Exception {
        XoneGlobalUI ui = new XoneGlobalUI();
        assertEquals(0, (int) runScript(() -> ui.startPrint("zebra")));
        assertEquals(0, (int) runScript(() -> ui.print("Hola mundo")));
        assertEquals(0, (int) runScript(() -> ui.endPrint(1)));

        assertEquals(Arrays.asList("startPrinting(zebra)", "writeLine(Hola mundo)", "flush()"), server.calls);
    }

    @Test(expected = IllegalStateException.class)
    public void printWithoutStartPrintIsRefused() {
        new XoneGlobalUI().print("x");
    }
}
