package app.error;

import android.text.TextUtils;
import android.util.Log;

import com.pelvera.android.utils.Utils;

/**
 * Custom logging class.
 */
public abstract class AppLog {
    /**
     * Only a value of zero or below silences logging. Any positive value, such as the default,
     * enables every method.
     */
    public static int level = Log.ERROR;

    //Names must be 23 chars or less
    private static final String LOG_TAG = "AcmeAndroidFramework";

    /**
     * Method used to show error messages with exception data on logcat.
     *
     * @param loggingTag
     * @param errorString
     * @param error
     */
    public static void error ( String loggingTag , CharSequence errorString , Throwable error ) {
        if ( level <= 0 ) {
            return;
        }

        // A null tag falls back to the shared framework tag.
        loggingTag = loggingTag == null ? LOG_TAG : loggingTag;
        errorString = TextUtils.isEmpty ( errorString ) ? "" : errorString;

        if ( error != null ) {
            error.printStackTrace ( );
            // When an exception is given, its description replaces the message, so the passed text
            // is not logged.
            errorString = Utils.describeException ( error );
        }

        Log.e ( loggingTag , errorString.toString ( ) );
    }

    /**
     * Method used to show error messages with exception data on logcat.
     *
     * @param loggingTag
     * @param error
     */
    public static void error ( String loggingTag , Throwable error ) {
        if ( level <= 0 ) {
            return;
        }

        loggingTag = loggingTag == null ? LOG_TAG : loggingTag;

        // A null exception logs nothing, not even the tag.
        if ( error == null ) {
            return;
        }

        error.printStackTrace ( );
        Log.e ( loggingTag , Utils.describeException ( error ) );
    }

    /**
     * Method to show error messages on logcat.
     *
     * @param loggingTag   name of the log tag.
     * @param errorMessage message to be logged.
     */
    public static void error ( String loggingTag , CharSequence errorMessage ) {
        if ( level <= 0 ) {
            return;
        }

        loggingTag = loggingTag == null ? LOG_TAG : loggingTag;

        // An empty message logs nothing here, whereas verbose and debug log an empty line.
        if ( TextUtils.isEmpty ( errorMessage ) ) {
            return;
        }

        Log.e ( loggingTag , errorMessage.toString ( ) );
    }


    /**
     * Method to show verbose messages on logcat.
     *
     * @param loggingTag   name of the log tag.
     * @param errorMessage message to be logged.
     */
    public static void verbose ( String loggingTag , CharSequence errorMessage ) {
        if ( level <= 0 ) {
            return;
        }

        loggingTag = loggingTag == null ? LOG_TAG : loggingTag;
        errorMessage = TextUtils.isEmpty ( errorMessage ) ? "" : errorMessage;
        Log.v ( loggingTag , errorMessage.toString ( ) );
    }


    /**
     * Method to show debug messages on logcat.
     *
     * @param loggingTag   name of the log tag.
     * @param errorMessage message to be logged.
     */
    public static void debug ( String loggingTag , CharSequence errorMessage ) {
        if ( level <= 0 ) {
            return;
        }

        loggingTag = loggingTag == null ? LOG_TAG : loggingTag;
        errorMessage = TextUtils.isEmpty ( errorMessage ) ? "" : errorMessage;
        Log.d ( loggingTag , errorMessage.toString ( ) );
    }
}
