package app.replicator;

import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The reply one sender waits for; the socket or HTTP callback completes it.
 */
public final class PendingReply {

    public final CountDownLatch done = new CountDownLatch(1);
    public volatile JSONObject reply;

    public void complete(JSONObject reply) {
        this.reply = reply;
        done.countDown();
    }

    public JSONObject get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        if (!done.await(timeout, unit)) {
            throw new TimeoutException("No reply in " + timeout + " " + unit.name().toLowerCase());
        }
        return reply;
    }
}
