package replicaerror;

import app.error.ReplicaException;

/**
 * Thrown while registering an app whose license.ini does not enable replication.
 */
public final class ReplicaDisabledException extends ReplicaException {

    public ReplicaDisabledException(String message) {
        super(message);
    }
}
