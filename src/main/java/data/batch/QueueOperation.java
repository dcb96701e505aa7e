package data.batch;

import app.db.query.SqlQuery;
import app.db.query.SqlStatementType;

import java.util.Hashtable;
import java.util.Map;

/**
 * One replicated operation: a row of the local send queue on the way out, or an entry of a
 * received batch on the way in. The SQL text is kept together with its parsed statement.
 */
public final class QueueOperation {

    public final SqlQuery statement;
    public int operationId;
    public int index;
    public String rowId;
    public String query;
    public String uid = "";
    public String timestamp;
    public Map data = new Hashtable();
    public int dataType;
    public int libritoId;
    public boolean linked;
    public int resultCode;
    public String errorMessage;

    public QueueOperation(String rowIdColumn) {
        statement = new SqlQuery(rowIdColumn);
    }

    public SqlQuery getStatement() {
        return statement;
    }

    public SqlStatementType getStatementType() {
        return statement.getType();
    }

    /**
     * Stores the SQL text and parses it into the statement.
     */
    public void setQuery(String query) {
        this.query = query;
        statement.parseSql(query);
    }

    public String getQuery() {
        if (query == null) {
            return statement.getSql();
        }
        return query;
    }

    public int getOperationId() {
        return operationId;
    }

    public void setOperationId(int operationId) {
        this.operationId = operationId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getRowId() {
        return rowId;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public Map getData() {
        return data;
    }

    public void setData(Map data) {
        this.data = data == null ? new Hashtable() : data;
    }

    /**
     * 1 when the operation carries a mapping list, else 0.
     */
    public int getPmap() {
        return data.isEmpty() ? 0 : 1;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public int getLibritoId() {
        return libritoId;
    }

    public void setLibritoId(int libritoId) {
        this.libritoId = libritoId;
    }

    public boolean isLinked() {
        return linked;
    }

    public void setLinked(boolean linked) {
        this.linked = linked;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String describe() {
        return "ID: " + operationId + " OPERID: " + uid + " TS: " + timestamp + " SQL: " + getQuery();
    }
}
