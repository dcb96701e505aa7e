/*
 * Gathers a diagnostic report and posts it to a server as a zipped multipart upload on a
 * background thread. Callers build an instance with a message, a stack trace and an optional view,
 * then call start. start queues call on a lazily created single-thread executor that it shares
 * across instances; call runs upload and can then post a success or failure notification to the UI
 * thread. upload fills a random temp directory with a screenshot, the text from buildReport
 * (device info, earlier process exits, the error and a logcat dump) and trace files, zips them,
 * POSTs the zip to the URL held in subject, and deletes the directory whatever the outcome. A
 * static field caches the device-info permission check for all instances.
 */
package app.backup;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.TrafficStats;
import android.os.Build;
import android.os.StrictMode;
import android.security.NetworkSecurityPolicy;
import android.text.TextUtils;
import android.view.View;

import com.pelvera.android.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.core.AppContext;
import app.error.ResIdsGroupB;
import app.error.Throwables;
import app.task3.AsyncJob;
import app.task3.NamedThreadFactory;
import app.task3.TaskExecutors;
import app.task3.TaskRunner;
import app.util.StringUtils;

/**
 * Each instance is one report. Its fields are fixed at construction except savedThreadPolicy,
 * which upload sets while it runs on the main thread.
 */
public final class BugReportSender implements AsyncJob
{
    /**
     * Held weakly so a queued report does not keep the view alive. getView returns null once the
     * view is collected or when no reference was given, and upload then skips the screenshot.
     */
    public final WeakReference viewRef;
    /**
     * The main constructor always stores the application context here, so the queued job does not
     * retain an activity.
     */
    public final Context context;
    public final String message;
    public final String stackTrace;
    /**
     * Built once at construction and null when hasDeviceInfoPermission is false; buildReport then
     * leaves out the device section.
     */
    public final DeviceInfo deviceInfo;
    /**
     * Constructors fill this either with the upload URL resource or with the caller's poSubject
     * argument. getUploadUrl parses it as the target URL, so a caller-supplied value must be a URL
     * for the upload to go ahead.
     */
    public final String subject;
    /**
     * Controls the completion notification that call posts. Every constructor sets it to true
     * except the two taking pbToast.
     */
    public final boolean showToast;
    /**
     * Set only when upload runs on the main thread. It holds the policy that was in force before
     * network access was permitted, and upload's finally block reinstates it.
     */
    public Object savedThreadPolicy;
    /**
     * Created on first use by start under the class lock and kept afterwards. Because it has a
     * single thread, queued reports run one after another.
     */
    public static ExecutorService executor;
    /**
     * Tri-state cache for hasDeviceInfoPermission: null means not yet checked. Once set, every
     * later instance reuses it.
     */
    public static Boolean deviceInfoAllowed = null;

    /**
     * Builds a report with the resource upload URL and the notification enabled, then queues it
     * through start and returns at once.
     */
    @SuppressWarnings("unchecked")
    public static void submit(Context poContext, WeakReference poView, String poMessage, String poStackTrace)
    {
        new BugReportSender(poContext, poView, poMessage, poStackTrace).start();
    }

