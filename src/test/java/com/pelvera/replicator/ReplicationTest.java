package com.pelvera.replicator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import app.error.ReplicaException;
import app.replica.AppDescriptor;
import app.replica.ReplicaService;
import app.replica.ReplicationUtils;
import app.replicator.FallbackTransport;
import app.replicator.ReplicaTransport;
import app.replicator.WebSocketTransport;
import app.result.TransferResult;
import app.standin.ReplicationServer;
import app.transfer.BatteryStatus;

import com.pelvera.android.utils.Utils;

import data.batch.QueueOperation;
import data.batch.RowBatch;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The replicator against the replication stand-in on 127.0.0.1, which refuses every licence logon. */
@RunWith(RobolectricTestRunner.class)
public class ReplicationTest {
    // Dummy licence number: the stand-in refuses it like any other.
    static final String LICENSE = "STANDINLICENSE0000000001";

    ReplicationServer server;
    Application context;
    File appDir;

    @Before
    public void setUp() throws IOException {
        server = new ReplicationServer();
        context = RuntimeEnvironment.getApplication();
        appDir = new File(context.getApplicationInfo().dataDir, "app_demo");
        new File(appDir, "bd").mkdirs();
        writeLicense("HostName=127.0.0.1\nPort=" + server.getTcpPort() + "\nTimeOut=5\n");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(appDir, "bd/gestion.db"), null);
        db.execSQL("CREATE TABLE gen_items (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, NAME TEXT, QTY INTEGER)");
        db.execSQL("CREATE TABLE master_replica_fields (TBL TEXT, FLD TEXT)");
        db.execSQL("CREATE TABLE master_replica_queue (ID INTEGER PRIMARY KEY AUTOINCREMENT, SQL TEXT, OPERID TEXT, TIMESTAMP TEXT)");
        db.close();
        AppDescriptor.registry.clear();
        ReplicaService.instances.clear();
    }

    @After
    public void tearDown() {
        server.close();
    }

    void writeLicense(String hosts) throws IOException {
        try (FileWriter writer = new FileWriter(new File(appDir, "license.ini"))) {
            writer.write("License=" + LICENSE + "\nConnString=bd/gestion.db\n" + hosts);
        }
    }

    /** The session a logon would have granted, made by the test on both sides. */
    AppDescriptor loggedOn(AppDescriptor descriptor) {
        byte[] session = new byte[16];
        Arrays.fill(session, (byte) 7);
        descriptor.sessionId = session.clone();
        server.openSession(session);
        return descriptor;
    }

    @Test
    public void startReplicatorRunsCycleAndServerRefusesLicence() {
        assertTrue(Utils.startReplicator(context, "test", null, null));
        Intent intent = shadowOf(context).getNextStartedService();
        assertEquals(ReplicatorIntentService.class.getName(), intent.getComponent().getClassName());

        Robolectric.buildService(ReplicatorIntentService.class, intent).create().get().onHandleIntent(intent);

        List<Integer> commands = server.commands();
        assertFalse(commands.isEmpty());
        for (int command : commands) {
            assertEquals(1, command);
        }
        assertEquals(LICENSE, server.requests.get(0).getField("lic"));
        assertEquals(1, ReplicationUtils.readIntPreference(context, "demo", "com.pelvera.replicator.common", "error_repeat", 0));
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void runSyncBehindLogonSendsQueueReceivesBatchAndConfirms() throws Exception {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(appDir, "bd/gestion.db").getPath(), null, 0);
        db.execSQL("INSERT INTO master_replica_queue (SQL, OPERID, TIMESTAMP) VALUES (?, ?, ?)",
                new Object[]{"INSERT INTO gen_items (ROWID, NAME, QTY) VALUES ('L1', 'local', 1)", "OPLOCAL1", "01/01/2024 10:00:00"});
        db.close();
        AppDescriptor descriptor = loggedOn(AppDescriptor.register(context, appDir));
        RowBatch batch = new RowBatch(2, "ROWID", descriptor);
        QueueOperation operation = new QueueOperation("ROWID");
        operation.setOperationId(5);
        operation.setRowId("S1");
        operation.setQuery("INSERT INTO gen_items (ROWID, NAME, QTY) VALUES ('S1', 'from server', 3)");
        operation.setUid("OPSERVER1");
        operation.setData(new Hashtable());
        batch.addOperation(operation);
        server.queueIncoming(batch.serialize());

        assertTrue(ReplicaService.getInstance(descriptor).runSync(new BatteryStatus(context), "test"));

        assertEquals(Arrays.asList(42, 46, 30, 31), server.commands());
        assertEquals("OPLOCAL1", server.received.get(0).getUid());
        assertEquals("1", server.requests.get(3).getField("nxt"));
        db = SQLiteDatabase.openDatabase(new File(appDir, "bd/gestion.db").getPath(), null, 0);
        try (Cursor queue = db.rawQuery("SELECT COUNT(*) FROM master_replica_queue", null);
             Cursor items = db.rawQuery("SELECT NAME FROM gen_items WHERE ROWID = 'S1'", null)) {
            assertTrue(queue.moveToFirst());
            assertEquals(0, queue.getInt(0));
            assertTrue(items.moveToFirst());
            assertEquals("from server", items.getString(0));
        } finally {
            db.close();
        }
        assertFalse("no KeepSession: logged off after the cycle", descriptor.hasSessionId());
        Intent replicaOk = null;
        for (Intent broadcast : shadowOf(context).getBroadcastIntents()) {
            if ("com.pelvera.replicator.replicaok".equals(broadcast.getAction())) {
                replicaOk = broadcast;
            }
        }
        assertEquals(Arrays.asList("gen_items"), replicaOk.getStringArrayListExtra("tables"));
        assertEquals(LICENSE.substring(0, 8), replicaOk.getStringExtra("database"));
        assertEquals("demo", replicaOk.getStringExtra("appname"));
    }

    @Test
    public void sentTotalCountsEachCycleOnce() throws Exception {
        AppDescriptor descriptor = AppDescriptor.register(context, appDir);
        int[] sent = new int[2];
        for (int cycle = 0; cycle < 2; cycle++) {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(appDir, "bd/gestion.db").getPath(), null, 0);
            db.execSQL("INSERT INTO master_replica_queue (SQL, OPERID, TIMESTAMP) VALUES (?, ?, ?)",
                    new Object[]{"INSERT INTO gen_items (ROWID, NAME, QTY) VALUES ('L" + cycle + "', 'local', 1)", "OPLOCAL" + cycle, "01/01/2024 10:00:00"});
            db.close();
            assertTrue(ReplicaService.getInstance(loggedOn(descriptor)).runSync(new BatteryStatus(context), "test"));
            sent[cycle] = context.getSharedPreferences("com.pelvera.replicator.shared.demo", 0).getInt("tx", -1);
        }
        assertTrue(sent[0] > 0);
        assertEquals(2 * sent[0], sent[1]);
    }

    @Test
    public void startCommandBroadcastStartsReplicator() {
        context.sendBroadcast(new Intent("com.pelvera.replica.command.start").setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(ReplicatorIntentService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void jsonRelayAndWebSocketCarryPacketsMatchedByTransactionId() throws Exception {
        writeLicense("HostName=" + server.getHttpUrl() + "/relay\nRemoteMapped=rplmapped\nRemoteKey=tk\n");
        AppDescriptor relay = loggedOn(AppDescriptor.register(context, appDir));
        assertEquals(219, ReplicaService.getInstance(relay).requestHistoricRecord("R1", "gen_items", "OP1", 1));

        writeLicense("HostName=" + server.getWebSocketUrl() + "\n");
        AppDescriptor webSocket = loggedOn(AppDescriptor.register(context, appDir));
        assertEquals(219, ReplicaService.getInstance(webSocket).requestHistoricRecord("R2", "gen_items", "OP2", 1));

        assertEquals(Arrays.asList(12, 12), server.commands());
        assertEquals("OP2", server.requests.get(1).getField("oid"));
        JSONObject relayed = server.relayed.get(0);
        assertEquals("rplcommand", relayed.getString("cmd"));
        assertEquals("rplmapped", relayed.getString("url"));
        assertEquals("tk", relayed.getString("tkey"));
        assertFalse(server.relayed.get(1).has("tkey"));
    }

    // Rules and error paths.

    @Test
    public void sessionUnknownToServerIsDroppedAndLogonRetried() throws Exception {
        AppDescriptor descriptor = AppDescriptor.register(context, appDir);
        descriptor.sessionId = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

        assertFalse(ReplicaService.getInstance(descriptor).runSync(new BatteryStatus(context), "test"));

        assertEquals(Arrays.asList(42, 1), server.commands());
        assertFalse(descriptor.hasSessionId());
    }

    @Test
    public void httpHostFallsBackToRsproxyAndCarriesErrorsAndHistory() throws Exception {
        writeLicense("HostName=" + server.getHttpUrl() + "\n");
        AppDescriptor descriptor = loggedOn(AppDescriptor.register(context, appDir));
        assertTrue(descriptor.selectTransport() instanceof FallbackTransport);
        ReplicaService service = ReplicaService.getInstance(descriptor);

        assertEquals(219, service.requestHistoricRecord("R9", "gen_items", "OP9", 1));
        service.sendErrorToServer("boom", "SELECT 1");

        TransferResult error = server.requests.get(1);
        assertEquals(2, error.getResultCode());
        assertEquals("boom", error.getField("err"));
        assertEquals("SELECT 1", error.getField("sql"));
        assertEquals("gen_items", server.requests.get(0).getField("tbl"));
    }

    @Test
    public void transportFollowsHostScheme() throws IOException {
        writeLicense("HostName=ws://127.0.0.1:1\n");
        assertTrue(AppDescriptor.register(context, appDir).selectTransport() instanceof WebSocketTransport);
        writeLicense("HostName=http://127.0.0.1:1\nRemoteMapped=m\n");
        assertTrue(AppDescriptor.register(context, appDir).selectTransport() instanceof ReplicaTransport);
        writeLicense("HostName=http://127.0.0.1:1\n");
        assertTrue(AppDescriptor.register(context, appDir).selectTransport() instanceof FallbackTransport);
    }

    @Test
    public void packetRoundTripsAndCorruptionIsRejected() {
        TransferResult request = new TransferResult(46);
        request.setSessionKey(new byte[]{9, 8});
        request.addField("ts", "01/01/2024 10:00:00");
        request.addBytes("data", new byte[]{0, 1, 2});
        byte[] packet = request.buildPacket(null);

        TransferResult decoded = new TransferResult(packet, null);
        assertEquals(46, decoded.getResultCode());
        assertArrayEquals(new byte[]{9, 8}, decoded.getSessionKey());
        assertArrayEquals(new byte[]{0, 1, 2}, decoded.getBytes("data"));
        assertNull(decoded.getField("missing"));

        packet[10] ^= 1;
        try {
            new TransferResult(packet, null);
            throw new AssertionError("corrupt packet accepted");
        } catch (ReplicaException expected) {
            // CRC check
        }
    }

    @Test
    public void operationMapKeepsAccentedValues() {
        TransferResult request = new TransferResult(46);
        Hashtable<String, String> map = new Hashtable<>();
        map.put("NAME", "Peña");
        request.addMap("map", map);

        assertEquals("Peña", new TransferResult(request.buildPacket(null), null).getMap("map").get("NAME"));
    }

    @Test
    public void emptyLicenceDisablesReplication() throws IOException {
        try (FileWriter writer = new FileWriter(new File(appDir, "license.ini"))) {
            writer.write("License=\nHostName=127.0.0.1\n");
        }
        try {
            AppDescriptor.register(context, appDir);
            throw new AssertionError("registered without licence");
        } catch (replicaerror.ReplicaDisabledException expected) {
            assertTrue(AppDescriptor.getAll().isEmpty());
        }
    }
}
