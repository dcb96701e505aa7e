/*
 * Takes a snapshot of one file-replication row from a cursor, reading each column by name. Integer
 * columns that are NULL read as 0. Status and retry count can change afterwards, and
 * incrementRetryCount also writes the new count back through DatabaseFilesHelper.
 */
package app.transfer;

import android.content.Context;
import android.database.Cursor;

import com.pelvera.replicator.helpers.DatabaseFilesHelper;

import app.config.ReplicaType;
import app.replica.ReplicatorLog;

import java.io.File;

public final class ReplicaFileRow {

   public final String fileName;
   public int status;
   public final ReplicaType replicaType;
   public final int blockSize;
   public final int blocks;
   public final int block;
   public final int serverId;
   public int retryCount;

   public ReplicaFileRow(final Cursor cursor) {
      fileName = readStringColumn(cursor, "FILENAME");
      status = readIntColumn(cursor, "STATUS");
      // The raw integer code goes through ReplicaType.fromCode; a NULL column gives code 0.
      replicaType = ReplicaType.fromCode(readIntColumn(cursor, "REPLICATYPE"));
      blockSize = readIntColumn(cursor, "BLOCKSIZE");
      blocks = readIntColumn(cursor, "BLOCKS");
      block = readIntColumn(cursor, "BLOCK");
      serverId = readIntColumn(cursor, "IDSERVER");
      retryCount = readIntColumn(cursor, "RETRYCOUNT");
   }

   public File getFile() {
      return new File(fileName);
   }

   public String getFileName() {
      return fileName;
   }

   public int readIntColumn(final Cursor cursor,
                            final String columnName) {
      int columnIndex = cursor.getColumnIndex(columnName);
      // A NULL value becomes 0 instead of whatever getInt would return.
      if (cursor.isNull(columnIndex)) {
         return 0;
      } else {
         return cursor.getInt(columnIndex);
      }
   }

   public ReplicaType getReplicaType() {
      return replicaType;
   }

   public int getStatus() {
      return status;
   }

   public String readStringColumn(final Cursor cursor,
                                  final String columnName) {
      // Columns are found by name, so the cursor's column order doesn't matter.
      return cursor.getString(cursor.getColumnIndex(columnName));
   }

   public void incrementRetryCount(final Context context) {
      // The in-memory count rises first, and the new value is saved; for example, 2 becomes 3 and
      // 3 is saved.
      int inc = ++retryCount;
      try {
         DatabaseFilesHelper.setRetryCount(context, fileName, inc);
      } catch (Exception err) {
         err.printStackTrace();
         ReplicatorLog.logException(" *** RPLFILE ERROR:", err);
      }
   }

   public void setStatus(int status) {
      this.status = status;
   }

}
