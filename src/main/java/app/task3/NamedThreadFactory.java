/*
 * Creates plain threads named with a fixed prefix, optionally followed by a sequence number.
 */
package app.task3;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {

    public final String prefix;
    /**
     * Null unless enumerated; it starts at 1, so threads are named prefix#1, prefix#2 and so on,
     * and getAndIncrement keeps the numbers distinct across concurrent calls.
     */
    public AtomicInteger counter;

    public NamedThreadFactory(final String prefix) {
        this(prefix, false);
    }

    public NamedThreadFactory(final String prefix, final boolean enumerated) {
        this.prefix = prefix;
        if (enumerated) {
            this.counter = new AtomicInteger(1);
        }
    }

    @Override
    public Thread newThread(final Runnable r) {
        final String name;
        if (this.counter == null) {
            name = this.prefix;
        } else {
            name = this.prefix + '#' + this.counter.getAndIncrement();
        }
        return new Thread(r, name);
    }
}