    /**
     * Tags sockets opened by the calling thread with a fixed TrafficStats tag so the upload's
     * traffic can be told apart. Any failure is printed and ignored, so the upload still runs.
     */
    public static void setTrafficTag()
    {
        try
        {
            TrafficStats.setThreadStatsTag(1000);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static URL toHttps(URL poUrl)
    {
        return toUrl(poUrl.toString().replaceFirst("http","https"));
    }

    public BugReportSender(Context poContext, Throwable poError)
    {
        this(poContext, null, Utils.getExceptionMessage(poError), Utils.stackTraceText(poError), poContext.getString(ResourceIds.reportUploadUrl), true);
    }

    public BugReportSender(AppContext poContext, String poMessage, String poStackTrace)
    {
        this((Context) poContext, null, poMessage, poStackTrace, poContext.getString(ResourceIds.reportUploadUrl), true);
    }

    public BugReportSender(Context poContext, WeakReference poViewRef, String poMessage, String poStackTrace)
    {
        this(poContext, poViewRef, poMessage, poStackTrace, poContext.getString(ResourceIds.reportUploadUrl), true);
    }

    /**
     * The view is wrapped in a WeakReference here, and the caller decides whether the notification
     * is shown.
     */
    public BugReportSender(AppContext poContext, View poView, String poMessage, String
            poStackTrace, boolean pbToast)
    {
        this((Context) poContext, new WeakReference(poView), poMessage, poStackTrace, poContext.getString(ResourceIds.reportUploadUrl), pbToast);
    }

    /**
     * The third argument goes into subject, which getUploadUrl later parses as the upload URL.
     */
    public BugReportSender(AppContext poContext, Throwable poError, String poSubject)
    {
        this((Context) poContext, null, Utils.getExceptionMessage(poError), Utils.stackTraceText(poError), poSubject, true);
    }

    public BugReportSender(AppContext poContext, String poMessage, String poStackTrace, String poSubject)
    {
        this((Context) poContext, null, poMessage, poStackTrace, poSubject, true);
    }

    /**
     * Every other constructor funnels here. context must be assigned before createDeviceInfo,
     * because both it and hasDeviceInfoPermission read it. Device data is therefore gathered on
     * the constructing thread, not on the executor.
     */
    public BugReportSender(Context poContext, WeakReference poViewRef, String poMessage, String poStackTrace,
            String poSubject, boolean pbToast)
    {
        context = poContext.getApplicationContext();
        viewRef = poViewRef;
        message = poMessage;
        stackTrace = poStackTrace;
        deviceInfo = createDeviceInfo();
        subject = poSubject;
        showToast = pbToast;
    }

    /**
     * Reads the whole error body in 8 KiB blocks, decodes it as UTF-8 and logs it when non-empty.
     * A null connection gives an empty string. Any exception while reading is printed and also
     * gives an empty string, so the failure path can append the result without checks.
     */
    public final String readErrorStream(HttpURLConnection poConnection)
    {
        if (null == poConnection)
        {
            return "";
        }
        InputStream loInputStream = null;
        String lsErrorString;
        try
        {
            loInputStream = poConnection.getErrorStream();
            int liBlockSize = 8192;
            byte[] buffer = new byte[liBlockSize];
            int liBytesRead;
            ByteArrayOutputStream loStream = new ByteArrayOutputStream();
            while (-1 != (liBytesRead = loInputStream.read(buffer)))
            {
                loStream.write(buffer, 0, liBytesRead);
            }
            lsErrorString = loStream.toString("UTF-8");

            if (!TextUtils.isEmpty(lsErrorString))
            {
                Utils.logLine("AppFramework", "Response: " + lsErrorString);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return "";
        }
        finally
        {
            Utils.closeQuietly(loInputStream);
        }

        return lsErrorString;
    }

    /**
     * A malformed string never returns a URL: the exception is handed to Throwables.propagate and
     * the result is thrown.
     */
    public static URL toUrl(String psUrl)
    {
        try
        {
            return new URL(psUrl);
        }
        catch (MalformedURLException ex)
        {
            throw Throwables.propagate(ex);
        }
    }

    public final URL getUploadUrl()
    {
        URL loUrl = toUrl(subject);
        int liVersion = Build.VERSION.SDK_INT;
        if (liVersion < 23)
        {
            return loUrl;
        }

        String lsProtocol = loUrl.getProtocol();
        if (!TextUtils.isEmpty(lsProtocol)
                && (0 == lsProtocol.compareToIgnoreCase("http")))
        {
            NetworkSecurityPolicy loSecurityPolicy = NetworkSecurityPolicy.getInstance();
            if (null != loSecurityPolicy)
            {
                // API 24 and later have a per-host check, and the https URL is returned at once.
                // On API 23 only the app-wide flag exists, so the URL is rewritten and reaches the
                // final return.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    if ((!loSecurityPolicy.isCleartextTrafficPermitted(loUrl.getHost())))
                    {
                        return toHttps(loUrl);
                    }
                }
                else if ((!loSecurityPolicy.isCleartextTrafficPermitted()))
                {
                    loUrl = toHttps(loUrl);
                }
            }
        }

        return loUrl;
    }

    /**
     * Returns null unless the app requests the device-info permission, so reports omit device data
     * by default.
     */
    public final DeviceInfo createDeviceInfo()
    {
        return hasDeviceInfoPermission() ? new DeviceInfo(context) : null;
    }

    /**
     * Only builds a name, nothing is written. For example, device ID abc, version 2.1 and time
     * 123456 give framework_abc_2.1_123456.zip. A failed or empty device ID is left out, as is the
     * version when context is not an AppContext or the version is empty.
     */
    public final File createZipFile(File fileDir)
    {
        StringBuilder sbFileName = new StringBuilder("framework_");
        String sDeviceId;
        try
        {
            sDeviceId = Utils.getDeviceId(context);
        }
        catch (Exception ex)
        {
            Utils.logLine("AppFramework", "Error getting device ID for log report. Sending with empty ID");
            sDeviceId = "";
        }
        if (!TextUtils.isEmpty(sDeviceId))
        {
            sbFileName.append(sDeviceId).append('_');
        }

        if (context instanceof AppContext)
        {
            String lsAppVersion = ((AppContext) context).getVersionName();
            if (!TextUtils.isEmpty(lsAppVersion))
            {
                sbFileName.append(lsAppVersion).append('_');
            }
        }

        // The millisecond time makes names differ between reports taken at different moments from
        // the same device and version.
        sbFileName.append(System.currentTimeMillis()).append(".zip");

        return new File(fileDir, sbFileName.toString());
    }

    /**
     * Uses files/tempLogs/ plus 10 random letters in app-private storage. If mkdirs fails, the
     * error built by Throwables.throwIo, with the path in its message, is thrown.
     */
    public final File createTempDir()
    {
        String lsTempDir = Utils.randomLetters(10);
        File loDirectory = new File(context.getFilesDir(), "tempLogs/" + lsTempDir);
        //If temporary directory with this name already exists (very low probability), it will be used.
        if (!loDirectory.exists())
        {
            if (!loDirectory.mkdirs())
            {
                throw Throwables.throwIo("Cannot create temporary directory" + loDirectory.getAbsolutePath());
            }
        }

        return loDirectory;
    }

    /**
     * Overwrites the file with the text through FileWriter, flushing before the quiet close. Write
     * and flush errors propagate to the caller.
     */
    public static void writeText(File poTargetFile, String psText) throws IOException
    {
        FileWriter loWriter = new FileWriter(poTargetFile);
        try
        {
            loWriter.write(psText);
            loWriter.flush();
        }
        finally
        {
            Utils.closeQuietly(loWriter);
        }
    }

    /**
     * Returns null both when no reference was supplied and when the view has already been
     * collected.
     */
    public final View getView()
    {
        return (null == viewRef)
                ? null : (View) viewRef.get();
    }

    /**
     * Captures the view's drawing cache as a PNG. If the bitmap is null, no file is written, and
     * upload's existence check leaves the screenshot out. If the output file cannot be opened,
     * FileNotFoundException goes to the caller.
     */
    public static void saveScreenshot(View poView, File poOutFile) throws FileNotFoundException
    {
        boolean llWasEnabled = poView.isDrawingCacheEnabled();
        Bitmap loBitmap = Utils.isMainThread() //the drawing cache is built on the main thread
                ? getAndroidDrawingCache(poView)
                : (Bitmap) TaskExecutors.callAndWait(() -> getAndroidDrawingCache(poView));
        if (null != loBitmap)
        {
            FileOutputStream loOutputStream = new FileOutputStream(poOutFile);
            try
            {
                loBitmap.compress(Bitmap.CompressFormat.PNG, 100, loOutputStream);
            }
            finally
            {
                Utils.closeQuietly(loOutputStream);
            }
        }
        // getAndroidDrawingCache always enables the cache, so this restores the view's setting
        // only when it was off before the capture.
        if (!llWasEnabled)
        {
            poView.setDrawingCacheEnabled(false);
        }
    }

    /**
     * saveScreenshot calls this on the main thread. It forces high quality, enables and builds the
     * cache, and returns the cached bitmap, which may be null.
     */
    private static Bitmap getAndroidDrawingCache(View loView)
    {
        loView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        loView.setDrawingCacheEnabled(true);
        loView.buildDrawingCache();
        return loView.getDrawingCache();
    }

    /**
     * The lock makes concurrent first calls create a single executor, so all reports sent through
     * start go through one queue in submission order.
     */
    public void start()
    {
        synchronized (BugReportSender.class)
        {
            if (null == executor)
            {
                executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("SendBugReportTask"));
            }
        }
        // The Future from runExecutor is discarded, so the caller gets no result. The outcome
        // shows up only through logging and the optional notification.
        runExecutor(executor);
    }

    public final String getString(int piResourceId)
    {
        return context.getString(piResourceId);
    }

    /**
     * Assembles the report text in a fixed order: device info, previous exits, exception message,
     * full stack trace, then the logcat dump. An empty message or stack trace gets a bracketed
     * placeholder, and sections end with CRLF blank lines.
     */
    public EventData buildReport() throws IOException
    {
        StringBuilder sbReport = new StringBuilder();

        if (null != deviceInfo)
        {
            sbReport.append(deviceInfo).append("\r\n");
            sbReport.append("\r\n");
        }

        // Exit history is written before the error sections. The returned map travels in
        // EventData, and upload turns its entries into trace files.
        Map<Long, String> loTraces = appendExitInfo(sbReport);

        sbReport.append("----------- EXCEPTION MESSAGE -----------").append("\r\n");
        sbReport.append(TextUtils.isEmpty(message) ? "[empty exception message]" : message).append("\r\n");
        sbReport.append("\r\n");
        sbReport.append("----------- FULL STACK TRACE -----------").append("\r\n");
        sbReport.append(TextUtils.isEmpty(stackTrace) ? "[empty stack trace]" : stackTrace).append("\r\n");
        sbReport.append("\r\n");

        String[] lsCommand = {
                "logcat", "-d", "-v", "time"
        };

        // Runs logcat as a child process. -d dumps the current buffer and exits, so the read loop
        // ends at end of stream instead of waiting for new lines. If exec fails, an IOException
        // leaves buildReport and upload returns false.
        Process loProcess = Runtime.getRuntime().exec(lsCommand);
        InputStream loInputStream = loProcess.getInputStream();
        try
        {
            byte[] loBuffer = new byte[65536];
            int liRead;
            while ((liRead = loInputStream.read(loBuffer)) != -1)
            {
                // Copies exactly the bytes read, so a short final read does not append leftover
                // bytes from the previous 64 KiB chunk.
                sbReport.append(StringUtils.bytesToString(Arrays.copyOf(loBuffer, liRead)));
            }
        }
        finally
        {
            // Both pipes are closed and the process destroyed even when reading fails, so the
            // logcat process does not outlive the report.
            Utils.closeQuietly(loInputStream);
            Utils.closeQuietly(loProcess.getErrorStream());
            loProcess.destroy();
        }

        return new EventData(sbReport.toString(), loTraces);
    }

    /**
     * Uses the same 60-second connect and read timeouts that call uses.
     */
    public boolean uploadDefault()
    {
        return upload(60000);
    }

    /**
     * On API 30 and later, lists this package's recorded process exits: a null package means the
     * caller's own, pid 0 and max 0 mean all. Each exit becomes one line, such as "Reason: crash
     * Description: ... Date: ...". Below API 30 nothing is appended. A null builder returns null
     * instead of the map, and any exception is printed while the map is still returned.
     */
    public final Map<Long, String> appendExitInfo(StringBuilder poBuilder)
    {
        HashMap<Long, String> loTraces = new HashMap<>();

        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                if (null == poBuilder)
                {
                    return null;
                }

                ActivityManager loActivityManager = getActivityManager();
                if (null == loActivityManager)
                {
                    // Without an ActivityManager nothing is appended and the empty map goes back
                    // to buildReport.
                    return loTraces;
                }

                List<ApplicationExitInfo> loExits = loActivityManager.getHistoricalProcessExitReasons(null, 0, 0);

                // The header and the closing CRLF are written only when at least one exit record
                // exists.
                if (!loExits.isEmpty())
                {
                    poBuilder.append("----------- PREVIOUS APPLICATION EXITS INFO -----------").append('\n');
                    for (ApplicationExitInfo loExit : loExits)
                    {
                        if (null == loExit)
                        {
                            continue;
                        }

                        String lsReason;
                        // Maps each platform reason code to a lowercase label. Any code not listed
                        // here prints as unknown_exit_reason_code.
                        switch (loExit.getReason())
                        {
                            case ApplicationExitInfo.REASON_ANR:
                                lsReason = "anr";
                                break;
                            case ApplicationExitInfo.REASON_CRASH:
                                lsReason = "crash";
                                break;
                            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                                lsReason = "crash_native";
                                break;
                            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                                lsReason = "dependency_died";
                                break;
                            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                                lsReason = "excessive_resource_usage";
                                break;
                            case ApplicationExitInfo.REASON_EXIT_SELF:
                                lsReason = "exit_self";
                                break;
                            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                                lsReason = "initialization_failure";
                                break;
                            case ApplicationExitInfo.REASON_LOW_MEMORY:
                                lsReason = "low_memory";
                                break;
                            case ApplicationExitInfo.REASON_OTHER:
                                lsReason = "other";
                                break;
                            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                                lsReason = "permission_change";
                                break;
                            case ApplicationExitInfo.REASON_SIGNALED:
                                lsReason = "signaled";
                                break;
                            case ApplicationExitInfo.REASON_UNKNOWN:
                                lsReason = "unknown";
                                break;
                            case ApplicationExitInfo.REASON_USER_REQUESTED:
                                lsReason = "user_requested";
                                break;
                            case ApplicationExitInfo.REASON_USER_STOPPED:
                                lsReason = "user_stopped";
                                break;
                            case ApplicationExitInfo.REASON_FREEZER:
                                lsReason = "freezer";
                                break;
                            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE:
                                lsReason = "package_state_change";
                                break;
                            case ApplicationExitInfo.REASON_PACKAGE_UPDATED:
                                lsReason = "package_updated";
                                break;
                            default:
                                lsReason = "unknown_exit_reason_code";
                        }

                        String lsDescription = loExit.getDescription();

                        poBuilder.append("Reason: ").append(lsReason);
                        if (!TextUtils.isEmpty(lsDescription))
                        {
                            poBuilder.append(" Description: ").append(lsDescription);
                        }

                        long llTimeStamp = loExit.getTimestamp();

                        // The timestamp is in milliseconds since the epoch, and Date.toString
                        // formats it in the device's default time zone.
                        String lsDate = new Date(llTimeStamp).toString();

                        if (!TextUtils.isEmpty(lsDate))
                        {
                            poBuilder.append(" Date: ").append(lsDate);
                        }

                        poBuilder.append('\n');
                    }
                    poBuilder.append("\r\n");
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return loTraces;
    }

    /**
     * Returns true only when the server answers HTTP 200. Every exception, from building the
     * report through the request, is printed and gives false. poTimeout is in milliseconds and
     * applies to both connecting and reading.
     */
    public boolean upload(int poTimeout)
    {
        boolean llIsMainThread = Utils.isMainThread();

        StrictMode.ThreadPolicy.Builder loPolicyBuilder;

        // StrictMode may forbid network access on the main thread. The current policy is saved and
        // a copy with network permitted is installed for this call. Background threads keep their
        // policy.
        if (llIsMainThread)
        {
            savedThreadPolicy = StrictMode.getThreadPolicy();
            loPolicyBuilder = (savedThreadPolicy instanceof StrictMode.ThreadPolicy)
                    ? new StrictMode.ThreadPolicy.Builder((StrictMode.ThreadPolicy) savedThreadPolicy)
                    : new StrictMode.ThreadPolicy.Builder();

            loPolicyBuilder.permitNetwork();
            StrictMode.ThreadPolicy loThreadPolicy = loPolicyBuilder.build();
            StrictMode.setThreadPolicy(loThreadPolicy);
        }

        // Body layout: --*****, a part header naming field uploadedfile with the zip name prefixed
        // by a slash, a blank line, the raw zip bytes, then CRLF and --*****-- to close the form.
        final String ATTACHMENT_NAME = "uploadedfile";
        final String LINE_END = "\r\n";
        final String TWO_HYPHENS = "--";
        final String BOUNDARY = "*****";

        HttpURLConnection loConnection = null;
        DataOutputStream loDataStream = null;
        FileInputStream loFileInputStream = null;

        BufferedInputStream loBufferedInputStream = null;

        File loTempDir = null;
        try
        {
            // Every file of the report lives in this directory, so deleting it in finally removes
            // the log, traces, screenshot and zip together.
            loTempDir = createTempDir();

            // Resolving the URL here makes a malformed address fail before the screenshot, logcat
            // dump and zipping are done.
            URL loUrl = getUploadUrl();
            File loLogFile = new File(loTempDir, "log.txt");

            File loScreenshotFile = new File(loTempDir, "screenshot.png");

            File loZipFile = createZipFile(loTempDir);

            View loView = getView();
            if (null != loView)
            {
                // A screenshot failure is printed and ignored, and the report still goes out
                // without the image.
                try
                {
                    saveScreenshot(loView, loScreenshotFile);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            EventData loData = buildReport();

            String lsName = loData.getName();

            // log.txt receives the text that buildReport passed as the EventData name.
            writeText(loLogFile, lsName);

            List<File> loFilesToZip = new ArrayList<>();

            // Each entry becomes trace_<timestamp>.txt, e.g. key 123456 gives trace_123456.txt.
            // Entries with a null key or value are skipped.
            for (Map.Entry<Long, String> loEntry : ((Map<Long, String>) loData.getParams()).entrySet())
            {
                Long llTraceTimeStamp = loEntry.getKey();

                String lsTrace = loEntry.getValue();

                if ((null == llTraceTimeStamp) || (null == lsTrace))
                {
                    continue;
                }

                String lsFileName = "trace_" + llTraceTimeStamp + ".txt";

                File loTraceFile = new File(loTempDir, lsFileName);

                writeText(loTraceFile, lsTrace);

                if (loTraceFile.exists())
                {
                    loFilesToZip.add(loTraceFile);
                }
            }

            if (loLogFile.exists())
            {
                loFilesToZip.add(loLogFile);
            }

            // A zero-length screenshot is excluded. When no view was available, the file never
            // exists.
            if (loScreenshotFile.exists()
                    && (loScreenshotFile.length() > 0))
            {
                loFilesToZip.add(loScreenshotFile);
            }

            // The zip holds the trace files first, then log.txt, then the screenshot when present.
            Utils.zipFilesSimple(loZipFile, loFilesToZip);

            loConnection = (HttpURLConnection) loUrl.openConnection();

            // Allow Inputs & Outputs
            loConnection.setDoInput(true);
            loConnection.setDoOutput(true);
            loConnection.setUseCaches(false);
            // Enable POST method
            loConnection.setRequestMethod("POST");

            loConnection.setRequestProperty("Connection", "Keep-Alive");
            loConnection.setRequestProperty("Accept-Encoding", "");
            loConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
            // Each timeout is poTimeout milliseconds, so with 60000 connecting and each read may
            // wait up to 60 seconds.
            loConnection.setConnectTimeout(poTimeout);
            loConnection.setReadTimeout(poTimeout);

            // writeBytes emits only the low byte of each char of the header lines.
            loDataStream = new DataOutputStream(loConnection.getOutputStream());

            loDataStream.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END);

            loDataStream.writeBytes("Content-Disposition: form-data; name=\"" + ATTACHMENT_NAME + "\";filename=\"" + "/" + loZipFile.getName() + "\"" + LINE_END);
            loDataStream.writeBytes(LINE_END);

            loFileInputStream = new FileInputStream(loZipFile);

            loBufferedInputStream = new BufferedInputStream(loFileInputStream);

            byte[] buffer;
            int bytesRead;

            // read file into buffer
            bytesRead = -1;
            // Copies the zip to the request body in 128 KiB chunks. read returns -1 at end of
            // stream, and the <= 0 test stops on that.
            while (true)
            {
                //allocate buffer
                buffer = new byte[131072];

                bytesRead = loBufferedInputStream.read(buffer);

                if (0 >= bytesRead)
                {
                    //all is written. All Ok
                    break;
                }

                // write from buffer to server
                loDataStream.write(buffer, 0, bytesRead);
            }
            Thread.sleep(100L);
            loDataStream.writeBytes(LINE_END);
            loDataStream.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + LINE_END);

            // flush
            loDataStream.flush();

            // Waits for the status within the read timeout. The status text is kept for the
            // failure log unless a successful body replaces it.
            int liResponseCode = loConnection.getResponseCode();
            String lsResponseString = loConnection.getResponseMessage();
            // Only 200 counts as success, so other 2xx codes such as 201 take the failure path.
            if (HttpURLConnection.HTTP_OK == liResponseCode)
            {
                // The body is read fully and logged, but its content does not change the result.
                InputStream loInputStream = loConnection.getInputStream();
                try
                {
                    int liBlockSize = 8192;
                    byte[] loBuffer = new byte[liBlockSize];
                    int liBytesRead;
                    ByteArrayOutputStream loStream = new ByteArrayOutputStream();
                    while (-1 != (liBytesRead = loInputStream.read(loBuffer)))
                    {
                        loStream.write(loBuffer, 0, liBytesRead);
                    }
                    lsResponseString = loStream.toString("UTF-8");

                    if (!TextUtils.isEmpty(lsResponseString))
                    {
                        Utils.logLine("AppFramework", "Response: " + lsResponseString);
                    }
                }
                finally
                {
                    Utils.closeQuietly(loInputStream);
                }

                return true;
            }
            else
            {
                // Example log: status 500, reason Internal Server Error and error body oops give
                // "HTTP status code: 500", then "Server response: Internal Server Error", then
                // "Server error message: oops", each on its own line.
                String lsErrorString = readErrorStream(loConnection);

                StringBuilder loSbMessage = new StringBuilder("HTTP status code: ");
                loSbMessage.append(liResponseCode);
                if (!TextUtils.isEmpty(lsResponseString))
                {
                    loSbMessage.append("\nServer response: ")
                            .append(lsResponseString);
                }
                if (!TextUtils.isEmpty(lsErrorString))
                {
                    loSbMessage.append("\nServer error message: ")
                            .append(lsErrorString);
                }

                Utils.logLine("AppFramework", loSbMessage.toString());

                return false;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        finally
        {
            // Runs on success and failure alike. Streams are closed, the connection is
            // disconnected and the temp directory is deleted, so nothing from the report stays on
            // disk.
            Utils.closeAll(loDataStream, loBufferedInputStream, loFileInputStream);
            Utils.disconnectQuietly(loConnection);
            Utils.deleteFolderQuiet(loTempDir);

            // Reinstates the policy saved on the main thread. On a background call the field keeps
            // whatever an earlier main-thread call on this instance stored, null if none, and null
            // is skipped.
            Object loSavedThreadPolicy = savedThreadPolicy;
            if (loSavedThreadPolicy instanceof StrictMode.ThreadPolicy)
            {
                StrictMode.setThreadPolicy((StrictMode.ThreadPolicy) loSavedThreadPolicy);
            }
        }
    }

    /**
     * Only logs the success or failure text; nothing is shown to the user.
     */
    public void showStatus(boolean llSuccess)
    {
        String lsSuccessMessage = getString(ResourceIds.reportSentMessage);
        String lsFailedMessage = getString(ResourceIds.reportFailedMessage);

        String lsMessage = llSuccess
                ? lsSuccessMessage
                : lsFailedMessage;

        Utils.logLine("AppFramework", lsMessage);
    }

    /**
     * Picks the title and text resources by outcome and passes them, with the icon color, to
     * Utils.showNotification. The channel name and notification id are fixed, so every report uses
     * the same id.
     */
    public final void showNotification(boolean llIsSuccess)
    {
        int liStringIdSuccess = ResourceIds.reportSentTitle;
        int liStringIdFailed = ResourceIds.reportFailedTitle;

        String lsTitle = getString(llIsSuccess ? liStringIdSuccess : liStringIdFailed);

        int liStringIdSuccessDesc = ResourceIds.reportSentMessage;
        int liStringIdFailedDesc = ResourceIds.reportFailedMessage;

        String lsDescription = getString(llIsSuccess ? liStringIdSuccessDesc : liStringIdFailedDesc);

        int liIconColorId = ResIdsGroupB.notificationIconColor;

        Utils.showNotification(context, "XOneAndroidFrameworkLowPriority", 3000, lsTitle,
                lsDescription, liIconColorId);
    }

    /**
     * Returns null when there is no context or the service is missing or of another type.
     * appendExitInfo then skips the exit history.
     */
    public final ActivityManager getActivityManager()
    {
        if (null == context)
        {
            return null;
        }

        Object loServiceObject = context.getSystemService(Context.ACTIVITY_SERVICE);
        if ((null == loServiceObject) || (!(loServiceObject instanceof ActivityManager)))
        {
            return null;
        }

        return (ActivityManager) loServiceObject;
    }

    /**
     * Runs on the executor thread chosen by start. It tags the traffic, uploads with 60-second
     * timeouts and, when showToast is set, posts the notification to the UI thread because call
     * itself runs off it. Returns null as the Void result.
     */
    @Override
    public Void call()
    {
        boolean llIsOk;
        setTrafficTag();
        llIsOk = upload(60000);

        if (showToast)
        {
            postToUiThread(() -> showNotification(llIsOk));
        }


        return null;
    }

    /**
     * Device data is included only if the app's own manifest requests a specific custom
     * permission, read from the package info with GET_PERMISSIONS. Every outcome, including an
     * exception or an app that requests no permissions, is stored in the static cache. Later calls
     * return that answer without querying the package manager.
     */
    public final boolean hasDeviceInfoPermission()
    {
        if (null != deviceInfoAllowed)
        {
            return deviceInfoAllowed;
        }

        try
        {
            PackageInfo loPackageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if ((null == loPackageInfo)
                    || (null == loPackageInfo.requestedPermissions))
            {
                deviceInfoAllowed = Boolean.FALSE;
                return false;
            }

            String[] loPermissions = loPackageInfo.requestedPermissions;
            for (String lsPermission : loPermissions)
            {
                if (TextUtils.equals("com.pelvera.android.permission.LOG_INCLUDE_DEVICE_INFO", lsPermission))
                {
                    deviceInfoAllowed = Boolean.TRUE;
                    return true;
                }
            }

            deviceInfoAllowed = Boolean.FALSE;
            return false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            deviceInfoAllowed = Boolean.FALSE;

            return false;
        }

    }

    @Override
    public void onPreExecute()
    {
        TaskRunner.onPreExecute(this);
    }

    @Override
    public void onPostExecute(Object result)
    {
        TaskRunner.publishResult(this, result);
    }

    @Override
    public void onProgressUpdate(Object... values)
    {
        TaskRunner.publishProgress(this, values);
    }

    /**
     * start uses this with the shared executor. runSerially and runSeriallyAsyncTask instead hand
     * the job to TaskRunner's serial executors.
     */
    @Override
    public Future runExecutor(ExecutorService executor)
    {
        return TaskRunner.runOn(this, executor);
    }

    @Override
    public Future runSerially()
    {
        return TaskRunner.runOnSerialExecutor(this);
    }

    @Override
    public Future runSeriallyAsyncTask()
    {
        return TaskRunner.runOnSerialAsyncTaskExecutor(this);
    }

    /**
     * call uses this to run showNotification on the UI thread after the upload finishes.
     */
    @Override
    public Future postToUiThread(Runnable runnable)
    {
        return TaskRunner.postToUiThread(this, runnable);
    }
}
