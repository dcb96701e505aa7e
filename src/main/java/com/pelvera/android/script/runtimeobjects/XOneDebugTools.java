/*
 * Exposes a script object named DebugTools with debug helpers: it reads the device ID, builds a
 * local bug report, uploads a log, and uploads one of three SQLite databases to an HTTP server.
 * Invoke maps a lower-cased name to a public method, and GetTypeInfo answers from a static
 * signature map built once by createTypeInfoData. The three database uploads follow one path:
 * check the file, optionally export a decrypted copy to the cache dir, gather the file and its
 * sidecars, zip them (adding the stored key when not decrypting), POST the zip as
 * multipart/form-data, and delete the zip in finally. Each upload returns 0 on an HTTP 200 and -1
 * on logged or caught failures, including a thread interrupt raised by doInterruptedCheck between
 * reads.
 */
package com.pelvera.android.script.runtimeobjects;

import app.crypto.SqlCipherHelper;

import app.javascript.ScriptUtils;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import androidx.annotation.Keep;

import app.backup.BugReportSender;
import app.backup.ResourceIds;
import app.core.AppContext;
import app.core.MethodSignature;
import app.core.ScriptStack;
import app.core.StateConstants;
import app.error.Throwables;
import app.script.ScriptDescriptor;
import app.util.StringUtils;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.NativeObject;

/**
 * Script-visible runtime object; because it extends BaseFunction, calling it as a function from
 * script goes through call, which returns a fresh instance bound to the same context and app data.
 */
@ScriptAllowed
@Keep
public final class XOneDebugTools extends BaseFunction implements IRuntimeObject {
    /**
     * Built once when the class loads and shared by all instances; keys are lower-cased method
     * names, so lookups through GetTypeInfo ignore the caller's casing.
     */
    private static final Map<String, MethodSignature> mapTypeInfo = createTypeInfoData();
    /**
     * Always the application context, because the constructor stores getApplicationContext();
     * getApp's cast to AppContext depends on this.
     */
    private final Context context;
    private final IXoneApp appData;

    /**
     * Sixty seconds, in milliseconds; used as the connect and read timeout of every database
     * upload and as sendLog's default upload timeout.
     */
    private static final int DEFAULT_TIMEOUT = 60000;

    /**
     * Registers this instance's functions with XOneJavascript as soon as it is built, so each
     * instance made through call is registered too.
     */
    public XOneDebugTools(Context context, IXoneApp appData) {
        this.context = context.getApplicationContext();
        this.appData = appData;
        XOneJavascript.addFunctions(this);
    }

    /**
     * Gathers the database and its SQLite sidecar files from the same directory; addFile drops any
     * that do not exist, so for gestion.db with only a WAL present the list becomes [gestion.db,
     * gestion.db-wal]. A file with no parent directory, such as a bare relative name, throws
     * instead.
     */
    private void addDatabaseFiles(List<File> files, File dbFile) {
        final File parentDir = dbFile.getParentFile();
        if (parentDir == null) throw new IllegalArgumentException("Empty parent file");

        final String fileName = dbFile.getName();

        // The main file also passes through addFile, so a missing database leaves the list empty
        // and zipFiles then returns null.
        addFile(files, parentDir, fileName);

        // Add SQLite files if possible
        addFile(files, parentDir, fileName + "-shm");
        addFile(files, parentDir, fileName + "-wal");
        addFile(files, parentDir, fileName + "-journal");
    }

    /**
     * Puts the key that SqlCipherHelper has stored for this file into the zip as a text entry
     * named db.key; a null or empty key adds nothing, so the archive then holds only the database
     * files.
     */
    private void addDbPassword(File dbFile, List<NameValuePair> extras) {
        final String dbPassword = SqlCipherHelper.loadStoredKey(this.context, dbFile);
        if (!TextUtils.isEmpty(dbPassword)) extras.add(new NameValuePair("db.key", dbPassword));
    }

    /**
     * Adds the path only if it exists on disk; duplicates are not filtered.
     */
    private void addFile(List<File> requested, File parentDir, String fileName) {
        final File file = new File(parentDir, fileName);
        if (file.exists()) requested.add(file);
    }

