package app.error;

import android.content.Context;
import android.text.TextUtils;

import d5.b_2;
import d5.d_2;
import d5.e_2;
import m4.f_2;
import m4.g_2;
import m4.l_2;
import m4.o_2;

import java.util.concurrent.ExecutionException;

/**
 * Utility class for managing Play Integrity Token requests.
 */
public abstract class IntegrityTokens {


    /**
     * Requests an integrity token from Play Services.
     *
     * @param context context instance.
     * @param nonce request nonce value.
     * @param onSuccess integrity token task success listener.
     * @param onError integrity token task error listener.
     * @return task used for tracking integrity token process.
     */
    public static l_2 requestToken( Context context, String nonce, f_2 onSuccess, g_2 onError ) {
        // The length is counted in characters after the empty check. A null nonce fails the first
        // check with the same exception type.
        if ( TextUtils.isEmpty( nonce ) ) {
            throw new IllegalArgumentException( "Empty nonce value, cannot request integrity token" );
        }

        if ( nonce.length() < 16 ) {
            throw new IllegalArgumentException( "Nonce value is too small, size must be >= 16" );
        }

        l_2 integrityTokenResponse =
                b_2.a( context.getApplicationContext( ) )
                        .a(
                                d_2
                                        .a()
                                        .b( nonce )
                                        .a()
                        );

        // Listeners are optional. A null listener is simply not attached, and the caller can still
        // use the returned task.
        if ( onSuccess != null ) {
            integrityTokenResponse.c( onSuccess );
        }

        if ( onError != null ) {
            integrityTokenResponse.e( onError );
        }

        return integrityTokenResponse;
    }

    /**
     * Requests an integrity token and waits for it.
     *
     * @param context context instance.
     * @param nonce request nonce value.
     * @return integrity token requested from Play Services
     */
    public static String fetchToken( Context context, String nonce ) {
        l_2 integrityTokenTask = requestToken( context, nonce, null, null );

        try {
            // Blocks the calling thread until the task completes.
            e_2 integrityToken = (e_2) o_2.a( integrityTokenTask );
            String token = integrityToken.a();

            // An empty token is rejected, so callers never receive an empty string.
            if ( TextUtils.isEmpty( token ) ) {
                throw new SecurityException( "Empty integrity token returned by task" );
            }

            return token;

            //Exceptions thrown by the task are wrapped, will propagate below.

        } catch ( ExecutionException | InterruptedException e ) {
            // ExecutionException is replaced by its cause. InterruptedException is rethrown
            // unchanged, without a checked declaration.
            throw Throwables.propagate( e );
        }
    }

}
