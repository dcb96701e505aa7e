/*
 * Builds a runtime exception whose message combines the HTTP status, its text from HttpStatusText
 * and the body of the connection's error stream, if there is one.
 */
package app.api;

import android.text.TextUtils;

import app.error.HttpStatusText;

import com.pelvera.android.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

final public class JsonServiceException extends RuntimeException {
    public JsonServiceException(int status, HttpURLConnection conn) {
        super(buildErrorMessage(status, conn));
    }

    public static String buildErrorMessage(int status, HttpURLConnection conn) {
        // getErrorStream gives null when there is no error body, which leaves bodyText empty.
        InputStream is = conn.getErrorStream();
        String bodyText = "";

        if ( is != null ) {
            try {
                final byte[] bucket = new byte[8192];
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int i;

                while ( -1 != (i = is.read(bucket)) ) {
                    bos.write(bucket, 0, i);
                }

                // Bytes are decoded with the platform default charset. If any read fails, the
                // exception is printed and bodyText stays empty, because it is assigned only after
                // the whole stream is read.
                bodyText = bos.toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                Utils.closeQuietly(is);
            }
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("Error connecting to JSON service.");
        sb.append(" Http status code: ").append(status);
        // For status 404 the message reads "Error connecting to JSON service. Http status code:
        // 404 ", then the described text, then any body on a new line.
        sb.append(' ').append(HttpStatusText.describe(status));

        if (!TextUtils.isEmpty(bodyText)) {
            sb.append('\n').append(bodyText);
        }

        return sb.toString();
    }
}