    /**
     * Builds the six signatures returned by GetTypeInfo: the four Send methods each declare a
     * single urlServer parameter, while GetDeviceID and GetLog declare none. The values passed to
     * addParameter and the firstState constant are used as they stand.
     */
    private static Map<String, MethodSignature> createTypeInfoData() {
        final Map<String, MethodSignature> info = new Hashtable<String, MethodSignature>();

        ScriptDescriptor ms;

        ms = new ScriptDescriptor("GetDeviceID", StateConstants.firstState);
        // Locale.US keeps lower-casing independent of the device locale, so keys match the
        // lower-cased names used in Invoke and GetTypeInfo.
        info.put(ms.getName().toLowerCase(Locale.US), ms);

        ms = new ScriptDescriptor("SendLog", StateConstants.firstState);
        ms.addParameter("urlServer", 1, true);

        info.put(ms.getName().toLowerCase(Locale.US), ms);

        ms = new ScriptDescriptor("SendDatabase", StateConstants.firstState);
        ms.addParameter("urlServer", 1, true);

        info.put(ms.getName().toLowerCase(Locale.US), ms);

        ms = new ScriptDescriptor("SendReplicaDebugDatabase", StateConstants.firstState);
        ms.addParameter("urlServer", 1, true);

        info.put(ms.getName().toLowerCase(Locale.US), ms);

        ms = new ScriptDescriptor("SendReplicaFilesDatabase", StateConstants.firstState);
        ms.addParameter("urlServer", 1, true);

        info.put(ms.getName().toLowerCase(Locale.US), ms);

        ms = new ScriptDescriptor("GetLog", StateConstants.firstState);
        info.put(ms.getName().toLowerCase(Locale.US), ms);

        return info;
    }

    /**
     * Writes a decrypted copy of dbFile into the app cache dir under the same file name, using the
     * key stored for the original, and returns that copy. Callers zip it and then delete it,
     * leaving the original database as it was.
     */
    private File decryptDatabase(File dbFile) {
        final String dbPassword = SqlCipherHelper.loadStoredKey(this.context, dbFile);

        final File tmpDb = new File(this.context.getCacheDir(), dbFile.getName());

        SqlCipherHelper.exportDecrypted(dbFile, tmpDb, dbPassword);

        return tmpDb;
    }

    /**
     * Deletes only an existing regular file whose path ends in .zip, so null, a missing path or
     * the original database path are left alone. A failed delete throws; since callers run this in
     * finally, that exception takes the place of their return value.
     */
    public static void deleteZippedDatabase(File zipFile) {
        if (zipFile != null && zipFile.exists() && zipFile.isFile() && zipFile.getAbsolutePath().endsWith(".zip")) {
            if (!zipFile.delete()) throw Throwables.throwIo("Cannot delete zipped database " + zipFile.getAbsolutePath());
        }
    }

    /**
     * Thread.interrupted() clears the flag, so it is set again before throwing; the
     * InterruptedException is wrapped unchecked by Throwables.propagate so it can leave
     * non-throwing loops.
     */
    private static void doInterruptedCheck() {
        if (Thread.interrupted()) { // Method should clear the interrupted flag
            Thread.currentThread().interrupt(); // Restore the interrupted flag
            throw Throwables.propagate(new InterruptedException());
        }
    }

    /**
     * A ClassCastException results if the application object is not an AppContext.
     */
    private AppContext getApp() {
        return (AppContext) this.context.getApplicationContext();
    }

