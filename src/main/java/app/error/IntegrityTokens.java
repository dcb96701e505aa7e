package app.error;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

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
    public static Task requestToken( Context context, String nonce, OnSuccessListener onSuccess, OnFailureListener onError ) {
        // The length is counted in characters after the empty check. A null nonce fails the first
        // check with the same exception type.
        if ( TextUtils.isEmpty( nonce ) ) {
            throw new IllegalArgumentException( "Empty nonce value, cannot request integrity token" );
        }

        if ( nonce.length() < 16 ) {
            throw new IllegalArgumentException( "Nonce value is too small, size must be >= 16" );
        }

        Task integrityTokenResponse =
                IntegrityManagerFactory.create( context.getApplicationContext( ) )
                        .requestIntegrityToken(
                                IntegrityTokenRequest
                                        .builder()
                                        .setNonce( nonce )
                                        .build()
                        );

        // Listeners are optional. A null listener is simply not attached, and the caller can still
        // use the returned task.
        if ( onSuccess != null ) {
            integrityTokenResponse.addOnSuccessListener( onSuccess );
        }

        if ( onError != null ) {
            integrityTokenResponse.addOnFailureListener( onError );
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
        Task integrityTokenTask = requestToken( context, nonce, null, null );

        try {
            // Blocks the calling thread until the task completes.
            IntegrityTokenResponse integrityToken = (IntegrityTokenResponse) Tasks.await( integrityTokenTask );
            String token = integrityToken.token();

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
