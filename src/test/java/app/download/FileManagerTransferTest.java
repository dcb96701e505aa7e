package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.standin.FileServer;

import com.pelvera.android.script.runtimeobjects.FutureScriptWrapper;
import com.pelvera.android.script.runtimeobjects.RuntimeObjectTestBase;
import com.pelvera.android.script.runtimeobjects.XOneFileManager;

import http.HttpClient;
import http.SslConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** FileManager downloads (plain, if-updated, in the background) and uploads against the file stand-in on 127.0.0.1. */
public class FileManagerTransferTest extends RuntimeObjectTestBase {

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadsAndUploadsFiles() throws Exception {
        try (FileServer server = new FileServer()) {
            server.files.put("a.txt", "from server".getBytes(StandardCharsets.UTF_8));
            XOneFileManager files = create("FileManager");
            File dir = dir("transfer");

            File plain = new File(dir, "plain.txt");
            assertEquals(0, files.download(server.url() + "/files/a.txt", plain.getAbsolutePath()));
            assertEquals("from server", read(plain));

            File updated = new File(dir, "updated.txt");
            assertEquals(0, files.downloadIfUpdated(server.url() + "/files/a.txt", updated.getAbsolutePath()));
            assertEquals("from server", read(updated));

            File background = new File(dir, "background.txt");
            files.asyncDownload(obj("url", server.url() + "/files/a.txt", "destination", background.getAbsolutePath(), "notification", false));
            for (long end = System.currentTimeMillis() + 10000; background.length() < 11 && System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("from server", read(background));

            files.uploadFile(obj("url", server.url() + "/files/up.txt", "file", plain.getAbsolutePath()));
            assertEquals("from server", new String(server.files.get("up.txt"), StandardCharsets.UTF_8));
        }
    }

    /** A download that allows unsafe certificates keeps its trust-all settings to itself: the shared client stays checked. */
    @Test
    public void unsafeCertificatesStayOffTheSharedClient() throws Exception {
        try (FileServer server = new FileServer()) {
            server.files.put("a.txt", "from server".getBytes(StandardCharsets.UTF_8));
            XOneFileManager files = create("FileManager");
            File unsafe = new File(dir("unsafe"), "unsafe.txt");
            ((FutureScriptWrapper<?>) files.download(obj("source", server.url() + "/files/a.txt", "target", unsafe.getAbsolutePath(), "allowUnsafeCertificates", true))).getResult();
            assertEquals("from server", read(unsafe));

            File plain = new File(dir("unsafe"), "plain.txt");
            assertEquals(0, files.download(server.url() + "/files/a.txt", plain.getAbsolutePath()));
            SslConfig shared = HttpClient.getInstance().getSslConfig();
            assertNull(shared.getContext());
            assertFalse(shared.hostnameVerifiers.containsKey("##ALL##"));
        }
    }
}
