package app.error;

/**
 * Kind of failure carried by a ReplicaException.
 */
public enum ReplicaErrorCode {
    RPLR_DATA_ERROR,
    RPLR_SYNTAX_ERROR,
    RPLR_BATCH_ERROR,
    RPLR_ENCODE_ERROR
}
