package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import app.data.ParamSet;
import app.debugreport.FrameworkPushService;
import app.standin.FileServer;
import app.task2.DemoApp;

import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import xone.runtime.core.XoneApplication;

/** The bug report goes to the upload stand-in as a zip holding the report text. */
@RunWith(RobolectricTestRunner.class)
public class BugReportUploadTest {

    /** The report server's address, as the app's resources give it, leads to the stand-in on this machine. */
    static void reportServerAt(String standIn) {
        Context base = RuntimeEnvironment.getApplication().getBaseContext();
        Resources resources = base.getResources();
        ReflectionHelpers.setField(base, "mResources", new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
            @Override
            public CharSequence getText(int id) {
                CharSequence text = super.getText(id);
                return "https://logs.example/logrec/reclog.aspx".contentEquals(text) ? standIn : text;
            }
        });
    }

    // Job: a script's DebugTools.sendLog() and the push command send_log send their report to the
    // report server that the resources name.
    @Test
    public void scriptAndPushSendTheirReportToTheReportServer() throws Exception {
        try (FileServer server = new FileServer()) {
            reportServerAt(server.url() + "/bugreport");
            XoneApplication app = (XoneApplication) DemoApp.load();
            assertEquals(0, ((Number) app.runScript("js", "javascript", "DebugTools.sendLog();", new ParamSet(app.GetCollection("Items")))).intValue());
            assertTrue(reportText(server).contains("DebugTools.sendLog()"));

            server.files.clear();
            Bundle push = new Bundle();
            push.putString("source", "cloud");
            push.putString("app_name", "demo");
            push.putString("send_log", "true");
            new FrameworkPushService(RuntimeEnvironment.getApplication()).handlePushIntent(new RemoteMessage(push).toIntent());
            DemoApp.idleUntil(() -> server.files.containsKey("bugreport"));
            assertTrue(reportText(server).contains("[empty exception message]"));
        }
    }

    @Test
    public void reportIsUploadedAsZip() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        try (FileServer server = new FileServer()) {
            BugReportSender sender = new BugReportSender(context, null, "Fallo de prueba", "at demo.Main", server.url() + "/bugreport", false);

            assertTrue(sender.upload(10000));

            String report = reportText(server);
            assertTrue(report, report.contains("Fallo de prueba") && report.contains("at demo.Main"));
        }
    }

    /** The report text in the zip the stand-in received. */
    static String reportText(FileServer server) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.files.get("bugreport")))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().endsWith("log.txt")) {
                    return read(zip);
                }
            }
        }
        return null;
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
