package app.error;

/**
 * Error of the replication engine: a message for the user and, optionally, a code and a detail
 * text for the log.
 */
public class ReplicaException extends RuntimeException {

    public final ReplicaErrorCode errorCode;
    public final String detail;

    public ReplicaException(String message) {
        super(message);
        this.errorCode = null;
        this.detail = null;
    }

    public ReplicaException(ReplicaErrorCode errorCode, String message, String detail) {
        super(message);
        this.errorCode = errorCode;
        this.detail = detail;
    }

    public ReplicaException(Throwable cause, ReplicaErrorCode errorCode, String message) {
        super(message, cause);
        this.errorCode = errorCode;
        this.detail = null;
    }

    public ReplicaErrorCode getErrorCode() {
        return errorCode;
    }

    public String getDetail() {
        return detail;
    }
}
