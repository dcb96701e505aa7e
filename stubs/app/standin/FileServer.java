// Stand-in: download, upload and bug-report endpoint on 127.0.0.1 (ephemeral port); not part of the product.
package app.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * GET /files/NAME serves a stored file (404 when missing); PUT or POST /files/NAME stores the body
 * (a multipart body is stored as its first part); POST /bugreport keeps the uploaded part of the
 * report under "bugreport" and answers "OK".
 */
public final class FileServer extends StandInHttpServer {
    public final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<>());

    public FileServer() throws IOException {
        super();
    }

    @Override
    protected Response handle(Request request) {
        if (request.path.equals("/bugreport") && "POST".equals(request.method)) {
            files.put("bugreport", firstPart(request));
            return new Response(200, "text/plain", "OK");
        }
        if (!request.path.startsWith("/files/")) {
            return new Response(404, "text/plain", "Not found");
        }
        String name = request.path.substring("/files/".length());
        if ("GET".equals(request.method)) {
            byte[] data = files.get(name);
            return data == null ? new Response(404, "text/plain", "Not found") : new Response(200, "application/octet-stream", data);
        }
        files.put(name, firstPart(request));
        return new Response(200, "text/plain", "OK");
    }

    /** The content of the first part of a multipart/form-data body, else the whole body. */
    public static byte[] firstPart(Request request) {
        String type = request.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return request.body;
        }
        byte[] boundary = ("--" + type.substring(at + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] separator = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(request.body, separator, indexOf(request.body, boundary, 0));
        if (start < 0) {
            return request.body;
        }
        start += separator.length;
        int end = indexOf(request.body, ("\r\n" + new String(boundary, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1), start);
        return Arrays.copyOfRange(request.body, start, end < 0 ? request.body.length : end);
    }

    public static int indexOf(byte[] data, byte[] pattern, int from) {
        if (from < 0) {
            return -1;
        }
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
