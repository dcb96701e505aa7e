/*
 * Rethrows any Throwable without checked-exception declarations: checked exceptions escape
 * unwrapped through an erased generic cast, and ExecutionException is replaced by its cause. Cause
 * chains can also be searched by type. Methods typed to return RuntimeException never return
 * normally, so callers can write "throw helper(...)" to satisfy the compiler's flow analysis.
 */
package app.error;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

@SuppressWarnings("UnusedReturnValue")
public abstract class Throwables {

    public static Throwable findCause( Class<? extends Throwable> expectedCause, Throwable throwable ) {
        if ( expectedCause == null || throwable == null )
            return null;

        if ( expectedCause.isInstance( throwable ) )
            return throwable;

        // Walks the getCause chain one link per call until a match is found or the chain ends with
        // null.
        return findCause( expectedCause, throwable.getCause() );
    }

    public static RuntimeException throwFileNotFound( String message ) {
        throw propagate ( new FileNotFoundException ( message ) );
    }

    public static RuntimeException throwIo( String message ) {
        throw propagate ( new IOException ( message ) );
    }

    public static RuntimeException throwIo( String message, Throwable cause ) {
        throw propagate ( new IOException ( message, cause ) );
    }

    public static RuntimeException propagate ( Throwable throwable ) {
        if ( throwable instanceof RuntimeException ) {
            throw (RuntimeException) throwable;
        } else if ( throwable instanceof ExecutionException ) {
            throw propagateCause ( (ExecutionException) throwable );
        }

        sneakyThrow ( throwable );
        throw new AssertionError ( "Dead code!" ); // never reached
    }

    public static RuntimeException propagateCause ( ExecutionException throwable )
    {
        Throwable cause = throwable.getCause ( );

        if ( cause instanceof RuntimeException ) {
            throw (RuntimeException) cause;
        } else if ( cause != null ) {
            // A nested ExecutionException as cause goes back through propagate and is unwrapped
            // again.
            throw propagate ( cause );
        }

        // With no cause, the ExecutionException itself is thrown unchanged.
        throw rethrowUnchecked ( throwable );
    }

    // Throws any throwable without declaring it.
    public static void sneakyThrow ( Throwable t ) {
        throw rethrowUnchecked(t);
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t ) throws T {
        // T is inferred as an unchecked type at the call site and the cast is erased, so the
        // original exception is thrown as it is, without wrapping.
        throw (T) t;
    }

    /**
     * Unwraps only one level of the cause chain.
     */
    public static Throwable getCauseOrSelf ( Throwable throwable ) {
        Throwable cause = throwable.getCause ( );
        return cause != null ? cause : throwable;
    }

    public static Throwable getCauseOrSelf ( ExecutionException ex ) {
        Throwable cause = ex.getCause ( );
        return cause != null ? cause : ex;
    }
}
