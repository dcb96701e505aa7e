/*
 * Gathers static helpers the framework calls directly: device identification, screen and network
 * classification, file, stream, zip and checksum work, app folder path resolution, date, time and
 * size parsing, script argument checks, service starts, shortcuts, notifications and toasts. Most
 * methods stand alone on a Context, but some share static state: the cached application context
 * and reflected getter behind getContext and the path resolvers, the replicator class resolved
 * once by reflection, and the build type and store flavor set through setters. The device id
 * methods form one fallback chain that runs from a stored override to telephony, Wi-Fi and Android
 * ID values. Checked exceptions are mostly rethrown unchecked, while the close and delete helpers
 * print or log failures and carry on.
 */
package com.pelvera.android.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.core.content.FileProvider;

import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.client.identity.MAMPolicyManager;
import com.microsoft.intune.mam.policy.MAMUserInfo;
import com.pelvera.android.framework.xoneApp;

import app.error.AppLog;
import app.error.DeviceOwnerUtils;
import app.error.ImageUtils;
import app.error.FileUtils;
import app.error.Reflect;
import app.error.ResIdsGroupA;
import app.error.ResIdsGroupC;
import app.error.ResIdsGroupD;
import app.error.Speed;
import app.error.Throwables;
import app.permissions.PermissionsManager;
import app.task3.TaskExecutors;
import app.util.BundleUtils;
import app.util.IniFile;
import app.util.IntentUtils;
import app.util.JsonUtils;
import app.util.StringUtils;
import app.util.ValueConverter;

import config.ConfigException;
import config.ConfigMissingException;
import download.ProgressListener;
import http.HttpClient;
import http.HttpMethod;
import http.HttpRequest;
import androidx.core.app.NotificationCompat;
import progress.IProgress;
import androidx.core.content.res.ResourcesCompat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({
        "MismatchedQueryAndUpdateOfCollection",
        "MismatchedQueryAndUpdateOfStringBuilder",
        "FieldCanBeLocal",
        "UnusedDeclaration",
        "ConstantConditions"
})
public final class Utils
{
    // Holds the same class name as MOBBSIGN_VIEW_CLASS but is not final, so it can be reassigned
    // at run time.
    public static String mobbSignFactoryClass = "com.pelvera.mobbsign.XOneMobbSignViewFactory";
    // Null until setStoreFlavor runs. getStoreFlavor turns null into an empty string, and
    // isDebugBuild, isDebuggable and isPlayStoreDeveloper compare it with the developer flavor
    // name.
    public static String storeFlavor;
    // Null until setBuildType runs. getBuildType then returns an empty string, so isDebugBuild
    // sees a non-debug build.
    public static String buildType;
    // Filled by getContext on its first reflective lookup; later lookups reuse it instead of
    // touching the application class again.
    public static Class xoneAppClass;
    // The reflected static getContext method of the application class. getContext caches it so the
    // lookup by name happens once, and invokes it only while appContext is still null.
    public static Method contextGetter;
    // Cached application context that getContext returns directly. It is assigned from the
    // reflected getter's result, so a null result leaves the cache empty and the next call invokes
    // the getter again.
    public static Context appContext;
    // Resolved lazily by startReplicator and stopReplicator. While the class cannot be found it
    // stays null, so every call repeats the lookup and returns false.
    public static Class replicatorServiceClass;
    // Plain holder behind getRootDirectory and setRootDirectory; null until set.
    public static File rootDirectory;
    // Placeholder prefixes for app-relative paths. resolveFilePath recognises the two hash tokens
    // in upper or lower case, depending on its lowerCase flag.
    public static final String[] pathPrefixes = {"##FILESPATH##", "./icons", "##APP##", "./fonts"};
    // Indexed by a 4-bit nibble from 0 to 15, so each byte maps to two upper-case characters, as
    // in bytesToHex and formatByteHex.
    public static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    // Returns an empty string, never null, when the Wi-Fi service is missing, the state permission
    // is not granted, there is no connection info, or the address is empty. getDeviceId and
    // getDeviceIds use it as a fallback on releases before M.
    public static String getWifiMacAddress(final Context ctx)
    {
        WifiManager wifiMan = (WifiManager) Utils.getSystemServiceOf(ctx, Context.WIFI_SERVICE);
        if (wifiMan == null) return "";

        // Checked before getConnectionInfo, so a missing permission yields an empty string instead
        // of a SecurityException.
        if (!PermissionsManager.isSingleGranted(ctx, "android.permission.ACCESS_WIFI_STATE"))
            return "";

        WifiInfo wlanInfo = wifiMan.getConnectionInfo();
        if (wlanInfo == null) return "";

        final String sMac = wlanInfo.getMacAddress();
        if (TextUtils.isEmpty(sMac))
            return "";
        else
            return sMac;
    }

