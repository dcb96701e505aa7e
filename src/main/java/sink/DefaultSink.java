package sink;

/**
 * The sink BaseSinkFactory hands out by default.
 */
public class DefaultSink implements Sink {
}
