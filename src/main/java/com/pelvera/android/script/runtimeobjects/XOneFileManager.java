/*
 * Gives scripts a FileManager object for file and directory work, HTTP downloads and uploads, zip
 * packing, Base64 conversion and replacing SQLite database files. Each operation is a public
 * method, and Invoke also reaches it by lowercasing the script name and dispatching on it. Script
 * paths become real paths through getFilePath, getFile or the flagged lookup, all driven by the
 * AppContext version name and language. Network calls use HttpClient.getInstance() unless unsafe
 * certificates are allowed, in which case a per-call client is built, and applySecurityConfig runs
 * before the request is sent. Directory listeners live in a static map shared by every instance.
 */
package com.pelvera.android.script.runtimeobjects;

import app.permissions.PermissionsManager;

import app.callbacks2.FileCallback;
import app.callbacks2.FileDownloadCallback;
import app.callbacks2.FileEventObserver;


import http.HttpMethod;
import http.HttpClient;
import http.HttpRequest;
import http.SslConfig;

import multipart.MultipartBody;

import script.vbs.Variable;

import http.HttpResponse;

import app.crypto.DatabaseWrapper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.os.StrictMode.VmPolicy;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jaltemex.db.impl.sqlite.SqliteConnection;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import app.util.ValueConverter;
import app.util.StringUtils;

import app.error.Throwables;
import app.error.FileUtils;
import app.error.HttpStatusText;

import java.util.stream.Stream;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;

import app.core.AppContext;
import app.core.MethodSignature;
import app.core.ScriptStack;
import app.core.StateConstants;

import app.javascript.ScriptUtils;
import app.javascript.JsConversions;

import app.permission.FileStamp;

import app.http.DownloadTask;

import app.download.DownloadFileTask;

import app.script.ScriptDescriptor;

import invocation.CallContext;

import app.connection.ConnectionFactory;

import security.SecurityConfig;
import security.NetworkConfig;
import security.DomainConfig;

import pinning.CertificatePins;

import tls.AllowAllHostnameVerifier;
import tls.AllowAllTrustManager;

/**
 * Script runtime object named FileManager. As a Rhino BaseFunction, calling it from JavaScript
 * yields a new instance (see call); as an IRuntimeObject it answers GetTypeInfo and Invoke for the
 * VBScript side. Most public methods take a raw Object... array and count their own arguments with
 * Utils.checkArgsPresent, checkArgCount and checkArgRange, so the argument-count rules live in
 * each method body rather than in the signatures.
 */
@ScriptAllowed
@Keep
public final class XOneFileManager extends BaseFunction implements IRuntimeObject {
    /**
     * Built once at class load by createTypeInfoData. Keys are lowercased with Locale.US, so
     * GetTypeInfo must lowercase the same way or lookups miss. Only some of the names Invoke
     * accepts are described here, so GetTypeInfo returns null for names such as ClearCache or
     * GetRootDirectory even though Invoke runs them.
     */
    private static final Map<String, MethodSignature> mapTypeInfo = createTypeInfoData();
    /**
     * Directory observers keyed by the path string exactly as the script passed it, before
     * resolution. Being static, the map is shared by every instance that call() creates, so a
     * listener added through one instance can be removed through another. Hashtable synchronizes
     * each access for callers on different threads.
     */
    private static final Map<String, FileEventObserver> mapOnDirectoryChangedListeners = new Hashtable<>();

    /**
     * Multipart boundary for the version-1 upload only. doUploadFileInternalOld writes it into the
     * Content-Type header and between body parts, so both uses must stay identical or the server
     * cannot split the parts.
     */
    private static final String WINDOWS_MOBILE_BOUNDARY = "123456789XONEFILE987654321";
    private static final String TWO_HYPENS = "--";
    private static final String LINE_END = "\r\n";

    /**
     * Always the application context, so this object never holds an Activity. getApp casts it to
     * AppContext, which means the application's Context class must implement AppContext or every
     * path lookup fails with ClassCastException.
     */
    private final Context context;
    /**
     * Kept only so call() can pass it to new instances; the methods read app data through
     * getAppData, which goes back to the context instead.
     */
    private final IXoneApp appData;

    public XOneFileManager(Context context, IXoneApp appData) {
        this.context = context.getApplicationContext();
        this.appData = appData;

        // Registers this instance's script functions with the JavaScript bridge during
        // construction, so every instance made by call() is registered too.
        XOneJavascript.addFunctions(this);
    }

    /**
     * Logs under a fixed tag and drops null or empty messages, so callers can pass text without
     * checking it first.
     */
    private static void DebugLog(final CharSequence sbMsg) {
        if (TextUtils.isEmpty(sbMsg)) {
            return;
        }
        Utils.logMessage("XOneAndroidFramework", sbMsg);
    }

    /**
     * Adds one ZipAll source after resolving it with the flagged lookup (flag false) rather than
     * getFilePath. An empty path raises IllegalArgumentException and a missing file raises
     * file-not-found; zipAll catches both and returns -1. Because every source is checked before
     * zipping starts, no archive is written when any single source is bad.
     */
    private void addFileForZip(final List<File> sourceFiles, final String sourcePath) {
        if (TextUtils.isEmpty(sourcePath)) {
            throw new IllegalArgumentException("Empty source file");
        }

        final AppContext appContext = getApp();

        final File file = Utils.getFileFromPathFlagged(appContext.getVersionName(), appContext.getLanguage(), sourcePath, false);

        if (!file.exists()) {
            throw Throwables.throwFileNotFound("File does not exist: " + file.getAbsolutePath());
        }

        sourceFiles.add(file);
    }

    /**
     * Copies every top-level key of the JSON object into a request header using getString, so
     * numeric or boolean values arrive in their string form. A null object adds nothing, and a
     * JSONException is rethrown unchecked.
     */
    private static void addHeaders(final HttpRequest.Builder builder, final JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        try {
            for (final Iterator<String> iterator = jsonObject.keys(); iterator.hasNext(); ) {
                final String key = iterator.next();
                final String value = jsonObject.getString(key);
                builder.header(key, value);
            }
        } catch (JSONException ex) {
            throw Throwables.propagate(ex);
        }
    }

    /**
     * Prepares a client for HTTPS in two independent steps. First, only when unsafeCertificates is
     * set, it installs a trust-everything TLS setup. Second, the app's SecurityConfig applies its
     * cleartext rule and per-domain pins whether or not the first step ran. getAppData throws when
     * no app is loaded, so this method cannot run before that.
     */
    @SuppressLint("NewApi")
    private void applySecurityConfig(@NonNull final HttpClient client, boolean unsafeCertificates) {
        if (unsafeCertificates) {
            try {
                final SSLContext sslContext = SSLContext.getInstance("TLS");
                // A TLS context whose only trust manager accepts any certificate chain. It is
                // installed together with matching trust managers and the allow-all hostname
                // verifier, so both the handshake and the host-name check pass.
                sslContext.init(null, new AllowAllTrustManager[]{new AllowAllTrustManager()}, new SecureRandom());
                final SslConfig sslConfig = client.getSslConfig();
                sslConfig.setSslContext(sslContext);
                // Registered through the same setHostnameVerifier call that later takes real
                // domain names, with the literal "##ALL##" as its key.
                sslConfig.setHostnameVerifier("##ALL##", new AllowAllHostnameVerifier());
                sslConfig.setTrustManagers(new AllowAllTrustManager[]{new AllowAllTrustManager()});
                // The call's own client keeps the app's public key pins from the shared one.
                client.getPinningConfig().pins.putAll(HttpClient.getInstance().getPinningConfig().pins);
            } catch (KeyManagementException | NoSuchAlgorithmException ex) {
                throw Throwables.propagate(ex);
            }
        }

        final SecurityConfig securityConfig = getAppData().getSecurityConfig();
        if (securityConfig != null) {
            final NetworkConfig securityPolicy = securityConfig.getNetworkConfig();

            // When the policy forbids cleartext, StrictMode is told to kill the process on any
            // cleartext traffic. The builder starts from the current VmPolicy so detections
            // already set elsewhere are kept. The VM policy is process-wide, so the rule stays in
            // force for all later network code, not only this request. The API 23 check is needed
            // because detectCleartextNetwork exists only from Android M.
            if (!securityPolicy.isCleartextAllowed() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                VmPolicy vmPolicy = StrictMode.getVmPolicy();
                VmPolicy.Builder builder;
                if (vmPolicy != null) {
                    builder = new VmPolicy.Builder(vmPolicy);
                } else {
                    builder = new VmPolicy.Builder();
                }

                builder.detectCleartextNetwork();
                builder.penaltyDeathOnCleartextNetwork();
                StrictMode.setVmPolicy(builder.build());
            }

            final security.SslConfig domainRules = securityPolicy.getSslConfig();
            if (domainRules != null) {
                // Each configured domain gets a CertificatePins verifier built from its pin set,
                // keyed by domain name. A missing SSL section or an empty domain list leaves the
                // verifiers as they were.
                for (final DomainConfig domainRule : domainRules.getDomains()) {
                    final String domain = domainRule.getDomainName();
                    final Set<String> certificatePins = domainRule.getPins();
                    client.getSslConfig().setHostnameVerifier(domain, new CertificatePins(certificatePins));
                }
            }
        }
    }

    /**
     * Removes a SQLite database file and its -wal and -shm companions. Files that do not exist are
     * skipped, but any delete that fails throws. The main file is deleted first, so a failure
     * there leaves both companions in place.
     */
    private void closeAndDeleteDatabase(final File dbFile) {
        final File dbWal = new File(dbFile.getAbsolutePath() + "-wal");
        final File dbShm = new File(dbFile.getAbsolutePath() + "-shm");

        if (dbFile.exists()) {
            // Obtener conexion a BBDD para cerrarla
            if (ConnectionFactory.isDatabaseFile(dbFile)) {
                // Only files recognised as databases get a connection lookup. The connection for
                // this file is then closed, so the file is not deleted from under a live handle,
                // and deleting a non-database path never opens one.
                final SqliteConnection con = ConnectionFactory.openConnection(context, dbFile);
                if (con != null) {
                    final DatabaseWrapper database = con.getDatabase();
                    if (database != null && database.isOpen()) {
                        database.close();
                    }
                }
            }

            if (!dbFile.delete()) {
                throw Throwables.throwIo("Cannot delete database file " + dbFile.getAbsolutePath());
            }
        }

        if (dbWal.exists()) {
            if (!dbWal.delete()) {
                throw Throwables.throwIo("Cannot delete database file " + dbWal.getAbsolutePath());
            }
        }

        if (dbShm.exists()) {
            if (!dbShm.delete()) {
                throw Throwables.throwIo("Cannot delete database file " + dbShm.getAbsolutePath());
            }
        }
    }

    /**
     * Ascending order by FileStamp modified time; ListFiles passes the arguments swapped to get
     * newest first.
     */
    private static int compareLastModified(final FileStamp lhs, final FileStamp rhs) {
        return Long.compare(lhs.getModifiedTime(), rhs.getModifiedTime());
    }

    /**
     * Directories sort before files. Within each group the order is by absolute path ignoring
     * case, so "/d/B.txt" comes after "/d/a.txt". ListFiles only lists regular files, so there
     * only the path comparison ever decides.
     */
    private static int compareNames(final FileStamp lhs, final FileStamp rhs) {
        final File leftFile = lhs.getFile();
        final File rightFile = rhs.getFile();

        if (leftFile.isDirectory() && !rightFile.isDirectory()) {
            return -1;
        }

        if (!leftFile.isDirectory() && rightFile.isDirectory()) {
            return 1;
        }

        return leftFile.getAbsolutePath().compareToIgnoreCase(rightFile.getAbsolutePath());
    }

