/*
 * Hands out a new DefaultSink on each createSink call, and subclasses may override this.
 */
package app.progression;

import sink.DefaultSink;
import sink.Sink;

public abstract class BaseSinkFactory {
    public Sink createSink() {
        return new DefaultSink();
    }
}