    /**
     * Looks up a MIME type from the path's extension through Android's MimeTypeMap; a null file, a
     * path without an extension, or an unknown extension gives null, and callers then omit the
     * part's Content-Type header.
     */
    private static String getMimeType(File file) {
        if (file == null) return null;

        String type = null;
        final String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
        if (!TextUtils.isEmpty(extension)) {
            final MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * The app's private data directory; the replica uploads look for databases/debug.db and
     * databases/files.db under it.
     */
    private static String getXOneFrameworkDataDir(Context context) {
        return context.getApplicationInfo().dataDir;
    }

    /**
     * Writes baseFile + ".zip" containing each still-existing requested file under its bare name,
     * followed by one text entry per extra pair, all at best compression. For baseFile
     * /a/bd/gestion.db the result is /a/bd/gestion.db.zip with entries gestion.db, gestion.db-wal
     * and db.key. An empty request list returns null without creating a file; IO errors are
     * rethrown unchecked.
     */
    private static File zipFiles(String baseFile, List<File> requested, List<NameValuePair> extras) {
        if (requested.isEmpty()) return null;

        FileInputStream fis = null;
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        try {
            // 3 * 1024 * 1024 = 3 MiB, one buffer reused for every file entry.
            final byte[] buffer = new byte[3 * 1024 * 1024];
            fos = new FileOutputStream(baseFile + ".zip");
            zos = new ZipOutputStream(fos);

            // Save files
            for (File file : requested) {
                // Nulls, files that vanished since being listed, and directories are skipped
                // without error.
                if ((file == null) || (!file.exists()) || (!file.isFile())) continue;

                String entryName = file.getName();
                ZipEntry ze = new ZipEntry(entryName);
                zos.setLevel(Deflater.BEST_COMPRESSION);
                zos.putNextEntry(ze);

                // fis is reassigned for each file and closed in the inner finally; the outer
                // closeAll covers the last reference if an exception escapes first.
                fis = new FileInputStream(file.getAbsolutePath());

                try {
                    int iLen;
                    // The interrupt check runs once per chunk read, so a large database can be
                    // abandoned between 3 MiB chunks.
                    while ((iLen = fis.read(buffer)) > 0) {
                        doInterruptedCheck();
                        zos.write(buffer, 0, iLen);
                    }
                } finally {
                    Utils.closeQuietly(fis);
                }

                zos.closeEntry();
            }
            // Save extras
            for (NameValuePair pair : extras) {
                // Null pairs are skipped; each remaining pair becomes its own entry, named by
                // getName and holding the bytes of getValue.
                if (pair == null) continue;

                final String entryName = pair.getName();
                final String entryContent = pair.getValue();

                ZipEntry ze = new ZipEntry(entryName);
                zos.setLevel(Deflater.BEST_COMPRESSION);
                zos.putNextEntry(ze);
                doInterruptedCheck();
                zos.write(StringUtils.toBytes(entryContent));
                zos.closeEntry();
            }

            // Returns a new File object for the same path that the output stream wrote.
            return new File(baseFile + ".zip");
        } catch (IOException ex) {
            throw Throwables.propagate(ex);
        } finally {
            // Closing the ZipOutputStream finishes the archive, writing its central directory
            // before the returned file is used.
            Utils.closeAll(zos, fis, fos);
        }
    }

    @Override
    public MethodSignature GetTypeInfo(String name) {
        // A null name throws NullPointerException; an unknown name returns null.
        String _name = name.toLowerCase(Locale.US);
        return mapTypeInfo.containsKey(_name) ? mapTypeInfo.get(_name) : null;
    }

    @Override
    public Object Invoke(String name, invocation.CallContext ca, Object[] args) {
        // Lower-cased names are matched against the same keys that createTypeInfoData registers;
        // the deprecated GetDeviceID spelling lands on getdeviceid as well.
        String _name = name.toLowerCase(Locale.US);
        Object obj = null;

        switch(_name) {
            case "getdeviceid":
                obj = getDeviceId();
                break;
            case "getlog":
                obj = getLog();
                break;
            case "sendlog":
                obj = sendLog(args);
                break;
            case "senddatabase":
                obj = sendDatabase(args);
                break;
            case "sendreplicadebugdatabase":
                obj = sendReplicaDebugDatabase(args);
                break;
            case "sendreplicafilesdatabase":
                obj = sendReplicaFilesDatabase(args);
                break;
            default:
                // The error message quotes the name as the caller wrote it, not the lower-cased
                // form.
                throw new IllegalArgumentException(getName() + ": Function/method/property " + name + " not implemented");
        }

        return obj;
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new XOneDebugTools(context, this.appData);
    }

    /**
     * Deprecated spelling kept for scripts, delegating to getDeviceId.
     */
    @ScriptAllowed
    @Deprecated
    public String getDeviceID() {
        return getDeviceId();
    }

    @ScriptAllowed
    public String getDeviceId() {
        // Delegates to Utils.getDeviceId with the application context.
        return Utils.getDeviceId(this.context);
    }

    /**
     * Builds a bug report locally with placeholder exception and URL text, since there is no error
     * to attach, and returns the string form of the built report's getName(). An IOException from
     * building is rethrown unchecked.
     */
    @ScriptAllowed
    public String getLog() {
        final BugReportSender bugReportTask = new BugReportSender(getApp(), "[Bug report triggered by DebugTools.getLog(). No exception is available]", "[Not available]");

        try {
            return bugReportTask.buildReport().getName().toString();
        } catch (IOException ex) {
            throw Throwables.propagate(ex);
        }
    }

    @Override
    public String getName() {
        // Also used as the prefix of Invoke's not-implemented error message.
        return "DebugTools";
    }

    @Override
    public ScriptStack getScope() {
        // No script scope is provided by this object.
        return null;
    }

    /**
     * Uploads appPath/bd/gestion.db. Takes either an options object {url, decrypt} or positional
     * (url, [decrypt]); with null args it uses the URL from the debugServerUrl resource and does
     * not decrypt. Returns 0 only on HTTP 200 and -1 on a missing file, a non-200 status or any
     * caught exception.
     */
    @ScriptAllowed
    public int sendDatabase(Object... args) {
        // SendDatabase(urlServer, [decrypt = false])

        String urlServer = this.context.getString(ResourceIds.debugServerUrl);
        boolean decrypt = false;

        if (args != null) {
            Utils.checkArgRange("SendDatabase", args, 1, 2);

            final Object arg0 = args[0];
            // On this branch the URL is not checked with isValidUrl; a malformed value surfaces at
            // new URL below, is caught, and gives -1.
            if (arg0 instanceof NativeObject) {
                final NativeObject opts = (NativeObject) arg0;

                urlServer = ScriptUtils.getStringOr(opts, "url", urlServer);
                decrypt = ScriptUtils.getBoolean(opts, "decrypt", false);
            } else {
                // On the positional branch an invalid URL throws before the try block, so it
                // reaches the script instead of becoming -1.
                urlServer = StringUtils.safeToString(args[0]);
                decrypt = Utils.getArgBoolean(args, 1, false);

                if (!URLUtil.isValidUrl(urlServer)) throw new IllegalArgumentException("SendDatabase(): Invalid server URL " + urlServer);
            }
        }

        File dbFile = null;
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        InputStream is = null;
        // appPath + bd/gestion.db
        try {
            // A missing or non-directory app path is logged and returns -1 without throwing.
            final File _baseFolder = new File(this.appData.getAppPath());
            if (!_baseFolder.exists()) {
                Utils.logLine("XOneAndroidFramework", "SendDatabase(): Error, directory " + _baseFolder.getAbsolutePath() + " does not exist");
                return -1;
            } else if (!_baseFolder.isDirectory()) {
                Utils.logLine("XOneAndroidFramework", "SendDatabase(): Error, " + _baseFolder.getAbsolutePath() + " is not a directory");
                return -1;
            }

            // Check for the database file
            dbFile = new File(_baseFolder, "bd/gestion.db");
            if (!dbFile.exists()) {
                Utils.logLine("XOneAndroidFramework", "SendDatabase(): Error, directory " + dbFile.getAbsolutePath() + " does not exist");
                return -1;
            } else if (!dbFile.isFile()) {
                Utils.logLine("XOneAndroidFramework", "SendDatabase(): Error, " + dbFile.getAbsolutePath() + " is not a file");
                return -1;
            }

            // From here on dbFile names the decrypted cache copy, so the sidecar lookup, the zip
            // and the upload name all use the copy.
            if (decrypt) {
                dbFile = decryptDatabase(dbFile);
            }

            final List<NameValuePair> extras = new ArrayList<NameValuePair>();

            final List<File> requested = new ArrayList<File>();
            addDatabaseFiles(requested, dbFile);

            // Only the encrypted original ships with its key; dbFile still names the original here
            // because this branch runs only when decrypt is false.
            if (!decrypt) addDbPassword(dbFile, extras);

            doInterruptedCheck();
            // dbFile now names the zip, or null when nothing was collected. Reassigning it matters
            // because finally hands dbFile to deleteZippedDatabase, whose .zip check keeps it from
            // removing the database itself when zipping never happened.
            dbFile = zipFiles(dbFile.getAbsolutePath(), requested, extras);

            // On the decrypt path the cache copy and its sidecars are deleted once zipped; the
            // original database files are never in this list.
            if (decrypt) for (File f: requested) Utils.deleteFileQuiet(f);

            // Thrown into the catch below, which turns it into -1.
            if ( ( dbFile == null ) || ( !dbFile.exists() ) ) throw new FileNotFoundException("Database file not found");

            // Upload name built from app name, safe device ID and current millis; for app Sales,
            // device abc and time 123 it is /bd_Sales_abc_123.db.zip.
            final String dbfilename = "/bd_" + this.appData.getApplicationName() + "_" + Utils.getSafeDeviceId(this.context) + "_" + System.currentTimeMillis() + ( (dbFile.getAbsolutePath().endsWith(".zip")) ? ".db.zip" : ".db" );

            final URL url = new URL(urlServer);

            // Sixty-second connect and read timeouts, a POST that writes and reads, and no cached
            // response.
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(DEFAULT_TIMEOUT);
            conn.setReadTimeout(DEFAULT_TIMEOUT);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            // The boundary is the literal *****; every delimiter written below must use the same
            // text, prefixed by -- and, for the closing one, suffixed by --.
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "*****");
            dos = new DataOutputStream(conn.getOutputStream());
            // Body layout: boundary line, part headers, blank line, raw file bytes, CRLF, closing
            // boundary; a single part named uploadedfile.
            dos.writeBytes("--" + "*****" + "\r\n");
            dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + dbfilename + "\"" + "\r\n");

            // The part's Content-Type header is written only when MimeTypeMap recognizes the
            // extension.
            String mimeType = getMimeType(dbFile);

            if (!TextUtils.isEmpty(mimeType)) {
                dos.writeBytes("Content-Type: " + mimeType + "\r\n");
            }

            dos.writeBytes("\r\n");
            fis = new FileInputStream(dbFile);
            bis = new BufferedInputStream(fis);

            // The zip is streamed in 128 KiB reads, and the loop ends when read returns -1 or 0.
            final int BUFFER_SIZE = 128*1024;
            while (true) {
                final byte[] buffer = new byte[BUFFER_SIZE];
                final int i = bis.read(buffer);
                if (i <= 0) break;
                doInterruptedCheck();
                dos.write(buffer, 0, i);
            }
            dos.writeBytes("\r\n");
            dos.writeBytes("--" + "*****" + "--" + "\r\n");
            // getResponseCode completes the request and reads the status; only 200 counts as
            // success, so even another 2xx code returns -1.
            final int serverResponseCode = conn.getResponseCode();
            final String serverResponseMessage = conn.getResponseMessage();
            if (serverResponseCode != HttpURLConnection.HTTP_OK) {
                Utils.logLine("XOneAndroidFramework", "SendDatabase: Error, response code " + serverResponseCode + " " + serverResponseMessage);
                return -1;
            } else {
                is = conn.getInputStream();
                final ByteArrayOutputStream bos = new ByteArrayOutputStream(0);
                int nRead = -1;
                byte[] st_szBuffer = new byte[8192];
                while (-1 != (nRead = is.read(st_szBuffer))) {
                    doInterruptedCheck();
                    bos.write(st_szBuffer, 0, nRead);
                }
            }
            dos.flush();
        } catch (java.lang.Exception ex) {
            ex.printStackTrace();
            return -1;
        } finally {
            // Runs on every exit, including the early -1 returns; deleteZippedDatabase only acts
            // when dbFile is a .zip, so an unzipped database is kept.
            Utils.disconnectQuietly(conn);
            Utils.closeAll(bis, fis, is, dos);
            deleteZippedDatabase(dbFile);
        }
        return 0;
    }