    /**
     * Builds the VBScript type table: one ScriptDescriptor per function, holding its parameter
     * names, a type code and an optional flag, stored under the lowercased name. AsyncDownload and
     * AsynchronousDownload get identical parameter lists because Invoke routes both to
     * asyncDownload. These lists are what GetTypeInfo reports, not what the methods enforce;
     * ZipAll, for example, declares only target while zipAll accepts any number of extra sources.
     */
    @NonNull
    private static Map<String, MethodSignature> createTypeInfoData() {
        final Map<String, MethodSignature> result = new Hashtable<>();

        final ScriptDescriptor download = new ScriptDescriptor("Download", StateConstants.firstState);
        download.addParameter("url", 1, false);
        download.addParameter("destination", 1, false);
        download.addParameter("title", 1, true);
        result.put(download.getName().toLowerCase(Locale.US), download);

        final ScriptDescriptor downloadifupdated = new ScriptDescriptor("DownloadIfUpdated", StateConstants.firstState);
        downloadifupdated.addParameter("url", 1, false);
        result.put(downloadifupdated.getName().toLowerCase(Locale.US), downloadifupdated);

        final ScriptDescriptor asyncdownload = new ScriptDescriptor("AsyncDownload", StateConstants.firstState);
        asyncdownload.addParameter("url", 1, false);
        asyncdownload.addParameter("destination", 1, false);
        asyncdownload.addParameter("title", 1, true);
        result.put(asyncdownload.getName().toLowerCase(Locale.US), asyncdownload);

        final ScriptDescriptor asynchronousdownload = new ScriptDescriptor("AsynchronousDownload", StateConstants.firstState);
        asynchronousdownload.addParameter("url", 1, false);
        asynchronousdownload.addParameter("destination", 1, false);
        asynchronousdownload.addParameter("title", 1, true);
        result.put(asynchronousdownload.getName().toLowerCase(Locale.US), asynchronousdownload);

        final ScriptDescriptor downloaddatabase = new ScriptDescriptor("DownloadDatabase", StateConstants.firstState);
        downloaddatabase.addParameter("url", 1, false);
        result.put(downloaddatabase.getName().toLowerCase(Locale.US), downloaddatabase);

        final ScriptDescriptor fileexists = new ScriptDescriptor("FileExists", StateConstants.firstState);
        fileexists.addParameter("path", 1, false);
        result.put(fileexists.getName().toLowerCase(Locale.US), fileexists);

        final ScriptDescriptor directoryexists = new ScriptDescriptor("DirectoryExists", StateConstants.firstState);
        directoryexists.addParameter("path", 1, false);
        result.put(directoryexists.getName().toLowerCase(Locale.US), directoryexists);

        final ScriptDescriptor listfiles = new ScriptDescriptor("ListFiles", StateConstants.firstState);
        listfiles.addParameter("path", 1, true);
        result.put(listfiles.getName().toLowerCase(Locale.US), listfiles);

        final ScriptDescriptor listdirectories = new ScriptDescriptor("ListDirectories", StateConstants.firstState);
        listdirectories.addParameter("path", 1, true);
        result.put(listdirectories.getName().toLowerCase(Locale.US), listdirectories);

        final ScriptDescriptor createdirectory = new ScriptDescriptor("CreateDirectory", StateConstants.firstState);
        createdirectory.addParameter("path", 1, false);
        result.put(createdirectory.getName().toLowerCase(Locale.US), createdirectory);

        final ScriptDescriptor rename = new ScriptDescriptor("Rename", StateConstants.firstState);
        rename.addParameter("source", 1, false);
        rename.addParameter("dest", 1, false);
        result.put(rename.getName().toLowerCase(Locale.US), rename);

        final ScriptDescriptor copy = new ScriptDescriptor("Copy", StateConstants.firstState);
        copy.addParameter("source", 1, false);
        copy.addParameter("dest", 1, false);
        result.put(copy.getName().toLowerCase(Locale.US), copy);

        final ScriptDescriptor delete = new ScriptDescriptor("Delete", StateConstants.firstState);
        delete.addParameter("path", 1, false);
        result.put(delete.getName().toLowerCase(Locale.US), delete);

        final ScriptDescriptor deletedirectory = new ScriptDescriptor("DeleteDirectory", StateConstants.firstState);
        deletedirectory.addParameter("path", 1, false);
        result.put(deletedirectory.getName().toLowerCase(Locale.US), deletedirectory);

        final ScriptDescriptor move = new ScriptDescriptor("Move", StateConstants.firstState);
        move.addParameter("source", 1, false);
        move.addParameter("destination", 1, false);
        result.put(move.getName().toLowerCase(Locale.US), move);

        final ScriptDescriptor deletedatabase = new ScriptDescriptor("DeleteDatabase", StateConstants.firstState);
        deletedatabase.addParameter("path", 1, false);
        result.put(deletedatabase.getName().toLowerCase(Locale.US), deletedatabase);

        final ScriptDescriptor zip = new ScriptDescriptor("Zip", StateConstants.firstState);
        zip.addParameter("path", 1, false);
        result.put(zip.getName().toLowerCase(Locale.US), zip);

        final ScriptDescriptor zipall = new ScriptDescriptor("ZipAll", StateConstants.firstState);
        zipall.addParameter("target", 1, false);
        result.put(zipall.getName().toLowerCase(Locale.US), zipall);

        final ScriptDescriptor unzip = new ScriptDescriptor("Unzip", StateConstants.firstState);
        unzip.addParameter("path", 1, false);
        result.put(unzip.getName().toLowerCase(Locale.US), unzip);

        final ScriptDescriptor openfile = new ScriptDescriptor("OpenFile", StateConstants.firstState);
        openfile.addParameter("path", 1, false);
        result.put(openfile.getName().toLowerCase(Locale.US), openfile);

        final ScriptDescriptor getchecksum = new ScriptDescriptor("GetChecksum", StateConstants.firstState);
        getchecksum.addParameter("file", 1, false);
        getchecksum.addParameter("checksumtype", 1, true);
        result.put(getchecksum.getName().toLowerCase(Locale.US), getchecksum);

        final ScriptDescriptor uploadfile = new ScriptDescriptor("UploadFile", StateConstants.firstState);
        uploadfile.addParameter("url", 1, false);
        uploadfile.addParameter("path", 1, false);
        uploadfile.addParameter("params", 1, true);
        uploadfile.addParameter("version", 2, true);
        result.put(uploadfile.getName().toLowerCase(Locale.US), uploadfile);

        final ScriptDescriptor tobase64 = new ScriptDescriptor("ToBase64", StateConstants.firstState);
        tobase64.addParameter("file", 1, false);
        result.put(tobase64.getName().toLowerCase(Locale.US), tobase64);

        final ScriptDescriptor tofile = new ScriptDescriptor("ToFile", StateConstants.firstState);
        tofile.addParameter("base64string", 1, false);
        tofile.addParameter("file", 1, false);
        result.put(tofile.getName().toLowerCase(Locale.US), tofile);

        final ScriptDescriptor getsize = new ScriptDescriptor("GetSize", StateConstants.firstState);
        getsize.addParameter("file", 1, false);
        result.put(getsize.getName().toLowerCase(Locale.US), getsize);

        final ScriptDescriptor readfile = new ScriptDescriptor("ReadFile", StateConstants.firstState);
        readfile.addParameter("file", 1, false);
        readfile.addParameter("encoding", 1, true);
        result.put(readfile.getName().toLowerCase(Locale.US), readfile);

        final ScriptDescriptor savefile = new ScriptDescriptor("SaveFile", StateConstants.firstState);
        savefile.addParameter("file", 1, false);
        savefile.addParameter("data", 1, false);
        savefile.addParameter("append", 6, true);
        savefile.addParameter("encoding", 1, true);
        result.put(savefile.getName().toLowerCase(Locale.US), savefile);

        final ScriptDescriptor addondirectorychangedlistener = new ScriptDescriptor("AddOnDirectoryChangedListener", StateConstants.firstState);
        addondirectorychangedlistener.addParameter("path", 1, false);
        result.put(addondirectorychangedlistener.getName().toLowerCase(Locale.US), addondirectorychangedlistener);

        final ScriptDescriptor removeondirectorychangedlistener = new ScriptDescriptor("RemoveOnDirectoryChangedListener", StateConstants.firstState);
        removeondirectorychangedlistener.addParameter("path", 1, false);
        result.put(removeondirectorychangedlistener.getName().toLowerCase(Locale.US), removeondirectorychangedlistener);

        final ScriptDescriptor getlastmodifieddate = new ScriptDescriptor("GetLastModifiedDate", StateConstants.firstState);
        getlastmodifieddate.addParameter("path", 1, false);
        result.put(getlastmodifieddate.getName().toLowerCase(Locale.US), getlastmodifieddate);

        final ScriptDescriptor directoryempty = new ScriptDescriptor("IsDirectoryEmpty", StateConstants.firstState);
        directoryempty.addParameter("path", 1, false);
        result.put(directoryempty.getName().toLowerCase(Locale.US), directoryempty);

        return result;
    }

    /**
     * Shared by Invoke, which returns the java.util.Date directly, and by getLastModifiedDate,
     * which converts it for JavaScript. It needs exactly one argument and resolves it with getFile
     * (the strict lookup) rather than getFilePath as most other methods do. A missing file throws
     * instead of returning a code.
     */
    private Date doGetLastModifiedDateInternal(final Object... args) {
        Utils.checkArgsPresent("GetLastModifiedDate", args);
        Utils.checkArgCount("GetLastModifiedDate", args, 1);

        final String sFilePath = StringUtils.toStringValue(args[0]);
        final File file = getFile(sFilePath);
        if (!file.exists()) {
            throw Throwables.throwFileNotFound("GetLastModifiedDate(): File " + file.getAbsolutePath() + " does not exists");
        }

        return new Date(file.lastModified());
    }

    /**
     * Version-2 upload. It sends a POST whose multipart body holds the file plus one text field
     * per data entry. Both callers pass a non-null HashMap as data, which the field loop needs.
     * When any callback is present the request runs in the background and a FutureScriptWrapper is
     * returned at once. With no callbacks, the calling thread blocks on the future and gets
     * whatever result the client produced.
     */
    private Object doUploadFileInternal(@NonNull final File uploadFile,
                                        @NonNull final Uri url,
                                        @Nullable final JSONObject headers,
                                        @Nullable final Map<String, String> data,
                                        final boolean allowAllCertificates,
                                        @Nullable final Object onSuccess,
                                        @Nullable final Object onError,
                                        @Nullable final Object onProgress) {
        // A call that allows unsafe certificates gets its own client, so the trust-all settings
        // stay off the shared one.
        final HttpClient client = allowAllCertificates ? HttpClient.create() : HttpClient.getInstance();
        // Security setup runs only for https. The scheme comes from getScheme, which trims and
        // lowercases, so "HTTPS" also matches. For plain http, allowAllCertificates only chooses a
        // per-call client.
        final String scheme = getScheme(url);
        if (TextUtils.equals(scheme, "https")) {
            applySecurityConfig(client, allowAllCertificates);
        }

        final MultipartBody multipart = new MultipartBody();
        // The file part's field name is the file's own name, whereas the legacy upload always uses
        // "file".
        multipart.addFile(uploadFile.getName(), uploadFile);
        for (final Map.Entry<String, String> entry : data.entrySet()) {
            multipart.addField(entry.getKey(), StringUtils.toStringValue(entry.getValue()));
        }

        final HttpRequest.Builder requestBuilder = new HttpRequest.Builder()
                .method(HttpMethod.Post)
                .url(url)
                .body(multipart);

        addHeaders(requestBuilder, headers);

        // The script's current self object, or null, is handed to the callback together with the
        // handlers.
        final IXoneObject self = getSelfObject();
        // One FileCallback carries all three handlers. When the script gave none, null is
        // submitted, so the client has nothing to call back.
        final FileCallback callback = onSuccess != null || onError != null || onProgress != null ?
                new FileCallback(context, onSuccess, onProgress, onError, self) :
                null;

        // The request is submitted before the return shape is chosen, so the upload is already
        // under way in both cases.
        final Future<?> future = client.submit(requestBuilder.build(), callback);

        // Uses the same any-handler test as the callback above, and the two must stay in step:
        // callers with handlers must not block, and callers without handlers need the finished
        // result.
        try {
            if (onSuccess != null || onError != null || onProgress != null) {
                return new FutureScriptWrapper<>(future);
            }
            return future.get();
        } catch (ExecutionException ex) {
            // The exception raised inside the request is unwrapped, so scripts see the real
            // failure rather than an ExecutionException.
            throw Throwables.propagateCause(ex);
        } catch (InterruptedException ex) {
            throw Throwables.propagate(ex);
        }

    }

    /**
     * Reads the JavaScript options form of UploadFile: url, file, parameters, headers,
     * allowUnsafeCertificates (default false), version (default 2) and the onSuccess, onError and
     * onProgress handlers. Version 1 goes to the hand-built HttpURLConnection upload, which
     * ignores headers and handlers and returns the response text synchronously. Any other version
     * goes to the HttpClient path.
     */
    private Object doUploadFileInternalJavascript(@NonNull final String sFunctionName,
                                                  @NonNull final NativeObject options) {
        final String sURL = ScriptUtils.getStringOrEmpty(options, "url");
        // Only http and https URLs pass. Anything else, including a missing url option read as "",
        // fails here before the file is looked up.
        if (!URLUtil.isHttpUrl(sURL) && !URLUtil.isHttpsUrl(sURL)) {
            throw new IllegalArgumentException(sFunctionName + "(): Invalid URL");
        }
        final Uri url = Uri.parse(sURL);

        final String sSourceFileRelative = ScriptUtils.getStringOrEmpty(options, "file");
        final String sSourceFile = getFilePath(sSourceFileRelative);

        // An empty resolved path is reported as file-not-found, the same error as a path that
        // resolves to a file that does not exist.
        if (TextUtils.isEmpty(sSourceFile)) {
            throw Throwables.throwFileNotFound(sFunctionName + "(): Source file path not found");
        }

        final File sourceFile = new File(sSourceFile);
        if (!sourceFile.exists()) {
            throw Throwables.throwFileNotFound(sFunctionName + "(): File " + sourceFile.getAbsolutePath() + " does not exist");
        }

        final NativeObject params = ScriptUtils.getScriptObjectOr(options, "parameters", null);
        final NativeObject jsHeaders = ScriptUtils.getScriptObjectOr(options, "headers", null);
        final JSONObject headers;
        if (jsHeaders != null) {
            try {
                // Headers are converted to JSON before the request is built, so addHeaders can
                // read each value as a string. A conversion error is rethrown unchecked.
                headers = ScriptUtils.toJsonObjectFormatted(jsHeaders, false);
            } catch (JSONException ex) {
                throw Throwables.propagate(ex);
            }
        } else {
            headers = null;
        }

        final boolean allowAllCertificates = ScriptUtils.getBoolean(options, "allowUnsafeCertificates", false);
        final int version = ScriptUtils.getIntOr(options, "version", 2);

        final Map<String, String> urlParams = new HashMap<>();

        // Each parameter entry becomes a form field. A null key stays null and a null value
        // becomes "", so {b: null} sends b as an empty field. The loop is bounded by the size of
        // the same entry set the iterator walks, so it visits every entry exactly once.
        if (params != null) {
            final Set<Map.Entry<Object, Object>> entries = params.entrySet();
            final Iterator<Map.Entry<Object, Object>> iter = entries.iterator();

            for (int i = 0, count = entries.size(); i < count; ++i) {
                final Map.Entry<Object, Object> entry = iter.next();
                final String name = StringUtils.toStringOr(entry.getKey(), null);
                final String value = StringUtils.toStringOr(entry.getValue(), "");
                urlParams.put(name, value);
            }
        }

        final Object onSuccess = ScriptUtils.getRawOr(options, "onSuccess", null);
        final Object onError = ScriptUtils.getRawOr(options, "onError", null);
        final Object onProgress = ScriptUtils.getRawOr(options, "onProgress", null);

        // Only an explicit version 1 picks the legacy upload; 0, 3 or any other number goes to the
        // HttpClient path.
        if (version == 1) {
            return doUploadFileInternalOld(sourceFile, url, urlParams, allowAllCertificates);
        }

        return doUploadFileInternal(sourceFile, url, headers, urlParams, allowAllCertificates, onSuccess, onError, onProgress);
    }

    /**
     * Legacy upload that writes a multipart/form-data body by hand and returns the response text
     * from readResponse. For each parameter it writes a boundary line, a Content-Disposition line,
     * a blank line and the value. Then comes a boundary line and the file part named "file" with
     * its file name and, when known, its MIME type, followed by the bytes and the closing
     * boundary. Any IOException is rethrown unchecked. The finally block disconnects and closes
     * the streams on every path.
     */
    private String doUploadFileInternalOld(@NonNull final File sourceFile,
                                           @NonNull final Uri uri,
                                           @Nullable final Map<String, String> regParams,
                                           boolean allowAllCertificates) {
        HttpURLConnection connection = null;
        DataOutputStream outputStream = null;
        OutputStream connectionOutputStream = null;
        FileInputStream fileInputStream = null;

        try {
            final URL url = new URL(uri.toString());
            fileInputStream = new FileInputStream(sourceFile);

            connection = (HttpURLConnection) url.openConnection();

            // The trust-everything socket factory and hostname verifier are set only on HTTPS
            // connections and only when requested; the VBScript caller always passes false. The
            // app's SecurityConfig and pins are not applied on this path.
            if (connection instanceof HttpsURLConnection && allowAllCertificates) {
                try {
                    final SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, new AllowAllTrustManager[]{new AllowAllTrustManager()}, new SecureRandom());
                    final SSLSocketFactory factory = sslContext.getSocketFactory();
                    ((HttpsURLConnection) connection).setSSLSocketFactory(factory);
                    ((HttpsURLConnection) connection).setHostnameVerifier(new AllowAllHostnameVerifier());
                } catch (KeyManagementException | NoSuchAlgorithmException ex) {
                    throw Throwables.propagate(ex);
                }
            }

            // setDoOutput must be on before getOutputStream is called, or the output stream cannot
            // be opened. Caches are not used for this request.
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + WINDOWS_MOBILE_BOUNDARY);

            // Connecting may take up to 60 seconds, and each read of the response up to 30
            // seconds, before a timeout IOException is thrown.
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(30000);

