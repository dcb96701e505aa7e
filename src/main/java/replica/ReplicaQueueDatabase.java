/*
 * Queues incoming replicated operations in a per-instance SQLite table and hands them back per
 * application. replicateOperations inserts each unseen operation at STATUS 0 and then flips all
 * STATUS 0 rows to 1; getPendingRows reads only STATUS 1, so rows appear only once a batch has
 * been read. getInstance keeps one helper per instance name, whose synchronized methods serialize
 * access.
 */
package replica;

import app.replica.ReplicaService;
import app.replica.ReplicatorLog;

import data.batch.QueueOperation;
import data.batch.RowBatch;
import data.batch.StringMapCodec;

import app.transfer.ReplicaQueueRow;

import app.crypto.DatabaseWrapper;
import app.crypto.DatabaseHelper;

import app.util.Base64Codec;

import app.audit.AuditLog;

import android.content.Context;
import android.database.Cursor;

import com.pelvera.android.utils.Utils;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ReplicaQueueDatabase extends DatabaseHelper {
	/**
	 * One helper per instance name, created lazily by getInstance.
	 */
	public static final Map instances = new ConcurrentHashMap();
	
	/**
	 * Resolves to IX_MASTER_REPLICA_IQUEUE_STATUS_APPNAME; IF NOT EXISTS lets onCreate and
	 * onUpgrade both run it.
	 */
	public static final String createIndexSql = "CREATE INDEX IF NOT EXISTS IX_"
			+ "master_replica_iqueue".toUpperCase(Locale.US)
			+ "_STATUS_APPNAME ON master_replica_iqueue(STATUS,APPNAME)";
	
	public ReplicaQueueDatabase(Context context, String instanceName) {
		// Instance name "main" opens main_bloques.db; version 4 drives onUpgrade.
		super(context, instanceName + "_bloques.db", 4);
	}
	
	public static synchronized ReplicaQueueDatabase getInstance(Context context, String instanceName) {
		ReplicaQueueDatabase database;
		
		if (instances.containsKey(instanceName)) {
			database = (ReplicaQueueDatabase) instances.get(instanceName);
		} else {
			database = new ReplicaQueueDatabase(context, instanceName);
			instances.put(instanceName, database);
		}
		
		return database;
	}
	
	/**
	 * True when a row with this OPERID already exists; a null cursor counts as absent, and the
	 * cursor is closed even if moveToFirst throws.
	 */
	public static boolean hasOperation(DatabaseWrapper db, String operId) {
		Cursor cursor = db.queryWithLimit("master_replica_iqueue", new String[] { "ID" },
			"OPERID=?", new String[] { operId }, null, null, null, null);
		if (cursor == null) {
			return false;
		}
		
		try {
			return cursor.moveToFirst();
		} finally {
			Utils.closeCursor(cursor);
		}
	}
	
	/**
	 * Returns how many operations were read, new or already queued, stopping early once
	 * service.awaitReceiveResult() returns true.
	 */
	public synchronized int replicateOperations(ReplicaService service, RowBatch rowBatch,
		String appName, int verbosity) throws InterruptedException {
		DatabaseWrapper db = this.getWritableDatabase();
		
		int result = 0;
		QueueOperation operation;
		
		while ((operation = rowBatch.readNextOperation()) != null) {
			if (service.awaitReceiveResult()) {
				break;
			}
			
			String operId = operation.getUid();
			
			// Known OPERIDs are counted but not inserted again, so a resent batch adds no
			// duplicates.
			if (!hasOperation(db, operId)) {
				String opSql = operation.getQuery();
				
				// MAP holds the data map encoded by StringMapCodec then Base64; DMID stores
				// isLinked as 1 or 0.
				String sql = "INSERT INTO master_replica_iqueue (IDSERVER,OPERID," +
						"TIMESTAMP,OPER,DMID,PMAP,MAP,SQL,STATUS,APPNAME,DMIDPR) " +
						"VALUES(" + sqlLiteral(operation.getOperationId()) + ","
						+ sqlLiteral(operation.getUid())
						+ "," + sqlLiteral(operation.getTimestamp()) + ","
						+ sqlLiteral(operation.getDataType()) + ","
						+ (operation.isLinked() ? 1 : 0) + "," + sqlLiteral(operation.getPmap()) + ","
						+ sqlLiteral(Base64Codec.encode(StringMapCodec.encodeMap(operation.getData()))) + ","
						+ sqlLiteral(opSql) + ",0,"
						+ sqlLiteral(String.valueOf(appName)) + ","
						+ sqlLiteral(operation.getLibritoId()) + ")";
				
				db.execSql(sql);
				
				if (verbosity > 0) {
					ReplicatorLog.logDebug(" *** RPL REC: Operations: " + opSql);
				}
				
				AuditLog.record(service.getContext(), appName, sql);
			} else if (verbosity > 0) {
				ReplicatorLog.logDebug(" *** RPL REC: OperID: " + operId + " exists. Continue.");
			}
			
			++result;
		}
		
		// Retry marking the received rows as ready, up to 10 attempts
		for (int i = 0; i < 10; ++i) {
			try {
				db.execSql("UPDATE master_replica_iqueue set STATUS=1 WHERE STATUS=0");
			} catch (Exception e) {
				e.printStackTrace();
				Thread.sleep(100);
				continue;
			}
			
			break;
		}
		
		return result;
	}
	
	/**
	 * Inlines a value as an SQL literal by doubling single quotes, e.g. it's becomes 'it''s'; null
	 * becomes bare NULL.
	 */
	private static String sqlLiteral(Object value) {
		if (value == null) {
			return "NULL";
		}
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}
	
	public synchronized void deleteAll() {
		getWritableDatabase().delete("master_replica_iqueue", null, null);
	}
	
	public synchronized void deleteById(String id) {
		getWritableDatabase().delete("master_replica_iqueue", "ID=?", new String[] { id });
	}
	
	/**
	 * Ordered by DMID and DMIDPR descending, then IDSERVER ascending; String.valueOf matches the
	 * insert, so a null appName finds rows stored as the text null.
	 */
	public synchronized List getPendingRows(String appName) {
		Cursor cursor = null;
		List result;
		
		try {
			cursor = getReadableDatabase().rawQuery(
				"SELECT ID,IDSERVER,OPERID,MAP,SQL,DMID,DMIDPR FROM "
						+ "master_replica_iqueue WHERE STATUS=1 AND APPNAME=?"
						+ " ORDER BY DMID DESC,DMIDPR DESC,IDSERVER",
				new String[] { String.valueOf(appName) });
			
			result = new ArrayList();
			
			while (cursor.moveToNext()) {
				result.add(new ReplicaQueueRow(cursor));
			}
		} finally {
			Utils.closeCursor(cursor);
		}
		
		return result;
	}
	
	@Override
	public void onCreate(DatabaseWrapper db) {
		db.execSql("CREATE TABLE master_replica_iqueue(" +
				"ID integer PRIMARY KEY AUTOINCREMENT NOT NULL," +
				"IDSERVER integer," +
				"ROWID text," +
				"OPERID text," +
				"TIMESTAMP text," +
				"OPER integer," +
				"DMID integer," +
				"PMAP integer," +
				"MAP text," +
				"SQL text," +
				"STATUS integer," +
				"APPNAME text," +
				"DMIDPR integer)");
		
		db.execSql(createIndexSql);
	}
	
	@Override
	public void onUpgrade(DatabaseWrapper db, int oldVersion, int newVersion) {
		// Version 1 lacks DMIDPR and gets it before the index; versions 2 and 3 need only the
		// index.
		switch (oldVersion) {
			case 1:
				db.execSql("ALTER TABLE master_replica_iqueue ADD COLUMN DMIDPR integer");
				// falls through to create the index
			case 2:
			case 3:
				db.execSql(createIndexSql);
				break;
		}
	}
}
