package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelvera.android.framework.xoneApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.task2.AppLoader;
import app.task2.DemoApp;

/**
 * The app's files are ciphered with the device key store (HostKeyStore stands in for it here).
 * SQLCipher itself (exportEncrypted, CipherOpenHelper) needs its Android native library, which a
 * host JVM cannot load, so the database is only given its key here.
 */
@RunWith(RobolectricTestRunner.class)
public class FileEncryptionTest {

    @Before
    public void deviceKeyStore() {
        HostKeyStore.install();
    }

    @After
    public void noDeviceKeyStore() {
        java.security.Security.removeProvider("AndroidKeyStore");
    }

    // Job: an app that asks for encryption (EncryptApp) has its files ciphered when its mappings load, and reads them back.
    @Test
    public void encryptsTheAppFilesAndReadsThemBack() throws Exception {
        File dir = DemoApp.install();
        xoneApp.getInstance().setEncryptApp(true);
        xoneApp.getInstance().createAppData("demo");
        AppLoader.loadMappings();
        assertFalse(new File(dir, "mappings.xml").exists());
        File sec = new File(dir, "mappings.xml.sec");
        assertFalse(new String(Files.readAllBytes(sec.toPath()), StandardCharsets.ISO_8859_1).contains("<mappings>"));
        assertNotNull(xoneApp.getAppData().GetCollection("Items"));
        try (InputStream in = FileCrypto.openDecryptedStream(xoneApp.getInstance(), sec, null)) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<coll name=\"Items\""));
        }
    }

    // Rules of the database key: a plain app keeps a plain database; an encrypted one gets a key, kept ciphered beside it.
    @Test
    public void databaseKeyIsMadeOnceAndKeptCiphered() {
        File db = new File(DemoApp.install(), "bd/gestion.db");
        xoneApp.getInstance().setEncryptApp(false);
        assertEquals("", SqlCipherHelper.getDatabaseKey(xoneApp.getInstance(), db));
        assertTrue(SqlCipherHelper.isUnencrypted(db));
        xoneApp.getInstance().setEncryptApp(true);
        String key = SqlCipherHelper.getDatabaseKey(xoneApp.getInstance(), db);
        assertEquals(64, key.length());
        assertTrue(new File(db.getPath() + ".key.sec").isFile());
        assertFalse(new File(db.getPath() + ".key").exists());
        assertEquals(key, SqlCipherHelper.getDatabaseKey(xoneApp.getInstance(), db));
    }
}
