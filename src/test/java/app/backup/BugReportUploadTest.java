package app.backup;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.standin.FileServer;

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

/** The bug report goes to the upload stand-in as a zip holding the report text. */
@RunWith(RobolectricTestRunner.class)
public class BugReportUploadTest {

    @Test
    public void reportIsUploadedAsZip() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        try (FileServer server = new FileServer()) {
            BugReportSender sender = new BugReportSender(context, null, "Fallo de prueba", "at demo.Main", server.url() + "/bugreport", false);

            assertTrue(sender.upload(10000));

            String report = null;
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.files.get("bugreport")))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    if (entry.getName().endsWith("log.txt")) {
                        report = read(zip);
                    }
                }
            }
            assertTrue(report, report.contains("Fallo de prueba") && report.contains("at demo.Main"));
        }
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
