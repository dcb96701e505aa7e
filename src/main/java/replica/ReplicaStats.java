package replica;

/**
 * The replication figures shown by the replica console: the number of records queued to send and
 * the sent and received transaction texts.
 */
public final class ReplicaStats {
    public final String queueCount;
    public final String txText;
    public final String rxText;

    public ReplicaStats(String queueCount, String txText, String rxText) {
        this.queueCount = queueCount;
        this.txText = txText;
        this.rxText = rxText;
    }

    public String getQueueCount() {
        return queueCount;
    }

    public String getTxText() {
        return txText;
    }

    public String getRxText() {
        return rxText;
    }
}
