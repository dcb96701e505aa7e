package multipart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A multipart/form-data request body of text fields and files, in the order they were added.
 */
public final class MultipartBody {

    private final String boundary = "----XOneBoundary" + UUID.randomUUID().toString().replace("-", "");
    private final List<Object[]> parts = new ArrayList<>();

    public MultipartBody addField(String name, String value) {
        parts.add(new Object[]{name, value});
        return this;
    }

    /**
     * The part is named name and carries the file under its own name.
     */
    public MultipartBody addFile(String name, File file) {
        parts.add(new Object[]{name, file});
        return this;
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    public byte[] toBytes() throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object[] part : parts) {
            final String name = (String) part[0];
            write(out, "--" + boundary + "\r\n");
            if (part[1] instanceof File) {
                final File file = (File) part[1];
                String type = URLConnection.guessContentTypeFromName(file.getName());
                if (type == null)
                    type = "application/octet-stream";
                write(out, "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"\r\n");
                write(out, "Content-Type: " + type + "\r\n\r\n");
                out.write(Files.readAllBytes(file.toPath()));
            } else {
                write(out, "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
                write(out, part[1] == null ? "" : part[1].toString());
            }
            write(out, "\r\n");
        }
        write(out, "--" + boundary + "--\r\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }
}
