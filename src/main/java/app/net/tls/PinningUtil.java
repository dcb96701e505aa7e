/*
 * Helpers for HTTPS with pinned certificates and for X.509 parsing. openPinnedConnection builds a
 * PinningTrustManager from a context and pin file and puts its socket factory on a new connection.
 * parseCertificate, used by the file and byte-array readers, tries the "BC" provider before the
 * default one. Checked exceptions are rethrown unchecked through propagate, so none of these
 * methods declare them except openPinnedConnection, which may throw IOException.
 */
package app.net.tls;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HttpsURLConnection;

public abstract class PinningUtil {
    public static HttpsURLConnection openPinnedConnection(Context context, File pinnedCertificatesFile, URL url, Proxy proxy) throws IOException {
        // Non-https URLs are rejected before any trust manager is built or connection opened.
        if (!url.getProtocol().equals("https")) {
            throw new IllegalArgumentException("Attempt to construct pinned non-https connection!");
        }

        PinningTrustManager trustManager = new PinningTrustManager.Builder()
                .setContext(context)
                .setPinFile(pinnedCertificatesFile)
                .build();
        HttpsURLConnection connection;

        if (proxy != null) {
            connection = (HttpsURLConnection) url.openConnection(proxy);
        } else {
            connection = (HttpsURLConnection) url.openConnection();
        }

        // The socket factory must be set before the connection connects; openConnection itself
        // does not connect.
        connection.setSSLSocketFactory(trustManager.getSocketFactory());
        return connection;
    }

    public static X509Certificate readCertificateFile(File file) {
        InputStream inputStream = null;

        try {
            inputStream = new FileInputStream(file);
            // A missing file surfaces as FileNotFoundException, rethrown unchecked by propagate;
            // the stream is closed in finally on every path.
            return parseCertificate(inputStream);
        } catch (IOException e) {
            throw propagate(e);
        } finally {
            closeQuietly(inputStream);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        // Null is ignored, and close failures are printed, not thrown.
        if (closeable == null) return;

        try {
            closeable.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static X509Certificate parseCertificateBytes(byte[] bytes) {
        return parseCertificate(new ByteArrayInputStream(bytes));
    }

    public static X509Certificate parseCertificate(InputStream inputStream) {
        CertificateFactory certFactory;

        try {
            // When the "BC" provider is absent or lacks X.509, the platform default factory is
            // used.
            certFactory = CertificateFactory.getInstance("X.509", "BC");
        } catch (CertificateException | NoSuchProviderException e) {
            try {
                certFactory = CertificateFactory.getInstance("X.509");
            } catch (CertificateException e1) {
                throw propagate(e1);
            }
        }

        try {
            return (X509Certificate) certFactory.generateCertificate(inputStream);
        } catch (CertificateException e) {
            throw propagate(e);
        }

    }

    /**
     * Declared to return RuntimeException so callers can write "throw propagate(e)" and the
     * compiler treats the path as ending; it always throws.
     */
    public static RuntimeException propagate(Throwable throwable) {
        if (throwable instanceof RuntimeException) {
            throw (RuntimeException) throwable;
        }
        // An ExecutionException is unwrapped to its cause when it has one.
        if (throwable instanceof ExecutionException) {
            Throwable cause = throwable.getCause();
            if (cause != null) {
                throwable = cause;
            }
        }
        throwUnchecked(throwable);
        throw new AssertionError("Dead code!");
    }

    public static void throwUnchecked(Throwable toThrow) {
        PinningUtil.<Error>throwUnchecked0(toThrow);
    }

    /** Uses generics to trick the Java compiler into throwing the checked exception. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwUnchecked0(Throwable toThrow) throws T {
        throw (T) toThrow;
    }
}
