/*
 * Static hooks for a callback's start, success and error; each body is empty, so calling them has
 * no effect.
 */
package app.task3;

public abstract class TaskEvents {

    public static void start( final CallbackJob.Callback callback ) {
    }

    public static void success( final CallbackJob.Callback callback ) {
    }

    public static void error( final CallbackJob.Callback callback, final Exception error ) {
    }
}
