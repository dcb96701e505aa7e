package app.replica;

import com.jaltemex.db.impl.sqlite.SqliteConnection;
import com.pelvera.db.commons.DbResultSet;

import app.transfer.LinkRegistry;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The foreign-key mappings of the replicated tables, read once from master_replica_mappings
 * (TBL, FLD: the referencing column; PTBL, PFLD: the referenced table and column; COND: optional
 * "column=value" condition that selects another referenced pair). A database without that table
 * has no mappings.
 */
public final class MappingTable {

    public final Map<String, LinkRegistry> tables = new HashMap<>();

    public MappingTable(SqliteConnection connection) {
        DbResultSet result = null;
        try {
            result = connection.executeQuery("SELECT * FROM master_replica_mappings");
        } catch (Exception e) {
            ReplicatorLog.logInfo(" *** RPL: No mappings table: " + e.getMessage());
            return;
        }
        try {
            while (result.next()) {
                String table = ReplicationUtils.getStringValue(result, "TBL").toLowerCase(Locale.US);
                LinkRegistry registry = tables.get(table);
                if (registry == null) {
                    registry = new LinkRegistry();
                    tables.put(table, registry);
                }
                registry.addLink(ReplicationUtils.getStringValue(result, "FLD"),
                        ReplicationUtils.getStringValue(result, "PTBL"),
                        ReplicationUtils.getStringValue(result, "PFLD"),
                        ReplicationUtils.getStringValue(result, "COND"));
            }
        } finally {
            result.close();
        }
    }

    public LinkRegistry findMapping(String tableName) {
        return tableName == null ? null : tables.get(tableName.toLowerCase(Locale.US));
    }
}
