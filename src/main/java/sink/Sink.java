package sink;

/**
 * Receiver of the items a factory's sink is fed with.
 */
public interface Sink {
}
