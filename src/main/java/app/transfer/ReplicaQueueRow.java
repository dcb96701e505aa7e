/*
 * Reads one replication queue row from a cursor by column position and exposes its fields.
 * parseMap decodes the stored Base64 map text through StringMapCodec. It returns an empty
 * Hashtable when the text is empty or decoding throws a RuntimeException. toString lists every
 * field for logging.
 */
package app.transfer;

import android.database.Cursor;
import android.text.TextUtils;

import app.replica.ReplicatorLog;
import app.util.Base64Codec;
import data.batch.StringMapCodec;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

public final class ReplicaQueueRow {

   public final int id;
   public final int serverId;
   public final String operationId;
   public final String map;
   public final String sql;
   public final boolean isDmid;
   public final int dmidPriority;

   public ReplicaQueueRow(final Cursor cursor) {
      // Columns are read by position 0 to 6, so the query must select id, server id, operation id,
      // map, SQL, flag and priority in that order.
      id = cursor.getInt(0);
      serverId = cursor.getInt(1);
      operationId = cursor.getString(2);
      map = cursor.getString(3);
      sql = cursor.getString(4);
      // Only the value 1 counts as true; 0 or 2, for example, give false.
      isDmid = cursor.getInt(5) == 1;
      dmidPriority = cursor.getInt(6);
   }

   public int getDmidPriority() {
      return dmidPriority;
   }

   public int getId() {
      return id;
   }

   public boolean isDmid() {
      return isDmid;
   }

   public Map parseMap() {
      Map nMap;

      // Null or empty text gives an empty map without any decoding.
      if (TextUtils.isEmpty(map)) {
         nMap = new Hashtable();
      } else {
         try {
            byte[] nmapData = Base64Codec.decode(map);
            nMap = StringMapCodec.decodeMap(nmapData);
         } catch (RuntimeException err) {
            ReplicatorLog.logThrowable(err);
            nMap = new Hashtable();
         }
      }

      return nMap;
   }

   public String getOperationId() {
      return operationId;
   }

   public int getServerId() {
      return serverId;
   }

   public String getSql() {
      return sql;
   }

   @Override
   public String toString() {
      return "MasterReplicaIQueueRow{" +
            "nId=" + id +
            ", sOperId='" + operationId + '\'' +
            ", sMap='" + map + '\'' +
            ", sSql='" + sql + '\'' +
            ", bIsDmid=" + isDmid +
            ", nDmidpr=" + dmidPriority +
            ", nServerId=" + serverId +
            '}';
   }

}