            connectionOutputStream = connection.getOutputStream();
            outputStream = new DataOutputStream(connectionOutputStream);
            // Parameters are written in map iteration order. Both callers pass a HashMap, so the
            // field order is not the order the script gave.
            if (regParams != null) {
                for (final Map.Entry<String, String> param : regParams.entrySet()) {
                    final String key = param.getKey();
                    final String value = param.getValue();

                    outputStream.writeBytes(TWO_HYPENS + WINDOWS_MOBILE_BOUNDARY + LINE_END);
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + LINE_END + LINE_END + value + LINE_END);
                }
            }
            outputStream.writeBytes(TWO_HYPENS + WINDOWS_MOBILE_BOUNDARY + LINE_END);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"file\";" +
                    "filename=\"" + sourceFile.getName() + "\"" + LINE_END);

            // The Content-Type line is left out when the extension is missing or unknown. The
            // blank line after it is written either way, because it ends the part headers.
            final String mimeType = getMimeType(sourceFile);
            if (!TextUtils.isEmpty(mimeType)) {
                outputStream.writeBytes("Content-Type: " + mimeType + LINE_END);
            }
            outputStream.writeBytes(LINE_END);

            // The copy buffer is sized from available(), capped at 1 MB, and then reused. A 300 KB
            // file gives a 307200-byte buffer read in one pass; a 5 MB file gives a 1048576-byte
            // buffer filled five times when available() reports the remaining length. Each pass
            // re-reads available() and narrows the read to it. For a zero-length file the first
            // read asks for 0 bytes and returns 0, so the loop never runs and an empty file part
            // is sent.
            int bytesAvailable = fileInputStream.available();

            // Maximo tamanyo de buffer es 1MB
            int maxBufferSize = 1024 * 1024;
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];

            // Leer bytes del archivo
            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

            // Mientras hay bytes por leer
            while (bytesRead > 0) {
                // Escribir bytes al post
                outputStream.write(buffer, 0, bytesRead);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }

            // Multipart needs a CRLF before every delimiter, including the final one. The final
            // delimiter is the boundary followed by two hyphens.
            outputStream.writeBytes(LINE_END);
            outputStream.writeBytes(TWO_HYPENS + WINDOWS_MOBILE_BOUNDARY + TWO_HYPENS + LINE_END);
            outputStream.flush();

            // Asking for the response code sends the request if it has not been sent yet. A
            // non-200 status becomes an exception there rather than a return value.
            return readResponse(connection);

        } catch (final IOException ex) {
            throw Throwables.propagate(ex);
        } finally {
            Utils.disconnectQuietly(connection);
            Utils.closeAll(outputStream, connectionOutputStream, fileInputStream);
        }
    }

    /**
     * Positional UploadFile: URL, source file, optional colon-separated parameters and optional
     * version (default 2). It never allows unsafe certificates and never passes headers or
     * handlers, so the version-2 call blocks until the upload finishes.
     */
    private String doUploadFileInternalVbscript(@NonNull final String sFunctionName, final Object... args) {
        Utils.checkArgRange(sFunctionName, args, 2, 4);

        final String sURL = StringUtils.toStringValue(args[0]);
        if (!URLUtil.isHttpUrl(sURL) && !URLUtil.isHttpsUrl(sURL)) {
            throw new IllegalArgumentException(sFunctionName + "(): Invalid URL");
        }
        final Uri url = Uri.parse(sURL);

        final String sSourceFile = getFilePath(args[1]);
        if (TextUtils.isEmpty(sSourceFile)) {
            throw Throwables.throwFileNotFound(sFunctionName + "(): Source file path not found");
        }

        final File sourceFile = new File(sSourceFile);
        if (!sourceFile.exists()) {
            throw Throwables.throwFileNotFound(sFunctionName + "(): File " + sourceFile.getAbsolutePath() + " does not exist");
        }

        final Map<String, String> regParams = new HashMap<>();

        if (args.length > 2) {
            final String sUrlParams = StringUtils.toStringValue(args[2]);
            // Parameters are name:value pairs joined by colons: "mode:full:id:7" becomes mode=full
            // and id=7, while an odd piece count such as "mode:full:id" throws. Values therefore
            // cannot contain a colon. An empty string splits into one empty piece, which is an odd
            // count, so passing "" as the third argument throws too.
            final String[] arrParams = sUrlParams.split(":");

            if (arrParams.length % 2 != 0) {
                throw new IllegalArgumentException(sFunctionName + "(): Incorrect URL parameter count, it must be an even number");
            }

            // Each pass consumes two entries, a name and then its value. The length - 1 bound,
            // together with the even-count check, keeps the second index inside the array. A
            // repeated name keeps its last value.
            for (int paramIndex = 0; paramIndex < arrParams.length - 1; ) {
                regParams.put(arrParams[paramIndex++], arrParams[paramIndex++]);
            }
        }

        final int version = Utils.getArgInt(args, 3, 2);
        final Object response;

        if (version == 1) {
            response = doUploadFileInternalOld(sourceFile, url, regParams, false);
        } else {
            response = doUploadFileInternal(sourceFile, url, null, regParams, false, null, null, null);
        }

        // Version 1 always returns text. The HttpClient result is returned as text only when it is
        // a CharSequence; any other result becomes "".
        return response instanceof CharSequence ?
                response.toString() :
                "";
    }

    /**
     * Starts a background GET into a file and returns the client's HttpResponse for the caller to
     * wrap. With resume on, bytes go to the destination name plus ".partial" and the request is
     * built with resume(true). The parent folder is created first, and a failure there throws. The
     * security config is applied for every scheme here, unlike uploads. The FileDownloadCallback
     * carries the handlers and the unzip flag.
     */
    private HttpResponse downloadFileAsync(@NonNull final String sURL,
                                           @NonNull final String sDestinationPath,
                                           final String title,
                                           final boolean resume,
                                           boolean ignoreCertificates,
                                           final Object onSuccess,
                                           final Object onProgress,
                                           final Object onError,
                                           boolean unzip,
                                           @Nullable final JSONObject headers,
                                           final JSONObject params) {
        final String destination = resume ?
                sDestinationPath + ".partial" :
                sDestinationPath;

        final File destinationFile = new File(destination);
        final File destinationDir = destinationFile.getParentFile();
        if (destinationDir != null && !destinationDir.exists()) {
            if (!destinationDir.mkdirs()) {
                throw Throwables.throwIo("Cannot create parent folder " + destinationDir.getAbsolutePath());
            }
        }

        if (!sURL.startsWith("http://") && !sURL.startsWith("https://")) {
            throw new IllegalArgumentException("Invalid URL");
        }

        final Uri url = Uri.parse(sURL);
        // GET request with a 15000 timeout, the resume flag and optional JSON parameters. Headers
        // are added afterwards, one per JSON key.
        final HttpRequest.Builder requestBuilder = new HttpRequest.Builder()
                .method(HttpMethod.Get)
                .url(url)
                .resume(resume)
                .timeout(15000)
                .params(params);

        addHeaders(requestBuilder, headers);

        final FileDownloadCallback callback = new FileDownloadCallback(context, title, onSuccess, onProgress, onError, unzip);
        final HttpClient client = ignoreCertificates ? HttpClient.create() : HttpClient.getInstance();
        applySecurityConfig(client, ignoreCertificates);
        return client.download(requestBuilder.build(), destinationFile, callback);
    }

    /**
     * Blocking download used by positional Download. It returns false when the parent folder
     * cannot be made or on any exception from the request. A non-http URL throws
     * IllegalArgumentException instead, because that check sits outside the try. It waits twice:
     * future.get() for the file, then callback.await() on the download callback. Success means the
     * returned File exists and is a regular file. Only the shared client is used, with unsafe
     * certificates off.
     */
    private boolean downloadFileSync(@NonNull final String sURL,
                                     @NonNull final String sDestinationPath,
                                     final String title,
                                     final Object onSuccess) {
        final File destinationFile = new File(sDestinationPath);
        final File destinationDir = destinationFile.getParentFile();
        if (destinationDir != null && !destinationDir.exists()) {
            if (!destinationDir.mkdirs()) {
                DebugLog("Cannot create parent folder!");
                return false;
            }
        }

        if (!sURL.startsWith("http://") && !sURL.startsWith("https://")) {
            throw new IllegalArgumentException("Invalid URL");
        }

        DebugLog("Downloading file " + sURL + " to " + sDestinationPath + "...");

        try {
            final Uri url = Uri.parse(sURL);

            final HttpRequest request = new HttpRequest.Builder()
                    .method(HttpMethod.Get)
                    .url(url)
                    .timeout(15000)
                    .build();

            final FileDownloadCallback callback = new FileDownloadCallback(context, title, onSuccess);
            final HttpClient client = HttpClient.getInstance();
            applySecurityConfig(client, false);
            final HttpResponse future = client.download(request, destinationFile, callback);

            // Blocks until the transfer ends. The value is cast to File, so the client must return
            // the downloaded file here.
            final File file = (File) future.get();

            callback.await();

            if (file != null && file.exists() && file.isFile()) {
                DebugLog("Download OK!");
                return true;
            }

            DebugLog("Download failed!");
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog("Download failed!");
            return false;
        }
    }

    /**
     * Downloads only when the server decides the file changed: if a local copy exists, the SHA-1
     * of its bytes is sent as a hash query parameter. DownloadTask runs on a single-thread
     * executor and the caller blocks on downloadTask.get(), so the whole call is synchronous. The
     * result is whatever status DownloadTask stored in the AtomicInteger, which starts at 0. A
     * failed mkdirs or any exception returns 1; a non-http URL throws.
     */
    private static int downloadFileSyncIfUpdatedAsync(@NonNull final String urlString,
                                                      @NonNull final String filePath,
                                                      final Object onProgress) {
        final File fileDownload = new File(filePath);
        final File dirDownload = fileDownload.getParentFile();
        if (dirDownload != null && !dirDownload.exists()) {
            if (!dirDownload.mkdirs()) {
                DebugLog("Cannot create parent folder!");
                return 1;
            }
        }

        if (!urlString.startsWith("http://") && !urlString.startsWith("https://")) {
            throw new IllegalArgumentException("Invalid URL");
        }

        String urlLink = urlString;

        if (fileDownload.exists()) {
            // The hash is URL-encoded and joined with & when the URL already has a query, or with
            // ? otherwise. A URL ending in /f.bin becomes /f.bin?hash=H, and one ending in
            // /f.bin?v=2 becomes /f.bin?v=2&hash=H.
            final String hash = Uri.encode(Utils.sha1OfFile(fileDownload));
            urlLink += urlLink.contains("?") ? "&" : "?";
            urlLink += "hash=" + hash;
        }

        DebugLog("Downloading file " + urlLink + " to " + filePath + "...");
        try {
            final AtomicInteger status = new AtomicInteger(0);
            final FutureTask<?> downloadTask = new FutureTask<>(new DownloadTask(urlLink, fileDownload, status, onProgress));
            // A fresh one-thread pool is made per call. shutdown() right after execute lets the
            // queued task finish and the thread exit, so no pool outlives the call.
            final ExecutorService executor = Executors.newFixedThreadPool(1);
            executor.execute(downloadTask);
            executor.shutdown();
            downloadTask.get();
            return status.get();
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog("Download failed!");
            return 1;
        }
    }

    /**
     * Filter for ListFiles: only regular files pass. With no type set, only the date window
     * applies. With a type set, the value from Utils.getFileExtension must be in the set exactly
     * as given, so set entries must be written in the form that helper returns. The date test runs
     * only when at least one bound is set.
     */
    private boolean filterFiles(final Set<String> setFileTypes,
                                final Date dateFromValue,
                                final Date dateToValue,
                                final File file) {
        final boolean bUseDates = !(dateFromValue == null && dateToValue == null);

        if (!file.isFile()) {
            return false;
        }

        if (setFileTypes == null) {
            if (!bUseDates) {
                return true;
            }
            return isDateValid(file, dateFromValue, dateToValue);
        }

        final String sTypeLower = Utils.getFileExtension(file);
        if (!setFileTypes.contains(sTypeLower)) {
            return false;
        }

        if (!bUseDates) {
            return true;
        }

        return isDateValid(file, dateFromValue, dateToValue);
    }

    /**
     * Cast of the stored application context; see the context field for the requirement this
     * relies on.
     */
    private AppContext getApp() {
        return (AppContext) context;
    }

    /**
     * Reads the app from the AppContext on each call rather than from the appData field. It throws
     * NullPointerException when no app is loaded, so callers fail at once instead of working on
     * null.
     */
    private IXoneApp getAppData() {
        final IXoneApp result = getApp().getXoneApp();

        if (result == null) {
            throw new NullPointerException("appData == null");
        }

        return result;
    }

    /**
     * Sums regular-file lengths, recursing into subdirectories. The argument must be a directory,
     * or IllegalArgumentException is thrown. An unreadable or empty directory counts as 0, and
     * entries that are neither files nor directories add 0. A folder holding a 100-byte file and a
     * subfolder with a 50-byte file returns 150.
     */
    private static long getDirectorySize(@NonNull final File path) {
        if (!path.isDirectory()) {
            throw new IllegalArgumentException("Path is not a directory: " + path.getAbsolutePath());
        }

        final File[] files = path.listFiles();

        if (files == null || files.length == 0) {
            return 0;
        }

        long result = 0;
        for (final File file : files) {
            long candidateSize = 0;

            if (file.isFile()) {
                candidateSize = file.length();
            } else if (file.isDirectory()) {
                candidateSize = getDirectorySize(file);
            }
            result += candidateSize;
        }

        return result;
    }

    /**
     * Strict lookup by version name and language; GetLastModifiedDate relies on it.
     */
    private File getFile(final String filePath) {
        final AppContext appContext = getApp();
        return Utils.getFileFromPathStrict(appContext.getVersionName(), appContext.getLanguage(), filePath);
    }

    /**
     * Script values arrive as arbitrary objects; they are turned into text before the String
     * overload resolves them.
     */
    private String getFilePath(final Object path) {
        final String sPath = StringUtils.toStringValue(path);
        return getFilePath(sPath);
    }

    /**
     * MIME type from the file's extension, or null when there is no extension or Android knows no
     * type for it. A path ending in report.pdf gives extension pdf and type application/pdf. The
     * extension is taken with the URL helper, so characters that are not valid in a URL can make
     * it come back empty.
     */
    private static String getMimeType(final File file) {
        if (file == null) {
            return null;
        }

        String mimeType;

        // Buscar MimeType
        final String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());

        if (TextUtils.isEmpty(extension)) {
            return null;
        }

        mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(extension);

        return mimeType;
    }

    /**
     * Returns "" instead of null and normalises case and surrounding whitespace, so callers can
     * compare against "https" with TextUtils.equals.
     */
    @NonNull
    private static String getScheme(@NonNull final Uri uri) {
        final String scheme = uri.getScheme();
        if (TextUtils.isEmpty(scheme)) {
            return "";
        }
        return scheme.trim().toLowerCase(Locale.US);
    }

    /**
     * Reads the "self" variable from the JavaScript global scope. Returns null when the scope is
     * not set up or self is not an IXoneObject.
     */
    private IXoneObject getSelfObject() {
        final ScriptableObject globalScope = XOneJavascript.getGlobalScope();
        if (globalScope == null) {
            return null;
        }

        final Object obj = globalScope.get("self");
        if (!(obj instanceof IXoneObject)) {
            return null;
        }

        return (IXoneObject) obj;
    }

    /**
     * Shared by ListDirectories for both script languages. A null args array lists the app
     * directory; otherwise exactly one argument is required. The result is null, never an empty
     * list, when the path is empty, cannot be resolved, does not exist or has no subdirectories.
     * Only direct children that are directories are returned, in the order listFiles gave, as a
     * fixed-size list.
     */
    private List<File> internalListDirectories(final Object... args) {
        final String filterPath;

        if (args != null) {
            Utils.checkArgCount("ListDirectories", args, 1);
            filterPath = StringUtils.toStringValue(args[0]);
        } else {
            filterPath = FileUtils.getAppDirectory(context, getAppData().getApplicationName());
        }

        if (TextUtils.isEmpty(filterPath)) {
            return null;
        }

        final String directoryPath = getFilePath(filterPath);
        if (TextUtils.isEmpty(directoryPath)) {
            return null;
        }

        final File directory = new File(directoryPath);

        if (!directory.exists()) {
            return null;
        }

        final File[] files = directory.listFiles(File::isDirectory);

        if (files == null || files.length == 0) {
            return null;
        }

        return Arrays.asList(files);
    }

    /**
     * Shared by the VBScript and JavaScript ListFiles. It accepts no arguments (the app
     * directory), one string path, one options object with source, fileTypes, orderBy, dateFrom
     * and dateTo, or a null argument, which resolves "". Any other argument type throws. It
     * returns FileStamp entries for matching regular files, or null, never an empty list, when
     * nothing can be listed or nothing matches.
     */
    private List<FileStamp> internalListFiles(final Object[] args) {
        final String sFilterPath;
        final Set<String> setFileTypes;
        final String sOrderBy;
        final String sDateFrom;
        final String sDateTo;

        // Parsear todos los argumentos
        if (args == null) {
            sFilterPath = FileUtils.getAppDirectory(context, getAppData().getApplicationName());
            setFileTypes = null;
            sOrderBy = null;
            sDateFrom = null;
            sDateTo = null;
        } else {
            Utils.checkArgCount("ListFiles", args, 1);

            final Object candidate = args[0];

            // A JavaScript string arrives as a CharSequence; a plain path means no type filter, no
            // ordering and no dates.
            if (candidate instanceof CharSequence) {
                sFilterPath = StringUtils.toStringValue(candidate);
                setFileTypes = null;
                sOrderBy = null;
                sDateFrom = null;
                sDateTo = null;
            } else if (candidate instanceof NativeObject) {
                final NativeObject options = (NativeObject) candidate;

                sFilterPath = ScriptUtils.getStringOr(options, "source", "");
                // A missing fileTypes key gives null, which filterFiles treats as accepting every
                // extension.
                setFileTypes = ScriptUtils.getHashSet(options, "fileTypes", null);
                sOrderBy = ScriptUtils.getStringOr(options, "orderBy", "");
                sDateFrom = ScriptUtils.getStringOr(options, "dateFrom", null);
                sDateTo = ScriptUtils.getStringOr(options, "dateTo", null);
            } else if (candidate == null) {
                sFilterPath = "";
                setFileTypes = null;
                sOrderBy = null;
                sDateFrom = null;
                sDateTo = null;
            } else {
                throw new IllegalArgumentException("ListFiles(): Invalid parameter of type " + candidate.getClass().getSimpleName());
            }
        }

        // Parsear valores de fechas
        final long time_from;
        final long time_to;

        // Dates use the dd/MM/yyyy pattern, and 0 stands for no bound. parseDate throws on text it
        // cannot read, so the != null tests never skip a bad date; they only guard against a null
        // Date.
        if (TextUtils.isEmpty(sDateFrom) && TextUtils.isEmpty(sDateTo)) {
            time_from = 0;
            time_to = 0;
        } else {
            // A new SimpleDateFormat is made for each call. That class is not thread-safe, so it
            // must not become a shared field.
            final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            Date dateFrom;
            Date dateTo;

            if (!TextUtils.isEmpty(sDateFrom) && (dateFrom = parseDate(sdf, sDateFrom)) != null) {
                time_from = dateFrom.getTime();
            } else {
                time_from = 0;
            }

            if (!TextUtils.isEmpty(sDateTo) && (dateTo = parseDate(sdf, sDateTo)) != null) {
                time_to = dateTo.getTime();
            } else {
                time_to = 0;
            }
        }

        // The filter path may be "" (from a null argument or a missing source option) and is
        // resolved like any other path.
        final String directoryPath = getFilePath(sFilterPath);
        if (TextUtils.isEmpty(directoryPath)) {
            return null;
        }

        final File directory = new File(directoryPath);

        if (!directory.exists()) {
            return null;
        }

        // A parsed date is midnight at the start of that day in the device time zone. dateTo
        // therefore counts only up to that instant: with dateTo set to day D, a file modified at
        // 10:00 on D is after the bound and is excluded.
        final Date dateFrom = time_from > 0 ? new Date(time_from) : null;
        final Date dateTo = time_to > 0 ? new Date(time_to) : null;
        // FileStamp is told whether dates are in use; filterFiles repeats the same test on its
        // own.
        final boolean useDates = !(dateFrom == null && dateTo == null);

        // The filter runs once per directory entry, so non-files, wrong types and out-of-range
        // dates never reach the list.
        final File[] files = directory.listFiles(candidate -> filterFiles(setFileTypes, dateFrom, dateTo, candidate));
        final List<FileStamp> resultList = new ArrayList<>();

        if (files != null) {
            for (final File file : files) {
                resultList.add(new FileStamp(file, useDates));
            }
        }

        if (resultList.isEmpty()) {
            return null;
        }

        // Only "date_desc" (newest first) and "name" reorder the list. An empty or unknown orderBy
        // keeps the order File.listFiles returned, which is not guaranteed to be sorted.
        if (!TextUtils.isEmpty(sOrderBy)) {
            switch (sOrderBy) {
                case "date_desc":
                    Collections.sort(resultList, (lhs, rhs) -> compareLastModified(rhs, lhs));
                    break;
                case "name":
                    Collections.sort(resultList, (lhs, rhs) -> compareNames(lhs, rhs));
                    break;
            }
        }

        return resultList;
    }

    /**
     * Both bounds are inclusive and either may be null. A file stamped exactly at dateFrom passes
     * because before() is false, and one stamped exactly at dateTo passes because after() is
     * false.
     */
    private static boolean isDateValid(final File file,
                                       final Date dateFromValue,
                                       final Date dateToValue) {
        final Date fileDate = new Date(file.lastModified());

        if (dateFromValue != null && fileDate.before(dateFromValue)) {
            return false;
        }

        return dateToValue == null || !fileDate.after(dateToValue);
    }

    /**
     * VBScript form of ListDirectories: returns a script array of the File objects, or null when
     * there are none.
     */
    private Variable listDirectoriesVbs(final Object... args) {
        final List<File> subDirectories = internalListDirectories(args);
        return toXOneVBScriptArray("ListDirectories", subDirectories);
    }

    /**
     * Starts the depth-first walk with an empty list; ClearCache uses it to find every file under
     * the cache directory.
     */
    private static List<File> listFilesRecursive(final File baseDirectory) {
        final List<File> files = new ArrayList<>();
        listFilesRecursive(files, baseDirectory);
        return files;
    }

    /**
     * VBScript form of ListFiles. The array holds FileStamp objects, not the path strings the
     * JavaScript listFiles returns.
     */
    private Variable listFilesVbs(final Object... args) {
        final List<FileStamp> stampedFiles = internalListFiles(args);
        return toXOneVBScriptArray("ListFiles", stampedFiles);
    }

    /**
     * SimpleDateFormat.parse throws on text it cannot read, so a bad date from a script surfaces
     * as an unchecked exception; this method never returns null for it.
     */
    private static Date parseDate(@NonNull final SimpleDateFormat sdf,
                                  final String sDate) {
        try {
            return sdf.parse(sDate);
        } catch (java.text.ParseException ex) {
            throw Throwables.propagate(ex);
        }
    }

    /**
     * Reads the whole response body as text, and treats only HTTP 200 as success. For 200 the body
     * comes from the input stream. For any other code the error stream is read and an IOException
     * is thrown with the code, its description and the body, so 201 or 204 also fail. Lines are
     * rejoined with CRLF, so a body "ok" comes back as "ok" followed by CRLF. The readers use the
     * platform default charset.
     */
    private String readResponse(@NonNull final HttpURLConnection connection) {
        InputStream inputStream = null;

        DataInputStream dataInputStream = null;
        InputStreamReader streamReader = null;
        BufferedReader bufferedReader = null;

        try {
            // Ahora leer la respuesta del servicio
            final int status = connection.getResponseCode();

            if (status == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
            } else {
                inputStream = connection.getErrorStream();
            }

            // A null stream on 200 yields ""; on any other code the exception carries only the
            // status.
            if (inputStream == null) {
                if (status != HttpURLConnection.HTTP_OK) {
                    throw Throwables.throwIo("Connection was not completed successfully, server returned HTTP status code " + status);
                }
                return "";
            }

            dataInputStream = new DataInputStream(inputStream);
            streamReader = new InputStreamReader(dataInputStream);
            bufferedReader = new BufferedReader(streamReader);

            final StringBuilder response = new StringBuilder();

            while (true) {
                final String line = bufferedReader.readLine();
                if (line != null) {
                    response.append(line)
                            .append("\r\n");
                } else break;
            }

            // Connexio ha fallat
            if (status != HttpURLConnection.HTTP_OK) {
                final StringBuilder errorMessage = new StringBuilder()
                        .append("Connection was not completed successfully, server returned HTTP status code ")
                        .append(status)
                        .append(' ')
                        .append(HttpStatusText.describe(status));
                if (!TextUtils.isEmpty(response)) {
                    errorMessage
                            .append(".\nError response: ")
                            .append(response);
                }
                throw Throwables.throwIo(errorMessage.toString());
            }

            return response.toString();
        } catch (final IOException ex) {
            throw Throwables.propagate(ex);
        } finally {
            // Every wrapper is closed here, and this runs even when the status check above throws.
            Utils.closeAll(inputStream, dataInputStream, streamReader, bufferedReader);
        }
    }

    /**
     * Builds a one-dimensional VBScript array named after the function, for example
     * "ListFiles.result", with one slot per list item. The dims array is reused: first as the
     * size, then as the index for each createSelection. An item that fails to store is printed and
     * left unset, and the remaining items are still stored. A null list gives null, so scripts can
     * test for no result.
     */
    private static Variable toXOneVBScriptArray(@NonNull final String functionName, final List<?> files) {
        if (files == null) {
            return null;
        }

        final int nCount = files.size();
        int[] dims = {nCount};

        final Variable result = new Variable(functionName + ".result", dims, null);

        for (int i = 0; i < nCount; ++i) {
            try {
                dims[0] = i;
                result.createSelection(dims).setValue(files.get(i));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Case-insensitive lookup into the type table; an unknown name gives null rather than
     * throwing.
     */
    @Override
    public MethodSignature GetTypeInfo(final String name) {
        final String sFuncNameLower = name.toLowerCase(Locale.US);
        if (mapTypeInfo.containsKey(sFuncNameLower)) {
            return mapTypeInfo.get(sFuncNameLower);
        }
        return null;
    }

    /**
     * VBScript entry point. It lowercases the name with Locale.US and forwards the raw argument
     * array to the matching method. ListFiles and ListDirectories go to the Vbs variants, which
     * return Variable arrays, and GetLastModifiedDate returns the java.util.Date itself. Names not
     * in the switch throw IllegalArgumentException naming this object.
     */
    @Override
    public Object Invoke(final String name, final CallContext ctx, final Object[] args) {
        final String sFuncNameLower = name.toLowerCase(Locale.US);

        switch (sFuncNameLower) {
            case "getcachedirectory":
                return getCacheDirectory(args);
            case "directoryexists":
                return directoryExists(args);
            case "savefile":
                return saveFile(args);
            case "fileexists":
                return fileExists(args);
            case "getcodecachedirectory":
                return getCodeCacheDirectory(args);
            case "tobase64":
                return toBase64(args);
            case "delete":
                return delete(args);
            case "addondirectorychangedlistener":
                return addOnDirectoryChangedListener(args);
            case "listfiles":
                return listFilesVbs(args);
            case "rename":
                return rename(args);
            case "tofile":
                return toFile(args);
            case "readfile":
                return readFile(args);
            case "listdirectories":
                return listDirectoriesVbs(args);
            case "getchecksum":
                return getChecksum(args);
            case "clearcache":
                return clearCache(args);
            case "zipall":
                return zipAll(args);
            case "asyncdownload":
            case "asynchronousdownload":
                return asyncDownload(args);
            case "openfile":
                return openFile(args);
            case "deletedatabase":
                return deleteDatabase(args);
            case "uploadfile":
                return uploadFile(args);
            case "createdirectory":
                return createDirectory(args);
            case "getsize":
                return getSize(args);
            case "zip":
                return zip(args);
            case "copy":
                return copy(args);
            case "move":
                return move(args);
            case "unzip":
                return unzip(args);
            case "downloadifupdated":
                return downloadIfUpdated(args);
            case "getrootdirectory":
                return getRootDirectory(args);
            case "isdirectoryempty":
                return isDirectoryEmpty(args);
            case "downloaddatabase":
                return downloadDatabase(args);
            case "removeondirectorychangedlistener":
                return removeOnDirectoryChangedListener(args);
            case "download":
                return download(args);
            case "getlastmodifieddate":
                return doGetLastModifiedDateInternal(args);
            case "deletedirectory":
                return deleteDirectory(args);
        }

        throw new IllegalArgumentException(getName() + ": Function/method/property " + name + " not implemented.");
    }

    @Override
    public Object GetPropertyManager(String name, Object[] value) {
        // No hay implementación de propiedades
        return null;
    }

    @Nullable
    @Override
    public String getDefaultMethod() {
        return null;
    }

    /**
     * Name used in the not-implemented error that Invoke throws.
     */
    @Override
    public String getName() {
        return "FileManager";
    }

    @Override
    public ScriptStack getScope() {
        return null;
    }

    /**
     * Calling the FileManager function from JavaScript gives a fresh instance with the same
     * context and app data; the script arguments are ignored. Instances hold no state beyond these
     * two fields, and the listener map is static, so all instances behave alike.
     */
    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new XOneFileManager(context, appData);
    }

    /**
     * <p>
     * <code>AddOnDirectoryChangedListener(string sPath, function callback)</code>
     * <p>
     * Devuelve siempre excepcion si se produce algún error.
     *
     * @param args Parametros del metodo (<code>string sPath, function callback</code>)
     * @return Devuelve siempre <code>this</code>
     */
    @ScriptAllowed
    public XOneFileManager addOnDirectoryChangedListener(final Object... args) {
        // Watches one directory and calls the script callback on changes. Exactly two arguments
        // are required, and the path must resolve to an existing directory. The map key is the
        // path as the script wrote it, so "docs" and "docs/" are separate watches even when they
        // resolve to the same folder. Adding again under the same key replaces the callback on the
        // running observer rather than starting a second one.
        Utils.checkArgsPresent("AddOnDirectoryChangedListener", args);
        Utils.checkArgCount("AddOnDirectoryChangedListener", args, 2);

        final String path = StringUtils.toStringValue(args[0]);
        final Object callback = args[1];

        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("AddOnDirectoryChangedListener" + "(): Empty directory path");
        }
        if (callback == null) {
            throw new IllegalArgumentException("AddOnDirectoryChangedListener" + "(): Null callback parameter");
        }

        final String filePath = getFilePath(path);
        final File file = new File(filePath);

        if (!file.exists()) {
            throw Throwables.throwFileNotFound("AddOnDirectoryChangedListener(): Directory " + file.getAbsolutePath() + " does not exists");
        }
        if (!file.isDirectory()) {
            throw Throwables.throwIo("AddOnDirectoryChangedListener(): Path " + file.getAbsolutePath() + " is not a directory");
        }

        final Map<String, FileEventObserver> mapListeners = mapOnDirectoryChangedListeners;

        FileEventObserver eventObserver = mapListeners.get(path);
        if (eventObserver != null) {
            eventObserver.setCallback(callback);

            return this;
        }

        @SuppressWarnings("deprecation")
        final FileEventObserver fileObserver = new FileEventObserver(getApp(), file, callback);

        // Watching starts before the observer is stored, so if startWatching throws, nothing is
        // left in the map.
        fileObserver.startWatching();
        mapListeners.put(path, fileObserver);

        return this;
    }

    /**
     * <p>
     * <code>AsyncDownload(string sURL, string sDestinationFile [, string sTitle, string strMimeType])</code>
     * <p>
     * <p><code>AsyncDownload({
     * url: "UR",
     * destination: "RUTE",
     * title: "TITTLE",
     * mimeType: "MIMETIPE",
     * notification: false
     * })</code></p>
     *
     * @param args Parametros del metodo (<code>string sURL, string sDestinationFile [, string sTitle, string strMimeType]</code>)
     * @return El <code>identificador de la notificacion</code> (<code>0</code> sin notificacion) o <code>-1</code> si <code>URL no es valida</code>
     */
    @ScriptAllowed
    public int asyncDownload(final Object... args) {
        // Starts a download through DownloadFileTask and returns at once. The options form reads
        // url, destination (not passed through getFilePath), title, mimeType and notification
        // (default true). Positional calls resolve the destination with getFilePath. A lone URL
        // sends the file to the directory FileUtils.resolvePath gives for the current version,
        // with no file name. An invalid URL returns -1 instead of throwing.
        Utils.checkArgsPresent("AsyncDownload", args);
        Utils.checkArgRange("AsyncDownload", args, 1, 4);

        final String sURL;
        final String sDestinationFile;
        final String sTitle;
        final String sMimeType;
        final boolean bShowNotification;
        final String strDestinationDir;

        final Object first = args[0];

        if (first instanceof NativeObject) {
            final NativeObject options = (NativeObject) first;

            sURL = ScriptUtils.getStringOr(options, "url", "");
            sDestinationFile = ScriptUtils.getStringOr(options, "destination", "");
            sTitle = ScriptUtils.getStringOr(options, "title", "");
            sMimeType = ScriptUtils.getStringOr(options, "mimeType", "");
            bShowNotification = ScriptUtils.getBoolean(options, "notification", true);
            strDestinationDir = null;
        } else {
            sURL = StringUtils.toStringValue(args[0]);

            if (args.length >= 2) {
                sDestinationFile = getFilePath(args[1]);
                sTitle = args.length >= 3 ? StringUtils.toStringValue(args[2]) : null;
                sMimeType = args.length >= 4 ? StringUtils.toStringValue(args[3]) : null;
                bShowNotification = true;
                strDestinationDir = null;
            } else {
                final String versionName = getApp().getVersionName();
                strDestinationDir = FileUtils.resolvePath(context, versionName, "");

                sDestinationFile = null;
                sTitle = null;
                sMimeType = null;
                bShowNotification = true;
            }
        }

        if (!URLUtil.isValidUrl(sURL)) {
            return -1;
        }

        // With notifications on, the ID is a random int used for the notification and returned to
        // the script; without them it is 0.
        final int downloadID = bShowNotification ? new Random().nextInt() : 0;
        final DownloadFileTask downloadTask = new DownloadFileTask(context, sMimeType, sURL, sDestinationFile, strDestinationDir, sTitle, false, bShowNotification, downloadID);

        downloadTask.execute();

        return downloadID;
    }

    /**
     * <p>
     * DEPRECATED! Use AsyncDownload
     * </p>
     *
     * @param args Parametros del método FileManager.AsyncronousDownload
     * @return El identificador de la notificacion creada para mostrar la progresion de la descarga.
     */
    @Deprecated
    @ScriptAllowed
    public int asynchronousDownload(final Object... args) {
        // Same arguments and result as AsyncDownload.
        return asyncDownload(args);
    }

    /**
     * <p>
     * <code>ClearCache({maxSize: N, olderThan: fecha})</code>
     * </p>
     * <p>
     * Vacia el directorio de cache si <code>maxSize</code> es 0 o si la cache supera <code>maxSize</code> bytes;
     * con <code>olderThan</code> borra los ficheros modificados antes de esa fecha.
     *
     * @param args Parametros del metodo (objeto con <code>maxSize</code> y/o <code>olderThan</code>)
     * @return Devuelve siempre <code>null</code>.
     */
    @ScriptAllowed
    public Object clearCache(final Object... args) {
        // Prunes the app cache directory. The single argument must be a JavaScript object, because
        // it is cast directly. maxSize 0 deletes the cache. A maxSize above 0 deletes it only when
        // its total file size is larger, and in both of these cases olderThan is then skipped.
        // Otherwise each file modified before olderThan is deleted quietly. With maxSize 1000000,
        // a cache of 1200000 bytes is removed entirely, while one of 800000 bytes falls through to
        // olderThan.
        Utils.checkArgsPresent("ClearCache", args);
        Utils.checkArgCount("ClearCache", args, 1);

        final NativeObject options = (NativeObject) args[0];

        // A missing maxSize reads as -1, meaning no size rule; giving neither key throws.
        final long maxSize = ScriptUtils.getLong(options, "maxSize", -1L);
        final Date olderThan = ScriptUtils.getDate(options, "olderThan", null);

        if (maxSize < 0 && olderThan == null) {
            throw new IllegalArgumentException("Must specify maxSize or olderThan parameters");
        }

        final File cacheDir = context.getCacheDir();

        if (maxSize == 0) {
            // With a File argument Java picks the private static deleteDirectory(File) over the
            // public varargs one, because non-varargs overloads are tried first. That helper
            // deletes the cache directory itself along with its contents, and its boolean result
            // is ignored here.
            deleteDirectory(cacheDir);

            return null;
        }

        if (maxSize > 0) {
            final long currentCacheSize = getDirectorySize(cacheDir);

            if (currentCacheSize > maxSize) {
                deleteDirectory(cacheDir);

                return null;
            }
        }

        if (olderThan != null) {
            final long olderTime = olderThan.getTime();
            // Only regular files are collected, so emptied subdirectories remain after pruning.
            final List<File> files = listFilesRecursive(cacheDir);

            for (final File file : files) {
                if (file.lastModified() < olderTime) {
                    Utils.deleteFileQuiet(file);
                }
            }
        }

        return null;
    }

    /**
     * <p>
     * <code>Copy(string sOriginFile, string sDestinationFile)</code>
     * <p>
     * Devuelve siempre:
     * <ul>
     * <li><code>-1</code> si falla la copia del fichero.</li>
     * <li><code>0</code> en la copia del fichero correctamente.</li>
     * </ul>
     *
     * @param args Parametros del metodo (<code>string sOriginFile, string sDestinationFile</code>)
     * @return Devuelve siempre <code>0</code> o <code>-1</code>.
     */
    @ScriptAllowed
    public int copy(final Object... args) {
        // Copies one file after resolving both paths; an empty resolved path or a missing source
        // gives -1. When the resolved destination is exactly the string "gestion.db", the app's
        // database (app path plus database path) is closed around the copy and a connection is
        // opened again afterwards. 0 is returned once Utils.copyFile returns.
        Utils.checkArgsPresent("Copy", args);
        Utils.checkArgCount("Copy", args, 2);

        final String sOriginFile = getFilePath(args[0]);
        final String sDestinationFile = getFilePath(args[1]);

        if (TextUtils.isEmpty(sOriginFile) || TextUtils.isEmpty(sDestinationFile)) {
            return -1;
        }

        final File fileOrigin = new File(sOriginFile);
        final File fileDestination = new File(sDestinationFile);

        if (!fileOrigin.exists()) {
            DebugLog("Copy(): File " + fileOrigin.getAbsolutePath() + " does not exist");
            return -1;
        }

        // Si el fichero es una BBDD, la cerramos para poder moverla
        if (TextUtils.equals(sDestinationFile, "gestion.db")) {
            final IXoneApp appData = getAppData();

            final String strApplicationPath = appData.getAppPath();
            final String strDatabasePath = appData.getDataBasePath();

            final File realDbFile = new File(strApplicationPath, strDatabasePath);
            final SqliteConnection con = ConnectionFactory.openConnection(context, realDbFile);
            if (con != null) {
                final DatabaseWrapper database = con.getDatabase();
                database.close();
            }

            Utils.copyFile(fileOrigin, fileDestination);
            // Opens the app database again after the copy; the returned connection is not kept
            // here.
            ConnectionFactory.openConnection(context, realDbFile);
            return 0;
        } else {
            Utils.copyFile(fileOrigin, fileDestination);
            return 0;
        }
    }

    /**
     * <p>
     * <code>CreateDirectory(string sPathName)</code>
     *
     * @param args Parametros del metodo (<code>string sPathName</code>)
     * @return Devuelve siempre:
     * <ul>
     * <li>0: Si la creacion se realizo correctamente del directorio.</li>
     * <li>1: Si el directorio sPathName ya existia.</li>
     * <li>2: si sPathName se refiere a un archivo pero no un directorio.</li>
     * <li>-1: Resto de errores.</li>
     * </ul>
     */
    @ScriptAllowed
    public int createDirectory(final Object... args) {
        // Creates the directory and any missing parents. Results are checked in order: an existing
        // directory gives 1, an existing file gives 2, and a successful mkdirs gives 0. Anything
        // else gives -1, including an empty resolved path or a failed mkdirs.
        Utils.checkArgsPresent("CreateDirectory", args);
        Utils.checkArgCount("CreateDirectory", args, 1);

        final String directoryPath = getFilePath(args[0]);
        if (TextUtils.isEmpty(directoryPath)) {
            return -1;
        }

        final File directory = new File(directoryPath);

        if (directory.exists() && directory.isDirectory()) {
            return 1;
        } else if (directory.exists() && directory.isFile()) {
            return 2;
        } else {
            // For paths inside the app-specific external files area, the platform is first asked
            // for the app's files directories; Android creates those when they are requested. The
            // two calls are made only for that effect, and their return values are not used.
            if (directoryPath.contains("Android/data/" + context.getPackageName() + "/files")) {
                context.getFilesDir();
                context.getExternalFilesDirs(null);
            }

            if (directory.mkdirs()) {
                return 0;
            }
        }

        return -1;
    }

    /**
     * <p>
     * <code>Delete(string sPathName)</code>
     *
     * @param args Parametros del metodo (<code>string sPathName</code>)
     * @return Devuelve siempre:
     * <ul>
     * <li>0: Si la eliminacion se realizo correctamente del fichero.</li>
     * <li>-1: Si el fichero no se real izo correctamente la eliminacion (error).</li>
     * </ul>
     */
    @ScriptAllowed
    public int delete(final Object... args) {
        // Deletes one resolved path with File.delete. A file or an empty directory can be removed,
        // while a non-empty directory gives -1. A missing path also gives -1, after a log line.
        Utils.checkArgsPresent("Delete", args);
        Utils.checkArgCount("Delete", args, 1);

        final String sFilePath = getFilePath(args[0]);

        if (TextUtils.isEmpty(sFilePath)) {
            return -1;
        }

        final File file = new File(sFilePath);

        if (!file.exists()) {
            DebugLog("Delete(): File " + file.getAbsolutePath() + " does not exist");
            return -1;
        }

        if (file.delete()) {
            return 0;
        }

        return -1;
    }

    /**
     * <p>
     * <code>DeleteDatabase(string sDataBase)</code>
     *
     * @param args Parametros del metodo (<code>string sDataBase</code>)
     * @return Devuelve siempre:
     * <ul>
     * <li>0: Si la eliminacion se realizo correctamente de la BBDD.</li>
     * <li>-1: Si la BBDD no se realizó correctamente la eliminacion (error).</li>
     * </ul>
     */
    @ScriptAllowed
    public int deleteDatabase(final Object... args) {
        // Closes and removes a database by name. The path is resolved with Utils.resolvePath from
        // the app name, app path and argument, not with getFilePath, and the -wal and -shm names
        // are resolved the same way from the argument plus the suffix. Each failure returns -1
        // instead of throwing. When the main file cannot be deleted, the companions are left
        // alone. A companion that does not exist counts as success.
        Utils.checkArgsPresent("DeleteDatabase", args);
        Utils.checkArgCount("DeleteDatabase", args, 1);

        final String sFilePath = StringUtils.toStringValue(args[0]);

        final IXoneApp appData = getAppData();
        final String strApplicationPath = appData.getApplicationName();
        final String strModulePath = appData.getAppPath();
        final String strResPath = Utils.resolvePath(strApplicationPath, strModulePath, sFilePath, false, 4);

        if (TextUtils.isEmpty(strResPath)) {
            return -1;
        }

        final File file = new File(strResPath);

        if (!file.exists()) {
            DebugLog("DeleteDatabase(): File " + file.getAbsolutePath() + " does not exist");
            return -1;
        }

        // Obtener conexion a BBDD para cerrarla
        if (ConnectionFactory.isDatabaseFile(file)) {
            final SqliteConnection connection = ConnectionFactory.openConnection(context, file);
            if (connection != null) {
                final DatabaseWrapper database = connection.getDatabase();
                database.close();
            }
        }

        if (!file.delete()) {
            return -1;
        }

        // Borrar ficheros *-wal y *-shm en el caso de BBDD WAL
        final String strResPathWal = Utils.resolvePath(strApplicationPath, strModulePath, sFilePath + "-wal", false, 4);
        final String strResPathShm = Utils.resolvePath(strApplicationPath, strModulePath, sFilePath + "-shm", false, 4);

        if (!TextUtils.isEmpty(strResPathWal)) {
            final File fileWal = new File(strResPathWal);

            if (fileWal.exists() && !fileWal.delete()) {
                DebugLog("DeleteDatabase(): Cannot delete file " + fileWal.getAbsolutePath());
                return -1;
            }
        }

        if (!TextUtils.isEmpty(strResPathShm)) {
            final File fileShm = new File(strResPathShm);

            if (fileShm.exists() && !fileShm.delete()) {
                DebugLog("DeleteDatabase(): Cannot delete file " + fileShm.getAbsolutePath());
                return -1;
            }
        }

        return 0;
    }

    /**
     * <p>
     * <code>deleteDirectory(string sDirectory)</code>
     *
     * @param args Parametros del metodo (<code>string sDirectory</code>)
     * @return Devuelve siempre:
     * <ul>
     * <li>0: Si la eliminacion se realizo correctamente del directorio.</li>
     * <li>-1: Si el directorio no se real izo correctamente la eliminacion (error).</li>
     * </ul>
     */
    @ScriptAllowed
    public int deleteDirectory(final Object... args) {
        // Resolves the path and deletes the whole tree through the static helper. It returns -1
        // when the path is empty, missing or not a directory, or when any entry fails. Deletion
        // stops at the first failure, so some children may already be gone.
        Utils.checkArgsPresent("DeleteDirectory", args);
        Utils.checkArgCount("DeleteDirectory", args, 1);

        final String directoryPath = getFilePath(args[0]);

        if (TextUtils.isEmpty(directoryPath)) {
            return -1;
        }

        final File directory = new File(directoryPath);

        if (!directory.exists() || !directory.isDirectory()) {
            return -1;
        }

        if (deleteDirectory(directory)) {
            return 0;
        }

        return -1;
    }

    /**
     * <p>
     * <code>DirectoryExists(string sDirectoryName)</code>
     *
     * @param args Parametros del metodo (<code>string sDirectoryName</code>)
     * @return Devuelve siempre:
     * <ul>
     * <li>0: En caso de que el directorio existe.</li>
     * <li>-1: En caso de que el directorio NO existe.</li>
     * </ul>
     */
    @ScriptAllowed
    public int directoryExists(final Object... args) {
        // Gives 0 only for an existing directory; a missing path and a regular file both give -1.
        Utils.checkArgsPresent("DirectoryExists", args);
        Utils.checkArgCount("DirectoryExists", args, 1);

        final String directoryName = getFilePath(args[0]);
        if (TextUtils.isEmpty(directoryName)) {
            return -1;
        }

        final File directory = new File(directoryName);

        if (directory.exists() && directory.isDirectory()) {
            return 0;
        }

        return -1;
    }

    /**
     * <p>
     * <code>Download(string sURL, string sDestinationFile [, string sMimeType, function onSuccess])</code> o
     * <code>Download({source, target, ...})</code>
     * <p>
     * Con un objeto de opciones la descarga es asincrona y devuelve un objeto de seguimiento;
     * en otro caso devuelve <code>0</code> o <code>-1</code>.
     *
     * @param args Parametros del metodo.
     * @return Objeto de descarga asincrona, o <code>0</code> / <code>-1</code>.
     */
    @ScriptAllowed
    public Object download(final Object... args) {
        // Two modes, chosen by argument count. One argument must be an options object and starts
        // an async download that returns a FutureScriptWrapper. Its keys are source, target
        // (resolved with getFilePath), mimeType, headers, parameters, resumeEnabled,
        // allowUnsafeCertificates, unzip and the three handlers. Two to four positional arguments
        // (URL, target, mimeType, onSuccess) block until done and return 0 or -1. An empty URL or
        // target throws in both modes.
        Utils.checkArgsPresent("Download", args);
        Utils.checkArgRange("Download", args, 1, 4);

        if (args.length == 1) {
            final Object obj = args[0];

            if (!(obj instanceof NativeObject)) {
                throw new IllegalArgumentException("Download" + "(): Invalid argument type");
            }

            final NativeObject options = (NativeObject) obj;
            final String sourceUrl = ScriptUtils.getStringOr(options, "source", "");
            final String targetFileName = ScriptUtils.getStringOr(options, "target", "");
            final String targetPath = getFilePath(targetFileName);
            final String mimeType = ScriptUtils.getStringOr(options, "mimeType", "");
            final Object onSuccess = ScriptUtils.getRawOr(options, "onSuccess", null);
            final Object onProgress = ScriptUtils.getRawOr(options, "onProgress", null);
            final Object onError = ScriptUtils.getRawOr(options, "onError", null);
            final boolean unzip = ScriptUtils.getBoolean(options, "unzip", false);

            final NativeObject headers = ScriptUtils.getScriptObjectOr(options, "headers", null);
            // Headers and parameters are converted to JSON with the unchecked converter, so a
            // conversion failure is thrown straight out of Download.
            final JSONObject jsonHeaders = headers != null ? ScriptUtils.toJsonObjectFormattedUnchecked(headers, false) : null;

            final boolean resume = ScriptUtils.getBoolean(options, "resumeEnabled", false);
            final boolean ignoreCertificates = ScriptUtils.getBoolean(options, "allowUnsafeCertificates", false);

            final NativeObject params = ScriptUtils.getScriptObjectOr(options, "parameters", null);
            final JSONObject jsonParams = params != null ? ScriptUtils.toJsonObjectFormattedUnchecked(params, false) : null;

            if (TextUtils.isEmpty(sourceUrl)) {
                throw new IllegalArgumentException("Download" + "(): Empty URL parameter");
            }

            if (TextUtils.isEmpty(targetPath)) {
                throw new IllegalArgumentException("Download" + "(): Empty destination file parameter");
            }

            final HttpResponse future = downloadFileAsync(sourceUrl, targetPath, mimeType, resume, ignoreCertificates, onSuccess, onProgress, onError, unzip, jsonHeaders, jsonParams);
            return new FutureScriptWrapper<>(future);
        } else {
            final String sourceUrl = StringUtils.toStringValue(args[0]);
            final String targetFileName = StringUtils.toStringValue(args[1]);
            final String targetPath = getFilePath(targetFileName);
            final String mimeType = StringUtils.getArgStringOr(args, 2, "");
            final Object onSuccess = Utils.getArgOrNull(args, 3, null);

            if (TextUtils.isEmpty(sourceUrl)) {
                throw new IllegalArgumentException("Download" + "(): Empty URL parameter");
            }

            if (TextUtils.isEmpty(targetPath)) {
                throw new IllegalArgumentException("Download" + "(): Empty destination file parameter");
            }

            return downloadFileSync(sourceUrl, targetPath, mimeType, onSuccess) ? 0 : -1;
        }
    }

    /**
     * <p>
     * <code>DownloadDatabase(string sURL)</code>
     * <p>
     * Devuelve siempre <code>0</code> o <code>-1</code>.
     *
     * @param args Parametros del metodo (<code>string sURL</code>). <strong>Obligatorio</strong>.
     * @return Devuelve siempre <code>0</code> o <code>-1</code>.
     */
    @ScriptAllowed
    public int downloadDatabase(final Object... args) {
        // Replaces a local database with one downloaded from a URL. The file name is the URL's
        // last path segment and must end in .db; a URL ending in /sync/app.db gives app.db. It is
        // resolved with the same resolvePath call as DeleteDatabase. The file is first fetched to
        // the real name plus "_temp", so a failed download returns -1 with the old database
        // untouched. The old file and its -wal and -shm files are then closed and deleted, which
        // throws on failure. Last, the temp file is renamed into place.
        Utils.checkArgsPresent("DownloadDatabase", args);
        Utils.checkArgCount("DownloadDatabase", args, 1);

        final String sURL = StringUtils.toStringValue(args[0]);

        if (TextUtils.isEmpty(sURL)) {
            throw new IllegalArgumentException("DownloadDatabase" + "(): Empty URL argument");
        }

        final Uri uri = Uri.parse(sURL);
        final String sFileName = uri.getLastPathSegment();

        if (TextUtils.isEmpty(sFileName)) {
            throw new IllegalArgumentException("DownloadDatabase" + "(): Cannot obtain database file name");
        }

        // The suffix test is case-sensitive, so a name ending in .DB is rejected.
        if (!sFileName.endsWith(".db")) {
            throw new IllegalArgumentException("DownloadDatabase(): Path " + sFileName + " is not a database file");
        }

        final IXoneApp appData = getAppData();
        final String strPath = Utils.resolvePath(appData.getApplicationName(), appData.getAppPath(), sFileName, false, 4);

        if (TextUtils.isEmpty(strPath)) {
            throw new IllegalArgumentException("DownloadDatabase" + "(): Cannot obtain full path to database file");
        }

        final File realFile = new File(strPath);
        final File tempFile = new File(realFile.getAbsolutePath() + "_temp");

        try {
            Utils.downloadFile(uri, tempFile);
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }

        // Eliminar base de datos antigua (cerrarla, borrarla y borrar los ficheros -wal y -shm)
        closeAndDeleteDatabase(realFile);

        // Renombrar temporal a la definitiva
        if (!tempFile.renameTo(realFile)) {
            // Reaching this line means the rename failed after the old database was already
            // deleted; only the _temp file remains.
            DebugLog("DownloadDatabase" + "(): Cannot rename database");
            return -1;
        }

        return 0;
    }

    /**
     * <p>
     * <code>DownloadIfUpdated(string sURL, string sDestinationFile [, variant, function onProgress])</code>
     * <p>
     * Si el fichero ya existe se envia su hash para descargarlo solo si ha cambiado.
     *
     * @param args Parametros del metodo (<code>string sURL, string sDestinationFile [, variant, function onProgress]</code>)
     * @return El estado de la descarga, o <code>1</code> si hubo error.
     */
    @ScriptAllowed
    public int downloadIfUpdated(final Object... args) {
        // Blocking conditional download. It needs a URL and a destination; a third argument is
        // accepted but not read, and a fourth is passed on as the progress handler. It returns the
        // DownloadTask status, or 1 on error.
        Utils.checkArgsPresent("DownloadIfUpdated", args);
        Utils.checkArgRange("DownloadIfUpdated", args, 2, 4);

        final String urlString = StringUtils.toStringValue(args[0]);
        final String filePath = getFilePath(args[1]);
        final Object onProgress = args.length >= 4 ?
                args[3] :
                null;

        return downloadFileSyncIfUpdatedAsync(urlString, filePath, onProgress);
    }

    /**
     * <p>
     * <code>FileExists(string sFileName)</code>
     *
     * @param args Parametros del metodo (<code>string sFileName</code>)
     * @return Devuelve siempre:
     * <ul>
     * <li>0: En caso de que el archivo existe.</li>
     * <li>-1: En caso de que el archivo NO existe.</li>
     * </ul>
     */
    @ScriptAllowed
    public int fileExists(final Object... args) {
        // Gives 0 only for an existing regular file; a directory gives -1.
        Utils.checkArgsPresent("FileExists", args);
        Utils.checkArgCount("FileExists", args, 1);

        final String filePath = getFilePath(args[0]);

        if (TextUtils.isEmpty(filePath)) {
            return -1;
        }

        final File file = new File(filePath);

        if (file.exists() && file.isFile()) {
            return 0;
        }

        return -1;
    }

    /**
     * <p>
     * <code>GetCacheDirectory()</code>
     * <p>
     * Devuelve la ruta del directorio de cache de la aplicación.
     *
     * @param args Parametros del metodo (nada).
     * @return Devuelve siempre un <code>String</code>.
     */
    @ScriptAllowed
    public String getCacheDirectory(final Object... args) {
        // Arguments are ignored; the result is the path of the app's private cache directory.
        return context.getCacheDir().getAbsolutePath();
    }

    /**
     * <p>
     * <code>GetChecksum(source [, sChecksumType = "crc32", bUpperCase = false])</code>
     * <p>
     * Devuelve siempre <code>string</code>.
     *
     * @param args Parametros del método (<code>string sSource, sChecksumType, bUppercase</code>).
     * @return Devuelve siempre <code>string</code> con el valor del checksum.
     */
    @ScriptAllowed
    public String getChecksum(final Object... args) {
        // Returns the checksum of one file as text, computed by Utils.computeFileChecksum. The
        // defaults are crc32 and lower case. The third argument is read as text and parsed as a
        // boolean, and is false when it cannot be parsed. An empty path throws
        // IllegalArgumentException, a missing file throws file-not-found, and a directory throws
        // an IOException.
        Utils.checkArgsPresent("GetChecksum", args);
        Utils.checkArgRange("GetChecksum", args, 1, 3);

        String checksumType = "crc32";
        boolean upperCase = false;

        final String filePath = getFilePath(args[0]);

        if (args.length >= 2) {
            checksumType = StringUtils.toStringValue(args[1]);
        }

        if (args.length >= 3) {
            upperCase = StringUtils.parseBoolean(StringUtils.toStringValue(args[2]), false);
        }

        if (TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("sSource == null");
        }

        final File file = new File(filePath);

        if (!file.exists()) {
            throw Throwables.throwFileNotFound("File " + file.getAbsolutePath() + " does not exist");
        }

        if (file.isDirectory()) {
            throw Throwables.throwIo("File " + file.getAbsolutePath() + " is a directory");
        }

        return Utils.computeFileChecksum(file, checksumType, upperCase);
    }

    /**
     * <p>
     * <code>GetCodeCacheDirectory()</code>
     * <p>
     * Devuelve la ruta del directorio de cache de codigo de la aplicación.
     *
     * @param args Parametros del metodo (nada).
     * @return Devuelve siempre un <code>String</code>.
     */
    @ScriptAllowed
    public String getCodeCacheDirectory(final Object... args) {
        // Arguments are ignored; the result is the path of the app's code cache directory.
        return context.getCodeCacheDir().getAbsolutePath();
    }

    /**
     * <p>
     * <code>GetFileInfo(string sFileName)</code>
     * <p>
     * <code>
     * {
     * size,
     * creationDate,
     * modificationDate,
     * isHidden,
     * canRead,
     * canExecute,
     * canWrite
     * }
     * </code>
     *
     * @param args Argumentos pasados en la llamada al metodo.
     * @return Un objeto con las propiedades indicadas.
     */
    @ScriptAllowed
    public NativeObject getFileInfo(final Object... args) {
        // Returns file details as a JavaScript object. It needs exactly one argument, and an empty
        // or null path throws. The path uses the flagged lookup, as ZipAll sources do. Dates are
        // milliseconds since the epoch.
        Utils.checkArgCount("GetFileInfo", args, 1);

        final String filePath = StringUtils.toStringOr(args[0], null);

        if (TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("GetFileInfo" + "(): Empty path argument");
        }

        final AppContext appContext = getApp();
        final File file = Utils.getFileFromPathFlagged(appContext.getVersionName(), appContext.getLanguage(), filePath, false);

        if (!file.exists()) {
            throw Throwables.throwFileNotFound("GetFileInfo(): File " + file.getAbsolutePath() + " does not exist");
        }

        final long size = file.length();
        final long creationDate;

        try {
            // java.nio.file is available only from Android O, so older versions report a
            // creationDate of 0.
            creationDate = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                    Files.readAttributes(Paths.get(file.getAbsolutePath()), BasicFileAttributes.class).creationTime().toMillis() :
                    0;
        } catch (IOException ex) {
            throw Throwables.propagate(ex);
        }
        final long lastModifiedDate = file.lastModified();
        final boolean isHidden = file.isHidden();
        final boolean canRead = file.canRead();
        final boolean canExecute = file.canExecute();
        final boolean canWrite = file.canWrite();
        final NativeObject result = new NativeObject();

        ScriptUtils.putLong(result, "size", size);
        ScriptUtils.putLongValue(result, "creationDate", creationDate);
        ScriptUtils.putLongValue(result, "modificationDate", lastModifiedDate);
        ScriptUtils.putBoolean(result, "isHidden", isHidden);
        ScriptUtils.putBoolean(result, "canRead", canRead);
        ScriptUtils.putBoolean(result, "canExecute", canExecute);
        ScriptUtils.putBoolean(result, "canWrite", canWrite);

        return result;
    }

    /**
     * <p>
     * <code>GetLastModifiedDate(variant vtSource)</code>
     * <p>
     * Lanza excepcion si el fichero no existe.
     *
     * @param args Parametros del metodo (<code>variant vtSource</code>)
     * @return La ultima fecha de modificacion del fichero.
     */
    @ScriptAllowed
    public Scriptable getLastModifiedDate(final Object... args) {
        // JavaScript form of GetLastModifiedDate: the same lookup and errors, with the Date
        // converted to a script object.
        final Date date = doGetLastModifiedDateInternal(args);
        return JsConversions.dateToScriptable(date);
    }

    /**
     * <p>
     * <code>GetRootDirectory()</code>
     * <p>
     * Devuelve la ruta del directorio de datos de la aplicación.
     *
     * @param args Parametros del metodo (nada).
     * @return Devuelve siempre un <code>String</code>.
     */
    @ScriptAllowed
    public String getRootDirectory(final Object... args) {
        // Arguments are ignored. getDataDir exists only from Android N, so older versions read the
        // same directory from ApplicationInfo.dataDir.
        final File rootDirectory;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            rootDirectory = context.getDataDir();
        } else {
            rootDirectory = new File(context.getApplicationInfo().dataDir);
        }

        return rootDirectory.getAbsolutePath();
    }

    /**
     * <p>
     * <code>GetSize(string sPathName)</code>
     * <p>
     * Devuelve siempre el tamaño de la carpeta o fichero.
     *
     * @param args Parametros del metodo (<code>string sPathName</code>)
     * @return Devuelve siempre el tamaño de la carpeta o fichero.
     * <ul>
     * <li>[<strong>Un fichero</strong>] -> Tamaño del fichero en bytes.</li>
     * <li>[<strong>Una carpeta</strong>] -> Suma de los tamaños de sus ficheros en bytes.</li>
     * </ul>
     */
    @ScriptAllowed
    public long getSize(final Object... args) {
        // Size in bytes: a regular file's length or, for a directory, the recursive sum from
        // getDirectorySize. Only a null resolved path throws. A missing path, or an empty one,
        // gives File.length() of a file that does not exist, which is 0.
        Utils.checkArgsPresent("GetSize", args);
        Utils.checkArgCount("GetSize", args, 1);

        final String pathName = getFilePath(args[0]);

        if (pathName == null) {
            throw new IllegalArgumentException("GetSize" + "(): Error, file path is empty");
        }

        final File fileToClaculate = new File(pathName);

        if (fileToClaculate.isDirectory()) {
            return getDirectorySize(fileToClaculate);
        } else {
            return fileToClaculate.length();
        }
    }

    /**
     * True when the resolved path is a directory with no entries. On Android O and later,
     * Files.list streams the entries and stops at the first, and a non-directory gives false.
     * Earlier versions use listFiles, which returns null for a non-directory or unreadable path,
     * so there the same input gives true.
     */
    @ScriptAllowed
    public boolean isDirectoryEmpty(final Object... args) {
        Utils.checkArgsPresent("IsDirectoryEmpty", args);
        Utils.checkArgCount("IsDirectoryEmpty", args, 1);

        final String sPath = getFilePath(args[0]);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final Path path = Paths.get(sPath);
            if (!Files.isDirectory(path)) {
                return false;
            }

            // try-with-resources closes the directory stream, which otherwise would keep holding a
            // file descriptor.
            try (Stream<Path> entries = Files.list(path)) {
                return !entries.findFirst().isPresent();
            } catch (IOException ex) {
                throw Throwables.propagate(ex);
            }
        } else {
            final File directory = new File(sPath);
            final File[] files = directory.listFiles();

            return files == null || files.length == 0;
        }
    }

    /**
     * <p>
     * <code>ListDirectories(string sPathName)</code>
     *
     * @param args Parametros del metodo (<code>string sPathName</code>)
     * @return Array con las rutas de los subdirectorios, o <code>null</code> si no hay ninguno.
     */
    @ScriptAllowed
    public NativeArray listDirectories(final Object... args) {
        // JavaScript form: absolute paths of the direct subdirectories as strings, or null when
        // internalListDirectories finds none.
        final List<File> subDirectories = internalListDirectories(args);
        if (subDirectories == null) {
            return null;
        }

        final int nCount = subDirectories.size();
        final String[] files = new String[nCount];

        for (int i = 0; i < nCount; ++i) {
            files[i] = subDirectories.get(i).getAbsolutePath();
        }

        return new NativeArray(files);
    }

    /**
     * <p>
     * <code>ListFiles(string sPathName)</code> o
     * <code>ListFiles({source, fileTypes, orderBy, dateFrom, dateTo})</code>
     *
     * @param args Parametros del metodo.
     * @return Array con las rutas de los ficheros, o <code>null</code> si no hay ninguno.
     */
    @ScriptAllowed
    public NativeArray listFiles(final Object... args) {
        // JavaScript form: absolute paths as strings, in the order internalListFiles produced, or
        // null when nothing matched.
        final List<FileStamp> stampedFiles = internalListFiles(args);

        if (stampedFiles == null) {
            return null;
        }

        final int count = stampedFiles.size();
        final String[] files = new String[count];

        for (int i = 0; i < count; ++i) {
            files[i] = stampedFiles.get(i)
                    .getFile()
                    .getAbsolutePath();
        }

        return new NativeArray(files);
    }

    /**
     * <p>
     * <code>Move(sOriginFile, sDestinationFile)</code>
     * </p>
     * <p>
     * <p>Devuelve siempre:</p>
     * <ul>
     * <li><code>0</code> si los archivos se copiaron y/o movieron correctamente.</li>
     * <li><code>-1</code> si hubo algún error en el proceso debido a permisos, etc...</li>
     * </ul>
     *
     * @param args Parametros del metodo (<code>sOriginFile, sDestinationFile</code>)
     * @return Devuelve siempre <code>0</code> o <code>-1</code>.
     */
    @ScriptAllowed
    public int move(final Object... args) {
        // Moves a file by copying it and then deleting the source, so it does not need both paths
        // on the same volume the way File.renameTo does. It handles gestion.db the same way as
        // Copy. A copy error returns -1 with the source kept. A failed delete of the source
        // returns -1 with both copies present.
        Utils.checkArgsPresent("Move", args);
        Utils.checkArgCount("Move", args, 2);

        final String sOriginFile = getFilePath(args[0]);
        final String sDestinationFile = getFilePath(args[1]);

        if (TextUtils.isEmpty(sOriginFile) || TextUtils.isEmpty(sDestinationFile)) {
            return -1;
        }

        final File fileOrigin = new File(sOriginFile);
        final File fileDestination = new File(sDestinationFile);

        if (!fileOrigin.exists()) {
            DebugLog("Move" + "(): Source file does not exist");
            return -1;
        }

        try {
            if (TextUtils.equals(sDestinationFile, "gestion.db")) {
                // Si el fichero es una BBDD, la cerramos para poder moverla
                final IXoneApp appData = getAppData();

                final String strApplicationPath = appData.getAppPath();
                final String strDatabasePath = appData.getDataBasePath();

                final File realDbFile = new File(strApplicationPath, strDatabasePath);
                final SqliteConnection con = ConnectionFactory.openConnection(context, realDbFile);
                if (con != null) {
                    final DatabaseWrapper database = con.getDatabase();
                    database.close();
                }

                Utils.copyFile(fileOrigin, fileDestination);
                ConnectionFactory.openConnection(context, realDbFile);
            } else {
                Utils.copyFile(fileOrigin, fileDestination);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog("Move" + "(): Error copying file to target path");
            return -1;
        }

        // Borrar fichero original
        if (fileOrigin.delete()) {
            return 0;
        }

        DebugLog("Move" + "(): Error deleting source file");
        return -1;
    }

    /**
     * <p>
     * <code>OpenFile(string sFileName)</code>
     * <p>
     * Abre el fichero (o la URL http, descargada antes a la cache) con la aplicación asociada.
     *
     * @param args Parametros del metodo (<code>string sFileName</code>).
     * @return Devuelve <code>0</code> si se lanzó la actividad.
     */
    @ScriptAllowed
    public int openFile(final Object... args) {
        // Opens a file in whatever app handles its type. An http or https URL is first downloaded
        // to a cache path built from the URL's path and query, and reused without a new fetch when
        // that file already exists. Any other text is resolved with the strict lookup. The view
        // intent carries the URI from Utils.getFileUri with read permission granted, plus the MIME
        // type when Android knows one. Returns 0 once an activity has been started.
        Utils.checkArgsPresent("OpenFile", args);
        Utils.checkArgCount("OpenFile", args, 1);

        final String path = StringUtils.toStringValue(args[0]);

        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("OpenFile" + "(): Empty path argument");
        }

        final String downloadedPath;
        final AppContext appContext = getApp();

        URL url = null;

        try {
            // Text that is not a URL leaves url null and is then treated as a path.
            url = new URL(path);
        } catch (Exception ex) {
            // Nothing to do
        }

        if (url != null && url.getProtocol().startsWith("http")) {
            // The cached name is "cache/" plus the URL's path and query, with special characters
            // encoded. URLs that differ only in host therefore map to the same cached file.
            final File destination = appContext.getFile(Utils.encodeSpecialChars("cache/" + url.getFile()));
            if (!destination.exists()) {
                try {
                    Utils.downloadFromUrl(url, destination.getAbsolutePath());
                } catch (Exception ex) {
                    throw Throwables.propagate(ex);
                }
            }

            downloadedPath = destination.getAbsolutePath();
        } else {
            downloadedPath = path;
        }

        final File file = Utils.getFileFromPathStrict(appContext.getVersionName(), appContext.getLanguage(), downloadedPath);

        if (!file.exists()) {
            throw Throwables.throwFileNotFound("OpenFile(): File " + file.getAbsolutePath() + " not found");
        }

        final Intent intentDoc = new Intent(Intent.ACTION_VIEW);

        // The context is the application context, and starting an activity from a non-Activity
        // context requires FLAG_ACTIVITY_NEW_TASK.
        intentDoc.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentDoc.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        final String sFilePath = file.getAbsolutePath();
        final String extension = Utils.getExtensionLower(sFilePath);
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        final boolean isAPK = TextUtils.equals(mimeType, "application/vnd.android.package-archive");

        final Uri uri = Utils.getFileUri((Context) appContext, file);

        if (TextUtils.isEmpty(mimeType)) {
            intentDoc.setData(uri);
        } else {
            intentDoc.setDataAndType(uri, mimeType);
        }

        try {
            appContext.startActivity(intentDoc);
        } catch (ActivityNotFoundException ex) {
            // En caso de que sea un APK, copiarlo a la SD para intentar instalarlo
            if (!TextUtils.equals(mimeType, "application/vnd.android.package-archive")) {
                throw ex;
            }

            final File temp;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                if (!PermissionsManager.isSingleGranted((Context) appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    throw new SecurityException("OpenFile" + "(): External storage permission is needed to " + "install APKs on API levels < " + 24);
                }

                temp = new File(Environment.getExternalStorageDirectory(), "temp.apk");
                Utils.copyFile(file, temp);
            } else {
                throw ex;
            }

            intentDoc.setDataAndType(Uri.fromFile(temp), mimeType);
            appContext.startActivity(intentDoc);
        }

        return 0;
    }

    /**
     * <p>
     * <code>ReadFile(string sFile [, string sEncoding])</code>
     * <p>
     * Devuelve siempre <code>string</code>.
     *
     * @param args Parametros del metodo (<code>string sFilePath [, string sEncoding]</code>)
     * @return Devuelve <code>string</code> con el contenido del archivo; lanza excepcion si no existe.
     */
    @ScriptAllowed
    public String readFile(final Object... args) {
        // Reads the whole file as text in the given encoding, defaulting to UTF-8, which is also
        // used when the second argument is null. A null resolved path, a missing file or a
        // directory throws IllegalArgumentException. Read errors are rethrown unchecked.
        Utils.checkArgsPresent("ReadFile", args);
        Utils.checkArgRange("ReadFile", args, 1, 2);

        final String sFilePath = getFilePath(args[0]);
        final String sEncoding = args.length > 1 ?
                StringUtils.toStringOr(args[1], "UTF-8") :
                "UTF-8";

        if (sFilePath == null) {
            throw new IllegalArgumentException("ReadFile" + "(): Error, sFilePath == null");
        }

        final File file = new File(sFilePath);
        if (!file.exists() || !file.isFile()) {
            throw new IllegalArgumentException("ReadFile(): Error, file " + file.getAbsolutePath() + " doesn't exist");
        }

        try {
            return Utils.readFileText(file, sEncoding).toString();
        } catch (final IOException ex) {
            throw Throwables.propagate(ex);
        }
    }

    /**
     * <p>
     * <code>RemoveOnDirectoryChangedListener(string sPath)</code>
     * <p>
     * Devuelve siempre excepcion si se produce algún error.
     *
     * @param args Parametros del metodo (<code>string sPath</code>)
     * @return Devuelve siempre <code>this</code>
     */
    @ScriptAllowed
    public XOneFileManager removeOnDirectoryChangedListener(final Object... args) {
        // Stops and forgets the observer stored under exactly this path string, which must match
        // the text used when it was added. An unknown path does nothing and still returns this.
        Utils.checkArgsPresent("RemoveOnDirectoryChangedListener", args);
        Utils.checkArgCount("RemoveOnDirectoryChangedListener", args, 1);

        final String path = StringUtils.toStringValue(args[0]);

        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("RemoveOnDirectoryChangedListener" + "(): Empty directory path");
        }

        final Map<String, FileEventObserver> mapListeners = mapOnDirectoryChangedListeners;
        final FileEventObserver eventObserver = mapListeners.remove(path);

        if (eventObserver != null) {
            eventObserver.stopWatching();
        }

        return this;
    }

    /**
     * <p>
     * <code>Rename(string sOriginFile, string sDestinationFile)</code>
     * </p>
     * <p>
     * <p>Devuelve siempre:</p>
     * <ul>
     * <li><code>-1</code> si el nombre o ruta del archivo es incorrecto.</li>
     * <li><code>0</code> en la renombracion/cambio archivo correctamente.</li>
     * </ul>
     *
     * @param args Parametros del metodo (<code>string sOriginFile, string sDestinationFile</code>)
     * @return Devuelve siempre <code>0</code> o <code>-1</code>.
     */
    @ScriptAllowed
    public int rename(final Object... args) {
        // Plain File.renameTo after resolving both paths. It gives -1 for an empty path, a missing
        // source or a failed rename, and moving between volumes counts as a failed rename.
        Utils.checkArgsPresent("Rename", args);
        Utils.checkArgCount("Rename", args, 2);

        final String sOriginFile = getFilePath(args[0]);
        final String sDestinationFile = getFilePath(args[1]);

        if (TextUtils.isEmpty(sOriginFile) || TextUtils.isEmpty(sDestinationFile)) {
            return -1;
        }

        final File fileOrigin = new File(sOriginFile);
        final File fileDestination = new File(sDestinationFile);

        if (!fileOrigin.exists()) {
            DebugLog("Rename" + "(): File does not exist");
            return -1;
        }

        return fileOrigin.renameTo(fileDestination) ?
                0 :
                -1;
    }

    /**
     * <p>
     * <code>SaveFile(string sPath, variant Contenido [, variant bAñadir, string sEncoding])</code>
     *
     * @param args Parametros del metodo (<code>string sPathFile, variant Contenido [, variant bAñadir, string sEncoding]</code>)
     * @return Devuelve <code>true</code> si el archivo se escribio correctamente; lanza excepcion si no.
     */
    @ScriptAllowed
    public boolean saveFile(final Object... args) {
        // Writes data to a file, creating missing parent folders. byte[] content is written as it
        // is; anything else is written as its toString() in the given encoding, defaulting to
        // UTF-8. The third argument turns on append and defaults to false. Returns true, or
        // throws.
        Utils.checkArgsPresent("SaveFile", args);
        Utils.checkArgRange("SaveFile", args, 2, 4);

        final String filePath = getFilePath(args[0]);
        final Object contents = JsConversions.toJava(args[1]);
        final boolean append = args.length > 2 ?
                ValueConverter.toBooleanOr(args[2], false) :
                false;
        final String encoding = args.length > 3 ?
                StringUtils.toStringOr(args[3], "UTF-8") :
                "UTF-8";

        if (filePath == null) {
            throw new IllegalArgumentException("SaveFile" + "(): Error, sFilePath == null");
        }

        final File file = new File(filePath);

        final File fileParent = file.getParentFile();
        if (fileParent != null && !fileParent.exists()) {
            if (!fileParent.mkdirs()) {
                throw Throwables.throwIo("SaveFile(): Cannot create parent directory " + fileParent.getAbsolutePath());
            }
        }

        try {
            if (contents instanceof byte[]) {
                Utils.writeBytes(file, append, (byte[]) contents);
            } else {
                Utils.writeTextToFile(file, append, encoding, contents.toString());
            }
            return true;
        } catch (final IOException ex) {
            throw Throwables.propagate(ex);
        }
    }

    /**
     * <p>
     * <code>ToBase64(string sFilePath)</code>
     * <p>
     * Devuelve siempre <code>string</code>.
     *
     * @param args Parametros del metodo (<code>string sFilePath</code>)
     * @return Devuelve <code>string</code> con el contenido del archivo en base64; lanza excepcion si no se puede leer.
     */
    @ScriptAllowed
    public String toBase64(final Object... args) {
        // Reads the whole file into one array sized from its length and returns it as Base64
        // without line breaks (NO_WRAP). After the read, one more read must reach end of file; if
        // the file grew beyond the array, an IOException is thrown. A missing file fails when the
        // stream is opened. The file must be smaller than Integer.MAX_VALUE bytes for the int cast
        // to hold its length.
        Utils.checkArgsPresent("ToBase64", args);
        Utils.checkArgCount("ToBase64", args, 1);

        final String sFilePath = getFilePath(args[0]);

        if (sFilePath == null) {
            throw new IllegalArgumentException("ToBase64" + "(): Error, sFilePath == null");
        }

        final File file = new File(sFilePath);

        final byte[] bytes = new byte[(int) file.length()];

        FileInputStream fileInputStream = null;
        //convert file into array of bytes
        try {
            fileInputStream = new FileInputStream(file);
            fileInputStream.read(bytes, 0, bytes.length);
            int nResult = fileInputStream.read();
            if (nResult != -1) {
                throw Throwables.throwIo("ToBase64" + "(): nResult == " + nResult);
            }

            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (IOException ex) {
            throw Throwables.propagate(ex);
        } finally {
            Utils.closeQuietly(fileInputStream);
        }
    }

    /**
     * <p>
     * <code>ToFile(string sBase64, string sFilePath)</code>
     *
     * @param args Parametros del metodo (<code>string sBase64, string sFilePath</code>). <strong>Obligatorio</strong>.<br />
     * @return Devuelve <code>0</code>; lanza excepcion si hay error.
     */
    @ScriptAllowed
    public int toFile(final Object... args) {
        // Decodes Base64 text into a file, replacing any existing file and creating missing parent
        // folders. Flag 0 is Base64.DEFAULT, and malformed input throws IllegalArgumentException
        // from the decoder before any file is touched. Returns 0, or throws.
        Utils.checkArgsPresent("ToFile", args);
        Utils.checkArgCount("ToFile", args, 2);

        final String base64 = StringUtils.toStringValue(args[0]);
        final String sDestinationPath = getFilePath(args[1]);

        if (TextUtils.isEmpty(base64)) {
            throw new IllegalArgumentException("ToFile" + "(): Error, empty base64 string argument");
        }

        if (sDestinationPath == null) {
            throw new IllegalArgumentException("ToFile" + "(): Error, sDestinationPath == null");
        }

        FileOutputStream fos;

        byte[] binary = Base64.decode(base64, 0);
        final File file = new File(sDestinationPath);

        // The old file is deleted before the parent-folder check, so if the write fails afterwards
        // the previous content is already gone.
        if (file.exists() && !file.delete()) {
            throw Throwables.throwIo("ToFile" + "(): Error, cannot delete previous file " + file.getAbsolutePath());
        }

        final File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw Throwables.throwIo("ToFile" + "(): Cannot create parent folder " + dir.getAbsolutePath());
        }

        fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(binary, 0, binary.length);
        } catch (IOException ex) {
            throw Throwables.propagate(ex);
        } finally {
            Utils.closeQuietly(fos);
        }

        return 0;
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "XOneFileManager script runtime object";
    }

    /**
     * <p>
     * <code>Unzip(string sFileName [, string sDestination])</code>
     * </p>
     * <p>
     * Devuelve siempre <code>0</code> o <code>-1</code>.
     *
     * @param args Parametros del metodo (<code>string sFileName</code>). <strong>Obligatorio (path a la ruta a descomprimir)</strong>.<br />
     * @return Devuelve siempre el valor entero <code>0</code> o <code>-1</code>.
     */
    @ScriptAllowed
    public int unzip(final Object... args) {
        // Extracts a zip archive into the resolved second argument when one is given, and
        // otherwise wherever Utils.unzipFile puts it. An empty source path throws
        // NullPointerException. A missing source or a directory returns -1, as does an IOException
        // during extraction.
        Utils.checkArgsPresent("Unzip", args);
        Utils.checkArgRange("Unzip", args, 1, 2);

        final String sFileName = getFilePath(args[0]);

        if (TextUtils.isEmpty(sFileName)) {
            throw new NullPointerException("Unzip" + "(): Empty source path");
        }

        File fileSource;
        File fileDestination = null;

        if (args.length > 1) {
            final String strTempPath = getFilePath(args[1]);
            fileDestination = new File(strTempPath);
        }

        fileSource = new File(sFileName);

        if (!fileSource.exists() || !fileSource.isFile()) {
            return -1;
        }

        try {
            if (fileDestination != null) {
                Utils.unzipToDirectory(fileSource, fileDestination);
            } else {
                Utils.unzipFile(fileSource);
            }
        } catch (final IOException ex) {
            ex.printStackTrace();
            return -1;
        }

        return 0;
    }

    /**
     * <p>
     * <code>UploadFile(string sWebURL, string sSourceFile [, string sWebParameters, int nVersion])</code> o
     * <code>UploadFile({url, file, ...})</code>
     *
     * @param args Parametros del metodo. <strong>Obligatorio</strong>.<br />
     *             <strong>sWebURL</strong> = URL para la subida de archivos.<br />
     *             <strong>sSourceFile</strong> = path al archivo a subir.<br />
     *             <strong>sWebParameters</strong> = parametros que debe reconocer la web y tratar, deben indicarse en el formato [param1:Valor1], si deseamos mas de una [param1:Valor1:param2:Valor2:...:paramN:ValorN].
     * @return La respuesta del servidor, o un objeto de seguimiento si se indican callbacks.
     */
    @ScriptAllowed
    public Object uploadFile(final Object... args) {
        // Validar parametros
        Utils.checkArgsPresent("UploadFile", args);
        // The first argument picks the form: an options object goes to the JavaScript variant, and
        // anything else to the positional one, which needs two to four arguments.
        Utils.checkArgRange("UploadFile", args, 1, 4);

        final Object first = args[0];

        if (first instanceof NativeObject) {
            return doUploadFileInternalJavascript("UploadFile", (NativeObject) first);
        } else {
            return doUploadFileInternalVbscript("UploadFile", args);
        }
    }

    /**
     * <p>
     * <code>Zip(string sPathName [, string sZipName])</code>
     *
     * @param args Parametros del metodo (<code>string sPathName [, string sZipName]</code>)
     * @return Devuelve siempre:
     * <ul>
     * <li>0: Si el archivo zip se realizo correctamente.</li>
     * <li>-1: Si el archivo zip no se realizo correctamente (error).</li>
     * </ul>
     */
    @ScriptAllowed
    public int zip(final Object... args) {
        // Zips one file or directory. Without a second argument the archive name is the resolved
        // source path plus ".zip", so a folder logs becomes logs.zip and a file a.txt becomes
        // a.txt.zip beside it. A single file goes through zipFilesSimple, with any exception
        // turned into -1. A directory returns Utils.zipDirectory's result unchanged.
        Utils.checkArgsPresent("Zip", args);
        Utils.checkArgRange("Zip", args, 1, 2);

        final String sFileName = getFilePath(args[0]);

        if (TextUtils.isEmpty(sFileName)) {
            return -1;
        }

        final File fileToZip = new File(sFileName);

        final File fileZip;
        if (args.length > 1) {
            // Nombre ZIP especificado
            fileZip = new File(getFilePath(args[1]));
        } else {
            // Nombre ZIP auto-asignado
            final String strZipName = sFileName + ".zip";

            fileZip = new File(strZipName);
        }

        // Empaquetar archivo/directorio
        if (!fileToZip.exists()) {
            return -1;
        } else if (fileToZip.isFile()) {
            try {
                final List<File> arrFiles = new ArrayList<>();
                arrFiles.add(fileToZip);
                Utils.zipFilesSimple(fileZip, arrFiles);
            } catch (final Exception ex) {
                ex.printStackTrace();
                return -1;
            }

            return 0;
        } else if (fileToZip.isDirectory()) {
            return Utils.zipDirectory(fileToZip, fileZip);
        }

        return -1;
    }

    /**
     * <p>
     * <code>ZipAll(string sZipName, string sFile, ...)</code>
     * <p>
     * <p>Devuelve siempre:</p>
     * <ul>
     * <li><code>0</code> si la compresion fue correcta.</li>
     * <li><code>-1</code> si la compresion fue incorrecta.</li>
     * </ul>
     *
     * @param args Parametros del metodo (<code>string sZipName, string sFile, ...</code>)
     * @return Devuelve siempre <code>0</code> si la compresion fue correcta o <code>-1</code> si la compresion fue incorrecta.
     */
    @ScriptAllowed
    public int zipAll(final Object... args) {
        // Zips many files into one archive. The first argument is the target, and every later
        // argument is a path or a JavaScript array of paths. All sources are resolved and checked
        // before zipping starts, so one bad path returns -1 without writing the archive. Any other
        // exception also returns -1.
        Utils.checkArgsPresent("ZipAll", args);
        Utils.checkArgRange("ZipAll", args, 1, -1);

        final String zipName = getFilePath(args[0]);

        // The empty-target check sits inside the try, so it becomes -1 rather than an exception
        // reaching the script.
        try {
            if (TextUtils.isEmpty(zipName)) {
                throw new IllegalArgumentException("ZipAll" + "(): Empty target zip file");
            }

            final File zipFile = new File(zipName);
            final List<File> sourceFiles = new ArrayList<>();

            for (int i = 1; i < args.length; ++i) {
                final Object argFile = args[i];

                if (argFile instanceof NativeArray) {
                    // Each JavaScript array is converted to String[] first, so arrays of paths and
                    // single path arguments can be mixed in one call.
                    final String[] arrPaths = (String[]) JsConversions.toArrayOf((NativeArray) argFile, String[].class);
                    for (String sPath : arrPaths) {
                        addFileForZip(sourceFiles, sPath);
                    }
                } else {
                    final String sPath = StringUtils.toStringOr(argFile, null);
                    addFileForZip(sourceFiles, sPath);
                }
            }

            // Comprimir
            Utils.zipFilesSimple(zipFile, sourceFiles);

        } catch (final Exception ex) {
            ex.printStackTrace();
            return -1;
        }

        return 0;
    }

    /**
     * Resolves a script path using the app's version name and language. Most callers check the
     * result for null or empty before making a File from it.
     */
    private String getFilePath(final String path) {
        final AppContext appContext = getApp();
        return Utils.getPathFromAllDirectoriesSafe(appContext.getVersionName(), appContext.getLanguage(), path);
    }

    /**
     * Depth-first walk that appends regular files only; directories that cannot be listed are
     * skipped without error.
     */
    private static void listFilesRecursive(@NonNull final List<File> files, @NonNull final File baseDirectory) {
        final File[] files2 = baseDirectory.listFiles();

        if (files2 == null) {
            return;
        }

        for (File file : files2) {
            if (file.isDirectory()) {
                listFilesRecursive(files, file);
            } else if (file.isFile()) {
                files.add(file);
            }
        }
    }

    /**
     * Recursive delete: children first, then the path itself. It stops at the first entry that
     * cannot be deleted and returns false, leaving the rest in place. A plain file is deleted
     * directly. null gives false, and a missing path gives false because File.delete fails.
     */
    private static boolean deleteDirectory(final File dir) {
        if (dir == null) {
            return false;
        }
        if (dir.exists() && dir.isDirectory()) {
            final String[] children = dir.list();
            if (children != null) {
                for (String child : children) {
                    final File directory = new File(dir, child);
                    if (!deleteDirectory(directory)) {
                        return false;
                    }
                }
            }
        }
        return dir.delete();
    }
}
