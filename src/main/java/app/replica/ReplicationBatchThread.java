/*
 * Runs one pass on a background thread over the pending rows of the replica queue database. It
 * applies each row as a SQL operation through ReplicaService and deletes it from the queue.
 * Applied operation ids are kept in a bounded set from AppDescriptor, so a repeated id is deleted
 * and skipped instead of run again. Progress markers, counters, error state and batchRunning are
 * shared with the service through its fields. A failing operation ends the pass, and the rows
 * after it stay queued.
 */
package app.replica;

import android.content.Context;

import app.config.ReplicaType;
import app.db.query.SqlQuery;
import app.db.query.SqlStatementType;
import app.error.Throwables;
import app.transfer.ReplicaQueueRow;
import replica.ReplicaQueueDatabase;

import com.pelvera.android.utils.Utils;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ReplicationBatchThread extends Thread {

	public final Context context;
	public final ReplicaService syncState;
	public final AppDescriptor settings;

	public ReplicationBatchThread(ReplicaService replicaService) {
		super("BatchThread");

		this.syncState = replicaService;
		this.context = replicaService.getContext();
		this.settings = syncState.getConfig();
	}

	/**
	 * Exceptions are printed and swallowed. Once the set exceeds getMaxCacheOps, the first element
	 * its iterator yields is removed. With a limit of 100, adding the 101st id drops one entry,
	 * and which entry depends on the Set implementation supplied.
	 */
	public final void addToCache(String operId) {
		try {
			Set<String> operIds = settings.getOperIds();
			if(null == operIds) {
				return;
			}
			operIds.add(operId);

			if(settings.getLogLevel() > 0) {
				ReplicatorLog.logDebug("*** RPL IN: Add to cache OperID: " + operId + ".");
			}

			//Cuando se llena, borra el primero
			if(operIds.size() > settings.getMaxCacheOps()) {
				String temp = operIds.iterator().next();
				operIds.remove(temp);

				if(settings.getLogLevel() > 0) {
					ReplicatorLog.logDebug("*** RPL IN: Drop from cache OperID: " + temp + ".");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when the set is missing or on any exception, so a cache failure lets the
	 * operation run rather than be skipped.
	 */
	public final boolean isInCache(String operId) {
		try {
			Set<String> operIds = settings.getOperIds();
			if(null == operIds) {
				return false;
			}

			return operIds.contains(operId);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Tries the delete up to 10 times with 100 ms pauses, about one second at worst. If every try
	 * fails it returns normally and the row stays queued.
	 */
	public final void acknowledgeWithRetry(ReplicaQueueDatabase recQueue, String operId) throws InterruptedException {
		for(int i = 0; i < 10; i++) {
			try{
				recQueue.deleteById(operId);
				break;
			} catch(Exception e) {
				e.printStackTrace();
				Thread.sleep(100);
			}
		}
	}

	public final void processOperations() {
		try {
			final String packageName = settings.getAppName();
			final String password = settings.getLicense();
			
			ReplicaQueueDatabase recQueue = ReplicaQueueDatabase.getInstance(context, password);
			final List<ReplicaQueueRow> records = recQueue.getPendingRows(packageName);

			for(ReplicaQueueRow record : records) {
				if(isInCache(record.getOperationId())) {
					// The position is recorded even for a skipped duplicate, so lastMid or
					// lastLocalId still move past it.
					setCurrentOperation(record);
					acknowledgeWithRetry(recQueue, String.valueOf(record.getId()));
					
					ReplicatorLog.logDebug("*** RPL IN: OperID: " + record.getOperationId() + " already exists.");
					if(settings.isSendWarning()) {
						syncState.sendErrorToServer("OperID: " + record.getOperationId() + " already exist. Skip operation in client.", record.getOperationId());	
					}

					continue;
				}

				if(!applyOperation(record)) {
					ReplicatorLog.logError("*** RPL IN: Error processing operation.");
					syncState.receiveOk = true;
					break;
				}

				setCurrentOperation(record);
				acknowledgeWithRetry(recQueue, String.valueOf(record.getId()));

				// This loop never changes sentCount, so the check gives the same result for each
				// row of the pass. With a count of 20, it saves after every applied row.
				if((syncState.sentCount % 10) == 0) {
					syncState.saveCounters(context, packageName);
					ReplicatorLog.updateWidget(context, "Enviando operaciones.");
				}

				addToCache(record.getOperationId());
			}
		} catch (Exception e) {
			if(null == syncState) {
				e.printStackTrace();
				return;
			}
			syncState.resultCode = -1;
			syncState.reportError(e);
		}
	}

	/**
	 * Returns true when the operation applied or the server reported no history (219). Returns
	 * false on a syntax error, a processing error or a failed history request. It also returns
	 * false after a successful history request, which sets resultCode to -2 and stops the loop.
	 */
	public final boolean applyOperation(ReplicaQueueRow record) {
		final String sql = record.getSql();
		final String operId = record.getOperationId();
		final Map<String, String> map = record.parseMap();
		final boolean isWating = record.isDmid();
		final int waitingId = record.getDmidPriority();

		try {
			SqlQuery execQuery = new SqlQuery("ROWID");

			if(SqlStatementType.Error == execQuery.parseSql(sql)) {
				ReplicatorLog.logError(" *** RPL IN: Syntax error in operation. ***");
				return false;
			}

			if(!syncState.processOperation(execQuery, operId, map, waitingId)) {
				if(!syncState.needsHistory) {
					ReplicatorLog.logError(" *** RPL IN: Error processing received operation. ***");
					return false;
				}

				ReplicatorLog.logError(" *** RPL IN: Need history. ***");

				syncState.waiting = true;
				syncState.resultCode = -1;

				// An isDmid row asks with its priority plus one, so priority 2 sends 3; other rows
				// send 0.
				int resultHist = syncState.requestHistoricRecord(execQuery.resolveMatchValue(), execQuery.getTableName(), operId, isWating ? (waitingId + 1) : 0);
				
				// Codes 0 and 219 count as success; 233 also clears the session key before
				// failing.
				if(resultHist != 0 && resultHist != 219) {	
					if(233 == resultHist) {
						syncState.clearSessionKey();	 
					}
					
					syncState.waiting = false;
					ReplicatorLog.logError(" *** RPL IN: Error requesting history. ***");					
					return false;
				}

				syncState.waiting = false;
				syncState.lastError = "";
				syncState.lastSql = "";

				if(219 == resultHist) {
					syncState.resultCode = 0;

					ReplicatorLog.logError(" *** RPL IN: No history can be resolved in server. Continuing to next ***");
					syncState.sendErrorToServer("No history in server. Continue to next", sql);

					return true;
				} else {
					syncState.resultCode = -2;

					if(settings.getLogLevel() > 0) {
						ReplicatorLog.logDebug(" *** RPL IN: History OK. Download new Block.");
					}

					return false;
				}
			}

			if(syncState.hasReplicatedFields) {
				syncState.queueFileOperations(context, execQuery, ReplicaType.In);
			}

			return true;			
		} catch (Exception e) {
			e.printStackTrace();
			syncState.lastError = Utils.describeException(e);
			syncState.waiting = false;

			throw Throwables.propagate(e);
		}
	}

	/**
	 * Both branches copy getServerId and getOperationId, but isDmid decides which pair of service
	 * fields receives them.
	 */
	public final void setCurrentOperation(ReplicaQueueRow record) {
		if(record.isDmid()) {
			syncState.lastMid = record.getServerId();
			syncState.lastLocalOpId = record.getOperationId();

			return;
		}

		syncState.lastLocalId = record.getServerId();
		syncState.lastServerOpId = record.getOperationId();
	}

	@Override
	public void run() {
		processOperations();

		// processOperations catches every Exception, so the flag is cleared after both normal and
		// failed passes.
		syncState.batchRunning = false;
	}
}
