package app.replica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import app.config.ReplicaType;
import app.standin.FileServer;
import app.standin.ReplicationServer;

import com.pelvera.replicator.helpers.DatabaseFilesHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Attached files: downloaded from the file stand-in, uploaded in blocks to the replication stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    static final String LICENSE = "STANDINLICENSE0000000002";

    ReplicationServer replication;
    FileServer files;
    Application context;
    File appDir;
    AppDescriptor descriptor;

    @Before
    public void setUp() throws Exception {
        replication = new ReplicationServer();
        files = new FileServer();
        context = RuntimeEnvironment.getApplication();
        appDir = new File(context.getApplicationInfo().dataDir, "app_files");
        new File(appDir, "files").mkdirs();
        descriptor = register("FileDownloadUrl=" + files.url() + "/files\n");
        byte[] session = new byte[16];
        Arrays.fill(session, (byte) 3);
        descriptor.sessionId = session.clone();
        replication.openSession(session);
    }

    AppDescriptor register(String download) throws Exception {
        try (FileWriter writer = new FileWriter(new File(appDir, "license.ini"))) {
            writer.write("License=" + LICENSE + "\nHostName=127.0.0.1\nPort=" + replication.getTcpPort()
                    + "\nKeepSession=1\nPacketSize=4\n" + download);
        }
        return AppDescriptor.register(context, appDir);
    }

    @After
    public void tearDown() {
        replication.close();
        files.close();
    }

    @Test
    public void filesTaskDownloadsIncomingAndUploadsOutgoingFiles() throws Exception {
        files.files.put("in.txt", "from server".getBytes(StandardCharsets.UTF_8));
        try (FileOutputStream out = new FileOutputStream(new File(descriptor.getFilesDir(), "out.txt"))) {
            out.write("local file".getBytes(StandardCharsets.UTF_8));
        }
        DatabaseFilesHelper.addFileToQueue(context, "in.txt", ReplicaType.In, descriptor);
        DatabaseFilesHelper.addFileToQueue(context, "out.txt", ReplicaType.Out, descriptor);

        assertNull(new ReplicaFilesTask(descriptor).call());

        assertEquals("from server", new String(Files.readAllBytes(new File(descriptor.getFilesDir(), "in.txt").toPath()), StandardCharsets.UTF_8));
        assertArrayEquals("local file".getBytes(StandardCharsets.UTF_8), replication.uploaded("out.txt"));
        // 10 bytes in blocks of 4: announce, then three blocks
        assertEquals(Arrays.asList(15, 16, 16, 16), replication.commands());
        List<Intent> broadcasts = shadowOf(context).getBroadcastIntents();
        assertEquals("com.pelvera.replicator.replicafilesok", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void withMappedFilesUrlTheDownloadComesInPartsThroughTheRelay() throws Exception {
        replication.brokerFiles.put("rel.txt", "sent by relay".getBytes(StandardCharsets.UTF_8));
        AppDescriptor relayed = register("FileDownloadUrl=" + replication.getHttpUrl() + "/relay\nRemoteMappedFiles=rplfiles\n");
        DatabaseFilesHelper.addFileToQueue(context, "rel.txt", ReplicaType.In, relayed);

        assertNull(new ReplicaFilesTask(relayed).call());

        assertEquals("sent by relay", new String(Files.readAllBytes(new File(relayed.getFilesDir(), "rel.txt").toPath()), StandardCharsets.UTF_8));
        // 13 bytes in parts of 4 (the queue, files.db, may still hold another test's file)
        List<Long> offsets = new ArrayList<>();
        for (JSONObject part : replication.relayed) {
            if ("rel.txt".equals(part.getString("file"))) {
                offsets.add(part.getLong("offset"));
                assertEquals("rplfiles", part.getString("url"));
            }
        }
        assertEquals(Arrays.asList(0L, 4L, 8L, 12L), offsets);
    }

    @Test
    public void missingServerFileIsNotKept() throws Exception {
        DatabaseFilesHelper.addFileToQueue(context, "gone.txt", ReplicaType.In, descriptor);

        assertNull(new ReplicaFilesTask(descriptor).call());

        assertTrue(!new File(descriptor.getFilesDir(), "gone.txt").exists());
    }
}
