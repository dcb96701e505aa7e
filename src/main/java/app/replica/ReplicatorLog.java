/*
 * Static helpers that send each message both to AppLog under the "SyncAgent" tag and to
 * log_replicator.log in the logs directory, plus helpers that push status or error text to the
 * replicator widget. Every file write goes through writeLogRecord, which opens a FileHandler in
 * append mode, publishes one record and closes the handler again, so no file handle stays open
 * between calls. Empty messages are dropped before either log is touched.
 */
package app.replica;

import app.error.AppLog;
import app.error.ReplicaException;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.ReplicatorWidgetProvider;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import app.result.TransferResult;

public abstract class ReplicatorLog
{
    public static void logDebug(CharSequence info)
    {
        if (TextUtils.isEmpty(info))
            return;

        AppLog.debug("SyncAgent", info);
        writeLogRecord(info, Level.FINE);
    }

    public static void logError(CharSequence error)
    {
        if (TextUtils.isEmpty(error))
            return;

        AppLog.error("SyncAgent", error);
        writeLogRecord(error, Level.SEVERE);
    }

    /**
     * Appends a bracketed label for the listed result codes only. For example, "Upload failed"
     * with code 244 logs "Upload failed [CRC error]". An unknown code or a null result adds
     * nothing, and if the text is also empty nothing is logged.
     */
    public static void logErrorWithCode(CharSequence error, TransferResult result)
    {
        StringBuilder message = new StringBuilder();
        if (!TextUtils.isEmpty(error))
            message.append(error);

        if (result != null) {
            switch(result.getResultCode()) {
                case 216:
                    message.append(" [Operation not supported]");
                    break;
                case 223:
                    message.append(" [Invalid operation]");
                    break;
                case 219:
                    message.append(" [No history]");
                    break;
                case 210:
                    message.append(" [Invalid license]");
                    break;
                case 205:
                    message.append(" [SQL error]");
                    break;
                case 244:
                    message.append(" [CRC error]");
                    break;
                case 234:
                    message.append(" [Crypto error]");
                    break;
                case 224:
                    message.append(" [Operation not allowed]");
                    break;
            }
        }

        if (message.length() <= 0)
            return;

        AppLog.error("SyncAgent", message);
        writeLogRecord(message, Level.SEVERE);
    }

    /**
     * Unlike the other helpers, this logs even with empty text, appending the stack trace after a
     * newline; with a null throwable only the text is written.
     */
    public static void logException(CharSequence error, Throwable ex)
    {
        if (TextUtils.isEmpty(error)) {
            error = "";
        }

        StringBuilder msg = new StringBuilder(error);

        if (ex != null) {
            msg.append('\n').append(Utils.stackTraceToString(ex));
        }

        AppLog.error("SyncAgent", msg, ex);
        writeLogRecord(msg, Level.SEVERE);
    }

    /**
     * AppLog receives the throwable itself, while the file receives its stack trace as text.
     */
    public static void logThrowable(Throwable error)
    {
        if (error == null)
            return;

        AppLog.error("SyncAgent", error);
        writeLogRecord(Utils.stackTraceToString(error), Level.SEVERE);
    }

    public static void logInfo(CharSequence info)
    {
        if (TextUtils.isEmpty(info))
            return;

        AppLog.verbose("SyncAgent", info);
        writeLogRecord(info, Level.INFO);
    }

    /**
     * Returns null when no logs directory is available, and writeLogRecord then skips the file.
     */
    public static File getLogFile()
    {
        File dir = Utils.getLogsDirectory();

        if (dir == null)
            return null;
        else
            return new File(dir, "log_replicator.log");
    }

    /**
     * Creates missing parent directories first; if that fails, only AppLog gets an error. The
     * handler is given a 6144-byte limit, a single file and append mode. Any failure while writing
     * or closing is printed and never reaches the caller.
     */
    public static void writeLogRecord(CharSequence info, Level level)
    {
        if (TextUtils.isEmpty(info))
            return;

        FileHandler handler = null;
        File file = getLogFile();
        if (file != null) {
            File dir = file.getParentFile();

            if ((dir != null) && !dir.exists()) {
                if (!dir.mkdirs()) {
                    AppLog.error("SyncAgent", "saveLogData(): Cannot create parent directory " + dir.getAbsolutePath());
                    return;
                }
            }

            try {
                handler = new FileHandler(file.getAbsolutePath(), 6144, 1, true);
                handler.setEncoding("UTF-8");
                handler.setFormatter(new SimpleFormatter());

                LogRecord logRecord = new LogRecord(level, info.toString());
                // A fixed source class and an empty method name make SimpleFormatter print these
                // values rather than the calling code's location.
                logRecord.setSourceClassName("SyncAgent");
                logRecord.setSourceMethodName("");
                handler.publish(logRecord);
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if(handler != null) {
                    try {
                        handler.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    public static void updateWidgetFromResource(Context context, int resourceId)
    {
        updateWidget(context, context.getString(resourceId));
    }

    /**
     * A null or empty message becomes "", so the widget always receives a string. The application
     * context supplies the title and performs the update.
     */
    public static void updateWidget(Context context, String message)
    {
        Context appContext = context.getApplicationContext();

        if (TextUtils.isEmpty(message)) {
            message = "" ;
        }

        String title = appContext.getString(StringIds.widgetInfoTitle);
        ReplicatorWidgetProvider.update(appContext, title, message, 1);
    }

    /**
     * A null error is ignored. A ReplicaException shows its message, or its stack trace when the
     * message is empty, and any other throwable always shows its stack trace. Unlike updateWidget,
     * this uses the given context rather than the application context.
     */
    public static void updateWidgetError(Context context, Throwable error)
    {
        if (error == null)
            return;

        String title;
        String message;

        if (error instanceof ReplicaException) {
            message = error.getMessage();
            if (TextUtils.isEmpty(message))
                message = Utils.stackTraceToString(error);
        } else {
            message = Utils.stackTraceToString(error);
        }

        title = context.getString(StringIds.widgetErrorTitle);
        ReplicatorWidgetProvider.update(context, title, message, 2);
    }
}
