package app.permissions;

public abstract class ExceptionUtils {
    /**
     * Never returns normally. The return type lets callers write "throw toRuntimeException(e)" and
     * end that path.
     */
    public static RuntimeException toRuntimeException(Throwable throwable) {
        // A RuntimeException is thrown as it is, anything else is thrown unchecked.
        if (throwable instanceof RuntimeException) throw (RuntimeException) throwable;
        sneakyThrow(throwable);

        // Unreachable, because sneakyThrow always throws.
        throw new AssertionError("Dead code!");
    }

    /**
     * Throws the passed throwable without declaring it as a checked exception.
     *
     * @param e The Throwable object instance to throw.
     */
    public static <T extends Throwable> void sneakyThrow(Throwable e) throws T {
        // T is inferred as an unchecked type at the call, so a checked exception passes through
        // without being declared.
        throw (T) e;
    }
}
