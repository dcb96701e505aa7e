/*
 * Copies the content behind an Android content Uri into a file under a target directory, and
 * reports the file or its path. copyUriToFile wraps copyStream and turns any failure into null
 * after printing it; copyUriToPath turns that null into an empty string. copyStream takes the file
 * name from getDisplayName when asked. Otherwise it uses a caller prefix plus a random UUID and an
 * extension derived from the MIME type. parseQueryNames is a separate helper that lists the
 * parameter names of a hierarchical Uri.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import com.pelvera.android.utils.Utils;



import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public abstract class FileUtils {
    public static File copyUriToFile(Context context, Uri uri, File targetDirectory, boolean verifyWithServer, String fileName) {
        if (uri == null) return null;
        try {
            return copyStream(context, uri, targetDirectory, verifyWithServer, fileName).getAbsoluteFile();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static String copyUriToPath(Context context, Uri uri, File targetDirectory, boolean verifyWithServer, String fileName) {
        File result = copyUriToFile(context, uri, targetDirectory, verifyWithServer, fileName);
        if (result == null) {
            return "";
        } else {
            return result.getAbsolutePath();
        }
    }

    /**
     * Any failure, checked or not, is rethrown unchanged through sneakyThrow, although only
     * FileNotFoundException is declared. An existing file with the chosen name is overwritten.
     */
    public static File copyStream(Context context, Uri u, File directory, boolean verifyWithServer, String fileName) throws FileNotFoundException {
        try {
            ContentResolver resolver = context.getContentResolver();

            InputStream ios = resolver.openInputStream(u);

            if (ios == null) {
                throw new IOException("Cannot obtain input stream from content resolver");
            }

            FileOutputStream ofs = null;

            try {

                String sourceCodecType = resolver.getType(u);
                String ext = null;
                if (!TextUtils.isEmpty(sourceCodecType)) {
                    MimeTypeMap map = MimeTypeMap.getSingleton();
                    ext = map.getExtensionFromMimeType(sourceCodecType);
                }

                String result = null;
                if (verifyWithServer) {
                    result = getDisplayName(context, u);
                    if (!TextUtils.isEmpty(result)) {
                        // Only the last path segment of the display name is kept. A name of . or
                        // .. is discarded, so the generated name is used instead.
                        result = new File(result).getName();
                        if (".".equals(result) || "..".equals(result)) {
                            result = null;
                        }
                    }
                }

                if (TextUtils.isEmpty(result)) {
                    if (TextUtils.isEmpty(fileName)) {
                        fileName = "";
                    }

                    // For example, prefix img_ with MIME type image/png gives img_ followed by a
                    // UUID and .png. Without a known extension, the name is just the prefix and
                    // the UUID.
                    result = fileName.concat(UUID.randomUUID().toString());
                    if (!TextUtils.isEmpty(ext)) {
                        result += '.' + ext;
                    }
                }

                // A null directory is allowed; the file name is then resolved on its own, relative
                // to the process working directory.
                if (directory != null && !directory.exists() && !directory.mkdirs()) {
                    throw new IOException("Cannot create directory " + directory.getAbsolutePath());
                }

                File result_file = new File(directory, result);
                ofs = new FileOutputStream(result_file);

                // Copies in chunks of up to one million bytes until read returns -1.
                byte[] bbuffer = new byte[1000000];
                int ios_len;

                while ((ios_len = ios.read(bbuffer)) != -1) {
                    ofs.write(bbuffer, 0, ios_len);
                }

                return result_file;
            } finally {
                // Both streams go to Utils.closeAll, even when the output stream was never opened
                // and is still null.
                Utils.closeAll(ios, ofs);
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Names come back percent-decoded, in first-seen order and without duplicates: a=1&b&a=2 gives
     * a, then b. An empty query string yields a single empty name, a missing query an empty set,
     * and an opaque Uri an exception.
     */
    public static Set parseQueryNames(Uri u) {
        if (u.isOpaque()) {
            throw new UnsupportedOperationException("This isn't a hierarchical URI.");
        }

        String query = u.getEncodedQuery();

        if (query == null) {
            return Collections.emptySet();
        }

        Set<String> names = new LinkedHashSet<String>();
        int start = 0;
        do {
            int next = query.indexOf('&', start);
            int end = (next == -1) ? query.length() : next;

            int separator = query.indexOf('=', start);
            // A parameter with no = before the next & is taken whole as a name.
            if (separator > end || separator == -1) {
                separator = end;
            }

            names.add(Uri.decode(query.substring(start, separator)));
            start = end + 1;
        } while (start < query.length());

        return Collections.unmodifiableSet(names);
    }

    /**
     * Returns an empty string, never null, when no document wrapper or no name is available.
     */
    public static String getDisplayName(Context context, Uri uri) {
        DocumentFile documentInfo = DocumentFile.fromSingleUri(context, uri);
        if (documentInfo == null) {
            return "";
        }

        String result = documentInfo.getName();

        if (TextUtils.isEmpty(result)) {
            return "";
        }
        return result;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
