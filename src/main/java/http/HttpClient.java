package http;

import app.http3.HttpStatusException;

import websocket.WebSocketClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * The app's asynchronous HTTP client over HttpURLConnection. Each call runs on a worker thread
 * and returns an HttpResponse, a Future of the result; the handler, when given, sees the status
 * line, the progress of the body and the end. A status outside 2xx fails JSON and text requests
 * with HttpStatusException; a download stores whatever body the server sent.
 */
public final class HttpClient {

    public static HttpClient instance;

    public final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "HttpClient");
        thread.setDaemon(true);
        return thread;
    });
    public final SslConfig sslConfig = new SslConfig();
    public final PinningConfig pinningConfig = new PinningConfig();
    public final ClientSettings settings = new ClientSettings(sslConfig);

    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    public static HttpClient create() {
        return new HttpClient();
    }

    public SslConfig getSslConfig() {
        return sslConfig;
    }

    public PinningConfig getPinningConfig() {
        return pinningConfig;
    }

    public ClientSettings getSettings() {
        return settings;
    }

    /**
     * Opens a WebSocket to a ws:// or wss:// URL with this client's TLS settings; the callback
     * gets the open connection or the error.
     */
    public void connect(String url, String protocol, WebSocketClient.ConnectCallback callback) {
        try {
            WebSocketClient.connect(url, protocol, sslConfig.getContext(), callback);
        } catch (Exception e) {
            callback.onCompleted(e, null);
        }
    }

    /**
     * JSON reply.
     */
    public HttpResponse<JSONObject> send(HttpRequest request, ResponseHandler<JSONObject> handler) {
        return run(request, handler, connection -> {
            String text = readText(connection);
            try {
                return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                throw new IOException("Invalid JSON response: " + e.getMessage(), e);
            }
        });
    }

    public HttpResponse<JSONObject> requestJson(HttpRequest request) {
        return send(request, null);
    }

    public HttpResponse<String> requestString(HttpRequest request, ResponseHandler<String> handler) {
        return run(request, handler, this::readText);
    }

    public HttpResponse<String> submit(HttpRequest request, ResponseHandler<String> handler) {
        return requestString(request, handler);
    }

    /**
     * Writes the body into the file (appending to it for a resumed request the server answers
     * with 206) and yields the file.
     */
    public HttpResponse<File> download(HttpRequest request, File target, ResponseHandler<File> handler) {
        if (request.resume && target.exists() && target.length() > 0) {
            request.headers.put("Range", "bytes=" + target.length() + "-");
        }
        return run(request, handler, connection -> {
            boolean append = request.resume && connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
            InputStream in = body(connection);
            try (OutputStream out = new FileOutputStream(target, append)) {
                if (in != null) {
                    copy(in, out, connection);
                }
            } finally {
                if (in != null) {
                    in.close();
                }
            }
            return target;
        });
    }

    public interface BodyReader<T> {
        T read(HttpURLConnection connection) throws IOException;
    }

    public final ThreadLocal<Progress> progress = new ThreadLocal<>();

    public static final class Progress {
        public final ResponseHandler<?> handler;
        public final HttpErrorResponse response;

        public Progress(ResponseHandler<?> handler, HttpErrorResponse response) {
            this.handler = handler;
            this.response = response;
        }
    }

    public <T> HttpResponse<T> run(HttpRequest request, ResponseHandler<T> handler, BodyReader<T> reader) {
        final HttpResponse<T> response = new HttpResponse<>();
        response.task = executor.submit(() -> {
            HttpURLConnection connection = null;
            Exception error = null;
            T result = null;
            try {
                connection = open(request);
                int status = connection.getResponseCode();
                response.response = new HttpErrorResponse(status, connection.getResponseMessage(),
                        new Headers(connection.getHeaderFields()));
                if (handler != null) {
                    handler.onResponse(response.response);
                }
                progress.set(new Progress(handler, response.response));
                result = reader.read(connection);
                boolean download = result instanceof File;
                if (!download && (status < 200 || status >= 300)) {
                    throw new HttpStatusException(status, connection.getResponseMessage());
                }
            } catch (Exception e) {
                error = e;
                result = null;
            } finally {
                progress.remove();
                if (connection != null) {
                    connection.disconnect();
                }
            }
            if (handler != null) {
                try {
                    handler.onComplete(error, response.response, result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (error != null) {
                response.result.completeExceptionally(error);
            } else {
                response.result.complete(result);
            }
        });
        return response;
    }

    public HttpURLConnection open(HttpRequest request) throws Exception {
        URL url = new URL(request.uri.toString());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) connection;
            SSLSocketFactory factory = sslConfig.getSocketFactory();
            if (factory != null) {
                https.setSSLSocketFactory(factory);
            }
            HostnameVerifier verifier = sslConfig.getHostnameVerifier(url.getHost());
            if (verifier != null) {
                https.setHostnameVerifier(verifier);
            }
        }
        connection.setRequestMethod(request.method.verb());
        connection.setConnectTimeout(request.timeout);
        connection.setReadTimeout(request.timeout);
        connection.setUseCaches(false);
        for (Map.Entry<String, String> header : request.headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (request.body != null) {
            if (request.contentType != null && !request.headers.containsKey("Content-Type")) {
                connection.setRequestProperty("Content-Type", request.contentType);
            }
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(request.body.length);
        }
        try {
            connection.connect();
            if (connection instanceof HttpsURLConnection) {
                pinningConfig.check(url.getHost(), ((HttpsURLConnection) connection).getServerCertificates());
            }
            if (request.body != null) {
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.body);
                }
            }
        } catch (Exception e) {
            connection.disconnect();
            throw e;
        }
        return connection;
    }

    public static InputStream body(HttpURLConnection connection) throws IOException {
        return connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
    }

    public String readText(HttpURLConnection connection) throws IOException {
        InputStream in = body(connection);
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copy(in, out, connection);
        } finally {
            in.close();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public void copy(InputStream in, OutputStream out, HttpURLConnection connection) throws IOException {
        long total = connection.getContentLengthLong();
        long done = 0;
        byte[] buffer = new byte[8192];
        Progress current = progress.get();
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            done += read;
            if (current != null && current.handler != null) {
                current.handler.onProgress(current.response, done, total);
            }
        }
    }
}
