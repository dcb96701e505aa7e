/*
 * Holds one part of a multipart body, its headers plus text or raw bytes, and turns it into a
 * value for script code. getValue either writes the bytes to a file and returns the file's name,
 * or returns the text, an Int8Array of the bytes, or an empty string.
 */
package app.http2;

import app.javascript.JsConversions;

import app.headers.HeaderParser;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class MultipartPart {
    public final File directory;
    public final Map headers;
    public final boolean storeInFile;
    public final String text;
    public final byte[] bytes;

    public MultipartPart(File tempDir, Object value, Map headers, boolean storeInFile) {
        this.directory = tempDir;
        // Only CharSequence and byte[] values are kept. Null and any other type become empty text
        // with no bytes. A byte[] is stored as the same array, not copied.
        if (value == null) {
            text = "";
            bytes = new byte[0];
        } else if (value instanceof CharSequence) {
            text = value.toString();
            bytes = new byte[0];
        } else if (value instanceof byte[]) {
            text = "";
            bytes = (byte[]) value;
        } else {
            text = "";
            bytes = new byte[0];
        }
        // A null map is replaced so that resolveFile can call isEmpty without a null check.
        this.headers = headers == null ? new HashMap() : headers;
        this.storeInFile = storeInFile;
    }

    public final File newTempFile() {
        // The name is a random UUID plus ".bin". Nothing is created on disk until getValue writes
        // to it.
        return new File(directory, UUID.randomUUID().toString() + ".bin");
    }

    public Object getValue() throws IOException {
        // In file mode only bytes are written and text is ignored, so a text-only part yields an
        // empty file. The bare name is returned, without the directory.
        if (storeInFile && directory != null) {
            File file = resolveFile();
            FileOutputStream stream = new FileOutputStream(file);
            try {
                stream.write(bytes);
            } finally {
                Utils.closeAll(stream);
            }
            return file.getName();
        }
        // Non-empty text wins over bytes. A part with neither gives an empty string.
        if (!TextUtils.isEmpty(text)) return text;
        if (bytes.length > 0) return JsConversions.bytesToInt8Array(bytes);
        return "";
    }

    public final File resolveFile() {
        if (headers.isEmpty()) return newTempFile();
        List contentDispositions = (List) headers.get("Content-Disposition");
        if (contentDispositions == null || contentDispositions.isEmpty()) return newTempFile();
        // The first disposition with a non-empty filename parameter decides. When none has one, a
        // random name is used.
        for (Object dispositionObj : contentDispositions) {
            String disposition = (String) dispositionObj;
            String filename = HeaderParser.parse(disposition).getParameter("filename");
            if (!TextUtils.isEmpty(filename)) {
                // Keep only the last path segment so the file stays inside the directory
                return new File(directory, new File(filename).getName());
            }
        }
        return newTempFile();
    }

    public Map getHeaders() {
        return headers;
    }

    public Object getValueSafe() {
        try {
            return getValue();
        } catch (IOException ex) {
            ex.printStackTrace();
            return "";
        }
    }
}