    // For normal-size layouts the answer comes from the physical diagonal rather than the size
    // bucket; other layouts fall back to the small-size bit.
    public static boolean isSmallScreen(Context context)
    {
        int screenLayout = context.getResources().getConfiguration().screenLayout;

        // This is a bit test rather than a masked comparison, so any screenLayout value that
        // shares the normal-size bit enters this branch.
        if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_NORMAL) > 0)
        {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            // Physical inches per axis are pixels divided by the reported dots per inch. For
            // example, 720 px at 320 dpi is 2.25 in and 1280 px at 320 dpi is 4.0 in, a diagonal
            // of about 4.59 in, so the device is not small.
            float fWidthInch = metrics.widthPixels / metrics.xdpi;
            float fHeightInch = metrics.heightPixels / metrics.ydpi;

            // The cut-off is a diagonal under 3.4 inches.
            return Math.sqrt(Math.pow(fWidthInch, 2) + Math.pow(fHeightInch, 2)) < 3.4;
        }

        return (screenLayout & Configuration.SCREENLAYOUT_SIZE_SMALL) > 0;
    }

    // Masks out the size bits and accepts any bucket above normal, which covers large and
    // extra-large layouts.
    public static boolean isLargeScreen(Context context)
    {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    // Requires at least a normal size bucket, then applies pixel thresholds that swap with
    // orientation. In portrait, width must exceed 700 and height 1200; otherwise width must exceed
    // 1200 and height 700. So 800×1280 in portrait and 1280×800 in landscape both count as
    // tablets, while 720×1280 in portrait does not.
    public static boolean isTabletLayout(Context context)
    {
        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_NORMAL)
        {
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                return metrics.widthPixels > 700 && metrics.heightPixels > 1200;
            }

            if (metrics.widthPixels > 1200 && metrics.heightPixels > 700)
            {
                return true;
            }
        }

        return false;
    }

    // Reads the watch system feature through the application context's package manager.
    public static boolean isWatch(final Context ctx)
    {
        return ctx.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
    }

    // Captures the view through its drawing cache, scales the bitmap to the requested size when
    // needed, and writes it to sPath. A missing output location surfaces as an unchecked
    // FileNotFoundException through sneakyThrow.
    public static void saveViewAsImage(final View view,
                                       final Bitmap.CompressFormat format,
                                       final int nWidth,
                                       final int nHeight,
                                       final String sPath)
    {
        try
        {
            // The cache must be enabled before getDrawingCache is called. When that call returns
            // null, nothing is written and the cache stays enabled.
            view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            view.setDrawingCacheEnabled(true);

            Bitmap bitmap = view.getDrawingCache();
            if (bitmap != null)
            {
                // Scaling is skipped when the cache already has the target size. Otherwise the
                // cache bitmap is recycled once the scaled copy exists, and bitmap then points at
                // the copy.
                if ((bitmap.getWidth() != nWidth) || (bitmap.getHeight() != nHeight))
                {
                    Bitmap temp = Bitmap.createScaledBitmap(bitmap, nWidth, nHeight, false);

                    if (!bitmap.isRecycled())
                        bitmap.recycle();

                    bitmap = temp;
                }

                final File file = new File(sPath);

                FileOutputStream streamOut = new FileOutputStream(file);

                try {
                    // A quality of 100 means best quality for JPEG and is ignored by lossless
                    // formats such as PNG.
                    bitmap.compress(format, 100, streamOut);
                }
                finally {
                    closeQuietly(streamOut);
                }

                // The cache is disabled only after a successful write; whichever bitmap was
                // written is then recycled.
                view.setDrawingCacheEnabled(false);

                if (!bitmap.isRecycled())
                    bitmap.recycle();
            }
        }
        catch (FileNotFoundException e)
        {
            throw sneakyThrow(e);
        }
    }

    // Reads the SIM serial through the application context; a missing permission surfaces as
    // SecurityException and becomes an empty string.
    public static String getSimSerial(Context context)
    {
        TelephonyManager tm = (TelephonyManager) Utils.getSystemServiceOf(context.getApplicationContext(), Context.TELEPHONY_SERVICE);

        try
        {
            //noinspection MissingPermission
            return tm.getSimSerialNumber();
        }
        catch (SecurityException ex)
        {
            return "";
        }
    }

    /**
     * Uploads the exception and the logcat output once, the marker file dpc_bug.txt prevents further reports.
     */
    public static void reportBugLogs(final Context context,
                                     final Exception throwable)
    {
        // The marker lives in the private files directory and is created only after a 200
        // response, so a failed upload is retried on the next call.
        final File reportedFile = new File(context.getFilesDir(), "dpc_bug.txt");
        if (reportedFile.exists()) return;

        // Everything runs on a new background thread, so the caller never waits for logcat,
        // zipping or the network; failures are only printed.
        new Thread(() -> {
            final String twoHyphens = "--";
            final String boundary = "*****";
            final String lineEnd = "\r\n";

            final int maxBufferSize = 128 * 1024;

            DataOutputStream outputStream = null;
            HttpURLConnection conn = null;
            FileInputStream fileInputStream = null;
            InputStream bis = null;
            File logsDir = null;
            try
            {
                // A random 10-letter folder under tempLogs keeps concurrent reports apart. The
                // finally block deletes it whether or not the upload worked.
                final String randomName = Utils.randomLetters(10);
                logsDir = new File(context.getFilesDir(), "tempLogs/" + randomName);

                if (!logsDir.exists() && !logsDir.mkdirs())
                {
                    throw new IOException(
                            "Cannot create temporary directory" + logsDir.getAbsolutePath());
                }

                URL url = new URL("https://logs.example/logrec/reclog.aspx");
                File logs = new File(logsDir, "log.txt");
                // The archive name carries the device identifier and the current time in
                // milliseconds, which gives each upload a distinct name.
                File zipFile = new File(logsDir,
                        "framework_" + Utils.getDeviceIdentifier(context) + "_" +
                                System.currentTimeMillis() + "_NODPCBUG.zip");

                String sMessage = Utils.describeException(throwable);
                String sStackTrace = Utils.stackTraceText(throwable);

                // Concatenate message and stack trace...
                StringBuilder sbTemp = new StringBuilder();
                sbTemp.append("----------- EXCEPTION MESSAGE -----------").append("\r\n");
                sbTemp.append(TextUtils.isEmpty(sMessage) ? "[empty exception message]" : sMessage)
                        .append("\r\n").append("\r\n");
                sbTemp.append("----------- FULL STACK TRACE -----------").append("\r\n");
                sbTemp.append(TextUtils.isEmpty(sStackTrace) ? "[empty stack trace]" : sStackTrace)
                        .append("\r\n").append("\r\n");

                // With -d, logcat dumps the current buffer and exits, so reading its output
                // reaches end of stream instead of following the log.
                String[] cmd = {"logcat", "-d", "-v", "time"};
                InputStream logcatOutputStream = Runtime.getRuntime().exec(cmd).getInputStream();
                try
                {
                    byte[] buffer = new byte[64 * 1024];

                    int count;

                    while ((count = logcatOutputStream.read(buffer)) != -1)
                    {
                        // Only the bytes read in this round are copied and converted, so a partial
                        // final buffer adds no stale bytes.
                        sbTemp.append(StringUtils.fromBytes(copyOfRange(buffer, 0, count)));
                    }
                }
                finally
                {
                    closeQuietly(logcatOutputStream);
                }

                // The text file holds the exception header, the stack trace and the logcat dump,
                // in that order.
                String sContent = sbTemp.toString();
                Writer writer = new FileWriter(logs);

                try {
                    writer.write(sContent);
                    writer.flush();
                }
                finally {
                    closeQuietly(writer);
                }

                List<File> filesToZip = new ArrayList<>();

                if (logs.exists()) {
                    filesToZip.add(logs);
                }

                // The list is empty only if log.txt was not created. In that case zipFilesSimple
                // throws and the catch below ends the report.
                zipFilesSimple(zipFile, filesToZip);

                // Builds a multipart/form-data POST by hand: one part named uploadedfile whose
                // body is the zip, framed by the boundary string and CRLF line ends.
                conn = (HttpURLConnection) url.openConnection();

                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");

                conn.setRequestProperty("Accept-Encoding", "");

                conn.setRequestProperty("Content-Type",
                        "multipart/form-data;boundary=" + boundary);

                conn.setConnectTimeout(60000);

                // 1 minute read timeout
                conn.setReadTimeout(60000);

                outputStream = new DataOutputStream(conn.getOutputStream());

                // The opening of the part is the boundary line, a Content-Disposition line with
                // the zip name, then an empty line before the raw bytes. The closing delimiter
                // below adds two trailing hyphens to the boundary.
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                outputStream.writeBytes(
                        "Content-Disposition: form-data; name=\"uploadedfile\";filename=\"/" +
                                zipFile.getName() + "\"" + lineEnd);

                outputStream.writeBytes(lineEnd);

                fileInputStream = new FileInputStream(zipFile);

                bis = new BufferedInputStream(fileInputStream);

                // Copies the zip in 128 KB chunks; a read of zero or less ends the loop.
                while (true)
                {
                    byte[] buffer = new byte[maxBufferSize];

                    int lBytesRead = bis.read(buffer);

                    if (lBytesRead <= 0)
                        break;

                    outputStream.write(buffer, 0, lBytesRead);
                }

                Thread.sleep(100);

                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                outputStream.flush();

                // Asking for the response code completes the request; the response message is read
                // and discarded.
                int serverResponseCode = conn.getResponseCode();
                conn.getResponseMessage();

                // Only a 200 response reads the body, logs it when it is not empty and writes the
                // marker file. Any other code leaves no marker.
                if (serverResponseCode == 200)
                {
                    InputStream responseInputStream = conn.getInputStream();

                    try
                    {
                        ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];

                        while (true)
                        {
                            int read = responseInputStream.read(buffer);
                            if (-1 == read) break;

                            bos2.write(buffer, 0, read);
                        }

                        String result = bos2.toString("UTF-8");

                        if (!TextUtils.isEmpty(result))
                            Utils.logLine("XOneAndroidFramework", "Response: " + result);
                    }
                    finally
                    {
                        closeQuietly(responseInputStream);
                    }

                    reportedFile.createNewFile();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            finally {
                // Cleanup runs on every path: the streams are closed in one call, the connection
                // is dropped, and the temporary folder is removed with its log and zip.
                closeAll(outputStream, bis, fileInputStream);
                disconnectQuietly(conn);
                deleteFolderQuiet(logsDir);
            }
        }).start();
    }

    // Tolerates null and already-recycled bitmaps, so it can be called more than once on the same
    // bitmap. Any failure is printed instead of thrown.
    public static void recycleBitmap(Bitmap bitmap)
    {
        try
        {
            if (bitmap == null || bitmap.isRecycled())
                return;

            bitmap.recycle();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // A null array and null entries are skipped; each remaining bitmap goes through recycleBitmap.
    public static void recycleBitmaps(Bitmap... bitmaps)
    {
        if (bitmaps == null)
            return;

        for (Bitmap bitmap : bitmaps)
        {
            if (bitmap == null) continue;
            recycleBitmap(bitmap);
        }
    }

    // Null-tolerant release of a styled attribute array.
    public static void recycleTypedArray(TypedArray array)
    {
        if (array == null) return;
        array.recycle();
    }

    // Null-tolerant. Failures while closing are printed and never thrown, so it can sit in finally
    // blocks without masking an earlier exception.
    public static void closeQuietly(Closeable closeable)
    {
        if (closeable == null)
            return;

        try
        {
            closeable.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // Closes in argument order, so callers list the outermost wrapper first, as in closeAll(zos,
    // fos); the wrapper then flushes into the stream beneath before that stream closes. A failure
    // on one item is printed and the loop moves on.
    public static void closeAll(Closeable... closeables)
    {
        if (closeables == null || closeables.length == 0)
            return;

        for (int i = 0; i < closeables.length; i++)
        {
            try
            {
                Closeable closeable = closeables[i];
                if (closeable == null)
                    continue;

                closeable.close();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            // Clears each slot after closing. For a varargs call this only touches the array built
            // for the call, but an array passed in directly is emptied.
            closeables[i] = null;
        }
    }

    // Null-tolerant close of an asset descriptor; errors are printed.
    public static void closeAssetFile(AssetFileDescriptor afd)
    {
        if (afd == null)
            return;

        try
        {
            afd.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // Null-tolerant archive close; errors are printed.
    public static void closeZipFile(ZipFile zipFile)
    {
        if (zipFile == null)
            return;

        try
        {
            zipFile.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // Ends only the current entry so that a later putNextEntry can start; the stream itself stays
    // open. zipFilesWithEntries calls it before closing the stream.
    public static void closeZipEntry(ZipOutputStream zipOutputStream)
    {
        if (zipOutputStream == null)
            return;

        try
        {
            zipOutputStream.closeEntry();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // Skips sockets that are null or already closed; errors are printed.
    public static void closeSocket(Socket socket)
    {
        try
        {
            if (socket != null && !socket.isClosed())
            {
                socket.close();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static void closeServerSocket(ServerSocket socket)
    {
        if (socket == null)
            return;

        try
        {
            socket.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // Null-tolerant cursor close used in the finally blocks of the provider queries below.
    public static void closeCursor(Cursor cursor)
    {
        if (cursor == null)
            return;

        try
        {
            cursor.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static void closeScanner(Scanner scanner)
    {
        if (scanner == null)
            return;

        try
        {
            scanner.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // Takes any Closeable, so databases and other handles get the same null check and printed
    // failure.
    public static void closeDatabase(Closeable db)
    {
        if (db == null)
            return;

        try
        {
            db.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // Dismisses only a dialog that is showing. Exceptions, for example from a window that is
    // already gone, are printed.
    public static void dismissDialog(Dialog dialog)
    {
        try
        {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // Matches the DialogInterface.OnClickListener shape so it can be passed as a method reference;
    // the button index is ignored.
    public static void dismissDialogListener(DialogInterface dialog,
                                             @SuppressWarnings("UnusedParameters") int nWhichButton)
    {
        if (dialog == null)
            return;

        dialog.dismiss();
    }

    // Dismisses the dialog first, then finishes the activity only if the weak reference still
    // holds it and it is not destroyed. The weak reference lets a dialog callback outlive the
    // activity without keeping it in memory. refActivity itself must not be null.
    public static void finishActivityOnDismiss(final WeakReference<Activity> refActivity,
                                               final DialogInterface dialog,
                                               final int which)
    {
        if (dialog != null)
        {
            dialog.dismiss();
        }

        Activity activity = refActivity.get();

        if (activity == null || activity.isDestroyed())
            return;

        activity.finish();
    }

    // Null-tolerant disconnect; errors are printed.
    public static void disconnectQuietly(HttpURLConnection connection)
    {
        if (connection == null)
            return;

        try
        {
            connection.disconnect();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // Null-tolerant process kill; errors are printed.
    public static void destroyProcess(Process process)
    {
        if (process == null)
            return;

        try
        {
            process.destroy();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // Returns null on any failure; loadIconBitmap then tries getDefaultAppIcon.
    public static Drawable getAppIcon(final Context context)
    {
        try
        {
            return context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    // The platform's default launcher icon, used as the last icon fallback; null on failure.
    public static Drawable getDefaultAppIcon(final Context context)
    {
        try
        {
            return context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    public static String getAppDataDir(final Context ctx)
    {
        return ctx.getApplicationInfo().dataDir;
    }

    // Maps the ComponentCallbacks2 trim levels to short names for logs; any other value gives
    // unknown.
    public static String trimLevelName(int level)
    {
        switch (level)
        {
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                return "complete";
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                return "moderate";
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                return "background";
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                return "ui_hidden";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                return "running_critical";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                return "running_low";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                return "running_moderate";
            default:
                return "unknown";
        }
    }

    // Tries sources in order and returns the first non-empty value: the id stored in preferences,
    // the provider described by the JSON config resource, the device-owner data provider, IMEI or
    // MEID, the older telephony id, the Wi-Fi address before M, and finally getDeviceIdentifier.
    // getProviderDeviceId may throw ConfigException, and readPrimaryDeviceId throws
    // ConfigMissingException when the device-owner provider does not answer.
    public static String getDeviceId(final Context context)
    {
        Context appContext = context.getApplicationContext();

        String storedId = getStoredDeviceId(appContext);
        if (!TextUtils.isEmpty(storedId)) return storedId;

        String deviceId = getProviderDeviceId(appContext);
        if (!TextUtils.isEmpty(deviceId)) return deviceId;

        // Once the device-owner app answers, its id is saved with saveDeviceIdOverride, so later
        // calls stop at getStoredDeviceId.
        if (DeviceOwnerUtils.isDpcAvailable(appContext))
        {
            deviceId = readPrimaryDeviceId(appContext);

            if (!TextUtils.isEmpty(deviceId))
            {
                saveDeviceIdOverride(appContext, deviceId);
                return deviceId;
            }
        }

        final TelephonyManager telephonyManager = Utils.getTelephonyManager(appContext);

        // A SecurityException from the telephony getters leaves deviceId at its earlier empty
        // value, and the fallbacks below take over.
        try
        {
            // getImei and getMeid exist from O. The MEID is asked for only when no IMEI comes
            // back, and older releases use getDeviceId.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                deviceId = telephonyManager.getImei();

                if (TextUtils.isEmpty(deviceId))
                {
                    deviceId = telephonyManager.getMeid();
                }
            }
            else
            {
                deviceId = telephonyManager.getDeviceId();
            }
        }
        catch (SecurityException ignored)
        {

        }

        // Before M, an empty telephony id or the zero-filled placeholder id falls back to the
        // Wi-Fi address.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M &&
                (TextUtils.isEmpty(deviceId) || TextUtils.equals(deviceId, "000000000000000")))
        {
            deviceId = getWifiMacAddress(appContext);
        }

        // The last source, getDeviceIdentifier, returns the provider id or the Android ID.
        if (TextUtils.isEmpty(deviceId) || TextUtils.equals(deviceId, "000000000000000"))
            deviceId = getDeviceIdentifier(appContext);

        if (!TextUtils.isEmpty(deviceId))
            return deviceId;

        // This point is reached only with an empty id, so the first half of the test never holds.
        // The debuggable flag alone then decides between an empty string and the fixed id below.
        if ((!TextUtils.isEmpty(deviceId) && !TextUtils.equals(deviceId, "000000000000000")) ||
                (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)
        {
            return "";
        }

        // Fixed identifier for debuggable builds without any device id
        return "1234567890";
    }

    // Replaces ':', '/' and '\' with '_' so the id fits in one file name segment; for example,
    // aa:bb:cc becomes aa_bb_cc.
    public static String getSafeDeviceId(final Context context)
    {
        return getDeviceId(context).replace(":", "_").replace("/", "_").replace("\\", "_");
    }

    // Reads the cached provider id that saveOverridenIdFile writes; a missing file or any read
    // error gives an empty string.
    public static String readStoredDeviceIdFile(final Context context)
    {
        try
        {
            File f = Utils.getAppSchemeIdFile(context);
            if (!f.exists()) return "";

            byte[] storedDeviceId = Utils.readFileBytes(f);
            // Decoded as UTF-8, the same charset saveOverridenIdFile writes with.
            return new String(storedDeviceId, "UTF-8");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }

    // Deletes the old file, then writes the id fresh in UTF-8. If the delete fails, the error is
    // printed, the write is skipped and the old value stays.
    public static void saveOverridenIdFile(Context context, String deviceId)
    {
        try
        {
            File f = Utils.getAppSchemeIdFile(context);
            deleteFileIfExists(f);
            writeTextToFile(f, false, "UTF-8", deviceId);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // Collects every known id in insertion order. A stored or provider id alone ends the search;
    // otherwise the Android ID comes first, then device-owner ids, per-slot telephony ids, the
    // Wi-Fi address before M and the MEID from O. The LinkedHashSet drops duplicates, and empty
    // and null entries are removed at the end.
    public static Set<String> getDeviceIds(final Context context)
    {
        Context appContext = context.getApplicationContext();
        TelephonyManager telephonyManager = Utils.getTelephonyManager(appContext);
        final Set<String> deviceIds = new LinkedHashSet<>();

        String deviceId = getStoredDeviceId(appContext);
        if (!TextUtils.isEmpty(deviceId))
        {
            deviceIds.add(deviceId);
            return deviceIds;
        }

        deviceId = getProviderDeviceId(appContext);
        if (!TextUtils.isEmpty(deviceId))
        {
            deviceIds.add(deviceId);
            return deviceIds;
        }

        deviceIds.add(getDeviceIdentifier(appContext));

        // readDeviceIdsFromProvider throws ConfigMissingException when the provider gives no ids,
        // and that exception is not caught here.
        if (DeviceOwnerUtils.isDpcAvailable(appContext)) {
            Set<String> ids = readDeviceIdsFromProvider(appContext);
            if (!ids.isEmpty()) {
                deviceIds.addAll(ids);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // One id per SIM slot. A SecurityException stops the loop but keeps the ids already
            // added.
            final int phoneCount = telephonyManager.getPhoneCount();

            if (phoneCount > 0)
            {
                try
                {
                    for (int i = 0; i < phoneCount; i++)
                    {
                        deviceIds.add(telephonyManager.getDeviceId(i));
                    }
                }
                catch (SecurityException ignored)
                {

                }
            }
            else
            {
                try {
                    deviceIds.add(telephonyManager.getDeviceId());
                }
                catch (SecurityException ignored)
                {

                }
            }
        }
        else
        {
            deviceIds.add(telephonyManager.getDeviceId());
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            final String sMac = Utils.getWifiMacAddress(appContext);
            if (!TextUtils.equals(sMac, "02:00:00:00:00:00"))
                deviceIds.add(sMac);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            try {
                deviceIds.add(telephonyManager.getMeid());
            }
            catch (SecurityException ignored)
            {

            }
        }

        // Telephony getters can return null or empty strings; removing both leaves only usable
        // ids.
        deviceIds.remove("");
        deviceIds.remove(null);

        return deviceIds;
    }

    // Returns the configured provider id when there is one, otherwise the Settings.Secure Android
    // ID. ConfigException from getProviderDeviceId passes through.
    public static String getDeviceIdentifier(final Context ctx)
    {
        String providerId = getProviderDeviceId(ctx);
        if (!TextUtils.isEmpty(providerId))
            return providerId;

        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static byte[] readFileBytes(final File file) throws IOException
    {
        return readFileBytesOptional(file, false);
    }

    // Reads the whole file: from O through Files.readAllBytes, earlier with one read into a buffer
    // sized from file.length(). With removeNullBytes, leading and trailing zero bytes are cut off.
    public static byte[] readFileBytesOptional(final File file, boolean removeNullBytes) throws IOException
    {
        byte[] bytes;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            bytes = Files.readAllBytes(file.toPath());
        }
        else
        {
            // file.length() is cast to int, which limits this path to files under 2 GB.
            bytes = new byte[(int)file.length()];

            FileInputStream fis = null;

            try {
                fis = new FileInputStream(file);
                if (fis.read(bytes) == -1) {
                    throw new IOException("EOF reached while trying to read the whole file");
                }
            }
            finally
            {
                closeQuietly(fis);
            }
        }

        if (!removeNullBytes)
            return bytes;

        // First non zero byte, 0 if every byte is zero
        int startPos = 0;
        while (true)
        {
            if (startPos >= bytes.length)
            {
                startPos = 0;
                break;
            }

            if (bytes[startPos] != 0)
                break;

            startPos++;
        }

        // endPos is the index of the last non-zero byte, searched down to index 1, and endPos++
        // turns it into an exclusive end. For {0, 0, 'a', 'b', 0} the start is 2 and the end 4,
        // giving "ab".
        int endPos = 0;
        for (int i = bytes.length - 1; i > 0; i--)
        {
            if (bytes[i] != 0)
            {
                endPos = i;
                break;
            }
        }
        endPos++;

        // copyOfRange pads with zeros past the array, so the result length is endPos - startPos.
        return Utils.copyOfRange(bytes, startPos, endPos);
    }

    // Writes the same preferences file and key that getStoredDeviceId reads; commit writes
    // synchronously, so a read right after sees the value.
    public static void saveDeviceIdOverride(final Context context, final String identifier)
    {
        final SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences("OverridenBuildValues", Context.MODE_PRIVATE).edit();

        editor.putString("DeviceId", identifier);
        editor.commit();
    }

    // Any failure reading preferences gives an empty string, which getDeviceId and getDeviceIds
    // treat as no stored id.
    public static String getStoredDeviceId(final Context context)
    {
        String appSchemeUid;
        boolean empty;

        try
        {
            appSchemeUid = context.getApplicationContext()
                    .getSharedPreferences("OverridenBuildValues", Context.MODE_PRIVATE)
                    .getString("DeviceId", "");
            empty = TextUtils.isEmpty(appSchemeUid);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return "";
        }

        if (empty)
            return "";

        return appSchemeUid;
    }

    // Reads the first row of the device-owner data provider. IMEI_COUNT gives n, and columns IMEI0
    // to IMEI(n-1) hold the ids, so a count of 2 reads IMEI0 and IMEI1. A missing resolver, cursor
    // or row, or a count of zero or less, raises ConfigMissingException; the cursor is closed in
    // every case.
    public static Set<String> readDeviceIdsFromProvider(final Context context)
    {
        Cursor c = null;

        try
        {
            final Context appContext = context.getApplicationContext();

            final Uri uri = Uri.parse("content://com.pelvera.dpc.dataprovider");
            final ContentResolver contentResolver = appContext.getContentResolver();

            if (contentResolver == null)
            {
                throw new ConfigMissingException();
            }

            c = contentResolver.query(uri, new String[] { "DEVICE_IDS" }, null, null, null);

            if (c == null)
                throw new ConfigMissingException();

            if (!c.moveToFirst())
            {
                throw new ConfigMissingException();
            }

            final int counter = c.getInt(c.getColumnIndex("IMEI_COUNT"));

            if (counter <= 0)
                throw new ConfigMissingException();

            final Set<String> deviceIds = new LinkedHashSet<>(counter);

            for (int i = 0; i < counter; i++)
            {
                deviceIds.add(c.getString(c.getColumnIndex("IMEI" + i)));
            }

            return deviceIds;
        }
        finally
        {
            closeCursor(c);
        }
    }

    // Reads PRIMARY_DEVICE_ID from the first row of the same provider. Every failure, including
    // the method's own ConfigMissingException, is printed, starts reportBugLogs and ends as a
    // fresh ConfigMissingException; the cursor is closed in the finally block.
    public static String readPrimaryDeviceId(Context context)
    {
        Cursor c = null;

        try
        {
            context = context.getApplicationContext();

            final Uri uri = Uri.parse("content://com.pelvera.dpc.dataprovider");
            final ContentResolver contentResolver = context.getContentResolver();

            if (contentResolver == null)
            {
                throw new ConfigMissingException();
            }

            c = contentResolver.query(uri, new String[] { "DEVICE_IDS" }, null, null, null);

            if (c == null)
                throw new ConfigMissingException();

            if (!c.moveToFirst())
            {
                throw new ConfigMissingException();
            }

            String dpcDeviceId = c.getString(c.getColumnIndex("PRIMARY_DEVICE_ID"));

            if (TextUtils.isEmpty(dpcDeviceId))
                throw new ConfigMissingException();

            return dpcDeviceId;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // reportBugLogs stops sending once a report has been accepted, so repeated failures
            // here do not keep uploading.
            Utils.reportBugLogs(context, ex);

            throw new ConfigMissingException();
        }
        finally
        {
            closeCursor(c);
        }
    }

    // Driven by a JSON string resource with the keys method (which must be content_provider), uri
    // and deviceIdKey, plus an optional errorMessage; any missing piece returns an empty string. A
    // cached id in the scheme id file wins over a new query, and a fresh answer is cached there.
    // An empty answer goes through throwIfError.
    public static String getProviderDeviceId(final Context context)
    {
        Context appContext = context.getApplicationContext();

        String jsonConfig = appContext.getString(ResIdsGroupD.firstId);
        if (TextUtils.isEmpty(jsonConfig))
            return "";

        JSONObject obConfig = JsonUtils.parseJsonObject(jsonConfig);
        if (obConfig == null)
            return "";

        String mode = JsonUtils.optStringOr(obConfig, "method", "");
        if (TextUtils.isEmpty(mode))
            return "";

        if (!TextUtils.equals(mode, "content_provider"))
            return "";

        String dataProviderContent = JsonUtils.optStringOr(obConfig, "uri", "");
        if (TextUtils.isEmpty(dataProviderContent))
            return "";

        String deviceIdKey = JsonUtils.optStringOr(obConfig, "deviceIdKey", "");
        if (TextUtils.isEmpty(deviceIdKey))
            return "";

        final Uri uri = Uri.parse(dataProviderContent);
        // The cache is read only after the config checks pass, so removing the config resource
        // also stops the cached id from being used.
        final String storedId = readStoredDeviceIdFile(appContext);
        if (!TextUtils.isEmpty(storedId)) return storedId;

        final ContentResolver contentResolver = appContext.getContentResolver();

        Cursor c = null;

        try
        {
            // Both the projection and the column read use deviceIdKey, so the provider must expose
            // a column with exactly that name.
            c = contentResolver.query(uri, new String[] { deviceIdKey }, null, null, null);

            if (c == null)
                return throwIfError(obConfig);

            if (!c.moveToFirst())
                return throwIfError(obConfig);

            String dpcDeviceId = c.getString(c.getColumnIndex(deviceIdKey));

            if (TextUtils.isEmpty(dpcDeviceId))
                return throwIfError(obConfig);

            saveOverridenIdFile(appContext, dpcDeviceId);
            return dpcDeviceId;
        }
        finally
        {
            closeCursor(c);
        }
    }

    // Throws ConfigException carrying the configured errorMessage, or returns an empty string when
    // none is set. The config thus decides between a hard failure and a silent fallback.
    public static String throwIfError(JSONObject obConfig)
    {
        final String msgError = JsonUtils.optString(obConfig, "errorMessage");

        if (!TextUtils.isEmpty(msgError))
            throw new ConfigException(msgError);

        return "";
    }

    // Fails fast with NullPointerException instead of returning null, so callers can chain calls
    // on the result.
    public static ActivityManager getActivityManager(final Context ctx)
    {
        ActivityManager manager = (ActivityManager) ctx.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null)
            throw new NullPointerException("Cannot obtain ActivityManager service");

        return manager;
    }

    // Same fail-fast rule as getActivityManager; getDeviceId, getDeviceIds and getPhoneCount
    // depend on it.
    public static TelephonyManager getTelephonyManager(final Context ctx)
    {
        TelephonyManager manager = (TelephonyManager) ctx.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null)
            throw new NullPointerException("Cannot obtain TelephonyManager service");

        return manager;
    }

    // The instanceof test also rejects null, so both a missing service and one of the wrong type
    // raise NullPointerException.
    public static PowerManager getPowerManager(final Context ctx)
    {
        Object service = Utils.getSystemServiceOf(ctx, Context.POWER_SERVICE);
        if (!(service instanceof PowerManager))
            throw new NullPointerException("Cannot obtain PowerManager instance");

        return (PowerManager) service;
    }

    // Same instanceof rule as getPowerManager.
    public static InputMethodManager getInputMethodManager(final Context ctx)
    {
        Object service = Utils.getSystemServiceOf(ctx, Context.INPUT_METHOD_SERVICE);
        if (!(service instanceof InputMethodManager))
            throw new NullPointerException("Cannot obtain InputMethodManager service");

        return (InputMethodManager) service;
    }

    // Goes through the application context so the service is not tied to an activity's lifetime;
    // returns null when there is no such service.
    public static Object getSystemServiceOf(final Context context, final String name)
    {
        return context.getApplicationContext().getSystemService(name);
    }

    // Removes at most one leading and one trailing quote, each independently and of either kind:
    // 'abc" becomes abc, and so does 'abc. Null or empty text is returned unchanged.
    public static String stripQuotes(String text)
    {
        if (TextUtils.isEmpty(text)) return text;
        String value = text;

        if (value.startsWith("'") || value.startsWith("\"")) value = value.substring(1);
        if (!value.endsWith("'") && !value.endsWith("\"")) return value;

        return value.substring(0, value.length() - 1);
    }

    // Builds a SimpleDateFormat pattern whose date part is always year, month, day, with the
    // separator taken from the input. A value with slashes, a space and two colons gives
    // yyyy/MM/dd HH:mm:ss; one with dashes, a 'T' and one colon gives yyyy-MM-dd'T'HH:mm.
    public static String buildDateFormatPattern(final String text)
    {
        String value = text.trim();
        StringBuilder builder = new StringBuilder();

        String sep = "/";
        // A slash counts only after position 0; otherwise a dash is used. This test runs on the
        // untrimmed text, unlike the rest of the method.
        if (text.indexOf(sep) <= 0) sep = "-";

        builder.append("yyyy").append(sep).append("MM").append(sep).append("dd");

        int posSpace = value.indexOf(" ");
        int posT = value.indexOf('T');

        // Without a space or 'T', the input is taken as a date only.
        if (posSpace == -1 && posT == -1)
            return builder.toString();

        int pos = value.indexOf(":");

        // A space or 'T' with no colon adds nothing, so the pattern stays date only. When both a
        // space and a 'T' appear, the space wins.
        if (pos >= 0)
        {
            if (posSpace != -1)
            {
                builder.append(' ');
            }
            else
            {
                // datetime iso8601
                builder.append("'T'");
            }

            // A second colon after the first means seconds are present.
            if (value.indexOf(':', pos + 1) >= 0)
                builder.append("HH:mm:ss");
            else
                builder.append("HH:mm");
        }

        return builder.toString();
    }

    // Returns a Calendar in the default time zone, set from parseLocalDate.
    public static Calendar parseDateToCalendar(Context context, String text) throws ParseException
    {
        final Date date = parseLocalDate(context, text);

        Calendar c = Calendar.getInstance();
        c.setTime(date);

        return c;
    }

    // Starts from the user's locale date pattern and adds a time part only when the text has one.
    // Two colons add HH:mm:ss and one colon adds HH:mm. Without colons, dots after the last space
    // add HH.mm.ss or HH.mm, so text ending in " 10.30" adds " HH.mm". Otherwise the locale format
    // parses the text as it is.
    public static Date parseLocalDate(Context context, String text) throws ParseException
    {
        final SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateFormat(context);
        String sPattern = dateFormat.toPattern();

        // Right-to-left marks are only kept for arabic input
        if (!containsArabic(text))
            sPattern = sPattern.replaceAll("\u200f", "");

        // The text is trimmed before the colon and dot checks, and the trimmed value is what gets
        // parsed.
        String value = text.trim();

        // A colon counts only past index 0.
        if (value.indexOf(":") > 0)
        {
            if (value.indexOf(":", value.indexOf(":") + 1) > 0)
                sPattern += " HH:mm:ss";
            else
                sPattern += " HH:mm";
        }
        else if (value.lastIndexOf(' ') > 0 && value.indexOf(".", value.lastIndexOf(' ')) > 0)
        {
            if (value.indexOf(".", value.indexOf(".", value.lastIndexOf(' ')) + 1) > 0)
                sPattern += " HH.mm.ss";
            else
                sPattern += " HH.mm";
        }
        else
        {
            sPattern = null;
        }

        // An extended pattern builds a new SimpleDateFormat in the default locale; otherwise the
        // locale's own format does the parsing.
        return (!TextUtils.isEmpty(sPattern) ? new SimpleDateFormat(sPattern) : dateFormat).parse(value);
    }

    /**
     * Extracts one component of a time string in several formats.
     *
     * @param strTime Time to parse
     * @param pos 0 hours, 1 minutes, 2 seconds, 3 milliseconds
     * @return the component, or -1
     */
    public static int parseTimeComponent(String strTime, int pos)
    {
        if (TextUtils.isEmpty(strTime))
            return -1;

        // Non breaking spaces are replaced by regular spaces
        String value = strTime.replace('\u00a0', ' ');
        // The markers are matched with a plain space, hence the replacement above; with " p. m."
        // present, 12 is added to hours below 12, and 12 a. m. gives hour 0.
        boolean before = value.contains(" a. m.");
        boolean after = value.contains(" p. m.");

        // Splits on colons; if the first piece is not a number, dots are used instead, so 7.45
        // yields hours 7 and minutes 45.
        String[] strTimesArray = splitTimeString(value);

        switch (pos) {
            case 0:
                if (strTimesArray.length > 0) {
                    int tempHours = Integer.parseInt(strTimesArray[0]);
                    // Worked example: "03:20 p. m." gives 3 % 12 + 12 = 15.
                    return after ? tempHours % 12 + 12 : (before ? tempHours % 12 : tempHours);
                }
                break;
            case 1:
                if (strTimesArray.length > 1) {
                    // The minutes piece can carry the marker, as in "20 p. m.", so the marker is
                    // stripped before parsing.
                    return Integer.parseInt((before || after) ? strTimesArray[1].replace(" a. m.", "").replace(" p. m.", "") : strTimesArray[1]);
                }
                break;
            case 2:
                if (strTimesArray.length > 2)
                {
                    String segundos = strTimesArray[2];

                    if (before || after)
                    {
                        segundos = segundos.replace(" a. m.", "").replace(" p. m.", "");
                    }

                    // Seconds can carry a fraction: "15.250" splits into 15 and 250, and only 15
                    // is returned here.
                    final String[] segundosSegundos = segundos.split("\\.");

                    if (segundosSegundos.length == 1)
                    {
                        return Integer.parseInt(segundos);
                    }

                    return Integer.parseInt(segundosSegundos[0]);
                }
                break;
            case 3:
                // A fourth colon-separated piece is taken as milliseconds. Otherwise they come
                // from the fraction after the seconds, so "10:30:15.250" returns 250; with
                // neither, the result is -1.
                if (strTimesArray.length > 3) {
                    return Integer.parseInt((before || after) ? strTimesArray[3].replace(" a. m.", "").replace(" p. m.", "") : strTimesArray[3]);
                }

                if (strTimesArray.length > 2)
                {
                    final String segundos = (before || after) ? strTimesArray[2].replace(" a. m.", "").replace(" p. m.", "") : strTimesArray[2];

                    final String[] segundosMilis = segundos.split("\\.");

                    if (segundosMilis.length > 1)
                        return Integer.parseInt(segundosMilis[1]);
                }
                break;
        }

        return -1;
    }

    // Returns the colon split when its first piece parses as an int, otherwise the dot split. If
    // the dot split's first piece does not parse either, the NumberFormatException reaches the
    // caller.
    public static String[] splitTimeString(String str) {
        String[] strTimesArray = str.split(":");
        try {
            Integer.parseInt(strTimesArray[0]);
            return strTimesArray;
        } catch (NumberFormatException e) {
            String[] dotArray = str.split("\\.");
            Integer.parseInt(dotArray[0]);
            return dotArray;
        }
    }

    // Checks only the basic Arabic Unicode block, and the first such character ends the scan.
    public static boolean containsArabic(String text) {
        for (char ch : text.toCharArray()) {
            if (Character.UnicodeBlock.of(ch) == Character.UnicodeBlock.ARABIC)
                return true;
        }
        return false;
    }

    // Escapes the value as an SQL literal. For modes containing ##F, it reparses the value with
    // the locale date format and returns the date in quotes: ##FFVAL## sets the start of the day
    // and ##FTVAL## its last second. Any other mode returns the escaped text.
    public static CharSequence formatDateValue(final Context ctx,
                                               CharSequence value,
                                               final String sDateFormatMode)
    {
        try
        {
            // sqlEscapeString wraps the text in single quotes and doubles inner ones, and
            // stripQuotes then removes the wrapping pair, so it's becomes it''s.
            if (!TextUtils.isEmpty(value)) value = stripQuotes(DatabaseUtils.sqlEscapeString(value.toString()));

            if (sDateFormatMode.contains("##F"))
            {
                Calendar calendar = Calendar.getInstance();
                // The text must hold a date in the locale's date format, or ParseException is
                // rethrown unchecked.
                calendar.setTime(DateFormat.getDateFormat(ctx).parse(value.toString()));

                if (sDateFormatMode.equals("##FFVAL##"))
                {
                    calendar.set(Calendar.AM_PM, Calendar.AM);
                    // The appended time only steers the pattern built below, giving it a time
                    // part; the calendar fields carry the actual time.
                    value = value + " 00:00:00";
                    calendar.set(Calendar.HOUR, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                }
                else if (sDateFormatMode.equals("##FTVAL##"))
                {
                    value = value + " 23:59:59";
                    calendar.set(Calendar.AM_PM, Calendar.PM);
                    calendar.set(Calendar.HOUR_OF_DAY, 23);
                    calendar.set(Calendar.MINUTE, 59);
                    calendar.set(Calendar.SECOND, 59);
                }

                // Slashes become dashes first, so the output always uses dashes. With ##FTVAL##
                // the pattern is yyyy-MM-dd HH:mm:ss, and the result looks like
                // '<year>-<month>-<day> 23:59:59', quotes included.
                final String pattern = Utils.buildDateFormatPattern(value.toString().replace("/", "-"));

                return "'" + new SimpleDateFormat(pattern).format(calendar.getTime()) + "'";
            }

            return value;
        }
        catch (ParseException ex)
        {
            throw sneakyThrow(ex);
        }
    }

    public static String getAppPackageName(final Context context)
    {
        return context.getApplicationContext().getPackageName();
    }

    // Buckets the active network. No network or a disconnected one is SLOW; Wi-Fi, Ethernet and
    // WiMAX are VERY_FAST; Bluetooth is SLOW and VPN FAST. Mobile networks are split by subtype in
    // the switch below, and unlisted subtypes are SLOW.
    public static Speed getNetworkSpeed(final Context ctx)
    {
        NetworkInfo info = Utils.getConnectivityManager(ctx.getApplicationContext()).getActiveNetworkInfo();

        if (info == null || !info.isConnected()) {
            return Speed.SLOW;
        }

        final int nType = info.getType();
        final int nSubtype = info.getSubtype();

        if (nType == ConnectivityManager.TYPE_WIFI)
            return Speed.VERY_FAST;

        if (nType == ConnectivityManager.TYPE_ETHERNET)
            return Speed.VERY_FAST;

        if (nType == ConnectivityManager.TYPE_WIMAX)
            return Speed.VERY_FAST;

        if (nType == ConnectivityManager.TYPE_BLUETOOTH)
            return Speed.SLOW;

        if (nType == ConnectivityManager.TYPE_VPN)
            return Speed.FAST;

        if (nType == ConnectivityManager.TYPE_MOBILE)
        {
            switch (nSubtype)
            {
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return Speed.FAST;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return Speed.VERY_SLOW;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return Speed.VERY_FAST;
                default:
                    return Speed.SLOW;
            }
        }

        return Speed.SLOW;
    }

    // Formats each byte as a Java literal and joins them with ", ": {0x0A, -1} gives "(byte) 0x0A,
    // (byte) 0xFF". The trailing separator is cut off, and an empty array gives an empty string.
    public static String bytesToHexList(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(formatByteHex(b, true)).append(", ");

        String sbString = sb.toString();
        return sbString.endsWith(", ") ? sbString.substring(0, sbString.length() - 2) : sbString;
    }

    // Same as formatByteHex with the cast prefix.
    public static String byteToHex(byte b) { return formatByteHex(b, true); }

    // Masking with 0xFF before the shift keeps negative bytes from sign-extending, so -1 gives
    // 0xFF.
    public static String formatByteHex(final byte b, final boolean cast)
    {
        final String str = "0x" + hexDigits[(b & 0xFF) >>> 4] + hexDigits[b & 0x0F];
        return cast ? "(byte) " + str : str;
    }

    // Two upper-case characters per byte with no separators: {1, -1} gives "01FF".
    public static String bytesToHex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(hexDigits[(b & 0xFF) >>> 4]).append(hexDigits[b & 0x0F]);

        return sb.toString();
    }

    // Reads two characters per byte and accepts either case: "0aFF" gives {0x0A, (byte) 0xFF}. The
    // length must be even, because an odd length fails on the last pair.
    public static byte[] hexToBytes(String hexBytes)
    {
        int len = hexBytes.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexBytes.charAt(i), 16) << 4)
                    + Character.digit(hexBytes.charAt(i+1), 16));
        }
        return data;
    }

    // Appends Integer.toHexString of each char without padding or separators, so "A" followed by a
    // newline gives "41a"; the codes do not keep a fixed width.
    public static String stringToHexCodes(String input)
    {
        char[] chars = input.toCharArray();

        StringBuilder sb = new StringBuilder();
        for (char c : chars) sb.append(Integer.toHexString(c));

        return sb.toString();
    }

    // Rejects directories, unreadable files and files shorter than 4 bytes. It then reads the
    // first four bytes as a big-endian int and compares them with the signature; any failure gives
    // false.
    public static boolean isZipArchive(final File file)
    {
        try
        {
            if (file.isDirectory())
                return false;
            if (!file.canRead())
                return false;
            if (file.length() < 4)
                return false;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }

        try
        {
            DataInputStream in = null;
            FileInputStream fis = null;
            BufferedInputStream bin = null;

            try
            {
                fis = new FileInputStream(file);
                bin = new BufferedInputStream(fis);
                in = new DataInputStream(bin);

                // Local file header signature
                return in.readInt() == 0x504b0304;
            }
            finally
            {
                // The DataInputStream goes first so the wrappers close from the outside in.
                closeAll(in, bin, fis);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return false;
    }

    // Writes the contents of inputFolder at best compression, with entry names relative to the
    // folder. Returns 0 on success and -1 after printing any error.
    public static int zipDirectory(File inputFolder, File outputZipFile)
    {
        FileOutputStream outputStream = null;
        ZipOutputStream zip = null;

        try
        {
            outputStream = new FileOutputStream(outputZipFile);
            zip = new ZipOutputStream(outputStream);
            zip.setLevel(Deflater.BEST_COMPRESSION);
            Utils.addToZip(zip, inputFolder.getAbsolutePath(), inputFolder.getAbsolutePath());
            return 0;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return -1;
        }
        finally
        {
            closeAll(zip, outputStream);
        }
    }

    // Recursive. A file becomes an entry named by its path after rootPath and one separator, so
    // root /a/b and file /a/b/c/d.txt give c/d.txt. Subfolders get their own entry ending in a
    // separator, the root gets none, and paths that do not exist are skipped. path must start with
    // rootPath.
    public static void addToZip(ZipOutputStream zipOutputStream, String path, String rootPath)
            throws IOException
    {
        File file = new File(path);
        if (!file.exists()) return;

        if (!file.isDirectory())
        {
            String relativePath = path.substring(rootPath.length() + 1);

            zipOutputStream.putNextEntry(new ZipEntry(relativePath));

            FileInputStream inputStream = new FileInputStream(path);
            try
            {
                final byte[] readBuffer = new byte[8192];

                while (true)
                {
                    int bytesIn = inputStream.read(readBuffer);
                    if (bytesIn <= 0) break;

                    zipOutputStream.write(readBuffer, 0, bytesIn);
                }
            }
            finally
            {
                closeQuietly(inputStream);
            }

            zipOutputStream.closeEntry();
            return;
        }

        // The comparison ignores case, so the root folder is never added as an entry.
        if (!path.equalsIgnoreCase(rootPath))
        {
            String relativePath = path.substring(rootPath.length() + 1) + File.separatorChar;
            zipOutputStream.putNextEntry(new ZipEntry(relativePath));
        }

        // listFiles returns null on an I/O error; the folder's entry stays, but its children are
        // skipped.
        File[] children = file.listFiles();
        if (children == null) return;

        for (File childFile : children) {
            addToZip(zipOutputStream, childFile.getAbsolutePath(), rootPath);
        }
    }

    public static void setBuildType(String type)
    {
        buildType = type;
    }

    public static void setStoreFlavor(String flavor)
    {
        storeFlavor = flavor;
    }

    // Loads the icon from fIcon when it is a file, otherwise from the app icon or the platform
    // default. It then scales the icon to a square launcher size chosen by screen density: 36, 48,
    // 72, 96 or 144 px for low, medium, high, extra-high and higher densities. Returns null when
    // no icon can be decoded.
    public static Bitmap loadIconBitmap(final Context ctx, final File fIcon)
    {
        Bitmap bitmap;

        if (fIcon.exists() && fIcon.isFile())
        {
            bitmap = BitmapFactory.decodeFile(fIcon.getAbsolutePath());
            if (bitmap == null)
                return null;
        }
        else
        {
            Drawable d = Utils.getAppIcon(ctx);

            if (d == null) d = Utils.getDefaultAppIcon(ctx);
            if (d == null) return null;

            bitmap = drawableToBitmap(d);
            if (bitmap == null)
                return null;
        }

        final WindowManager wmgr = (WindowManager) Utils.getSystemServiceOf(ctx, Context.WINDOW_SERVICE);

        final DisplayMetrics metrics = new DisplayMetrics();
        wmgr.getDefaultDisplay().getMetrics(metrics);

        // Marks the source bitmap with the screen density before it is scaled.
        bitmap.setDensity(metrics.densityDpi);

        Bitmap result;

        if (metrics.densityDpi <= DisplayMetrics.DENSITY_LOW)
        {
            result = Bitmap.createScaledBitmap(bitmap, 36, 36, true);
        }
        else if (metrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM)
        {
            result = Bitmap.createScaledBitmap(bitmap, 48, 48, true);
        }
        else if (metrics.densityDpi <= DisplayMetrics.DENSITY_HIGH)
        {
            result = Bitmap.createScaledBitmap(bitmap, 72, 72, true);
        }
        else if (metrics.densityDpi <= DisplayMetrics.DENSITY_XHIGH)
        {
            result = Bitmap.createScaledBitmap(bitmap, 96, 96, true);
        }
        else if (metrics.densityDpi <= DisplayMetrics.DENSITY_XXHIGH)
        {
            result = Bitmap.createScaledBitmap(bitmap, 144, 144, true);
        }
        else
        {
            result = Bitmap.createScaledBitmap(bitmap, 144, 144, true);
        }

        // sameAs compares pixels and configuration. When the scaled copy differs, the source
        // bitmap is recycled and only the copy is returned.
        if (!result.sameAs(bitmap))
        {
            bitmap.recycle();
        }

        return result;
    }

    // Reads standard error line by line without separators and closes it even when reading fails.
    public static StringBuilder readProcessError(Process process) throws IOException
    {
        InputStream stream = process.getErrorStream();
        try
        {
            return readLinesConcatenated(stream);
        }
        finally
        {
            closeQuietly(stream);
        }
    }

    public static StringBuilder readProcessOutput(Process process) throws IOException
    {
        InputStream stream = process.getInputStream();
        try
        {
            return readLinesConcatenated(stream);
        }
        finally
        {
            closeQuietly(stream);
        }
    }

    // Joins lines with no separator, so "a", newline, "b" becomes "ab". A null stream gives an
    // empty builder, and the stream is closed together with its readers.
    public static StringBuilder readLinesConcatenated(final InputStream stream) throws IOException
    {
        if (stream == null) return new StringBuilder();

        InputStreamReader isr = null;
        BufferedReader br = null;
        StringBuilder sb;

        try {
            isr = new InputStreamReader(stream);
            br = new BufferedReader(isr);

            sb = new StringBuilder();
            String read = br.readLine();

            while (read != null) {
                sb.append(read);
                read = br.readLine();
            }
        }
        finally
        {
            closeAll(br, isr, stream);
        }

        return sb;
    }

    // Runs the command and reads standard output on this thread and standard error on a second
    // one, so that neither pipe fills and stalls the process. It waits for exit and returns the
    // output. A non-zero exit raises RuntimeException with the command, exit code and any error
    // text; I/O errors and interruption are rethrown unchecked.
    public static StringBuilder execCommand(final CharSequence command)
    {
        try
        {
            // exec(String) splits the command on whitespace, so arguments cannot contain spaces.
            Process process = Runtime.getRuntime().exec(command.toString());
            final StringBuilder[] errorText = new StringBuilder[1];
            Thread errorReader = new Thread(() -> {
                try
                {
                    errorText[0] = readProcessError(process);
                }
                catch (IOException ignored)
                {

                }
            });
            errorReader.start();
            StringBuilder output = readProcessOutput(process);
            int retval = process.waitFor();
            // The reader thread is joined before the exit code is checked, so errorText is
            // complete when it is read.
            errorReader.join();

            if (retval != 0)
            {
                StringBuilder builder = new StringBuilder();

                builder.append("Command execution failed.\nCommand line: ");
                builder.append(command);
                builder.append("\nExit code: ");
                builder.append(retval);

                StringBuilder error = errorText[0];
                if (!TextUtils.isEmpty(error))
                {
                    builder.append("\nError message: ");
                    builder.append(error);
                }

                throw new RuntimeException(builder.toString());
            }

            return output;
        }
        catch (IOException | InterruptedException e)
        {
            throw sneakyThrow(e);
        }
    }

    // logMessage and logLine both log at error level; only logDebug uses the debug level.
    public static void logMessage(String tag, final CharSequence message)
    {
        AppLog.error(tag, message);
    }

    public static void logLine(String tag, String message)
    {
        AppLog.error(tag, message);
    }

    public static void logDebug(String tag, String message)
    {
        AppLog.debug(tag, message);
    }

    // Returns the simple class name, plus "(): " and the message when there is one. An IOException
    // with the message disk full gives IOException(): disk full, without a message just
    // IOException, and null gives an empty string.
    public static String describeException(Throwable ex)
    {
        if (ex == null) return "";

        final String className  = ex.getClass().getSimpleName();
        final String message    = ex.getMessage();

        return TextUtils.isEmpty(message) ? className : className + "(): " + message;
    }

    // Logs the current call stack under the framework tag, without a message.
    public static void logDefault()
    {
        Utils.logException("XOneAndroidFramework", null);
    }

    // A new TraceException records the stack at this call, so the log shows where logException was
    // called from rather than an error. The message line is logged only when it is not empty.
    public static void logException(String tag, CharSequence message)
    {
        if (!TextUtils.isEmpty(message))
            logMessage(tag, message);

        logLine(tag, stackTraceToString(new TraceException()));
    }

    // Produces a leading newline, the class and message, one "    at class.method(file:line)" line
    // per frame, then a "Caused by:" block for each cause in the chain. Throwables or causes with
    // an empty stack are left out, and suppressed exceptions are not written.
    public static String stackTraceToString(Throwable ex)
    {
        if (ex == null) return "";

        StringWriter writer = new StringWriter();
        writer.write('\n');

        StackTraceElement[] stackTrace = ex.getStackTrace();
        if (stackTrace != null && stackTrace.length > 0)
        {
            writer.write(String.valueOf(ex.getClass()) + ": " + ex.getMessage());
            writer.write('\n');

            for (StackTraceElement element : stackTrace)
            {
                writer.write("    at " + element.getClassName() + "." + element.getMethodName() + "("
                        + element.getFileName() + ":" + element.getLineNumber() + ")");
                writer.write('\n');
            }
        }

        for (Throwable cause = ex.getCause(); cause != null; cause = cause.getCause())
        {
            StackTraceElement[] causeTrace = cause.getStackTrace();
            if (causeTrace != null && causeTrace.length > 0)
            {
                writer.write("Caused by:");
                writer.write('\n');
                writer.write(String.valueOf(cause.getClass()) + ": " + cause.getMessage());
                writer.write('\n');

                for (StackTraceElement element : causeTrace)
                {
                    writer.write("    at " + element.getClassName() + "." + element.getMethodName() + "("
                            + element.getFileName() + ":" + element.getLineNumber() + ")");
                    writer.write('\n');
                }
            }
        }

        return writer.toString();
    }

    // A Throwable subclass created only to capture a stack trace for logException; nothing throws
    // it.
    public static class TraceException extends Throwable {}

    // Decimal Adler-32 of the file contents.
    public static String adler32OfFile(final File file)
    {
        return computeFileChecksum(file, "adler32", false);
    }

    // Base64 SHA-1 of the file contents, without line breaks.
    public static String sha1OfFile(final File file)
    {
        return computeFileChecksum(file, "sha1", false);
    }

    // Decimal Adler-32 of the stream; computeChecksum closes the stream when it finishes.
    public static String adler32Checksum(InputStream input)
    {
        return computeChecksum(input, "adler32");
    }

    // Hashes the UTF-8 bytes of the string, so the same text gives the same result whatever the
    // default charset.
    public static String checksumOfString(final String str, final String algorithm, boolean urlSafe)
    {
        return checksumBytes(str.getBytes(StandardCharsets.UTF_8), algorithm, urlSafe);
    }

    public static String checksumBytes(final byte[] bytes, final String algorithm, boolean urlSafe)
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        try
        {
            return computeDigest(bais, algorithm, urlSafe);
        }
        finally
        {
            closeQuietly(bais);
        }
    }

    // A missing file becomes an unchecked exception through Throwables.propagate; the stream is
    // closed in all cases.
    public static String computeFileChecksum(final File file, final String algorithm, boolean urlSafe)
    {
        FileInputStream fis = null;
        try
        {
            try
            {
                fis = new FileInputStream(file);
            }
            catch (FileNotFoundException e)
            {
                throw Throwables.propagate(e);
            }

            return computeDigest(fis, algorithm, urlSafe);
        }
        finally {
            closeQuietly(fis);
        }
    }

    // An empty algorithm means crc32. The names sha1, sha2, sha256 and sha512 are upper-cased for
    // MessageDigest, and the digest is returned as unwrapped Base64, URL-safe when asked. Every
    // other name goes to computeChecksum and yields a decimal number, with urlSafe ignored. On the
    // digest path the stream is read to the end but not closed.
    public static String computeDigest(final InputStream input, String algorithm, boolean urlSafe)
    {
        if (TextUtils.isEmpty(algorithm))
            algorithm = "crc32";

        switch (algorithm)
        {
            case "sha256":
            case "sha512":
            case "sha1":
            case "sha2":
            {
                try {
                    MessageDigest messageDigest = MessageDigest.getInstance(algorithm.toUpperCase(Locale.US));

                    byte[] byteArray = new byte[8192];

                    while (true)
                    {
                        int bytesCount = input.read(byteArray);
                        if (bytesCount == -1)
                            return Base64.encodeToString(messageDigest.digest(), urlSafe ? Base64.URL_SAFE | Base64.NO_WRAP : Base64.NO_WRAP);

                        messageDigest.update(byteArray, 0, bytesCount);
                    }
                } catch (NoSuchAlgorithmException | IOException e) {
                    throw Throwables.propagate(e);
                }
            }
            default:
                return computeChecksum(input, algorithm);
        }
    }

    // Uses Adler-32 for adler32 and CRC-32 for crc32 or any other name. Reading the
    // CheckedInputStream to the end feeds every byte into the checksum, and the value comes back
    // as an unsigned decimal string. Closing the wrapper also closes the input stream.
    public static String computeChecksum(final InputStream input, final String algorithm)
    {
        CheckedInputStream cin = null;

        try
        {
            Checksum checksum;

            if (algorithm.compareTo("adler32") == 0)
            {
                checksum = new Adler32();
            }
            else if (algorithm.compareTo("crc32") == 0)
            {
                checksum = new CRC32();
            }
            else
            {
                checksum = new CRC32();
            }

            cin = new CheckedInputStream(input, checksum);

            byte[] temp = new byte[128];

            //noinspection StatementWithEmptyBody
            while (cin.read(temp) >= 0)
            {

            }

            return String.valueOf(cin.getChecksum().getValue());
        }
        catch (IOException ex)
        {
            throw Throwables.propagate(ex);
        }
        finally
        {
            closeQuietly(cin);
        }
    }

    // Returns the bounds of the text drawn at origin (0, 0) on the baseline, so top is usually
    // negative; the paint colour does not affect the result.
    public static Rect measureTextBounds(String text, Paint.Align align, float fontSize, Typeface typeFace)
    {
        Paint textPaint = new TextPaint();
        textPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
        textPaint.setTextAlign(align);
        textPaint.setTextSize(fontSize);
        textPaint.setTypeface(typeFace);

        Rect results = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), results);

        return results;
    }

    // Returns the recommended distance between baselines for the given size and typeface.
    public static float measureFontSpacing(Paint.Align align, float fontSize, Typeface typeFace)
    {
        Paint textPaint = new TextPaint();
        textPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
        textPaint.setTextAlign(align);
        textPaint.setTextSize(fontSize);
        textPaint.setTypeface(typeFace);

        return textPaint.getFontSpacing();
    }

    // Stores the value under tag in the global section of lastexecuted.ini in the private files
    // directory; readLastExecutedValue reads the same file.
    public static void saveLastExecuted(Context context, String data, String tag)
    {
        final File f = new File(context.getApplicationContext().getFilesDir(), "lastexecuted.ini");

        IniFile ini = new IniFile(f, true);
        ini.putGlobal(tag, data);
        ini.save();
    }

    // Returns defValue when the file is missing or the key's value is empty or absent.
    public static String readLastExecutedValue(final Context context, final String key, final String defValue)
    {
        final Context appContext = context.getApplicationContext();
        final File iniFile = new File(appContext.getFilesDir(), "lastexecuted.ini");

        if (iniFile.exists()) {
            String value = new IniFile(iniFile).getString(key);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }

        return defValue;
    }

    // The app name that saveLastExecuted stored under appname, or an empty string.
    public static String getAppName(final Context context)
    {
        return Utils.readLastExecutedValue(context, "appname", "");
    }

    // Does nothing once the view has been collected, so a late callback cannot keep a screen
    // alive.
    public static void setWeakText(WeakReference<? extends TextView> refText, final CharSequence text)
    {
        TextView view = refText.get();
        if (view == null)
            return;

        view.setText(text);
    }

    // Returns the text only when the view exists and its text is not empty; exceptions from
    // getText are swallowed and the default is returned.
    public static String getTextStringOrDefault(TextView view, String sDefaultValue)
    {
        if (view != null)
        {
            try
            {
                CharSequence text = view.getText();

                if (!TextUtils.isEmpty(text))
                    return text.toString();
            }
            catch (Exception ignored)
            {

            }
        }

        return sDefaultValue;
    }

    // Same rule as getTextStringOrDefault, but keeps the CharSequence with its spans.
    public static CharSequence getTextOrDefault(TextView view, CharSequence sDefaultValue)
    {
        if (view != null)
        {
            try
            {
                CharSequence text = view.getText();

                if (!TextUtils.isEmpty(text))
                    return text;
            }
            catch (Exception ignored)
            {

            }
        }

        return sDefaultValue;
    }

    public static CharSequence getViewText(View view)
    {
        if (view instanceof TextView)
            return ((TextView) view).getText();

        return null;
    }

    // Loads the font resource given by ResIdsGroupC.firstId through ResourcesCompat, which also
    // handles font resources on older releases.
    public static Typeface getDefaultTypeface(final Context context)
    {
        return ResourcesCompat.getFont(context.getApplicationContext(), ResIdsGroupC.firstId);
    }

    // Uses the passed context directly, unlike getSystemServiceOf; a missing service or one of the
    // wrong type raises NullPointerException.
    public static ConnectivityManager getConnectivityManager(final Context context)
    {
        Object service = context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!(service instanceof ConnectivityManager))
            throw new NullPointerException("Cannot obtain ConnectivityManager instance");

        return (ConnectivityManager) service;
    }

    // When both the target SDK and the device are at N or above, the APK is opened with
    // ACTION_INSTALL_PACKAGE and a read grant on its URI. Otherwise ACTION_VIEW is tried with the
    // compat URI. If no activity handles it, the intent is resent with a plain file URI; below N
    // the APK is first copied to temp.apk in external storage, which needs the write permission.
    public static void installApk(final Context context, final File file)
    {
        if (getTargetSdkVersion(context) >= Build.VERSION_CODES.N &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            Uri fileUri = getFileUri(context, file);
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(fileUri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
            return;
        }

        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(getFileUriCompat(context, file), "application/vnd.android.package-archive");

            context.startActivity(intent);
        }
        catch (ActivityNotFoundException ex)
        {
            logLine("XOneAndroidFramework", "An ActivityNotFoundException happened while trying to install APK. Retrying without using the FileProvider uri.");

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            {
                if (!PermissionsManager.isSingleGranted(context, "android.permission.WRITE_EXTERNAL_STORAGE"))
                {
                    throw new SecurityException("External storage permission is needed to install APKs on API levels < 24");
                }

                // The copy always has the same name, so each install overwrites the previous one.
                File sdCardFile = new File(Environment.getExternalStorageDirectory(), "temp.apk");
                Utils.copyFile(file, sdCardFile);
                intent.setDataAndType(Uri.fromFile(sdCardFile), "application/vnd.android.package-archive");
            }
            else
            {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }

            context.startActivity(intent);
        }
    }

    // Fails with an explicit exception on a null context, application context or application info
    // instead of returning a default.
    public static int getTargetSdkVersion(Context context)
    {
        if (context == null) throw new IllegalArgumentException("Context argument cannot be null");

        Context appContext = context.getApplicationContext();
        if (appContext == null) throw new NullPointerException("Cannot obtain application context");

        ApplicationInfo appInfo = appContext.getApplicationInfo();
        if (appInfo == null) throw new NullPointerException("Cannot obtain application info");

        return appInfo.targetSdkVersion;
    }

    // Chooses between a FileProvider content URI and a file URI. Files under the app's data
    // folder, the parent of filesDir, always get a content URI. Apps targeting below N get a file
    // URI for everything else; from N, files in external storage get a content URI and any other
    // location a file URI. The authority is the package name plus ".provider", which must match
    // the provider declared in the manifest.
    public static Uri getFileUri(Context context, File file)
    {
        Context appContext = context.getApplicationContext();

        try
        {
            // Canonical paths resolve symbolic links and "..", so the prefix tests compare real
            // locations.
            String canonicalPath = file.getCanonicalPath();

            // Files in internal storage
            if (canonicalPath.startsWith(appContext.getFilesDir().getParentFile().getCanonicalPath()))
            {
                return FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".provider", file);
            }

            if (getTargetSdkVersion(appContext) < Build.VERSION_CODES.N)
            {
                return Uri.fromFile(file);
            }

            File external = Environment.getExternalStorageDirectory();

            if (external == null)
            {
                return Uri.fromFile(file);
            }

            if (!canonicalPath.startsWith(external.getCanonicalPath()))
            {
                return Uri.fromFile(file);
            }

            return FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".provider", file);
        }
        catch (IOException e)
        {
            throw Throwables.propagate(e);
        }
    }

    // Up to M a file URI is returned without looking at where the file is.
    public static Uri getFileUriCompat(Context context, File file)
    {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
            return Uri.fromFile(file);

        return Utils.getFileUri(context, file);
    }

    // Lists running services and matches both this app's package name and the class name, so a
    // service with the same class name in another package does not count.
    public static boolean isServiceRunningByName(Context ctx, String classname)
    {
        Context appContext = ctx.getApplicationContext();

        final List<ActivityManager.RunningServiceInfo> services = Utils.getActivityManager(appContext).getRunningServices(Integer.MAX_VALUE);

        for (int i = 0; i < services.size(); i++)
        {
            if (appContext.getPackageName().equals(services.get(i).service.getPackageName()) &&
                classname.equals(services.get(i).service.getClassName()))
            {
                return true;
            }
        }

        return false;
    }

    public static boolean isServiceRunning(Context ctx, Class serviceClass)
    {
        return isServiceRunningByName(ctx, serviceClass.getName());
    }

    // Starts serviceClass unless it is already running, passing the source and manual_launch
    // extras. Returns false when the service was already running, otherwise whether the start
    // returned a component. If startService throws IllegalStateException and both the target SDK
    // and the device are at O or later, the start is retried as a foreground service with
    // isForegroundService set; otherwise the exception is rethrown.
    public static boolean startLiveService(Context context, Class serviceClass, boolean isManualLaunch, String from)
    {
        final Context appContext = context.getApplicationContext();

        if (isServiceRunning(appContext, serviceClass))
        {
            return false;
        }

        final Intent intent = new Intent(appContext, serviceClass);
        intent.putExtra("source", from);
        intent.putExtra("manual_launch", isManualLaunch);

        ComponentName name;

        try
        {
            name = appContext.startService(intent);
        }
        catch (IllegalStateException e)
        {
            if (getTargetSdkVersion(appContext) < Build.VERSION_CODES.O ||
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            {
                throw e;
            }

            logLine("XOneAndroidFramework", "runLiveService(): Catched an IllegalStateException while starting live cyle, targetSdkVersion >= 26 and Android >= 8.X, retrying as a foreground service");
            intent.putExtra("isForegroundService", true);
            return appContext.startForegroundService(intent) != null;
        }

        return name != null;
    }

    // Same start and retry rules as startLiveService, but the target is given by package and class
    // name.
    public static boolean startServiceByName(Context context, String packageName, String fullClassPath, boolean isManualLaunch, String from)
    {
        final Context appContext = context.getApplicationContext();

        if (isServiceRunningByName(appContext, fullClassPath))
        {
            return false;
        }

        final Intent intent = new Intent();
        intent.setClassName(packageName, fullClassPath);
        intent.putExtra("source", from);
        intent.putExtra("manual_launch", isManualLaunch);

        ComponentName name;

        try
        {
            name = appContext.startService(intent);
        }
        catch (IllegalStateException e)
        {
            if (getTargetSdkVersion(appContext) < Build.VERSION_CODES.O ||
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            {
                throw e;
            }

            logLine("XOneAndroidFramework", "runLiveService(): Catched an IllegalStateException while starting live cyle, targetSdkVersion >= 26 and Android >= 8.X, retrying as a foreground service");
            intent.putExtra("isForegroundService", true);
            return appContext.startForegroundService(intent) != null;
        }

        return name != null;
    }

    // Resolves the replicator service class once by reflection and returns false when it is
    // absent. The source extra defaults to Framework, the params bundle and the action are added
    // only when given, and the start follows the same foreground retry rule as startLiveService.
    public static boolean startReplicator(Context context, String from, String action, Bundle extra)
    {
        if (replicatorServiceClass == null &&
                (replicatorServiceClass = Reflect.findClass("com.pelvera.replicator.ReplicatorIntentService")) == null)
        {
            return false;
        }

        final Context appContext = context.getApplicationContext();

        String sSource = TextUtils.isEmpty(from) ? "Framework" : from;

        final Intent intent = new Intent();
        intent.setClass(appContext, replicatorServiceClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.pelvera.android.replicator.source", sSource);

        if (extra != null) intent.putExtra("com.pelvera.android.replicator.params", extra);

        if (!TextUtils.isEmpty(action))
        {
            intent.setAction(action);
        }

        ComponentName name;

        try
        {
            name = appContext.startService(intent);
        }
        catch (IllegalStateException e)
        {
            if (getTargetSdkVersion(appContext) < Build.VERSION_CODES.O ||
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            {
                throw e;
            }

            logLine("XOneReplicator", "Utils.startReplicator(): Catched an IllegalStateException while starting replicator cycle, targetSdkVersion >= 26 and Android >= 8.X, retrying as a foreground service");
            intent.putExtra("isForegroundService", true);
            return appContext.startForegroundService(intent) != null;
        }

        return name != null;
    }

    // Stops the service by sending the stop action through startService, so the service handles
    // its own shutdown; the same foreground retry rule applies.
    public static boolean stopReplicator(Context context)
    {
        if (replicatorServiceClass == null &&
                (replicatorServiceClass = Reflect.findClass("com.pelvera.replicator.ReplicatorIntentService")) == null)
        {
            return false;
        }

        final Context appContext = context.getApplicationContext();
        final Intent intent = new Intent();

        intent.setClass(appContext, replicatorServiceClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.pelvera.android.replicator.source", "Framework");

        intent.setAction("com.pelvera.android.framework.replica.stop");

        ComponentName name;

        try
        {
            name = appContext.startService(intent);
        }
        catch (IllegalStateException e)
        {
            if (getTargetSdkVersion(appContext) < Build.VERSION_CODES.O ||
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            {
                throw e;
            }

            logLine("XOneReplicator", "Utils.startReplicator(): Catched an IllegalStateException while starting replicator cyle, targetSdkVersion >= 26 and Android >= 8.X, retrying as a foreground service");
            intent.putExtra("isForegroundService", true);
            return appContext.startForegroundService(intent) != null;
        }

        return name != null;
    }

    // The caption comes from the app.ini next to the icon, falling back to appName. From O a
    // pinned shortcut with id appName is requested, and false is returned only when the launcher
    // cannot pin; an IllegalStateException during the request is logged and true is still
    // returned. Earlier releases send the legacy install broadcast.
    public static boolean createShortcut(Context caller, File fIcon, String appPackage, String appName)
    {
        String sCaption = Utils.readAppIniFromDir(fIcon.getParent(), "app.ini", "Caption");
        if (TextUtils.isEmpty(sCaption)) sCaption = appName;

        Bitmap bitmap = Utils.loadIconBitmap(caller, fIcon);
        Intent shortcutIntent = Utils.buildLauncherIntent(caller, appPackage, appName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            ShortcutManager sm = (ShortcutManager) Utils.getSystemServiceOf(caller, Context.SHORTCUT_SERVICE);

            if (!sm.isRequestPinShortcutSupported())
            {
                logLine("XOneAndroidFramework", "Cannot create shortcut for app " + appName + ", shortcuts are disabled on this launcher application, or they are not supported.");
                return false;
            }

            ShortcutInfo.Builder builder = new ShortcutInfo.Builder(caller, appName);

            builder.setIntent(shortcutIntent);
            builder.setShortLabel(sCaption);

            if (bitmap != null)
            {
                builder.setIcon(Icon.createWithBitmap(bitmap));
            }

            try
            {
                //noinspection MissingPermission
                sm.requestPinShortcut(builder.build(), null);
            }
            catch (IllegalStateException ex)
            {
                logLine("XOneAndroidFramework", "Cannot create new shortcut for application " + appName + ", no activity or service in foreground.");
            }
        }
        else
        {
            final Intent addIntent = new Intent();
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, sCaption);
            addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            caller.sendBroadcast(addIntent);
        }

        return true;
    }

    // Builds a shortcut for the app folder app_<name> in the data directory. The icon falls back
    // to that folder's icon.png, and the caption to its app.ini Caption, then to the app name;
    // false is returned when no icon file exists. extras are merged into the launcher intent, and
    // noDuplicate only affects the pre-O broadcast.
    public static boolean createAppShortcut(Context context, String sAppName, String sCaption, File fIcon, boolean noDuplicate, Bundle extras)
    {
        try
        {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);

            File appDir = new File(packageInfo.applicationInfo.dataDir, "/app_" + sAppName);

            if (fIcon == null || !fIcon.exists() || !fIcon.isFile())
            {
                fIcon = new File(appDir, "/icon.png");
            }

            if (TextUtils.isEmpty(sCaption))
            {
                sCaption = Utils.readAppIniFromDir(appDir.getAbsolutePath(), "app.ini", "Caption");

                if (TextUtils.isEmpty(sCaption))
                    sCaption = sAppName;
            }

            if (!fIcon.exists() || !fIcon.isFile())
                return false;

            Bitmap bitmap = Utils.loadIconBitmap(context, fIcon);
            Intent shortcutIntent = Utils.buildLauncherIntent(context, packageName, sAppName);
            shortcutIntent.putExtras(extras);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                ShortcutManager sm = (ShortcutManager) Utils.getSystemServiceOf(context, Context.SHORTCUT_SERVICE);
                ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, sAppName);

                builder.setIntent(shortcutIntent);
                builder.setShortLabel(sCaption);

                if (bitmap != null)
                {
                    builder.setIcon(Icon.createWithBitmap(bitmap));
                }

                sm.requestPinShortcut(builder.build(), null);
            }
            else
            {
                final Intent addIntent = new Intent();
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, sCaption);

                if (noDuplicate)
                {
                    addIntent.putExtra("duplicate", false);
                }

                addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                context.sendBroadcast(addIntent);
            }

            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw sneakyThrow(e);
        }
    }

    // Sends only the legacy uninstall broadcast. When no caption is given, it is recomputed from
    // the app folder's app.ini, falling back to the app name, the same way createAppShortcut chose
    // it.
    public static boolean removeShortcut(Context caller, String sAppPackage, String sCaption)
    {
        try {
            final String appPackage = caller.getPackageName();

            if (TextUtils.isEmpty(sCaption))
            {
                PackageInfo packageInfo = caller.getPackageManager().getPackageInfo(appPackage, 0);

                String baseExecutionPath = new File(packageInfo.applicationInfo.dataDir, "/app_" + sAppPackage).getAbsolutePath();

                sCaption = Utils.readAppIniFromDir(baseExecutionPath, "app.ini", "Caption");

                if (TextUtils.isEmpty(sCaption))
                    sCaption = sAppPackage;
            }

            final Intent shortcutIntent = Utils.buildLauncherIntent(caller, appPackage, sAppPackage);

            final Intent addIntent = new Intent();
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, sCaption);
            addIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
            caller.sendBroadcast(addIntent);

            return true;
        } catch (PackageManager.NameNotFoundException e) {
            throw sneakyThrow(e);
        }
    }

    // A null element fails on unboxing with NullPointerException.
    public static int[] toIntArray(final List<Integer> list)
    {
        final int[] results = new int[list.size()];

        for (int i = 0; i < list.size(); i++)
        {
            results[i] = list.get(i);
        }

        return results;
    }

    // TypedValue multiplies by the display density, so at density 2.0, 16 dp is 32 px.
    public static float dpToPx(final DisplayMetrics metrics, final float dp)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    public static float dpToPxCtx(final Context context, final float dp)
    {
        return dpToPx(context.getApplicationContext().getResources().getDisplayMetrics(), dp);
    }

    // Truncates toward zero, so 10.5 px becomes 10.
    public static int dpToPxContext(final Context context, final float dp)
    {
        return (int) dpToPx(context.getApplicationContext().getResources().getDisplayMetrics(), dp);
    }

    public static float dpToPxRes(final Resources resources, final float dp)
    {
        return dpToPx(resources.getDisplayMetrics(), dp);
    }

    public static int dpToPxResources(final Resources resources, final float dp)
    {
        return (int) dpToPx(resources.getDisplayMetrics(), dp);
    }

    // Integer scaling that multiplies before dividing to keep precision: (100, 320, 480) gives
    // 150. A negative base returns the value unscaled.
    public static int scaleValue(final int nValue, final int nBase, final int nScale)
    {
        if (nBase < 0) return nValue;
        return (nValue * nScale) / nBase;
    }

    // Applies a percentage: (200, 150) gives 300. Zero and negative values are returned unchanged.
    public static int scaleByPercent(final int nValue, final int nScale)
    {
        if (nValue <= 0) return nValue;

        return (int) (((float) nValue) * (((float) nScale) / 100f));
    }

    // A zero value uses defaultValue in dp; otherwise the value is multiplied by 10 and taken as
    // dp, so 1.5 becomes 15 dp.
    public static int computeDimension(Context context, Double value, Integer defaultValue)
    {
        return (int) (value.doubleValue() == 0.0 ? dpToPxCtx(context, defaultValue.intValue())
                : dpToPxCtx(context, (float) (value.doubleValue() * 10.0)));
    }

    public static int parseDimension(Context context, String dim, int parentSize)
    {
        return parseDimensionRes(context.getResources(), dim, parentSize);
    }

    // Checks units in this order: dp is converted to pixels, a remaining p (as in px) is taken as
    // pixels, % is a share of parentSize, and a bare number is multiplied by 10. dp is tested
    // first because it also contains p. With parentSize 300, "50%" gives 150; a negative
    // parentSize makes percentages return -2, and "1.5" gives 15.
    public static int parseDimensionRes(Resources resources, String dim, int parentSize)
    {
        if (TextUtils.isEmpty(dim)) return 0;

        int dpIndex = dim.indexOf("dp");
        if (dpIndex >= 0)
            return dpToPxResources(resources, Integer.parseInt(dim.substring(0, dpIndex)));

        int pixelsIndex = dim.indexOf("p");
        if (pixelsIndex >= 0)
            return Integer.parseInt(dim.substring(0, pixelsIndex));

        int percentIndex = dim.indexOf("%");
        if (percentIndex >= 0)
        {
            if (parentSize >= 0)
                return parentSize * Integer.parseInt(dim.substring(0, percentIndex)) / 100;

            return -2;
        }

        return (int) (Double.parseDouble(dim) * 10);
    }

    public static int parseScaledDimension(Context context, String dim, int nBase, int parentSize, int nScale)
    {
        return parseScaledDimensionRes(context.getResources(), dim, nBase, parentSize, nScale);
    }

    // Like parseDimensionRes, but dp and pixel values are scaled with scaleValue(value, nBase,
    // nScale), and the percentage branch depends on nScale rather than parentSize. A bare number
    // is multiplied by 10, then scaled when nBase is positive or otherwise treated as dp; negative
    // bare numbers are returned as they are.
    public static int parseScaledDimensionRes(Resources resources, String dim, int nBase, int parentSize, int nScale)
    {
        if (TextUtils.isEmpty(dim)) return 0;

        int dpIndex = dim.indexOf("dp");
        if (dpIndex >= 0)
            return dpToPxResources(resources, scaleValue(Integer.parseInt(dim.substring(0, dpIndex)), nBase, nScale));

        int pixelsIndex = dim.indexOf("p");
        if (pixelsIndex >= 0)
            return scaleValue(Integer.parseInt(dim.substring(0, pixelsIndex)), nBase, nScale);

        int percentIndex = dim.indexOf("%");
        if (percentIndex >= 0)
        {
            if (nScale >= 0)
                return (int) (parentSize * Double.parseDouble(dim.substring(0, percentIndex)) / 100.0);

            return -2;
        }

        int value = (int) (Double.parseDouble(dim) * 10);
        if (value >= 0)
        {
            if (nBase > 0)
                return scaleValue(value, nBase, nScale);

            return dpToPxResources(resources, scaleValue(value, nBase, nScale));
        }

        return value;
    }

    // An nBase of -1 turns scaling off, and parentSize doubles as nScale for the percentage
    // fallback.
    public static int parseSize(Context context, String dim, int parentSize)
    {
        return parseSizeRes(context.getResources(), dim, -1, parentSize, parentSize, -1);
    }

    public static int parseSizeScaled(Context context, String dim, int nBase, int parentSize, int nScale)
    {
        return parseSizeRes(context.getResources(), dim, nBase, parentSize, nScale, -1);
    }

    public static int parseSizeWithDefault(Context context, String dim, int nBase, int parentSize, int nScale, int defValue)
    {
        return parseSizeRes(context.getResources(), dim, nBase, parentSize, nScale, defValue);
    }

    // Trims the text and returns defValue when it is empty. dp and pixel values are scaled as in
    // parseScaledDimensionRes. A percentage applies to parentSize, or to nScale when parentSize is
    // negative, so "50%" with parentSize -1 and nScale 400 gives 200. Bare numbers are integers
    // and are not multiplied by 10.
    public static int parseSizeRes(Resources resources, String dim, int nBase, int parentSize, int nScale, int defValue)
    {
        if (TextUtils.isEmpty(dim)) return defValue;

        String value = dim.trim();

        int dpIndex = value.indexOf("dp");
        if (dpIndex >= 0)
            return (int) dpToPxRes(resources, scaleValue(Integer.parseInt(value.substring(0, dpIndex)), nBase, nScale));

        int pixelsIndex = value.indexOf("p");
        if (pixelsIndex >= 0)
            return scaleValue(Integer.parseInt(value.substring(0, pixelsIndex)), nBase, nScale);

        int percentIndex = value.indexOf("%");
        if (percentIndex >= 0)
        {
            if (nScale >= 0)
            {
                double multiplier = Double.parseDouble(value.substring(0, percentIndex)) / 100.0;
                if (parentSize < 0)
                    return (int) (nScale * multiplier);

                return (int) (parentSize * multiplier);
            }

            return -2;
        }

        int parsed = Integer.parseInt(value);
        if (parsed >= 0)
        {
            if (nBase > 0)
                return scaleValue(parsed, nBase, nScale);

            return (int) dpToPxRes(resources, scaleValue(parsed, nBase, nScale));
        }

        return parsed;
    }

    // Same as parseSizeRes, except that a non-negative bare number is always converted from dp
    // without scaling; dp and px values are still scaled.
    public static int parseSizeUnscaledRes(Resources resources, String dim, int nBase, int parentSize, int nScale, int defValue)
    {
        if (TextUtils.isEmpty(dim)) return defValue;

        String value = dim.trim();

        int dpIndex = value.indexOf("dp");
        if (dpIndex >= 0)
            return (int) dpToPxRes(resources, scaleValue(Integer.parseInt(value.substring(0, dpIndex)), nBase, nScale));

        int pixelsIndex = value.indexOf("p");
        if (pixelsIndex >= 0)
            return scaleValue(Integer.parseInt(value.substring(0, pixelsIndex)), nBase, nScale);

        int percentIndex = value.indexOf("%");
        if (percentIndex >= 0)
        {
            if (nScale >= 0)
            {
                double multiplier = Double.parseDouble(value.substring(0, percentIndex)) / 100.0;
                if (parentSize < 0)
                    return (int) (nScale * multiplier);

                return (int) (parentSize * multiplier);
            }

            return -2;
        }

        int parsed = Integer.parseInt(value);
        if (parsed >= 0)
            return (int) dpToPxRes(resources, parsed);

        return parsed;
    }

    // Pixel values are returned as written, and percentages apply to percent: "25%" with 800 gives
    // 200. Empty text gives -1, and a bare number is returned as is.
    public static int parseSizeWithPercent(String dim, int percent)
    {
        if (TextUtils.isEmpty(dim)) return -1;

        final int nPixelsIndex = dim.indexOf("p");

        if (nPixelsIndex >= 0)
        {
            return Integer.parseInt(dim.substring(0, nPixelsIndex));
        }

        final int nPercentageIndex = dim.indexOf("%");
        if (nPercentageIndex >= 0)
        {
            return (int) (percent * Double.parseDouble(dim.substring(0, nPercentageIndex)) / 100.0);
        }

        return Integer.parseInt(dim);
    }

    // Detects the MAM SDK by looking up one of its classes by name. The helpers below call it
    // first, so the SDK classes are touched only when present. @Keep stops code shrinking from
    // removing or renaming these methods.
    @Keep
    public static boolean isIntuneCompilation()
    {
        return Reflect.findClass("com.microsoft.intune.mam.policy.MAMUserInfo") != null;
    }

    @Keep
    public static boolean isIntuneAgentOutdated()
    {
        if (!Utils.isIntuneCompilation()) return false;

        return MAMComponents.getAgentOutdated();
    }

    // A null message from the SDK becomes an empty string.
    @Keep
    public static String getIntuneAgentOutdatedMessage()
    {
        if (!Utils.isIntuneCompilation()) return "";

        String message = MAMComponents.getAgentOutdatedMessage();
        return message == null ? "" : message;
    }

    // Returns the SDK's primary user, or an empty string when the SDK, its user info or the user
    // is missing.
    @Keep
    public static String getIntuneId()
    {
        if (!Utils.isIntuneCompilation()) return "";

        MAMUserInfo info = MAMComponents.get(MAMUserInfo.class);
        if (info == null) return "";

        String user = info.getPrimaryUser();
        return user == null ? "" : user;
    }

    @Keep
    public static boolean isIntunePinRequired(final Context context)
    {
        // The && short-circuits, so getPolicy runs only when the SDK classes exist.
        return isIntuneCompilation() && MAMPolicyManager.getPolicy(context.getApplicationContext()).getIsPinRequired();
    }

    // A null array counts as missing arguments; an empty array passes.
    public static void checkArgsPresent(String sName, Object[] args)
    {
        if (args == null)
            throw new IllegalArgumentException("Error de ejecuci\u00f3n. Faltan par\u00e1metros para '" + sName + "'");
    }

    // nCount is the maximum: callers read the trailing arguments only when they are given.
    public static void checkArgCount(String sName, Object[] args, int nCount)
    {
        if (args == null)
        {
            if (nCount != 0)
                throw new IllegalArgumentException("Error de ejecuci\u00f3n. N\u00famero incorrecto de par\u00e1metros para '" + sName + "'");
        }
        else if (args.length > nCount)
        {
            throw new IllegalArgumentException("Error de ejecuci\u00f3n. N\u00famero incorrecto de par\u00e1metros para '" + sName + "'");
        }
    }

    // null counts as zero arguments, so only an nMin of 0 accepts it; fewer than nMin arguments
    // throw.
    public static void checkArgMin(String sName, Object[] args, int nMin)
    {
        if (args == null)
        {
            if (nMin != 0)
                throw new IllegalArgumentException("Error de ejecuci\u00f3n. Se necesita un m\u00ednimo de " + nMin + " par\u00e1metros para '" + sName + "'");
        }
        else if (args.length < nMin)
        {
            throw new IllegalArgumentException("Error de ejecuci\u00f3n. Se necesita un m\u00ednimo de " + nMin + " par\u00e1metros para '" + sName + "'");
        }
    }

    // null counts as zero arguments, and an nMax of -1 means no upper bound. With (1, 3), 0 or 4
    // arguments throw and 1 to 3 pass.
    public static void checkArgRange(String sName, Object[] args, int nMin, int nMax)
    {
        if (args == null)
        {
            if (nMin != 0)
                throw new IllegalArgumentException("Error de ejecuci\u00f3n. N\u00famero incorrecto de par\u00e1metros para '" + sName + "'");
            return;
        }

        if (args.length < nMin)
            throw new IllegalArgumentException("Error de ejecuci\u00f3n. N\u00famero incorrecto de par\u00e1metros para '" + sName + "'");

        if (args.length > nMax && nMax != -1)
            throw new IllegalArgumentException("Error de ejecuci\u00f3n. N\u00famero incorrecto de par\u00e1metros para '" + sName + "'");
    }

    // A missing slot and a null element both give def.
    public static Object getArgNonNull(Object[] args, int nIdx, Object def)
    {
        if (args != null && args.length > nIdx)
        {
            Object value = args[nIdx];
            if (value != null) return value;
        }

        return def;
    }

    // Null, empty, negative and too-large indexes return defValue. A null element is returned as
    // null, unlike in getArgNonNull.
    public static Object getArgOr(final Object[] args, final int nIndex, final Object defValue)
    {
        if (args != null && args.length != 0 && nIndex >= 0 && args.length > nIndex)
        {
            try
            {
                return args[nIndex];
            }
            catch (ClassCastException ex)
            {
                return defValue;
            }
        }

        return defValue;
    }

    // Returns null elements as they are; only a null array or a too-large index gives defValue.
    public static Object getArgOrNull(final Object[] args, final int nIndex, final Object defValue)
    {
        if (args == null || args.length <= nIndex) return defValue;
        return args[nIndex];
    }

    // Missing and null slots give def; any other value is passed to StringUtils as text, together
    // with def.
    public static Boolean getArgBooleanObj(Object[] args, int nIdx, Boolean def)
    {
        if (args != null && args.length > nIdx)
        {
            Object value = args[nIdx];
            if (value != null) return StringUtils.parseBooleanObject(value.toString(), def);
        }

        return def;
    }

    // Hands the raw element, even a null one, to StringUtils.toBoolean together with def.
    public static boolean getArgBoolean(Object[] args, int nIdx, boolean def)
    {
        if (args != null && args.length != 0 && nIdx >= 0 && args.length > nIdx)
            return StringUtils.toBoolean(args[nIdx], def);

        return def;
    }

    public static boolean getArgBool(Object[] args, int nIdx, boolean def)
    {
        if (args != null && args.length > nIdx)
        {
            Object value = args[nIdx];
            if (value != null) return StringUtils.parseBoolean(value.toString(), def);
        }

        return def;
    }

    // Missing and null slots give def; the conversion itself is left to ValueConverter, with def
    // passed along, and getArgFloat and getArgInt follow the same shape.
    public static double getArgDouble(Object[] args, int nIdx, double def)
    {
        if (args != null && args.length > nIdx)
        {
            Object value = args[nIdx];
            if (value != null) return ValueConverter.toDoubleOr(value, def);
        }

        return def;
    }

    public static float getArgFloat(Object[] args, int nIdx, float def)
    {
        if (args != null && args.length > nIdx)
        {
            Object value = args[nIdx];
            if (value != null) return ValueConverter.toFloatOr(value, def);
        }

        return def;
    }

    // Missing and null slots give def; otherwise StringUtils.toStringOrDefault receives the value
    // and def.
    public static String getArgString(Object[] args, int nIdx, String def)
    {
        if (args != null && args.length > nIdx)
        {
            Object value = args[nIdx];
            if (value != null) return StringUtils.toStringOrDefault(value, def);
        }

        return def;
    }

    public static int getArgInt(Object[] args, int nIdx, int def)
    {
        if (args != null && args.length > nIdx)
        {
            Object value = args[nIdx];
            if (value != null) return ValueConverter.toIntOr(value, def);
        }

        return def;
    }

    // True when any bit of flag is set: value 6 with flag 3 gives true, while hasAllBits(6, 3) is
    // false because the bit worth 1 is missing.
    public static boolean hasBits(final int value, final int flag) {
        return (value & flag) > 0;
    }

    public static boolean hasAllBits(final int value, final int flag) {
        return (value & flag) == flag;
    }

    // Parses sValue as a decimal integer, so non-numeric text throws NumberFormatException; empty
    // or null text gives false.
    public static boolean isFlagSet(final String sValue, final int nFlag) {
        if (StringUtils.isNullOrEmpty(sValue)) return false;
        return (Integer.parseInt(sValue) & nFlag) > 0;
    }

    public static boolean getBooleanResource(final Context context)
    {
        return context.getApplicationContext().getResources().getBoolean(ResIdsGroupA.secondId);
    }

    // The scheme id cache shared by readStoredDeviceIdFile and saveOverridenIdFile.
    public static File getAppSchemeIdFile(Context context)
    {
        return new File(context.getFilesDir(), "app_scheme_id.txt");
    }

    public static String getLine1Number(Context context)
    {
        return ((TelephonyManager) Utils.getSystemServiceOf(context, Context.TELEPHONY_SERVICE)).getLine1Number();
    }

    // From M the platform reports the slot count; earlier releases infer 1 when a device id exists
    // and 0 otherwise.
    public static int getPhoneCount(Context context)
    {
        TelephonyManager manager = getTelephonyManager(context.getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return manager.getPhoneCount();

        if (TextUtils.isEmpty(manager.getDeviceId()))
            return 0;

        return 1;
    }

    public static boolean hasGpsFeature(final Context context)
    {
        return context.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    // Strips every digit and returns the first remaining character: "12.30" gives ".", and
    // all-digit or empty text gives ":".
    public static String firstNonDigitChar(String src)
    {
        String firstNonNumber = src.replaceAll("[0-9]", "");
        if (TextUtils.isEmpty(firstNonNumber)) return ":";

        return String.valueOf(firstNonNumber.charAt(0));
    }

    // The delimiter is a regular expression for String.split and defaults to ;. "a;b" gives "a"
    // and ";a" gives an empty string; any failure, such as an invalid pattern, also gives an empty
    // string.
    public static String firstSplitToken(final String text, final String delimiter)
    {
        try {
            if (TextUtils.isEmpty(text)) return "";

            final String[] list = text.split(TextUtils.isEmpty(delimiter) ? ";" : delimiter);

            if (list.length == 0) return "";
            return list[0];
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    public static String splitFirstSemicolon(final String text)
    {
        return firstSplitToken(text, ";");
    }

    // Returns the cached context if there is one. Otherwise it invokes the cached getter, or
    // resolves the application class's static getContext by reflection and caches both the method
    // and its result. Any failure is printed and null is returned; resolvePath and
    // getLogsDirectory depend on this method.
    public static Context getContext()
    {
        Context context = appContext;
        if (context != null) return context;

        try
        {
            Method getter = contextGetter;
            if (getter != null) return (Context) getter.invoke(null, (Object[]) null);

            if (xoneAppClass == null)
            {
                // Reading the static instance field makes the application class initialize before
                // its getter is looked up.
                xoneApp app = xoneApp.instance;
                xoneAppClass = xoneApp.class;
            }

            return appContext = (Context) (contextGetter = xoneAppClass.getDeclaredMethod("getContext", (Class<?>[]) null)).invoke(null, (Object[]) null);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    // isDeviceLocked is used from LOLLIPOP_MR1; earlier releases only have isKeyguardLocked.
    public static boolean isDeviceLocked(Context context)
    {
        KeyguardManager keyguardManager = Utils.getKeyguardManager(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            return keyguardManager.isDeviceLocked();
        }

        return keyguardManager.isKeyguardLocked();
    }

    public static KeyguardManager getKeyguardManager(final Context context)
    {
        Object service = context.getSystemService(Context.KEYGUARD_SERVICE);
        if (service == null) throw new NullPointerException("Cannot obtain KeyguardManager service instance");
        if (!(service instanceof KeyguardManager)) throw new NullPointerException("Returned service is not an instance of KeyguardManager");

        return (KeyguardManager) service;
    }

    // Only the high- and low-priority framework channel ids are known; other ids are logged and
    // give null, and so does every call below O, so callers can fall back to a builder without a
    // channel. A channel is created only when missing, so existing ones are left untouched, and
    // the known id is returned.
    public static String createNotificationChannel(Context context, String channelId)
    {
        if (TextUtils.isEmpty(channelId)) return null;

        NotificationManager manager = (NotificationManager) Utils.getSystemServiceOf(context, Context.NOTIFICATION_SERVICE);

        // manager is fetched before this check but used only from O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null;

        if (channelId.compareTo("XOneAndroidFrameworkHighPriority") == 0)
        {
            if (manager.getNotificationChannel("XOneAndroidFrameworkHighPriority") == null)
            {
                NotificationChannel channel = new NotificationChannel("XOneAndroidFrameworkHighPriority",
                        "XOneAndroidFramework high priority channel", NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setLightColor(0xFF00FF00);
                manager.createNotificationChannel(channel);
                return channelId;
            }
        }
        else
        {
            if (channelId.compareTo("XOneAndroidFrameworkLowPriority") != 0)
            {
                logLine("XOneAndroidFramework", "Cannot add notification channel " + channelId + ", it is not defined, ignoring.");
                return null;
            }

            if (manager.getNotificationChannel("XOneAndroidFrameworkLowPriority") == null)
            {
                NotificationChannel channel = new NotificationChannel("XOneAndroidFrameworkLowPriority",
                        "XOneAndroidFramework low priority channel", NotificationManager.IMPORTANCE_LOW);
                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setLightColor(0xFF00FF00);
                // The low-priority channel has no sound; both channels share lights, vibration and
                // the light colour.
                channel.setSound(null, null);
                manager.createNotificationChannel(channel);
            }
        }

        return channelId;
    }

    // Creates the channel when needed, builds a big-text notification with maximum priority and
    // auto-cancel, and posts it under notificationId, replacing any notification with the same id.
    public static void showNotification(Context context, String channelId, int notificationId, CharSequence title, CharSequence text, int smallIcon)
    {
        Context appContext = context.getApplicationContext();
        NotificationManager manager = (NotificationManager) Utils.getSystemServiceOf(appContext, Context.NOTIFICATION_SERVICE);
        String createdChannel = createNotificationChannel(appContext, channelId);

        NotificationCompat.Builder builder;
        if (TextUtils.isEmpty(createdChannel))
            builder = new NotificationCompat.Builder(appContext);
        else
            builder = new NotificationCompat.Builder(appContext, createdChannel);

        builder.setSmallIcon(smallIcon);
        builder.setContentText(text);
        builder.setContentTitle(title);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setLights(Color.WHITE, 1000, 1000);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        // The content intent is an empty broadcast with notificationId as its request code, so
        // each id gets its own PendingIntent, made mutable and one-shot through
        // getPendingIntentFlags.
        builder.setContentIntent(PendingIntent.getBroadcast(appContext, notificationId, new Intent(), getPendingIntentFlags(true, PendingIntent.FLAG_ONE_SHOT)));
        manager.notify(notificationId, builder.build());
    }

    public static void cancelNotification(Context context)
    {
        NotificationManager manager = (NotificationManager) Utils.getSystemServiceOf(context, Context.NOTIFICATION_SERVICE);
        // Cancels only the notification with this fixed id; all others stay.
        manager.cancel(155555);
    }

    // Picks a base value by release and mutability the way getPendingIntentFlags does, but with
    // numeric literals, then ORs in the extra flags.
    public static int getFlagsCompat(boolean mutable, int... flags)
    {
        int sdk = Build.VERSION.SDK_INT;
        int result;

        if (sdk >= Build.VERSION_CODES.M)
        {
            if (!mutable)
                result = 0x04000000;
            else if (sdk >= Build.VERSION_CODES.S)
                result = 0x02000000;
            else
                result = 0;
        }
        else
        {
            result = 0;
        }

        if (flags != null)
        {
            for (int flag : flags)
                result |= flag;
        }

        return result;
    }

    // From M an immutable intent gets FLAG_IMMUTABLE, and from S a mutable one gets FLAG_MUTABLE;
    // otherwise the base is 0. Extra flags are ORed in, so a mutable intent with FLAG_ONE_SHOT on
    // S gives FLAG_MUTABLE | FLAG_ONE_SHOT.
    public static int getPendingIntentFlags(boolean mutable, int... flags)
    {
        int sdk = Build.VERSION.SDK_INT;
        int result;

        if (sdk >= Build.VERSION_CODES.M)
        {
            if (!mutable)
                result = PendingIntent.FLAG_IMMUTABLE;
            else if (sdk >= Build.VERSION_CODES.S)
                result = PendingIntent.FLAG_MUTABLE;
            else
                result = 0;
        }
        else
        {
            result = 0;
        }

        if (flags != null)
        {
            for (int flag : flags)
                result |= flag;
        }

        return result;
    }

    public static String getStoreFlavor() {
        return TextUtils.isEmpty(storeFlavor) ? "" : storeFlavor;
    }

    public static String getBuildType() {
        return TextUtils.isEmpty(buildType) ? "" : buildType;
    }

    // True for the debug build type, or otherwise for the developer store flavor.
    public static boolean isDebugBuild()
    {
        if (getBuildType().equals("debug"))
            return true;

        String flavor = getStoreFlavor();
        if (!TextUtils.isEmpty(flavor))
            return flavor.equals("playStoreDeveloper");

        return false;
    }

    // Uses the manifest debuggable flag instead of the build type, with the same flavor rule.
    public static boolean isDebuggable(Context context)
    {
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            return true;

        String flavor = getStoreFlavor();
        if (!TextUtils.isEmpty(flavor))
            return flavor.equals("playStoreDeveloper");

        return false;
    }

    public static boolean isPlayStoreDeveloper()
    {
        if (TextUtils.isEmpty(storeFlavor))
            return false;

        return storeFlavor.equals("playStoreDeveloper");
    }

    // Unlike Arrays.copyOfRange, throws IllegalArgumentException with "start > end" and pads with
    // zeros past the source. For example, a 3-byte array with (1, 5) gives 4 bytes: two copied and
    // two zero.
    public static byte[] copyOfRange(byte[] original, int start, int end)
    {
        int resultLength = end - start;
        if (resultLength < 0) {
            throw new IllegalArgumentException(start + " > " + end);
        }

        byte[] result = new byte[resultLength];

        System.arraycopy(original, start, result, 0, Math.min(original.length - start, resultLength));
        return result;
    }

    // MAX is the memory class in megabytes. TOTAL is the heap limit, USED the heap in use and FREE
    // the free part of the current heap, all in bytes.
    public static JSONObject getMemoryInfo(final Context ctx) {
        try {
            final JSONObject result = new JSONObject();

            final long lMaxMemory = ((ActivityManager) Utils.getSystemServiceOf(ctx, Context.ACTIVITY_SERVICE)).getMemoryClass();

            final Runtime rt = Runtime.getRuntime();

            final long lTotalMemory = rt.maxMemory();
            final long lUsedMemory = rt.totalMemory() - rt.freeMemory();
            final long lFreeMemory = rt.freeMemory();

            result.put("TOTAL", lTotalMemory);
            result.put("MAX", lMaxMemory);
            result.put("USED", lUsedMemory);
            result.put("FREE", lFreeMemory);

            return result;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // MAX is converted from megabytes to bytes before formatting, unlike USED and FREE. Columns
    // are right-aligned to 12 characters, and TOTAL is not shown.
    public static String buildMemoryReport(final Context ctx, final String prefix)
    {
        JSONObject result = getMemoryInfo(ctx);
        return prefix + "\r\n" +
                String.format("%s%12s%12s", "MAX", "USED", "FREE") + "\r\n" +
                String.format("%s%12s%12s", android.text.format.Formatter.formatShortFileSize(ctx, JsonUtils.optLong(result, "MAX") * 1024L * 1024L),
                        android.text.format.Formatter.formatShortFileSize(ctx, JsonUtils.optLong(result, "USED")),
                        android.text.format.Formatter.formatShortFileSize(ctx, JsonUtils.optLong(result, "FREE")));
    }

    // Shifts the instant by the default zone's offset at that time and changes the Date in place:
    // at UTC+2 it moves forward 7,200,000 ms. Calling it twice shifts twice.
    public static void applyDefaultOffset(Date date) {
        date.setTime(date.getTime() + TimeZone.getDefault().getOffset(date.getTime()));
    }

    // Same in-place shift as applyDefaultOffset.
    public static void applyTimeZoneOffset(Date date)
    {
        date.setTime(date.getTime() + TimeZone.getDefault().getOffset(date.getTime()));
    }

    public static boolean isIgnoringBatteryOptimizations(final Context ctx)
    {
        Context appContext = ctx.getApplicationContext();
        return Utils.isIgnoringBatteryFor(appContext, appContext.getPackageName());
    }

    // Returns true before M, where this check is not made.
    public static boolean isIgnoringBatteryFor(final Context ctx, final String packageName)
    {
        Context appContext = ctx.getApplicationContext();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }

        return Utils.getPowerManager(appContext).isIgnoringBatteryOptimizations(packageName);
    }

    // Joins the locale date and time formats with a space.
    public static String getNowDateTimeString(final Context ctx)
    {
        return formatDateTime(ctx, Calendar.getInstance().getTime());
    }

    public static String formatDateTime(final Context ctx, final Date date)
    {
        return DateFormat.getDateFormat(ctx).format(date) + " " + DateFormat.getTimeFormat(ctx).format(date);
    }

    public static String formatDate(final Context ctx, final Date date)
    {
        return DateFormat.getDateFormat(ctx).format(date);
    }

    public static String formatDate(final Context ctx, final Calendar date)
    {
        return formatDate(ctx, date.getTime());
    }

    // Formats a Date or GregorianCalendar with the locale date format, adding the locale time
    // after a space in DT mode. Any other object is cast to String, parsed with the pattern from
    // buildDateFormatPattern and formatted the same way. An empty string gives an empty result and
    // null gives null; mode must not be null.
    public static String formatDateObject(final Context ctx, final Object date, final String mode)
    {
        if (date == null) return null;

        StringBuilder result = null;

        if (date instanceof Date)
        {
            if (mode.equals("DT"))
            {
                result = new StringBuilder(Utils.formatDate(ctx, (Date) date));
                StringBuilder sb = new StringBuilder(DateFormat.getTimeFormat(ctx).format((Date) date));

                result.append(" ");
                result.append(sb);
            }
            else
                result = new StringBuilder(Utils.formatDate(ctx, (Date) date));
        }
        else if (date instanceof GregorianCalendar)
        {
            if (mode.equals("DT"))
            {
                result = new StringBuilder(Utils.formatCalendar(ctx, (GregorianCalendar) date));
                StringBuilder sb = new StringBuilder(DateFormat.getTimeFormat(ctx).format(((GregorianCalendar) date).getTime()));

                result.append(" ");
                result.append(sb);
            }
            else
                result = new StringBuilder(Utils.formatCalendar(ctx, (GregorianCalendar) date));
        }
        else {
            // Objects that are not dates must be strings; anything else throws ClassCastException.
            String sFullDate = (String) date;
            if (sFullDate.length() > 0)
            {
                String pattern = buildDateFormatPattern(sFullDate);

                Date parsedDate;

                try {
                    parsedDate = new SimpleDateFormat(pattern).parse(sFullDate);
                } catch (ParseException err) {
                    throw sneakyThrow(err);
                }

                if (mode.equals("DT")) {
                    result = new StringBuilder(Utils.formatDate(ctx, parsedDate));
                    result.append(" ");
                    result.append(DateFormat.getTimeFormat(ctx).format(parsedDate));
                }
                else
                    result = new StringBuilder(Utils.formatDate(ctx, parsedDate));
            }
        }

        return result == null ? "" : result.toString();
    }

    public static String formatCalendar(final Context ctx, final Calendar calendar)
    {
        return Utils.formatDate(ctx, calendar.getTime());
    }

    // Validates both files, creates the target's parent, and returns at once when both paths are
    // the same, because opening the target for writing would truncate the source. The copy uses
    // channel transfer, I/O errors come out unchecked through Throwables.propagate, and fTarget is
    // returned.
    public static File copyFile(final File fSource, final File fTarget)
    {
        if (fSource == null)
            throw new IllegalArgumentException("Error, empty source file parameter");

        if (fTarget == null)
            throw new IllegalArgumentException("Error, empty target path parameter");

        final File targetRoot = fTarget.getParentFile();

        if (targetRoot != null && (!targetRoot.exists() && !targetRoot.mkdirs())) {
            throw Throwables.propagate(new IOException("Cannot create target file parent folder " + targetRoot.getAbsolutePath()));
        }

        if (!fSource.exists())   throw Throwables.propagate(new FileNotFoundException("Error, file " + fSource.getAbsolutePath() + " does not exist"));
        if (!fSource.isFile())   throw Throwables.propagate(new FileNotFoundException("Error, path " + fSource.getAbsolutePath() + " is not a file"));

        // No copy if the source and target are in the same path.
        if (fSource.getAbsolutePath().equals(fTarget.getAbsolutePath()))
            return fTarget;

        FileInputStream  fis = null;
        FileOutputStream fos = null;

        FileChannel source = null;
        FileChannel destination = null;

        try {
            fis = new FileInputStream(fSource);
            fos = new FileOutputStream(fTarget);

            source = fis.getChannel();
            destination = fos.getChannel();

            File parent = fTarget.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException(
                        "Error, cannot create parent directory " + parent.getAbsolutePath()
                );
            }

            // An empty source skips the transfer and leaves an empty target.
            if (source.size() > 0) destination.transferFrom(source, 0, source.size());
        }
        catch (IOException e)
        {
            throw Throwables.propagate(e);
        }
        finally
        {
            closeAll(source, destination, fis, fos);
        }

        return fTarget;
    }

    // Returns false and prints the error instead of throwing.
    public static boolean copyFileSafe(final File fSource, final File fTarget)
    {
        try
        {
            copyFile(fSource, fTarget);
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    // renameTo only moves within one file system and has no copy fallback; a failed rename becomes
    // IOException.
    public static void renameFile(final File fileSrc, final File fileDest) throws IOException
    {
        if (fileSrc == null)
            throw new IllegalArgumentException("Error, empty source file parameter");

        if (fileDest == null)
            throw new IllegalArgumentException("Error, empty target path parameter");

        if (!fileSrc.exists())
            throw new FileNotFoundException("Error, file " + fileSrc.getAbsolutePath() + " does not exist");

        if (!fileSrc.renameTo(fileDest))
            throw new IOException("Cannot rename file " + fileSrc.getAbsolutePath() + " to " + fileDest.getAbsolutePath());
    }

    // A failed delete is logged; exceptions are printed.
    public static void deleteFileQuiet(File file) {
        try
        {
            if (file != null && file.exists() && !file.delete()) {
                logLine("XOneAndroidFramework", "Error deleting file " + file.getAbsolutePath());
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static void deleteFiles(File... files)
    {
        if (files == null) return;

        for (File file : files)
        {
            deleteFileQuiet(file);
        }
    }

    // A missing file is fine; a failed delete throws.
    public static void deleteFileIfExists(File file)
    {
        if (file != null && file.exists() && !file.delete())
        {
            throw Throwables.throwIo("Cannot delete file " + file.getAbsolutePath());
        }
    }

    // Deletes children depth-first, logging failures and continuing, then deletes the folder
    // itself. A path that is a file or does not exist is left alone.
    public static void deleteFolderRecursive(File file) {
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();

            if (files != null) {
                for (File child : files) {
                    if (child.isDirectory()) {
                        deleteFolderRecursive(child);
                    }
                    else if (!child.delete()) {
                        logLine("XOneAndroidFramework", "Error, cannot delete file " + child.getAbsolutePath());
                    }
                }
            }

            if (!file.delete()) {
                logLine("XOneAndroidFramework", "Error, cannot delete folder " + file.getAbsolutePath());
            }
        }
    }

    // Stops at the first failure, so a partly deleted tree can remain.
    public static void deleteFolderOrThrow(File file) throws IOException
    {
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();

            if (files != null) {
                for (File child : files) {
                    if (child.isDirectory()) {
                        deleteFolderOrThrow(child);
                    }
                    else if (!child.delete()) {
                        throw new IOException("Error, cannot delete file " + child.getAbsolutePath());
                    }
                }
            }

            if (!file.delete())
            {
                throw new IOException("Error, cannot delete folder " + file.getAbsolutePath());
            }
        }
    }

    // Null-tolerant variant of deleteFolderRecursive.
    public static void deleteFolderQuiet(File file) {
        if (file == null || !file.exists() || !file.isDirectory())
            return;

        File[] files = file.listFiles();

        if (files != null) {
            for (File child : files) {
                if (child.isDirectory()) {
                    deleteFolderQuiet(child);
                }
                else if (!child.delete()) {
                    logLine("XOneAndroidFramework", "Error, cannot delete file " + child.getAbsolutePath());
                }
            }
        }

        if (!file.delete()) {
            logLine("XOneAndroidFramework", "Error, cannot delete folder " + file.getAbsolutePath());
        }
    }

    // Empties the directory but keeps it. Returns false for a path that is missing, not a
    // directory, unlistable or already empty, and true otherwise, even if some deletes failed.
    public static boolean deleteContents(final File directory) {
        if (!directory.exists()) return false;
        if (!directory.isDirectory()) return false;

        final File[] files = directory.listFiles();
        if (files == null || files.length == 0) return false;

        for (final File file : files)
        {
            if (file.isDirectory())
            {
                deleteFolderRecursive(file);
            }
            else if (!file.delete())
            {
                logLine("XOneAndroidFramework", "Error, cannot delete " + file.getAbsolutePath());
            }
        }

        return true;
    }

    // Returns the full printStackTrace text, causes and suppressed exceptions included, unlike
    // stackTraceToString.
    public static String stackTraceText(final Throwable t)
    {
        PrintWriter pw = null;
        StringWriter sw = null;

        try
        {
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            t.printStackTrace(pw);

            return sw.toString();
        }
        finally
        {
            Utils.closeAll(pw, sw);
        }
    }

    // Joins the parts with a forward slash; a missing ini file gives null.
    public static String readAppIniFromDir(final String baseExecutionPath, String iniName, String iniFileKey)
    {
        return readIniValue(new File(baseExecutionPath + "/" + iniName), iniFileKey);
    }

    public static String readIniValue(File iniFile, String iniFileKey)
    {
        if (!iniFile.exists()) return null;

        return new IniFile(iniFile).getString(iniFileKey);
    }

    // Example: (k, n) gives k_$_n.
    public static String joinWithSeparator(String key, String name)
    {
        return key + "_$_" + name;
    }

    // Returns the text after the first occurrence of nodeName: ("/", "a/b/c") gives "b/c". An
    // empty nodeName or no match returns source unchanged.
    public static String substringAfter(final String nodeName, final String source)
    {
        if (TextUtils.isEmpty(nodeName))
            return source;

        int pos = source.indexOf(nodeName);

        if (pos >= 0)
            return source.substring(pos + nodeName.length());

        return source;
    }

    // Targets the first activity whose name ends with mainEntry in appPackage (this app when
    // empty) and passes sAppName as the appname extra.
    public static Intent buildLauncherIntent(final Context context, String appPackage, String sAppName)
    {
        final Intent intent = new Intent();

        if (TextUtils.isEmpty(appPackage))
            appPackage = Utils.getAppPackageName(context);

        final String className = findEntryActivity(context, appPackage, "mainEntry", PackageManager.GET_ACTIVITIES);

        if (TextUtils.isEmpty(className)) {
            throw new NullPointerException("Cannot get framework entry point class");
        }

        intent.setComponent(new ComponentName(appPackage, className));
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("appname", sAppName);

        return intent;
    }

    // flag must include GET_ACTIVITIES, or activities is null. No match throws
    // NullPointerException, and an unknown package is rethrown unchecked.
    public static String findEntryActivity(Context context, String appPackage, final String tokenName, final int flag)
    {
        try
        {
            final PackageInfo packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(appPackage, flag);

            for (ActivityInfo activityInfo : packageInfo.activities)
            {
                if (activityInfo.name.endsWith(tokenName)) {
                    return activityInfo.name;
                }
            }

            throw new NullPointerException("Cannot find framework entry point class");
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            throw sneakyThrow(ex);
        }
    }

    // Returns null when the package is not installed.
    public static PackageInfo getPackageInfoWithMetadata(PackageManager manager, String packageName)
    {
        try
        {
            return manager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            return null;
        }
    }

    // Closes neither stream and returns the number of bytes copied.
    public static long copyStream(final InputStream input, final OutputStream output) throws IOException
    {
        byte[] buffer = new byte[4096];
        long count = 0L;

        while (true) {
            int n = input.read(buffer);
            if (-1 == n) return count;

            output.write(buffer, 0, n);
            count += n;
        }
    }

    // Counts beyond Integer.MAX_VALUE are reported as -1, even though all the data is copied.
    public static long copyStreamLong(final InputStream input, final OutputStream output) throws IOException
    {
        final long count = copyStream(input, output);
        return count > 2147483647L ? -1L : count;
    }

    public static String concatStrings(String a, String b)
    {
        return a + b;
    }

    // Right-aligns text in length characters with spaces, then turns every space into 0: ("42", 5)
    // gives "00042". Spaces inside text also become zeros, and longer text is not cut.
    public static String padWithZeros(String text, int length)
    {
        StringBuilder builder = new StringBuilder();
        Formatter formatter = new Formatter(builder);
        formatter.format("%" + length + "s", text);
        formatter.close();

        return builder.toString().replace(" ", "0");
    }

    // Replacement order matters, since ? becomes $ before = becomes $$: "a b?c=d&e" gives
    // "a_b$c$$d$_e".
    public static String escapeName(String text)
    {
        return text.replace(" ", "_").replace("?", "$").replace("=", "$$").replace("&", "$_");
    }

    // Integer.decode accepts hex with 0x or #, octal with a leading 0, and signs: "0x1F" gives 31
    // and "010" gives 8. Empty or unparsable text gives defValue.
    public static int decodeInt(CharSequence text, int defValue)
    {
        if (!TextUtils.isEmpty(text))
        {
            try
            {
                return Integer.decode(text.toString());
            }
            catch (Exception ex)
            {
                return defValue;
            }
        }

        return defValue;
    }

    // Empty or unparsable text gives defValue.
    public static double parseDouble(CharSequence text, double defValue)
    {
        if (!TextUtils.isEmpty(text))
        {
            try
            {
                return Double.parseDouble(text.toString());
            }
            catch (Exception ex)
            {
                return defValue;
            }
        }

        return defValue;
    }

    public static File getRootDirectory() {
        return Utils.rootDirectory;
    }

    public static void setRootDirectory(final File value) {
        Utils.rootDirectory = value;
    }

    // Returns a new mutable HashSet, so duplicates collapse and order is lost.
    public static Set<String> toHashSet(final String... items)
    {
        if (items == null || items.length == 0) return new HashSet<>();

        Set<String> set = new HashSet<>(items.length);
        Collections.addAll(set, items);

        return set;
    }

    /**
     * Parses the refresh list of a property, returns {"255"} when no list is given.
     */
    public static Set<String> parseRefreshSet(String value, boolean hasRefreshToken)
    {
        // A missing refresh token also gives null.
        if (TextUtils.isEmpty(value)) return null;

        int index;
        int tokenLength;

        if (hasRefreshToken)
        {
            index = value.toLowerCase().indexOf("refresh");
            tokenLength = 7;
        }
        else
        {
            index = 0;
            tokenLength = 0;
        }

        if (index < 0) return null;

        // Traces: "refresh(a,b)" with the token starts after its 7 letters, finds the parenthesis
        // and returns {a, b}; a bare "refresh" ends at the token and gets the default set; "x,y"
        // without the token gives {x, y}.
        int start = index + tokenLength;
        if (start == value.length())
        {
            Set<String> set = new HashSet<>(1);
            set.add("255");
            return set;
        }

        String rest = value.substring(start).trim();
        if (rest.startsWith("("))
        {
            // A missing closing parenthesis takes the rest of the text. Items are not trimmed, so
            // "(a, b)" yields "a" and " b".
            int closeIndex = rest.indexOf(")");
            return toHashSet(rest.substring(1, closeIndex < 0 ? rest.length() : closeIndex).split(","));
        }

        // A comma right after the token means no list was given, so the default set is used.
        if (rest.startsWith(","))
        {
            Set<String> set = new HashSet<>(1);
            set.add("255");
            return set;
        }

        return toHashSet(rest.split(","));
    }

    // Input without the zlib header is returned as the same array.
    public static byte[] inflateIfZlib(byte[] input) throws IOException {
        if (input == null) {
            throw new IllegalArgumentException("Input buffer must not be null");
        }

        // zlib header: CMF 0x78 followed by a known FLG byte
        if (input.length >= 2 && input[0] == 0x78) {
            // The second byte must be one of the four accepted flag values before the data is
            // inflated; readAll then drains the whole stream.
            final byte flg = input[1];
            if (flg == 0x01 || flg == 0x5E || flg == (byte) 0x9C || flg == (byte) 0xDA) {
                ByteArrayInputStream bais = null;
                InflaterInputStream iis = null;
                try {
                    bais = new ByteArrayInputStream(input);
                    iis = new InflaterInputStream(bais);
                    return readAll(iis);
                } finally {
                    closeAll(iis, bais);
                }
            }
        }

        return input;
    }

    // Produces zlib-wrapped deflate data, the form inflateIfZlib looks for.
    public static byte[] deflateBytes(final byte[] bytes) throws IOException
    {
        if (bytes == null) {
            throw new IllegalArgumentException("Input buffer must not be null");
        }

        ByteArrayOutputStream baos = null;
        DeflaterOutputStream gos = null;

        try
        {
            baos = new ByteArrayOutputStream();
            gos = new DeflaterOutputStream(baos);

            gos.write(bytes);
            // Closing finishes the compressed stream so that toByteArray holds complete data; the
            // close in finally then does nothing more.
            gos.close();

            return baos.toByteArray();
        }
        finally
        {
            Utils.closeAll(gos, baos);
        }
    }

    // Immutable name and text pair that zipFilesWithEntries writes as an extra entry.
    public static class NameContentPair
    {
        private final String name;
        private final String content;

        public NameContentPair(String name, String content) {
            this.name = name;
            this.content = content;
        }

        public String getContent() {
            return content;
        }

        public String getName() {
            return name;
        }
    }

    public static void zipFilesSimple(final File targetZip, final List<File> files) throws IOException
    {
        zipFilesWithEntries(targetZip, files, null);
    }

    // Writes every file as a top-level entry named by its file name, then each pair as an entry
    // holding its text. Missing or non-file paths throw FileNotFoundException, and an empty or
    // null file list throws even when pairs are given. Two files with the same name cause a
    // duplicate-entry error from ZipOutputStream.
    public static void zipFilesWithEntries(final File targetZip, final List<File> files, final List<NameContentPair> entries)
            throws IOException
    {
        if (files == null || files.isEmpty())
            throw new IllegalArgumentException("zipFiles(): No files to compress");

        // One 3 MB buffer is reused for all files.
        final byte[] buffer = new byte[3 * 1048576];

        FileOutputStream fos = null;
        ZipOutputStream zos = null;

        try
        {
            fos = new FileOutputStream(targetZip);
            zos = new ZipOutputStream(fos);

            for (File file : files)
            {
                if (!file.exists())
                    throw new FileNotFoundException(
                            "File " + file.getAbsolutePath() + " not found");

                if (!file.isFile())
                    throw new FileNotFoundException(
                            "Path " + file.getAbsolutePath() + " is not a file");

                ZipEntry entry = new ZipEntry(file.getName());

                zos.setLevel(Deflater.BEST_COMPRESSION);
                zos.putNextEntry(entry);
                FileInputStream fis = new FileInputStream(file.getAbsolutePath());

                try
                {
                    while (true)
                    {
                        int nBytes = fis.read(buffer);
                        if (nBytes <= 0) break;

                        zos.write(buffer, 0, nBytes);
                    }
                }
                finally
                {
                    closeQuietly(fis);
                }
            }

            if (entries != null)
            {
                for (NameContentPair nameContentPair : entries)
                {
                    String entryName = nameContentPair.getName();
                    String entryContent = nameContentPair.getContent();

                    ZipEntry entry = new ZipEntry(entryName);

                    zos.setLevel(Deflater.BEST_COMPRESSION);
                    zos.putNextEntry(entry);
                    zos.write(StringUtils.toBytes(entryContent));
                }
            }
        }
        finally
        {
            // The open entry is closed before the stream so that the last entry is completed.
            closeZipEntry(zos);
            closeAll(zos, fos);
        }
    }

    // Closing the gzip stream writes its trailer, so it has to happen before toByteArray; the
    // later close in finally is harmless.
    public static byte[] gzipBytes(byte[] input) throws IOException
    {
        GZIPOutputStream gos = null;
        ByteArrayOutputStream baos = null;

        try
        {
            baos = new ByteArrayOutputStream();
            gos = new GZIPOutputStream(baos);

            gos.write(input);
            closeQuietly(gos);

            return baos.toByteArray();
        }
        finally
        {
            closeAll(gos, baos);
        }
    }

    // The input must be gzip data; otherwise GZIPInputStream throws IOException.
    public static byte[] gunzipBytes(byte[] input) throws IOException
    {
        ByteArrayInputStream bais = null;
        InputStream iis = null;
        ByteArrayOutputStream baos = null;

        try
        {
            bais = new ByteArrayInputStream(input);

            iis = new GZIPInputStream(bais);
            baos = new ByteArrayOutputStream();

            byte[] buffer = new byte[8192];
            int len;

            while ((len = iis.read(buffer)) != -1)
                baos.write(buffer, 0, len);

            return baos.toByteArray();
        }
        finally
        {
            closeAll(iis, bais, baos);
        }
    }

    // readTextLines closes the stream, and I/O and JSON errors are rethrown unchecked.
    public static JSONObject readJsonObjectFromStream(final InputStream stream, final String charsetEncoding)
    {
        try
        {
            return new JSONObject(readTextLines(stream, charsetEncoding).toString());
        }
        catch (IOException | JSONException e)
        {
            throw sneakyThrow(e);
        }
    }

    public static JSONObject readJsonObject(final File file)
    {
        return readJsonObjectEncoded(file, "UTF-8");
    }

    public static JSONObject readJsonObjectEncoded(final File file, final String charsetEncoding)
    {
        try
        {
            return new JSONObject(readFileText(file, charsetEncoding).toString());
        }
        catch (IOException | JSONException e)
        {
            throw sneakyThrow(e);
        }
    }

    public static JSONArray readJsonArray(final File file, final String charsetEncoding)
    {
        try
        {
            return new JSONArray(readFileText(file, charsetEncoding).toString());
        }
        catch (IOException | JSONException e)
        {
            throw sneakyThrow(e);
        }
    }

    // Every line, the last one included, ends with a newline, and CRLF endings become a single
    // newline. The stream is closed.
    public static StringBuilder readTextLines(final InputStream stream,
                                              final String charsetEncoding) throws IOException {
        BufferedReader reader = null;
        InputStreamReader fr = null;

        StringBuilder result = new StringBuilder();

        try {
            fr = new InputStreamReader(stream, charsetEncoding);
            reader = new BufferedReader(fr);

            String line = reader.readLine();

            while (line != null) {
                result.append(line).append('\n');
                line = reader.readLine();
            }
        }
        finally
        {
            closeAll(reader, fr, stream);
        }

        return result;
    }

    // Same line handling as readTextLines, reading the file in charsetEncoding.
    public static StringBuilder readFileText(final File file, final String charsetEncoding) throws IOException
    {
        BufferedReader reader = null;
        FileInputStream fis = null;
        InputStreamReader fr = null;

        StringBuilder result = new StringBuilder();
        try {
            fis = new FileInputStream(file);
            fr = new InputStreamReader(fis, charsetEncoding);
            reader = new BufferedReader(fr);

            String line = reader.readLine();
            while (line != null) {
                result.append(line).append('\n');
                line = reader.readLine();
            }
        }
        finally
        {
            Utils.closeAll(reader, fr, fis);
        }

        return result;
    }

    // append false truncates the file first.
    public static void writeTextToFile(final File file,
                                       final boolean append,
                                       final String charsetName,
                                       final CharSequence contents) throws IOException
    {
        FileOutputStream fos = null;
        OutputStreamWriter fr = null;
        BufferedWriter writer = null;

        try
        {
            fos = new FileOutputStream(file, append);
            fr = new OutputStreamWriter(fos, charsetName);

            writer = new BufferedWriter(fr);

            if (contents == null)
            {
                writer.write((String) null);
            }
            else
            {
                writer.write(contents.toString());
            }
        }
        finally
        {
            closeAll(writer, fr, fos);
        }
    }

    public static void writeBytes(final File file,
                                  final boolean append,
                                  final byte[] bytes) throws IOException
    {
        FileOutputStream fos = null;

        try
        {
            fos = new FileOutputStream(file, append);
            fos.write(bytes);
        }
        finally
        {
            closeQuietly(fos);
        }
    }

    // Extracts the archive next to itself.
    public static void unzipFile(File zipFile) throws IOException
    {
        unzipToDirectory(zipFile, null);
    }

    // Checks the archive, then extracts each entry below targetDirectory, which defaults to the
    // archive's folder. Empty names are skipped, backslashes become slashes where the separator is
    // /, directories are created, and files overwrite existing ones.
    public static void unzipToDirectory(final File zipFile,
                                        File targetDirectory) throws IOException
    {
        if (zipFile == null)
            throw new NullPointerException("unzipFile(): Empty file parameter");

        if (!zipFile.isFile())
            throw new FileNotFoundException(
                    "unzipFile(): File " + zipFile.getAbsolutePath() + " not found"
            );

        if (!isZipArchive(zipFile))
            throw new IOException(
                    "unzipFile(): File " + zipFile.getAbsolutePath() + " is not zipped"
            );

        FileInputStream fis = null;
        ZipInputStream zis = null;

        try {
            File parentDirectory = zipFile.getParentFile();
            if (parentDirectory != null && !parentDirectory.exists() && !parentDirectory.mkdirs())
                throw new IOException(
                        "unzipFile(): Cannot create parent directory " + parentDirectory.getAbsolutePath()
                );

            if (targetDirectory == null)
                targetDirectory = parentDirectory;

            fis = new FileInputStream(zipFile);
            zis = new ZipInputStream(fis);

            ZipEntry ze = zis.getNextEntry();
            byte[] buffer = new byte[8192];

            while (ze != null) {
                String mName = ze.getName();

                if (TextUtils.isEmpty(mName)) {
                    ze = zis.getNextEntry();
                    continue;
                }

                if (File.separatorChar == '/') {
                    mName = mName.replace('\\', '/');
                }

                File finalFile = new File(targetDirectory, mName);

                // Entries must stay inside the target directory
                if (targetDirectory != null) {
                    // Example: with target /data/x, an entry ../y resolves to /data/y, fails the
                    // prefix test and aborts extraction. The separator in the prefix also rejects
                    // a sibling such as /data/xy.
                    String targetPath = targetDirectory.getCanonicalPath();
                    String entryPath = finalFile.getCanonicalPath();
                    if (!entryPath.equals(targetPath) && !entryPath.startsWith(targetPath + File.separator))
                        throw new IOException("unzipFile(): Entry " + mName + " is outside of the target directory");
                }

                final File finalParentFile = finalFile.getParentFile();
                if (finalParentFile != null && !finalParentFile.exists() && !finalParentFile.mkdirs())
                    throw new IOException(
                            "unzipFile(): Cannot create parent directory " + finalParentFile.getAbsolutePath()
                    );

                if (ze.isDirectory()) {
                    if (!finalFile.exists() && !finalFile.mkdirs())
                        throw new IOException(
                                "unzipFile(): Cannot create directory " + finalFile.getAbsolutePath()
                        );

                    ze = zis.getNextEntry();
                    continue;
                }

                FileOutputStream fos = new FileOutputStream(finalFile);

                try {
                    while (true) {
                        int nBytes = zis.read(buffer);
                        if (nBytes <= 0) break;

                        fos.write(buffer, 0, nBytes);
                    }
                }
                finally
                {
                    closeQuietly(fos);
                }

                ze = zis.getNextEntry();
            }

            zis.closeEntry();
        }
        finally {
            closeAll(zis, fis);
        }
    }

    // Accepts only http and https URLs, creates the parent folder, and blocks until HttpClient
    // finishes the download. Failures inside the download are unwrapped from ExecutionException,
    // and a result that is null, missing or not a file throws.
    public static void downloadFile(final Uri fileUri, final File targetFile) {
        try
        {
            final File parentFile = targetFile.getParentFile();

            if (parentFile != null && !parentFile.exists() && !parentFile.mkdirs()) {
                throw new IOException(
                        "Download failed! Cannot create parent folder " + parentFile.getAbsolutePath());
            }

            final String sFileUrl = fileUri.toString();

            if (!sFileUrl.startsWith("http://") && !sFileUrl.startsWith("https://"))
                throw new IllegalArgumentException("Invalid URL");

            logLine("XOneAndroidFramework", "Downloading file " + sFileUrl + " to " + targetFile.getAbsolutePath() + "...");

            final HttpRequest httpRequest = new HttpRequest.HttpRequestBuilder()
                    .method(HttpMethod.Get)
                    .uri(fileUri)
                    .timeout(15000)
                    .build();

            final ProgressListener listener = new ProgressListener();
            final Future fileFuture = HttpClient.getInstance().download(httpRequest, targetFile, listener);
            File file;

            try
            {
                file = (File) fileFuture.get();
            }
            catch (ExecutionException e)
            {
                throw Throwables.propagateCause(e);
            }

            // The listener is finished only after get succeeds.
            listener.finish();

            if (file == null)
                throw new NullPointerException("Download failed, file == null");

            if (!file.exists())
                throw new IOException("Download failed, file doesn't exist");

            if (!file.isFile())
                throw new NullPointerException("Download failed, path " + file.getAbsolutePath() + " is not a file");

            logLine("XOneAndroidFramework", "Download OK!");
        }
        catch (IOException | InterruptedException e)
        {
            throw sneakyThrow(e);
        }
    }

    public static void downloadFromUrl(final URL fileUrl, final String sFilePath)
    {
        downloadFile(Uri.parse(fileUrl.toString()), new File(sFilePath));
    }

    public static void downloadFileFromString(final String fileUrl, final String sFilePath)
    {
        downloadFile(Uri.parse(fileUrl), new File(sFilePath));
    }

    // Reads to the end in 16 KB chunks; the input stream is not closed.
    public static byte[] readAll(final InputStream is) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try
        {
            byte[] buffer = new byte[16384];

            while (true)
            {
                int nBytes = is.read(buffer, 0, 16384);
                if (nBytes == -1) return baos.toByteArray();

                baos.write(buffer, 0, nBytes);
            }
        }
        finally
        {
            closeQuietly(baos);
        }
    }

    // The bytes are decoded once at the end, so multi-byte characters split across chunks still
    // decode correctly.
    public static String readAllAsString(final InputStream is, final String charsetName) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try
        {
            byte[] buffer = new byte[16384];

            while (true)
            {
                int nBytes = is.read(buffer, 0, 16384);
                if (nBytes == -1) return baos.toString(charsetName);

                baos.write(buffer, 0, nBytes);
            }
        }
        finally
        {
            closeQuietly(baos);
        }
    }

    // Creates the target's parent folder first. A FileInputStream is copied by channel transfer,
    // and closing its channel also closes the stream; other streams are copied in 1,000,000-byte
    // chunks and left open.
    public static void copyStreamToFile(InputStream input, final File outputFile) throws IOException
    {
        if (input == null) throw new IllegalArgumentException("Source input stream argument cannot be null");
        if (outputFile == null) throw new IllegalArgumentException("Destination file argument cannot be null");

        final File parentDirectory = outputFile.getParentFile();

        if (parentDirectory != null && !parentDirectory.exists() && !parentDirectory.mkdirs())
        {
            throw new IOException("Cannot create parent directory " + parentDirectory.getAbsolutePath());
        }

        if (input instanceof FileInputStream)
        {
            FileOutputStream output = null;
            FileChannel inputChannel = null, outputChannel = null;

            try
            {
                output = new FileOutputStream(outputFile);

                inputChannel = ((FileInputStream) input).getChannel();
                outputChannel = output.getChannel();

                if (inputChannel.size() > 0) {
                    outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
                }
            }
            finally
            {
                Utils.closeAll(inputChannel, outputChannel, output);
            }

            return;
        }

        FileOutputStream output = new FileOutputStream(outputFile);

        try
        {
            byte[] buffer = new byte[1000000];

            while (true)
            {
                int count = input.read(buffer);
                if (count == -1) return;

                output.write(buffer, 0, count);
            }
        }
        finally
        {
            closeQuietly(output);
        }
    }

    // Copies a raw resource into target, overwriting it; both streams are closed.
    public static void copyRawResource(Context context, int resId, File target) throws IOException
    {
        if (context == null)
            throw new IllegalArgumentException("Null context object");

        copyRawResourceToFile(context.getApplicationContext().getResources(), resId, target);
    }

    public static void copyRawResourceToFile(Resources resources, int resId, File target) throws IOException
    {
        if (resources == null)
            throw new IllegalArgumentException("Null resources object");

        if (target == null)
            throw new IllegalArgumentException("Empty target parameter");

        FileOutputStream output = null;
        InputStream input = null;

        try
        {
            input = resources.openRawResource(resId);
            output = new FileOutputStream(target);
            copyStream(input, output);
        }
        finally
        {
            closeAll(output, input);
        }
    }

    // Copies fSource into a new fTarget. An existing target throws unless overwrite is set, in
    // which case it is deleted first. Subfolders are copied recursively with the same flag, and
    // progress, when given, is notified once per direct child through TaskExecutors rather than on
    // the copying thread.
    public static void copyDirectory(final IProgress progress,
                                     final File fSource,
                                     final File fTarget,
                                     final boolean overwrite)
    {
        if (fSource == null)
            throw new IllegalArgumentException("Error, empty source directory parameter");

        if (fTarget == null)
            throw new IllegalArgumentException("Error, empty target directory parameter");

        if (!fSource.exists()) throw Throwables.throwFileNotFound("Error, source directory " + fSource.getAbsolutePath() + " does not exist");
        if (!fSource.isDirectory()) throw Throwables.throwFileNotFound("Error, source path " + fSource.getAbsolutePath() + " is not a directory");

        if (fTarget.exists())
        {
            if (!overwrite) throw Throwables.throwIo("Error, target path " + fTarget.getAbsolutePath() + " already exists");

            deleteFolderRecursive(fTarget);
        }

        if (!fTarget.mkdirs()) {
            throw Throwables.throwIo("Cannot create directory " + fTarget.getAbsolutePath());
        }

        File[] files = fSource.listFiles();

        if (files != null)
        {
            for (File file : files)
            {
                if (file.isFile())
                {
                    copyFile(file, new File(fTarget, file.getName()));
                }
                else if (file.isDirectory())
                {
                    copyDirectory(progress, file, new File(fTarget, file.getName()), overwrite);
                }

                if (progress != null)
                    TaskExecutors.submitRunnable(() -> progress.onProgress());
            }
        }
    }

    // The buffer is sized by available() and filled by one read, so an empty stream gives an empty
    // string. The stream is closed either way.
    public static String readStreamAsString(final InputStream is, String charsetName) throws IOException
    {
        try
        {
            byte[] buffer = new byte[is.available()];

            if (is.read(buffer) == -1)
            {
                throw new IOException("EOF reached while trying to read the whole input stream");
            }

            return new String(buffer, charsetName);
        }
        finally
        {
            closeQuietly(is);
        }
    }

    // Same single read as readStreamAsString, but the stream stays open.
    public static byte[] readAvailableBytes(final InputStream is) throws IOException
    {
        byte[] buffer = new byte[is.available()];

        if (is.read(buffer) == -1)
        {
            throw new IOException("EOF reached while trying to read the whole input stream");
        }

        return buffer;
    }

    // Joins the parts with the separator and skips nulls. File drops the trailing separator, so
    // (folder, "files", "a.png") names folder/files/a.png. Parts that are neither File nor text
    // throw IllegalArgumentException, and the file is returned only if it exists.
    public static File getFileIfExists(final Object... pathParts)
    {
        if (pathParts == null || pathParts.length == 0) return null;

        final StringBuilder sbPath = new StringBuilder();

        for (Object dirPart : pathParts)
        {
            if (dirPart == null) continue;

            if (dirPart instanceof File)
            {
                sbPath.append(((File) dirPart).getAbsolutePath());
                sbPath.append(File.separator);
            }
            else if (dirPart instanceof CharSequence)
            {
                sbPath.append(dirPart);
                sbPath.append(File.separator);
            }
            else
                throw new IllegalArgumentException(
                        "getFileIfExists(): Invalid argument of type: " +
                                dirPart.getClass().getSimpleName()
                );
        }

        final File file = new File(sbPath.toString());

        return file.exists() ? file : null;
    }

    // Null unless the joined path exists and is a file.
    public static File getExistingFile(final Object... pathParts)
    {
        File file = getFileIfExists(pathParts);
        return file != null && !file.isFile() ? null : file;
    }

    // Null unless the joined path exists and is a directory.
    public static File getExistingDirectory(final Object... pathParts)
    {
        File file = getFileIfExists(pathParts);
        return file != null && !file.isDirectory() ? null : file;
    }

    // Converts backslashes to forward slashes and lower-cases the result when asked; null throws.
    public static String fixPath(String path, boolean lowerCase)
    {
        if (path == null)
            throw new NullPointerException("fixPath(): Empty path parameter");

        if (path.contains("\\"))
            return fixPath(path.replace("\\", "/"), lowerCase);

        return lowerCase ? path.toLowerCase() : path;
    }

    /**
     * Resolves an application path.
     *
     * @param type 1 files, 2 icons, 3 fonts, 4 bd, 5 certificates
     */
    public static String resolveFilePath(Context context, String appName, String basePath, String path, boolean lowerCase, int type)
    {
        // An empty path gives null, and URLs are returned unchanged.
        if (TextUtils.isEmpty(path)) return null;

        String lowerPath = path.toLowerCase();
        if (lowerPath.startsWith("http://") || lowerPath.startsWith("https://"))
            return path;

        // Tokens are matched in the case of the processed path, so lowerCase mode looks for
        // ##app## and ##filespath##.
        String value = fixPath(path, lowerCase);
        String appToken = lowerCase ? "##app##" : "##APP##";
        String filesToken = lowerCase ? "##filespath##" : "##FILESPATH##";

        if (value.startsWith("/" + appToken))
            value = value.replace("/" + appToken, appToken);

        // Legacy absolute prefixes map to the app token, so /rw/xone/iconos/x.png becomes
        // ##APP##/icons/x.png and then ./icons/x.png under basePath.
        if (value.startsWith("/rw/xone/iconos"))
            value = value.replace("/rw/xone/iconos", appToken + "/icons");
        else if (value.startsWith("/rw/xone"))
            value = value.replace("/rw/xone", appToken);

        String separator = File.separator;
        if (!basePath.endsWith(separator))
            basePath = basePath + separator;

        // replace changes every occurrence of the token, not just the leading one.
        if (value.startsWith(appToken))
            return FileUtils.resolvePath(basePath, value.replace(appToken, "."));

        if (value.startsWith(filesToken))
            return FileUtils.resolvePath(context, appName, value.replace(filesToken, "."));

        // Bare relative names are placed by type: icons under icons/ unless already there, fonts,
        // bd and certificates in their own folders, and files and unknown types in the app's files
        // folder.
        if (!value.startsWith("./") && !value.startsWith("/") && !value.startsWith("../"))
        {
            if (type == 2)
            {
                if (value.startsWith("icons/"))
                    return FileUtils.resolvePath(basePath, value);

                return FileUtils.resolvePath(basePath, "icons/" + value);
            }

            if (type == 1)
                return FileUtils.resolvePath(context, appName, value);

            if (type == 3)
                return FileUtils.resolvePath(basePath, "fonts/" + value);

            if (type == 4)
                return FileUtils.resolvePath(basePath, "bd/" + value);

            if (type == 5)
                return FileUtils.resolvePath(basePath, "certificates/" + value);

            return FileUtils.resolvePath(context, appName, value);
        }

        // Paths starting with ./, ../ or / are resolved against basePath.
        return FileUtils.resolvePath(basePath, value);
    }

    public static String resolveLowerCasePath(String appName, String basePath, String path)
    {
        return resolvePath(appName, basePath, path, true, 1);
    }

    public static String resolveLowerCasePathOfType(String appName, String basePath, String path, int type)
    {
        return resolvePath(appName, basePath, path, true, type);
    }

    public static String resolveFilesPath(String appName, String basePath, String path, boolean lowerCase)
    {
        return resolvePath(appName, basePath, path, lowerCase, 1);
    }

    // Depends on getContext, which returns null when the application context cannot be found.
    public static String resolvePath(String appName, String basePath, String path, boolean lowerCase, int type)
    {
        return resolveFilePath(getContext(), appName, basePath, path, lowerCase, type);
    }

    // Throws NullPointerException when nothing resolves, as with an empty path.
    public static File getFile(String appName, String basePath, String path, boolean lowerCase, int type)
    {
        String resolved = resolvePath(appName, basePath, path, lowerCase, type);
        if (TextUtils.isEmpty(resolved))
            throw new NullPointerException("getFile(): sPath == null");

        return new File(resolved);
    }

    // Validates the arguments, then prefers executionPath/files/sValue when it exists. Otherwise
    // it returns the resolved files path, even when nothing is there.
    public static String getPathFromAllDirectories(String sAppName, File executionPath, String sValue)
    {
        if (TextUtils.isEmpty(sAppName))
            throw new IllegalArgumentException("getPathFromAllDirectories(): sAppName == null");

        if (executionPath == null)
            throw new IllegalArgumentException("getPathFromAllDirectories(): sExecutionPath == null");

        if (TextUtils.isEmpty(sValue))
            throw new IllegalArgumentException("getPathFromAllDirectories(): sValue == null");

        if (!executionPath.exists())
            throw new IllegalArgumentException("getPathFromAllDirectories(): Execution path does not exist");

        if (!executionPath.isDirectory())
            throw new IllegalArgumentException("getPathFromAllDirectories(): Execution path is not a directory");

        File file = getExistingFile(executionPath, "files", sValue);
        if (file != null)
            return file.getAbsolutePath();

        String path = resolvePath(sAppName, executionPath.getAbsolutePath(), sValue, false, 1);
        File resolved = getExistingFile(path);

        return resolved != null ? resolved.getAbsolutePath() : path;
    }

    public static String getPathFromAllDirectoriesByPath(String sAppName, String sExecutionPath, String sValue)
    {
        if (TextUtils.isEmpty(sExecutionPath))
            throw new IllegalArgumentException("getPathFromAllDirectories(): sExecutionPath == null");

        return getPathFromAllDirectories(sAppName, new File(sExecutionPath), sValue);
    }

    public static String getPathFromAllDirectoriesSafe(String sAppName, String sExecutionPath, String sValue)
    {
        try
        {
            return getPathFromAllDirectoriesByPath(sAppName, sExecutionPath, sValue);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    // After replacing ##APP## with executionPath, looks in order at files/sValue, icons/sValue
    // when searchIcons is set, the resolved files path and the resolved icons path. The first
    // existing directory wins; if none exists, NullPointerException is thrown.
    public static File getDirectoryFromAllDirectories(String sAppName, File executionPath, String sValue, boolean searchIcons)
    {
        if (TextUtils.isEmpty(sAppName))
            throw new IllegalArgumentException("getDirectoryFromAllDirectories(): sAppName == null");

        if (executionPath == null)
            throw new IllegalArgumentException("getDirectoryFromAllDirectories(): sExecutionPath == null");

        if (TextUtils.isEmpty(sValue))
            throw new IllegalArgumentException("getDirectoryFromAllDirectories(): sValue == null");

        if (!executionPath.exists())
            throw new IllegalArgumentException("getDirectoryFromAllDirectories(): Execution path does not exist");

        if (!executionPath.isDirectory())
            throw new IllegalArgumentException("getDirectoryFromAllDirectories(): Execution path is not a directory");

        if (sValue.startsWith("##APP##"))
            sValue = sValue.replace("##APP##", executionPath.getAbsolutePath());

        File directory = getExistingDirectory(executionPath, "files", sValue);
        if (directory != null)
            return directory;

        if (searchIcons)
        {
            File iconsDirectory = getExistingDirectory(executionPath, "icons", sValue);
            if (iconsDirectory != null)
                return iconsDirectory;
        }

        File filesDirectory = getExistingDirectory(resolvePath(sAppName, executionPath.getAbsolutePath(), sValue, false, 1));
        if (filesDirectory != null)
            return filesDirectory;

        if (searchIcons)
        {
            File iconsDirectory = getExistingDirectory(resolvePath(sAppName, executionPath.getAbsolutePath(), sValue, false, 2));
            if (iconsDirectory != null)
                return iconsDirectory;
        }

        throw new NullPointerException("getDirectoryFromAllDirectories(): Cannot find file " + sValue);
    }

    public static File getDirectoryFromAllDirectoriesByPath(String sAppName, String sExecutionPath, String sValue, boolean searchIcons)
    {
        if (TextUtils.isEmpty(sExecutionPath))
            throw new IllegalArgumentException("getDirectoryFromAllDirectories(): sExecutionPath == null");

        return getDirectoryFromAllDirectories(sAppName, new File(sExecutionPath), sValue, searchIcons);
    }

    // Same search order as getDirectoryFromAllDirectories, but for files.
    public static File getFileFromAllDirectories(String sAppName, File executionPath, String sValue, boolean searchIcons)
    {
        if (TextUtils.isEmpty(sAppName))
            throw new IllegalArgumentException("getFileFromAllDirectories(): sAppName == null");

        if (executionPath == null)
            throw new IllegalArgumentException("getFileFromAllDirectories(): sExecutionPath == null");

        if (TextUtils.isEmpty(sValue))
            throw new IllegalArgumentException("getFileFromAllDirectories(): sValue == null");

        if (!executionPath.exists())
            throw new IllegalArgumentException("getFileFromAllDirectories(): Execution path does not exist");

        if (!executionPath.isDirectory())
            throw new IllegalArgumentException("getFileFromAllDirectories(): Execution path is not a directory");

        if (sValue.startsWith("##APP##"))
            sValue = sValue.replace("##APP##", executionPath.getAbsolutePath());

        File file = getExistingFile(executionPath, "files", sValue);
        if (file != null)
            return file;

        if (searchIcons)
        {
            File iconFile = getExistingFile(executionPath, "icons", sValue);
            if (iconFile != null)
                return iconFile;
        }

        File filesFile = getExistingFile(resolvePath(sAppName, executionPath.getAbsolutePath(), sValue, false, 1));
        if (filesFile != null)
            return filesFile;

        if (searchIcons)
        {
            File iconFile = getExistingFile(resolvePath(sAppName, executionPath.getAbsolutePath(), sValue, false, 2));
            if (iconFile != null)
                return iconFile;
        }

        throw new NullPointerException("getFileFromAllDirectories(): Cannot find file " + sValue);
    }

    public static File getFileFromAllDirectoriesByPath(String sAppName, String sExecutionPath, String sValue)
    {
        if (TextUtils.isEmpty(sExecutionPath))
            throw new IllegalArgumentException("getFileFromAllDirectories(): sExecutionPath == null");

        return getFileFromAllDirectories(sAppName, new File(sExecutionPath), sValue, false);
    }

    public static File getFileFromAllDirectoriesByPathIcons(String sAppName, String sExecutionPath, String sValue, boolean searchIcons)
    {
        if (TextUtils.isEmpty(sExecutionPath))
            throw new IllegalArgumentException("getFileFromAllDirectories(): sExecutionPath == null");

        return getFileFromAllDirectories(sAppName, new File(sExecutionPath), sValue, searchIcons);
    }

    // Any exception, including not found, gives null.
    public static File getFileFromAllDirectoriesByPathSafe(String sAppName, String sExecutionPath, String sValue)
    {
        try
        {
            return getFileFromAllDirectoriesByPath(sAppName, sExecutionPath, sValue);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    // Like getFileFromAllDirectoriesByPathIcons, but returns null instead of throwing.
    public static File getFileFromAllDirectoriesSafe(String sAppName, String sExecutionPath, String sValue, boolean searchIcons)
    {
        try
        {
            if (TextUtils.isEmpty(sExecutionPath))
                throw new IllegalArgumentException("getFileFromAllDirectoriesSafe(): sExecutionPath == null");

            return getFileFromAllDirectories(sAppName, new File(sExecutionPath), sValue, searchIcons);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    // Returns the top of the window's visible frame, which matches the status bar height only once
    // the decor view has been laid out.
    public static int getStatusBarHeight(final Window window)
    {
        final Rect rectangle = new Rect();

        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        return rectangle.top;
    }

    // An unknown package gives false.
    public static boolean isPackageInstalled(final Context context, String packageName)
    {
        PackageManager pm = context.getApplicationContext().getPackageManager();
        try
        {
            if (pm.getPackageInfo(packageName, 0) != null)
                return true;
        }
        catch (PackageManager.NameNotFoundException ignored)
        {

        }

        return false;
    }

    // A heuristic: a build signed with test keys, one of two superuser packages, or an su binary
    // in a common location counts as rooted. A false result proves nothing.
    public static boolean isRooted(Context context)
    {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys"))
            return true;

        return isPackageInstalled(context, "eu.chainfire.supersu") || isPackageInstalled(context, "com.noshufou.android.su")
                || new File("/system/app/Superuser.apk").exists() || new File("/system/xbin/su").exists()
                || new File("/system/sbin/su").exists() || new File("/bin/su").exists() || new File("/sbin/su").exists();
    }

    // From Q this returns true without checking; earlier, both the read and the write permission
    // must be granted.
    public static boolean isStorageAccessible(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            return true;

        return PermissionsManager.areGranted(context.getApplicationContext(),
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
    }

    // URLs are kept, and keys containing a slash or starting with a dot are resolved as icons.
    // Anything else gets the icons/ prefix, so logo.png becomes icons/logo.png.
    public static String getIconPath(final String sAppName, String baseExecutionPath, String key)
    {
        if (!TextUtils.isEmpty(key))
        {
            String lowerKey = key.toLowerCase();
            if (lowerKey.startsWith("http://") || lowerKey.startsWith("https://"))
                return key;

            if (key.contains("/") || key.startsWith("."))
                return resolvePath(sAppName, baseExecutionPath, key, false, 2);
        }

        return "icons/" + key;
    }

    // Returns URLs unchanged. Otherwise it returns the first existing path among the files, fonts,
    // bd and icons folders, in that order; if none is found, FileNotFoundException is thrown
    // unchecked.
    public static String getFilePathOrUrl(final String sAppName, final String basePath, final String sName)
    {
        try
        {
            if (!TextUtils.isEmpty(sName) &&
                    (sName.toLowerCase().startsWith("http://") || sName.toLowerCase().startsWith("https://")))
                return sName;

            File baseFile = getFile(sAppName, basePath, sName, false, 1);
            if (baseFile.exists())
                return baseFile.getAbsolutePath();

            baseFile = getFile(sAppName, basePath, sName, false, 3);
            if (baseFile.exists())
                return baseFile.getAbsolutePath();

            baseFile = getFile(sAppName, basePath, sName, false, 4);
            if (baseFile.exists())
                return baseFile.getAbsolutePath();

            baseFile = getFile(sAppName, basePath, sName, false, 2);
            if (!baseFile.exists())
                throw new FileNotFoundException(
                        "File " + baseFile.getName() + " not found on any resource directory"
                );

            return baseFile.getAbsolutePath();
        }
        catch (FileNotFoundException e)
        {
            throw sneakyThrow(e);
        }
    }

    // Looks only at direct children; tag must not be null.
    public static View findChildByTag(ViewGroup group, Object tag)
    {
        if (group == null) return null;

        for (int i = 0; i < group.getChildCount(); i++)
        {
            if (tag.equals(group.getChildAt(i).getTag()))
                return group.getChildAt(i);
        }

        return null;
    }

    // Checks the view, then its whole subtree, then repeats from each parent, so a match in a
    // sibling branch closer to the view is found before one higher up.
    public static View findViewUpwardsById(View view, int id)
    {
        if (view == null) return null;

        if (view.getId() == id) return view;

        if (view instanceof ViewGroup)
        {
            View found = view.findViewById(id);
            if (found != null) return found;
        }

        ViewParent parent = view.getParent();
        if (parent instanceof View)
            return findViewUpwardsById((View) parent, id);

        return null;
    }

    // Same upward search by string tag; findViewWithTag compares with equals.
    public static View findViewUpwardsByTag(View view, String tag)
    {
        if (view == null) return null;

        Object viewTag = view.getTag();
        if (viewTag instanceof String && StringUtils.areEqual((String) viewTag, tag))
            return view;

        if (view instanceof ViewGroup)
        {
            View found = view.findViewWithTag(tag);
            if (found != null) return found;
        }

        ViewParent parent = view.getParent();
        if (parent instanceof View)
            return findViewUpwardsByTag((View) parent, tag);

        return null;
    }

    // Adds layout tops up to the child of the root, without scrolling or translation. The view
    // must be attached.
    public static int getTopInRoot(View view)
    {
        if (view.getParent() == view.getRootView())
            return view.getTop();

        return view.getTop() + getTopInRoot((View) view.getParent());
    }

    // A colour or size of zero means leave it unchanged, so fully transparent black cannot be
    // chosen. Nothing happens when the toast has no view, as with plain text toasts on newer
    // releases.
    public static void styleToast(Toast toast, int backgroundColor, int textColor, File fontFile, int textSize, boolean rounded)
    {
        View view = toast.getView();
        if (view == null) return;

        View messageView = view.findViewById(android.R.id.message);
        if (messageView instanceof TextView)
        {
            TextView textView = (TextView) messageView;

            if (textColor != 0)
                textView.setTextColor(textColor);

            if (fontFile != null)
                textView.setTypeface(Typeface.createFromFile(fontFile));

            if (textSize != 0)
                textView.setTextSize(textSize);
        }

        if (backgroundColor != 0 || rounded)
        {
            // A rounded toast without a colour gets a transparent background with 60 px corners.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(backgroundColor);
            drawable.setStroke(0, 0xFF000000);

            if (rounded)
                drawable.setCornerRadius(60.0F);

            view.setBackgroundDrawable(drawable);
        }
    }

    // On the UI thread the toast shows at once; otherwise it is handed to
    // TaskExecutors.submitRunnable.
    public static void showToastResource(Context context, int resId)
    {
        if (isUiThread())
        {
            Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
            return;
        }

        TaskExecutors.submitRunnable(() -> Toast.makeText(context, resId, Toast.LENGTH_LONG).show());
    }

    public static void showLongToast(Context context, CharSequence text)
    {
        showToast(context, text, Toast.LENGTH_LONG);
    }

    public static void showToast(Context context, CharSequence text, int duration)
    {
        if (isUiThread())
        {
            Toast.makeText(context, text, duration).show();
            return;
        }

        TaskExecutors.submitRunnable(() -> Toast.makeText(context, text, duration).show());
    }

    // Off the UI thread the whole call is resubmitted, so styling and showing happen together.
    public static void showStyledToast(Context context, int backgroundColor, CharSequence text, int textColor, File fontFile, int textSize, int duration, boolean rounded)
    {
        if (isUiThread())
        {
            Toast toast = Toast.makeText(context.getApplicationContext(), text, duration);
            styleToast(toast, backgroundColor, textColor, fontFile, textSize, rounded);
            toast.show();
            return;
        }

        TaskExecutors.submitRunnable(() -> showStyledToast(context, backgroundColor, text, textColor, fontFile, textSize, duration, rounded));
    }

    public static void showViewToast(Context context, View view)
    {
        if (isUiThread())
        {
            showViewToastNow(context, view);
            return;
        }

        TaskExecutors.submitRunnable(() -> showViewToastNow(context, view));
    }

    // A long toast anchored at the bottom, with view as its content.
    public static void showViewToastNow(Context context, View view)
    {
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.setView(view);
        toast.show();
    }

    public static void assertNotUiThread(String methodName)
    {
        if (isUiThread())
            throw new IllegalStateException(methodName + " cannot be called from the UI thread");
    }

    // A thread without a looper is never the UI thread.
    public static boolean isUiThread()
    {
        Looper looper = Looper.myLooper();
        if (looper == null) return false;

        return looper.equals(Looper.getMainLooper());
    }

    // Reads the pdus array from the intent extras and parses each raw PDU; a missing or empty
    // array gives an empty result.
    public static SmsMessage[] getSmsMessages(Intent intent)
    {
        Object[] pdus = (Object[]) BundleUtils.getSerializable(IntentUtils.getExtras(intent), "pdus", null);

        if (pdus == null)
            return new SmsMessage[0];

        if (pdus.length == 0)
            return new SmsMessage[0];

        int length = pdus.length;
        byte[][] pduBytes = new byte[length][];
        for (int i = 0; i < pdus.length; i++)
        {
            pduBytes[i] = (byte[]) pdus[i];
        }

        byte[][] copies = new byte[length][];
        SmsMessage[] messages = new SmsMessage[length];
        for (int i = 0; i < length; i++)
        {
            messages[i] = SmsMessage.createFromPdu(copies[i] = pduBytes[i]);
        }

        return messages;
    }

    public static BluetoothAdapter getBluetoothAdapter()
    {
        // Obtained through TaskExecutors.callAndWait, which blocks until it returns; no adapter
        // throws UnsupportedOperationException.
        BluetoothAdapter adapter = (BluetoothAdapter) TaskExecutors.callAndWait(BluetoothAdapter::getDefaultAdapter);
        if (adapter == null)
            throw new UnsupportedOperationException("Bluetooth adapter not found");

        return adapter;
    }

    // Returns null when the device lacks Bluetooth LE or any error occurs.
    public static BluetoothAdapter getBluetoothLeAdapter(Context context)
    {
        try
        {
            if (!context.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
                return null;

            return getBluetoothAdapter();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    public static String getFileExtension(File file)
    {
        if (file == null) return "";

        return getExtensionLower(file.getAbsolutePath());
    }

    // Returns the text after the last dot anywhere in the path, lower-cased: "Photo.JPG" gives
    // "jpg". A dot in a folder name counts when the file name has none.
    public static String getExtensionLower(String path)
    {
        if (TextUtils.isEmpty(path)) return "";

        int lastIndexOf = path.lastIndexOf(".");
        if (lastIndexOf >= 0)
            return path.substring(lastIndexOf + 1).toLowerCase();

        return "";
    }

    // Format: manufacturer, model (or device when the model is empty), product, then "Display: "
    // and the pixel size as WxH, optionally wrapped in double quotes.
    public static String getDeviceDescription(Context context, boolean quoted)
    {
        DisplayMetrics displayMetrics = context.getApplicationContext().getResources().getDisplayMetrics();
        StringBuilder builder = new StringBuilder();

        if (quoted) builder.append('"');

        builder.append(Build.MANUFACTURER);
        builder.append(" ");

        String model = Build.MODEL;
        if (!TextUtils.isEmpty(model))
        {
            builder.append(model);
        }
        else
        {
            String device = Build.DEVICE;
            if (!TextUtils.isEmpty(device))
                builder.append(device);
        }

        builder.append(" ");
        builder.append(Build.PRODUCT);
        builder.append(" Display: ");
        builder.append(displayMetrics.widthPixels);
        builder.append("X");
        builder.append(displayMetrics.heightPixels);

        if (quoted) builder.append('"');

        return builder.toString();
    }

    // An app folder has a name starting with app_ and contains a license.ini file.
    public static boolean isAppDirectory(File directory)
    {
        if (directory == null) return false;
        if (!directory.exists()) return false;
        if (!directory.getName().startsWith("app_")) return false;

        File licenseFile = new File(directory, "license.ini");
        return licenseFile.exists() && licenseFile.isFile();
    }

    // Draws each letter from A to Z with a new Random.
    public static String randomLetters(int length)
    {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++)
        {
            builder.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(new Random().nextInt(26)));
        }

        return builder.toString();
    }

    // Uses one SecureRandom for all letters, A to Z.
    public static String randomLettersSecure(int length)
    {
        Random random = new SecureRandom();
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++)
        {
            builder.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(random.nextInt(26)));
        }

        return builder.toString();
    }

    // Draws the drawable on a bitmap of its intrinsic size (1x1 at least).
    private static Bitmap drawableToBitmap(Drawable drawable)
    {
        // A BitmapDrawable's own bitmap is returned rather than a copy, so the caller shares it
        // with the drawable.
        if (drawable instanceof android.graphics.drawable.BitmapDrawable)
            return ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap();

        final Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
                Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
        final android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    // The names below are the ones callers in XoneGlobalUI and the runtime core use for the
    // helpers above.

    public static boolean isMainThread()
    {
        return isUiThread();
    }

    public static void assertNotOnUiThread(String methodName)
    {
        assertNotUiThread(methodName);
    }

    public static void checkArgumentCount(String sName, Object[] args, int nCount)
    {
        checkArgCount(sName, args, nCount);
    }

    public static void checkArgumentCountRange(String sName, Object[] args, int nMin, int nMax)
    {
        checkArgRange(sName, args, nMin, nMax);
    }

    public static void checkParameterCountRange(String sName, Object[] args, int nMin, int nMax)
    {
        checkArgRange(sName, args, nMin, nMax);
    }

    public static void checkNullParameters(String sName, Object[] args)
    {
        checkArgsPresent(sName, args);
    }

    public static void checkNullArguments(String sName, Object[] args)
    {
        checkArgsPresent(sName, args);
    }

    // Exactly nCount arguments.
    public static void checkExactParameterCount(String sName, Object[] args, int nCount)
    {
        // null counts as zero, so an nCount of 0 accepts both null and an empty array; unlike
        // checkArgCount, fewer arguments also throw.
        if ((args == null ? 0 : args.length) != nCount)
            throw new IllegalArgumentException("Error de ejecuci\u00f3n. N\u00famero incorrecto de par\u00e1metros para '" + sName + "'");
    }

    public static Object getArgument(Object[] args, int nIndex, Object defValue)
    {
        return getArgOr(args, nIndex, defValue);
    }

    public static String getStringArgument(Object[] args, int nIdx, String def)
    {
        return getArgString(args, nIdx, def);
    }

    public static String padLeft(String text, int length)
    {
        return padWithZeros(text, length);
    }

    public static String encodeSpecialChars(String text)
    {
        return escapeName(text);
    }

    public static String normalizePath(String path, boolean lowerCase)
    {
        return fixPath(path, lowerCase);
    }

    public static void log(String tag, CharSequence message)
    {
        logMessage(tag, message);
    }

    public static String formatTrace(Context context, String prefix)
    {
        return buildMemoryReport(context, prefix);
    }

    public static String getExceptionMessage(Throwable ex)
    {
        return describeException(ex);
    }

    public static File getFileFromPath(String appName, String basePath, String path, boolean lowerCase, int type)
    {
        return getFile(appName, basePath, path, lowerCase, type);
    }

    // A file of the files folder of the app.
    public static File getFileFromPathFlagged(String appName, String basePath, String path, boolean lowerCase)
    {
        return getFile(appName, basePath, path, lowerCase, 1);
    }

    public static File getFileFromPathStrict(String appName, String basePath, String path)
    {
        return getFileFromAllDirectoriesByPath(appName, basePath, path);
    }

    public static String resolveResourcePath(Context context, String appName, String basePath, String path, boolean lowerCase, int type)
    {
        return resolveFilePath(context, appName, basePath, path, lowerCase, type);
    }

    // A file of the files folder of the app, the path as written.
    public static String resolveFilePath(String appName, String basePath, String path)
    {
        return resolvePath(appName, basePath, path, false, 1);
    }

    public static Uri getUriForFile(Context context, File file)
    {
        return getFileUri(context, file);
    }

    public static void showToastWith(Context context, CharSequence text, int duration)
    {
        showToast(context, text, duration);
    }

    public static void showToastShort(Context context, CharSequence text)
    {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    // Sends the action to the replicator service, as startReplicator does.
    public static boolean sendBroadcastAction(Context context, String from, String action, Bundle extra)
    {
        return startReplicator(context, from, action, extra);
    }

    // Like findViewUpwardsById, typed for the caller.
    @SuppressWarnings("unchecked")
    public static <T extends View> T findAncestorById(View view, int id)
    {
        return (T) findViewUpwardsById(view, id);
    }

    // The filter value for the "oper" template of a list filter: ##FFVAL## a date as yyyy-MM-dd,
    // ##FTVAL## a time (in the locale's format, as the time picker writes it) as HH:mm, any other
    // placeholder the text with its quotes doubled.
    public static String formatFilterValue(Context context, CharSequence value, String placeholder)
    {
        // Parse failures are logged and fall through to quote doubling, so it's becomes it''s.
        final String text = value.toString();
        try
        {
            if ("##FFVAL##".equals(placeholder))
                return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(parseLocalDate(context, text));

            if ("##FTVAL##".equals(placeholder))
                return new SimpleDateFormat("HH:mm", Locale.US).format(DateFormat.getTimeFormat(context).parse(text));
        }
        catch (ParseException ex)
        {
            logLine("XOneAndroidFramework", "formatFilterValue(): Cannot parse " + text);
        }

        return text.replace("'", "''");
    }

    // The folder the logs are written to and read from (the files directory), or null when there
    // is no context or it cannot be created.
    public static File getLogsDirectory()
    {
        final Context context = getContext();
        if (context == null)
            return null;

        final File dir = context.getFilesDir();
        if (!dir.exists() && !dir.mkdirs())
            return null;

        return dir;
    }

    public static boolean isGeocodingAvailable(Context context)
    {
        // The context argument is not read; Geocoder.isPresent reports whether a geocoding backend
        // exists.
        return android.location.Geocoder.isPresent();
    }

    // Folders a media value of a field is looked for in, in this order.
    public static final String[] pathPlaceholders = {"##FILESPATH##", "##APP##/icons", "##APP##"};

    // The optional MobbSign module, found by reflection.
    public static final String MOBBSIGN_VIEW_CLASS = "com.pelvera.mobbsign.XOneMobbSignViewFactory";

    // Rethrows any Throwable without wrapping or declaring it: T is inferred as RuntimeException
    // at the call sites, and erasure makes the cast a no-op. The declared return type lets callers
    // write throw sneakyThrow(e) so the compiler sees the path end; the method never returns.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