    /**
     * Uploads a bug report through BugReportSender.upload. Takes exactly one argument: an options
     * object {error, url, timeout}, a script Error, or a URL string; with null args it uses the
     * resource URL and no error. Returns 0 when upload reports success, otherwise -1.
     */
    @ScriptAllowed
    public int sendLog(Object... args) {
        // SendLog(urlServer)
        String urlServer;
        int timeout = DEFAULT_TIMEOUT;

        Scriptable error = null;
        if (args != null) {
            Utils.checkArgCount("SendLog", args, 1);

            final Object arg0 = args[0];

            if (arg0 instanceof NativeObject) {
                final NativeObject opts = (NativeObject) arg0;

                // A present error option that is not a Scriptable fails this cast with
                // ClassCastException.
                error = (Scriptable) ScriptUtils.getRawOr(opts, "error", null);
                urlServer = ScriptUtils.getStringOr(opts, "url", this.context.getString(ResourceIds.debugServerUrl));
                // The upload timeout can be changed only through the options object; the other
                // forms keep 60 seconds.
                timeout = ScriptUtils.getIntOr(opts, "timeout", DEFAULT_TIMEOUT);
            } else if (arg0 instanceof Scriptable && "Error".equals(((Scriptable) arg0).getClassName())) {
                error = (Scriptable) arg0;
                urlServer = this.context.getString(ResourceIds.debugServerUrl);
            } else {
                // An invalid positional URL throws to the script rather than returning -1.
                urlServer = StringUtils.safeToString(args[0]);
                if (!URLUtil.isValidUrl(urlServer)) throw new IllegalArgumentException("SendLog(): Invalid server URL " + urlServer);
            }
        } else {
            urlServer = this.context.getString(ResourceIds.debugServerUrl);
        }

        // An Error is converted only when one was supplied; otherwise the report uses placeholder
        // text.
        final RhinoException nativeError = error == null ? null : toRhinoException(error);

        final AppContext app = getApp();

        // With an error the report is built from the converted exception; without one, placeholder
        // message and stack text are sent to the same URL.
        final BugReportSender bugReportTask = (nativeError != null) ? new BugReportSender(app, nativeError, urlServer) : new BugReportSender(app, "[Bug report triggered by DebugTools.sendLog(). No exception is available]", "[Not available]", urlServer);

        // The boolean result of upload maps to 0 for success and -1 for failure.
        return bugReportTask.upload(timeout) ? 0 : -1;
    }

