// Stand-in: small servers on 127.0.0.1 (ephemeral ports) that tests point the HTTP and socket clients at; not part of the product.
package app.standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

public final class LoopbackServers {

    private LoopbackServers() {
    }

    /** Accepts connections on 127.0.0.1 and hands each one to a handler on its own thread. */
    public abstract static class Server implements Closeable {
        public final ServerSocket socket;

        protected Server() throws IOException {
            socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            Thread accept = new Thread(() -> {
                while (!socket.isClosed()) {
                    try {
                        final Socket client = socket.accept();
                        new Thread(() -> {
                            try (Socket c = client) {
                                handle(c);
                            } catch (IOException ignored) {
                            }
                        }).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            accept.setDaemon(true);
            accept.start();
        }

        public int getPort() {
            return socket.getLocalPort();
        }

        protected abstract void handle(Socket client) throws IOException;

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    /** Sends back every byte it receives. */
    public static final class TcpEcho extends Server {
        public TcpEcho() throws IOException {
            super();
        }

        @Override
        protected void handle(Socket client) throws IOException {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
        }
    }

    /**
     * Answers each HTTP request with the JSON {"method", "path", "body"} of that request, or with
     * a fixed JSON answer when one is given. The last request body is kept.
     */
    public static final class HttpEcho extends Server {
        public final String fixedAnswer;
        public volatile String lastBody;

        public HttpEcho() throws IOException {
            this(null);
        }

        public HttpEcho(String fixedAnswer) throws IOException {
            super();
            this.fixedAnswer = fixedAnswer;
        }

        public String url(String path) {
            return "http://127.0.0.1:" + getPort() + path;
        }

        @Override
        protected void handle(Socket client) throws IOException {
            InputStream in = client.getInputStream();
            String requestLine = readLine(in);
            int length = 0;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                if (line.toLowerCase(Locale.US).startsWith("content-length:")) {
                    length = Integer.parseInt(line.substring(15).trim());
                }
            }
            byte[] body = new byte[length];
            for (int read = 0; read < length; ) {
                int n = in.read(body, read, length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            lastBody = new String(body, StandardCharsets.UTF_8);
            String[] parts = requestLine.split(" ");
            byte[] answer;
            if (fixedAnswer != null) {
                answer = fixedAnswer.getBytes(StandardCharsets.UTF_8);
            } else {
                try {
                    answer = new JSONObject()
                            .put("method", parts[0])
                            .put("path", parts.length > 1 ? parts[1] : "")
                            .put("body", lastBody)
                            .toString().getBytes(StandardCharsets.UTF_8);
                } catch (org.json.JSONException e) {
                    throw new IOException(e);
                }
            }
            OutputStream out = client.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + answer.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(answer);
            out.flush();
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) >= 0 && c != '\n') {
                if (c != '\r') {
                    line.write(c);
                }
            }
            return line.toString("UTF-8");
        }
    }
}
