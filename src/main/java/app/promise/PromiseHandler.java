package app.promise;

/**
 * A promise handler: takes the value of the stage before and returns the value of its own stage.
 */
public interface PromiseHandler {
    Object apply(Object value);
}