    /**
     * Same flow and return values as sendDatabase, but the source is databases/debug.db under the
     * app data dir and the upload name carries a replicadebug_ prefix.
     */
    @ScriptAllowed
    public int sendReplicaDebugDatabase(Object... args) {
        // SendReplicaDebugDatabase(urlServer, [decrypt = false])

        String urlServer = this.context.getString(ResourceIds.debugServerUrl);
        boolean decrypt = false;

        if (args != null) {
            Utils.checkArgRange("SendReplicaDebugDatabase", args, 1, 2);

            final Object arg0 = args[0];
            if (arg0 instanceof NativeObject) {
                final NativeObject opts = (NativeObject) arg0;

                urlServer = ScriptUtils.getStringOr(opts, "url", urlServer);
                decrypt = ScriptUtils.getBoolean(opts, "decrypt", false);
            } else {
                urlServer = StringUtils.safeToString(args[0]);
                decrypt = Utils.getArgBoolean(args, 1, false);

                // As in sendDatabase, only the positional form validates the URL, and its failure
                // escapes to the script.
                if (!URLUtil.isValidUrl(urlServer)) throw new IllegalArgumentException("SendReplicaDebugDatabase(): Invalid server URL " + urlServer);
            }
        }

        File dbFile = null;
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        InputStream is = null;

        // dataDir + /databases/ + debug.db
        try {
            // The directory itself is not checked; a missing databases folder shows up as a
            // missing file.
            final File _dir = new File(getXOneFrameworkDataDir(this.context) + "/databases");
            dbFile = new File(_dir, "debug.db");

            if (!dbFile.exists()) {
                Utils.logLine("XOneAndroidFramework", "SendReplicaDebugDatabase(): Error, file " + dbFile.getAbsolutePath() + " does not exist");
                return -1;
            } else if (!dbFile.isFile()) {
                Utils.logLine("XOneAndroidFramework", "SendReplicaDebugDatabase(): Error, " + dbFile.getAbsolutePath() + " is not a file");
                return -1;
            }

            if (decrypt) {
                dbFile = decryptDatabase(dbFile);
            }

            final List<NameValuePair> extras = new ArrayList<NameValuePair>();
            final List<File> requested = new ArrayList<File>();

            addDatabaseFiles(requested, dbFile);

            // The key is looked up for the original file, since this runs only when no decrypted
            // copy was made.
            if (!decrypt) addDbPassword(dbFile, extras);

            doInterruptedCheck();
            // dbFile becomes the zip or null, which decides what the finally block deletes.
            dbFile = zipFiles(dbFile.getAbsolutePath(), requested, extras);

            if (decrypt) for (File f: requested) Utils.deleteFileQuiet(f);

            if ( ( dbFile == null ) || ( !dbFile.exists() ) ) throw new FileNotFoundException();

            // For app Sales, device abc and time 123 this gives
            // /bd_replicadebug_Sales_abc_123.db.zip.
            final String dbfilename = "/" + "bd_" + "replicadebug_" + this.appData.getApplicationName() + "_" + Utils.getSafeDeviceId(this.context) + "_" + System.currentTimeMillis() + ( (dbFile.getAbsolutePath().endsWith(".zip")) ? ".db.zip" : ".db");

            final URL url = new URL(urlServer);

            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(DEFAULT_TIMEOUT);
            conn.setReadTimeout(DEFAULT_TIMEOUT);
            conn.setDoInput(true);
            conn.setDoOutput(true); // Allow Outputs
            conn.setUseCaches(false); // Don't use a Cached Copy
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "*****");
            dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes("--" + "*****" + "\r\n");
            dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + dbfilename + "\"" + "\r\n");

