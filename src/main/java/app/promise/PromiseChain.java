package app.promise;

import com.pelvera.android.javascript.objects.promises.Promise;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * The chain of promises built by one executor and the "then" calls on it. The stages settle one
 * after the other: each stage waits until the stage before it has settled, then reads its value
 * and whether it was rejected.
 */
public final class PromiseChain {
    public final List<Promise> promises = new ArrayList<>();
    public Object result;
    public boolean rejected;
    public int settled;
    public Future future;

    public synchronized void add(Promise promise) {
        promises.add(promise);
    }

    /**
     * Stores the value of the stage that is settling.
     */
    public synchronized void setResult(Object value) {
        result = value;
    }

    /**
     * Marks the stage that is settling as done, rejected or fulfilled, and wakes the next stage.
     */
    public synchronized void settle(boolean isRejected) {
        rejected = isRejected;
        settled++;
        notifyAll();
    }

    /**
     * True once the chain's last task was cancelled: nothing more is scheduled on it.
     */
    public synchronized boolean isCancelled() {
        return future != null && future.isCancelled();
    }

    /**
     * Keeps the task of the stage that was scheduled last.
     */
    public synchronized void setFuture(Future taskFuture) {
        future = taskFuture;
    }

    /**
     * Blocks until every stage before the given promise has settled.
     */
    public synchronized void awaitPrevious(Promise promise) throws InterruptedException {
        int index = promises.indexOf(promise);
        while (settled < index) {
            wait();
        }
    }

    public synchronized Object getResult() {
        return result;
    }

    public synchronized boolean isRejected() {
        return rejected;
    }
}
