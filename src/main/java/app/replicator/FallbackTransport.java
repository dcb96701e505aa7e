/*
 * Sends a byte payload to one of the configured hosts and returns the reply as a TransferResult,
 * using raw TCP sockets first and HTTP POST when TCP cannot be used. Hosts come from the settings'
 * host list, and the search starts at the index stored as the settings' pending count. An empty
 * reply moves to the next host. A non-empty reply writes the host's position back as the pending
 * count. Any failure resets the pending count to 0 and reports to the widget and the log. Callers
 * must call setSettings before send. downloadFile is not supported and returns false.
 */
package app.replicator;

import app.error.HttpStatusText;
import app.replica.AppDescriptor;
import app.replica.ReplicatorLog;

import android.content.Context;
import android.net.TrafficStats;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import app.util.RequestHeaders;

import app.transport.Transport;
import app.result.TransferResult;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class FallbackTransport implements Transport {
    /**
     * Shared instance, created lazily by getInstance on first use.
     */
    public static FallbackTransport instance;

    /**
     * Supplies the hosts, port, timeout, stored host index (pending count), support flag and
     * Android context used by every transfer.
     */
    public AppDescriptor settings;

    /**
     * Sets this thread's TrafficStats tag to 1000 before each socket connect; any exception is
     * printed and ignored so tagging never blocks a transfer.
     */
    public static void tagTrafficStats() {
        try {
            TrafficStats.setThreadStatsTag(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static FallbackTransport getInstance() {
        if (instance == null) {
            instance = new FallbackTransport();
        }
        return instance;
    }

    @Override
    public void setSettings(AppDescriptor settings) {
        this.settings = settings;
    }

    @Override
    public boolean downloadFile(File destFile) {
        // File download has no TCP path here, so callers always get false.
        return false;
    }

    @Override
    public TransferResult send(byte[] data) {
        ByteArrayOutputStream baos = null;
        InputStream in = null;
        OutputStream out = null;
        Socket socket = null;
        TransferResult result = null;

        try {
            ReplicatorLog.logDebug(" *** RPL: Initiating data transfer (TCP).");

            // The stored pending count is reused as the host index, so a later send starts at the
            // last host that answered. For example, a count of 2 skips hosts 0 and 1.
            AtomicInteger index = new AtomicInteger(settings.getPendingCount());
            do {
                // connectToHost returns null when the index is past the list, when an http:/https:
                // entry is reached, or when no host accepts a connection. All three cases hand
                // over to HTTP. sendOverHttp rereads the stored pending count itself rather than
                // using this index.
                socket = connectToHost(index);
                if (socket == null) {
                    return sendOverHttp(data);
                }
                out = socket.getOutputStream();
                in = socket.getInputStream();
                // The payload is written as-is with no length prefix, so the reply reader alone
                // decides where the reply ends.
                out.write(data, 0, data.length);

                boolean increaseIndex = false;
                // Leer respuesta
                baos = settings.isSupportBes() ? readResponse(in) : readAll(in);

                try {
                    if (0 < baos.size()) {
                        try {
                            // Records which host answered so the next send starts there.
                            settings.setPendingCount(index.get());
                            byte[] content = baos.toByteArray();
                            result = new TransferResult(content, settings);
                        } catch (Exception e) {
                            // If the reply bytes cannot be turned into a TransferResult, result
                            // stays null and the loop still stops, because increaseIndex remains
                            // false.
                            settings.setPendingCount(0);
                            ReplicatorLog.updateWidgetError(settings.getContext(), e);
                            ReplicatorLog.logThrowable(e);
                        }
                    } else {
                        // An empty reply, including a reset connection on the support-flag path,
                        // counts as "try the next host".
                        increaseIndex = true;
                    }
                } finally {
                    Utils.closeQuietly(baos);
                }
                if (increaseIndex) {
                    // The current socket is closed before reconnecting. Otherwise each retry would
                    // leak a connection, since the finally block only closes the last one.
                    Utils.closeAll(out, in);
                    Utils.closeSocket(socket);
                    // For example, host 1 answers with nothing: the index becomes 2 and
                    // connectToHost resumes its search at host 2.
                    index.incrementAndGet();
                } else {
                    break;
                }
            } while (true);
            ReplicatorLog.logDebug(" *** RPL: Data transfer OK.");
            return result;
        } catch (Exception e) {
            // Any I/O or runtime failure resets the stored index to 0, so the next send starts
            // again at the first host.
            settings.setPendingCount(0);
            ReplicatorLog.updateWidgetError(settings.getContext(), e);
            ReplicatorLog.logThrowable(e);
        } finally {
            // Closes whatever socket and streams are current on every exit, including the early
            // HTTP hand-off.
            Utils.closeAll(out, in);
            Utils.closeSocket(socket);
        }

        return null;
    }

    /**
     * Reads in 2048-byte chunks until end of stream (-1). It blocks until the peer closes the
     * connection or the socket's read timeout fires.
     */
    public final ByteArrayOutputStream readAll(InputStream in) throws IOException {
        int read;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        do {
            read = in.read(buffer);
            if (-1 == read) {
                break;
            }
            baos.write(buffer, 0, read);
        } while (true);
        return baos;
    }

    /**
     * Reads until a chunk shorter than the 2048-byte buffer arrives, rather than until end of
     * stream. For example, 2048 + 2048 + 100 bytes are read in three calls and the loop stops
     * after the 100-byte chunk. A reply that is an exact multiple of 2048 ends only at end of
     * stream or at the read timeout.
     */
    public final ByteArrayOutputStream readResponse(InputStream in) throws IOException {
        int read;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        // read the inputstream empty stream will throw exception
        try {
            read = in.read(buffer);
            if (-1 == read) {
                return baos;
            }
            baos.write(buffer, 0, read);
        } catch (IOException e) {
            String message = e.getMessage();
            if (!TextUtils.isEmpty(message)) {
                if (!message.contains("ECONNRESET")) {
                    throw e;
                } else {
                    return baos;
                }
            }
            // Exceptions with an empty or null message are rethrown, as are all exceptions other
            // than a reset.
            throw e;
        }

        // A first chunk shorter than the buffer already ends the reply, so no further read is
        // attempted.
        if (!isShortRead(read)) {
            do {
                read = in.read(buffer);
                if (-1 == read) {
                    break;
                }
                baos.write(buffer, 0, read);
            } while (!isShortRead(read));
        }
        return baos;
    }

    /**
     * True when fewer than 2048 bytes arrived in one read; both the first read and the loop in
     * readResponse use this to detect the end of a reply.
     */
    public final boolean isShortRead(int read) {
        return read < 2048;
    }

    /**
     * Tries hosts from the index onward and returns the first connected socket. On success the
     * index is set to that host's position. When nothing connects the index is reset to 0. On
     * reaching an http:/https: entry the index is left at that entry and null is returned.
     */
    public final Socket connectToHost(AtomicInteger index) {
        // reconectar con un servidor
        Socket socket = null;
        List<String> hosts = settings.getHosts();
        int start = index.get();
        if (start >= hosts.size()) {
            return null;
        }

        int cursor = start;
        for (int i = start; i < hosts.size(); i++) {
            String hostName = hosts.get(i);
            try {
                // registrar que hostname se mando y
                if (hostName.startsWith("http:") || hostName.startsWith("https:")) {
                    index.set(i);
                    return null;
                }
                socket = new Socket();
                tagTrafficStats();
                // Each read may block at most 60 seconds. The connect timeout comes from the
                // settings in seconds, so a timeout of 15 gives 15000 ms. All hosts share one
                // port.
                socket.setSoTimeout(60000); // 60 sec
                socket.connect(new InetSocketAddress(hostName, settings.getPort()), settings.getTimeout() * 1000);
                ReplicatorLog.logDebug(" *** RPL: Hostname " + hostName + " connected.");
                cursor = i;
                break;
            } catch (Exception e) {
                ReplicatorLog.updateWidgetError(settings.getContext(), e);
                ReplicatorLog.logException("Error: Hostname: " + hostName, e);
                // A host that fails is closed and forgotten, and the search moves on to the next
                // entry.
                Utils.closeSocket(socket);
                socket = null;
            }
        }

        index.set(socket == null ? 0 : cursor);
        return socket;
    }

    /**
     * Finds the first http:/https: entry at or after the index and opens a connection object for
     * it, skipping other entries. The index is set to that entry's position, or to 0 when none is
     * found.
     */
    public final HttpURLConnection openHttpConnection(List<String> hosts, AtomicInteger index) {
        int start = index.get();
        if (start >= hosts.size()) {
            return null;
        }

        HttpURLConnection conn = null;
        int cursor = start;
        for (int i = start; i < hosts.size(); i++) {
            String hostName = hosts.get(i);
            try {
                if (hostName.startsWith("http:") || hostName.startsWith("https:")) {
                    // reconectar con un servidor
                    String url = hostName + "/rsproxy/get_status.aspx";
                    // openConnection only creates the connection object; the network is contacted
                    // later, when the output stream or response code is requested.
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    if (conn != null) {
                        cursor = i;
                        break;
                    }
                }
            } catch (Exception e) {
                ReplicatorLog.updateWidgetError(settings.getContext(), e);
                ReplicatorLog.logException("Error: Hostname " + hostName, e);
            }
        }

        index.set(conn == null ? 0 : cursor);
        return conn;
    }

    /**
     * Posts the payload to each HTTP host in turn, starting from the stored pending count, until
     * one returns a non-empty 200 reply. A non-200 status aborts the whole transfer instead of
     * trying the next host.
     */
    public final TransferResult sendOverHttp(byte[] data) {
        List<String> hosts = settings.getHosts();
        HttpURLConnection conn = null;
        OutputStream out = null;
        ByteArrayOutputStream baos;
        InputStream in = null;
        TransferResult result = null;
        try {
            ReplicatorLog.logDebug(" *** RPL: Initiating data transfer.");
            AtomicInteger index = new AtomicInteger(settings.getPendingCount());
            do {
                conn = openHttpConnection(hosts, index);
                if (conn == null) {
                    return null;
                }
                Context context = settings.getContext();
                String appName = settings.getAppName();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                RequestHeaders.setUserAgent(context, appName, conn);
                conn.setRequestProperty("Content-Language", "es");
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setDefaultUseCaches(false);
                conn.setConnectTimeout(60000);
                // The length is set explicitly from the payload, and the content type marks the
                // body as binary.
                conn.setRequestProperty("content-length", String.valueOf(data.length));
                conn.setRequestProperty("content-type", "binary/rcmd");

                out = conn.getOutputStream();
                DataOutputStream wr = new DataOutputStream(out);
                wr.write(data, 0, data.length);
                wr.flush();

                int response = conn.getResponseCode();
                boolean increaseIndex = false;
                if (response != HttpURLConnection.HTTP_OK) {
                    // The status code and its text go into the exception, which reaches the outer
                    // catch: the stored index is reset to 0, the error is reported, and null is
                    // returned.
                    throw new IOException("Connection error, server returned HTTP status code "
                            + String.valueOf(response) + " " + HttpStatusText.describe(response));
                } else {
                    in = conn.getInputStream();
                    baos = readAll(in);
                }
                try {
                    if (0 < baos.size()) {
                        try {
                            settings.setPendingCount(index.get());
                            byte[] content = baos.toByteArray();
                            result = new TransferResult(content, settings);
                        } catch (Exception e) {
                            settings.setPendingCount(0);
                            ReplicatorLog.updateWidgetError(settings.getContext(), e);
                            ReplicatorLog.logThrowable(e);
                        }
                    } else {
                        increaseIndex = true;
                    }
                } finally {
                    Utils.closeQuietly(baos);
                }
                // The streams and connection are released on every iteration, before either
                // retrying or leaving the loop.
                Utils.closeAll(in, out);
                conn.disconnect();
                if (increaseIndex) {
                    // For example, an empty body from the HTTP host at index 3 makes
                    // openHttpConnection resume its search at index 4.
                    index.incrementAndGet();
                } else {
                    break;
                }
            } while (true);
            ReplicatorLog.logDebug(" *** RPL: Data transfer OK.");
            return result;
        } catch (Exception e) {
            // The finally block makes sure the streams and connection are released even if error
            // reporting throws.
            try {
                settings.setPendingCount(0);
                ReplicatorLog.updateWidgetError(settings.getContext(), e);
                ReplicatorLog.logThrowable(e);
            } finally {
                Utils.closeAll(out, in);
                Utils.disconnectQuietly(conn);
            }
        }
        return null;
    }
}