            String mimeType = getMimeType(dbFile);
            if (!TextUtils.isEmpty(mimeType)) dos.writeBytes("Content-Type: " + mimeType + "\r\n");

            dos.writeBytes("\r\n");
            fis = new FileInputStream(dbFile);
            bis = new BufferedInputStream(fis);

            final int BUFFER_SIZE = 128*1024;
            while (true) {
                final byte[] buffer = new byte[BUFFER_SIZE];
                final int i = bis.read(buffer);
                if (i <= 0) break;
                doInterruptedCheck();
                dos.write(buffer, 0, i);
            }
            dos.writeBytes("\r\n");
            dos.writeBytes("--" + "*****" + "--" + "\r\n");
            final int serverResponseCode = conn.getResponseCode();
            final String serverResponseMessage = conn.getResponseMessage();
            // Any status other than 200 is logged and returns -1; the finally block still removes
            // the zip.
            if (serverResponseCode != HttpURLConnection.HTTP_OK) {
                Utils.logLine("XOneAndroidFramework", "SendReplicaDebugDatabase: Error, response code " + serverResponseCode + " " + serverResponseMessage);
                return -1;
            } else {
                is = conn.getInputStream();
                final ByteArrayOutputStream bos = new ByteArrayOutputStream(0);
                int nRead = -1;
                final byte[] st_szBuffer = new byte[8192];
                while (-1 != (nRead = is.read(st_szBuffer))) {
                    doInterruptedCheck();
                    bos.write(st_szBuffer, 0, nRead);
                }
            }
            dos.flush();
        } catch (java.lang.Exception ex) {
            ex.printStackTrace();
            return -1;
        } finally {
            // Cleanup runs on every exit, and only a .zip path is deleted.
            Utils.disconnectQuietly(conn);
            Utils.closeAll(bis, fis, is, dos);
            deleteZippedDatabase(dbFile);
        }
        return 0;
    }

    /**
     * Same flow and return values as sendDatabase, but the source is databases/files.db under the
     * app data dir and the upload name carries a replicafiles_ prefix.
     */
    @ScriptAllowed
    public int sendReplicaFilesDatabase(Object... args) {
        // SendReplicaFilesDatabase(urlServer, [decrypt = false])

        String urlServer = this.context.getString(ResourceIds.debugServerUrl);
        boolean decrypt = false;

        if (args != null) {
            Utils.checkArgRange("SendReplicaFilesDatabase", args, 1, 2);

            final Object arg0 = args[0];
            if (arg0 instanceof NativeObject) {
                final NativeObject opts = (NativeObject) arg0;

                urlServer = ScriptUtils.getStringOr(opts, "url", urlServer);
                decrypt = ScriptUtils.getBoolean(opts, "decrypt", false);
            } else {
                urlServer = StringUtils.safeToString(args[0]);
                decrypt = Utils.getArgBoolean(args, 1, false);

                // Only the positional form validates the URL, and an invalid one throws to the
                // script.
                if (!URLUtil.isValidUrl(urlServer)) throw new IllegalArgumentException("SendReplicaFilesDatabase(): Invalid server URL " + urlServer);
            }
        }

        File dbFile = null;
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        try {
            final File _dir = new File(getXOneFrameworkDataDir(this.context) + "/databases");

            // A missing databases directory is reported as a missing file here.
            dbFile = new File(_dir, "files.db");

            if (!dbFile.exists()) {
                Utils.logLine("XOneAndroidFramework", "SendReplicaFilesDatabase(): Error, file " + dbFile.getAbsolutePath() + " does not exist");
                return -1;
            } else if (!dbFile.isFile()) {
                Utils.logLine("XOneAndroidFramework", "SendReplicaFilesDatabase(): Error, " + dbFile.getAbsolutePath() + " is not a file");
                return -1;
            }

            if (decrypt) {
                dbFile = decryptDatabase(dbFile);
            }

            final List<NameValuePair> extras = new ArrayList<NameValuePair>();
            final List<File> requested = new ArrayList<File>();
            addDatabaseFiles(requested, dbFile);

            // The stored key is attached only when the encrypted original is sent.
            if (!decrypt) addDbPassword(dbFile, extras);

            doInterruptedCheck();
            // dbFile becomes the zip or null, which decides what the finally block deletes.
            dbFile = zipFiles(dbFile.getAbsolutePath(), requested, extras);

            if (decrypt) for (File f: requested) Utils.deleteFileQuiet(f);

            if ( ( dbFile == null ) || ( !dbFile.exists() ) ) throw new FileNotFoundException();

            // For app Sales, device abc and time 123 this gives
            // /bd_replicafiles_Sales_abc_123.db.zip.
            final String dbfilename = "/" + "bd_" + "replicafiles_" + this.appData.getApplicationName() + "_" + Utils.getSafeDeviceId(this.context) + "_" + System.currentTimeMillis() + ( (dbFile.getAbsolutePath().endsWith(".zip")) ? ".db.zip" : ".db");

            final URL url = new URL(urlServer);

            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(DEFAULT_TIMEOUT);
            conn.setReadTimeout(DEFAULT_TIMEOUT);
            conn.setDoInput(true);
            conn.setDoOutput(true); // Allow Outputs
            conn.setUseCaches(false); // Don't use a Cached Copy
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "*****");
            dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes("--" + "*****" + "\r\n");
            dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + dbfilename + "\"" + "\r\n");

            String mimeType = getMimeType(dbFile);
            if (!TextUtils.isEmpty(mimeType)) dos.writeBytes("Content-Type: " + mimeType + "\r\n");

            dos.writeBytes("\r\n");
            fis = new FileInputStream(dbFile);
            bis = new BufferedInputStream(fis);

            final int BUFFER_SIZE = 128*1024;
            while (true) {
                final byte[] buffer = new byte[BUFFER_SIZE];
                int i = bis.read(buffer);
                if (i <= 0) break;
                doInterruptedCheck();
                dos.write(buffer, 0, i);
            }
            dos.writeBytes("\r\n");
            dos.writeBytes("--" + "*****" + "--" + "\r\n");
            // Read server response
            final int serverResponseCode = conn.getResponseCode();
            final String serverResponseMessage = conn.getResponseMessage();
            // Only HTTP 200 returns 0; other statuses are logged and give -1.
            if (serverResponseCode != HttpURLConnection.HTTP_OK) {
                Utils.logLine("XOneAndroidFramework", "SendReplicaFilesDatabase: Error, response code " + serverResponseCode + " " + serverResponseMessage);
                return -1;
            } else {
                // The response stream is local to this block and read to its end; it is not among
                // the streams closed in finally.
                final InputStream is = conn.getInputStream();
                final ByteArrayOutputStream bos = new ByteArrayOutputStream(0);
                int nRead = -1;
                final byte[] st_szBuffer = new byte[8192];
                while (-1 != (nRead = is.read(st_szBuffer))) {
                    doInterruptedCheck();
                    bos.write(st_szBuffer, 0, nRead);
                }
            }
            dos.flush();
        } catch (java.lang.Exception ex) {
            ex.printStackTrace();
            return -1;
        } finally {
            // Disconnects, closes the upload streams and removes the zip on every exit.
            Utils.disconnectQuietly(conn);
            Utils.closeAll(bis, fis, dos);
            deleteZippedDatabase(dbFile);
        }
        return 0;
    }

    @Override
    public Object GetPropertyManager(String name, Object[] args) {
        // No property managers are offered; returns null for every name.
        return null;
    }

    @Override
    public String getDefaultMethod() {
        // No default method is declared.
        return null;
    }

    /**
     * Name/content pair for the extra text entries written by zipFiles: the name becomes the zip
     * entry name and the value its content. Both fields are final and set only in the constructor.
     */
    public static class NameValuePair {
        public final String name;

        public final String value;

        public NameValuePair(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        public String getName() {
            return this.name;
        }
    }

    /**
     * Rhino's NativeError is not public: the error object is wrapped in a JavaScriptException that
     * carries its file name and line number.
     */
    private static RhinoException toRhinoException(Scriptable error) {
        // Reads the script Error's fileName and lineNumber; a non-string file name becomes null
        // and a non-numeric line becomes 0, with Rhino's NOT_FOUND for a missing property falling
        // into those defaults. For fileName "a.js" and lineNumber 12 the exception carries a.js
        // and 12.
        final Object fileName = ScriptableObject.getProperty(error, "fileName");
        final Object lineNumber = ScriptableObject.getProperty(error, "lineNumber");
        return new JavaScriptException(error,
                fileName instanceof CharSequence ? fileName.toString() : null,
                lineNumber instanceof Number ? ((Number) lineNumber).intValue() : 0);
    }
}
