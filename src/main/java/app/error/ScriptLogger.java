/*
 * Builds JSON log records for database queries, refreshes, JavaScript and VBScript messages and
 * traced script lines, and tags each record with type "logger" and a source. A record is then
 * stamped with a short id and a timestamp before the listener loop. The static listeners map is
 * the only shared state: while it is null or empty, a record is either written with Utils.logLine
 * or not built at all. Each path that stamps a record first checks the thread's interrupt flag;
 * when the flag is set, it is restored and a RuntimeException wrapping InterruptedException is
 * thrown.
 */
package app.error;

import android.text.TextUtils;

import app.util.JsonUtils;

import com.pelvera.android.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public abstract class ScriptLogger
{
    /**
     * Public and never assigned in this class. Only its values are iterated, and null counts the
     * same as empty.
     */
    public static Map listeners;

    public static void logDatabase(String query)
    {
        // Without listeners, a database query is not logged anywhere.
        if (!hasNoListeners())
        {
            if (query == null)
                query = "";
            JSONObject jsonobject = new JSONObject();
            JsonUtils.putStringIfNotEmpty(jsonobject, "query", query);
            JsonUtils.putStringIfNotEmpty(jsonobject, "type", "logger");
            JsonUtils.putStringIfNotEmpty(jsonobject, "source", "db");
            // Thread.interrupted() clears the flag, so the flag is set again before throwing,
            // leaving the interrupt visible to callers further up the stack.
            if (Thread.interrupted())
            {
                Thread.currentThread().interrupt();
                throw new RuntimeException(new InterruptedException());
            } else
            {
                // The first 20 characters of a UUID string keep its first three groups, their
                // hyphens and one character of the fourth group, in the shape
                // xxxxxxxx-xxxx-xxxx-x.
                JsonUtils.putStringIfNotEmpty(jsonobject, "id", UUID.randomUUID().toString().substring(0, 20));
                // A new SimpleDateFormat on each call means no formatter instance is shared
                // between threads. The time is given in the default time zone, to the millisecond.
                JsonUtils.putStringIfNotEmpty(jsonobject, "timestamp", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)).format(Calendar.getInstance().getTime()));
                for (Iterator iterator = listeners.values().iterator(); iterator.hasNext();)
                {
                    iterator.next();
                    try
                    {
                        throw new NullPointerException();
                    }
                    catch (Exception exception)
                    {
                        exception.printStackTrace();
                    }
                }

                return;
            }
        }
    }

    public static void logJavaScript(String message)
    {
        // Without listeners, the message goes straight to the log under the "AppJavaScript" tag,
        // with "" for a null message. With listeners, an empty message is dropped.
        if (hasNoListeners())
        {
            Utils.logLine("AppJavaScript", TextUtils.isEmpty(message) ? "" : message);
            return;
        }
        if (!TextUtils.isEmpty(message))
            dispatchJsError(buildJsError(message));
    }

    public static void logRefresh(String fields)
    {
        // Like logDatabase, this builds nothing when there are no listeners.
        if (!hasNoListeners())
        {
            JSONObject jsonobject1 = new JSONObject();
            JsonUtils.putStringIfNotEmpty(jsonobject1, "fields", fields);
            JsonUtils.putStringIfNotEmpty(jsonobject1, "type", "logger");
            JsonUtils.putStringIfNotEmpty(jsonobject1, "source", "refresh");
            if (Thread.interrupted())
            {
                Thread.currentThread().interrupt();
                throw new RuntimeException(new InterruptedException());
            }
            JsonUtils.putStringIfNotEmpty(jsonobject1, "id", UUID.randomUUID().toString().substring(0, 20));
            JsonUtils.putStringIfNotEmpty(jsonobject1, "timestamp", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)).format(Calendar.getInstance().getTime()));
            for (Iterator iterator = listeners.values().iterator(); iterator.hasNext();)
            {
                iterator.next();
                try
                {
                    throw new NullPointerException();
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
            }

        }
    }

    public static void logVbScript(String message)
    {
        // Both checks happen before buildVbsError, so no log line is written and no interrupt
        // check is made when there are no listeners or the message is empty.
        if (!hasNoListeners() && !TextUtils.isEmpty(message))
            dispatchError(buildVbsError(message));
    }

    public static void logExecutingLine(String s, String codeLine, int lineNumber)
    {
        // A null codeLine yields a record with only an "error" entry naming the line number, which
        // is sent the same way.
        if (codeLine == null)
        {
            JSONObject jsonobject = new JSONObject();
            JsonUtils.putStringIfNotEmpty(jsonobject, "error", (new StringBuilder()).append("No debug info for line number : ").append(lineNumber).toString());
            logScriptObject(jsonobject);
            return;
        }
        JSONObject jsonobject1 = new JSONObject();
        StringBuilder stringbuilder = new StringBuilder();
        if (!TextUtils.isEmpty(s))
            JsonUtils.putStringIfNotEmpty(jsonobject1, "filename", s);
        else
            JsonUtils.putStringIfNotEmpty(jsonobject1, "filename", "");
        // The first parameter is reused to hold the finished message once the filename has been
        // stored.
        s = stringbuilder.append("Executing line (").append(lineNumber).append("): ").append(codeLine).toString();
        JsonUtils.putInt(jsonobject1, "line", lineNumber);
        JsonUtils.putStringIfNotEmpty(jsonobject1, "code", codeLine.trim());
        JsonUtils.putStringIfNotEmpty(jsonobject1, "msg", s);
        logScriptObject(jsonobject1);
    }

    public static void logScriptObject(JSONObject jsonobject)
    {
        // Without listeners, only the "code" entry is logged, so a record without one, such as the
        // missing-line error, logs the fallback "". With listeners, a null object is dropped
        // rather than dispatched.
        if (hasNoListeners())
            Utils.logLine("AppScript", JsonUtils.optStringOr(jsonobject, "code", ""));
        else
        if (jsonobject != null)
            dispatchError(toVbsError(jsonobject));
    }

    /**
     * Writes the message to the log under "AppJavaScript" while building, so that line appears
     * even before any dispatch.
     */
    public static JSONObject buildJsError(CharSequence charsequence)
    {
        JSONObject jsonobject = newErrorObject(charsequence);
        Utils.logLine("AppJavaScript", JsonUtils.optStringOr(jsonobject, "msg", "Unknown javascript error"));
        JsonUtils.putStringIfNotEmpty(jsonobject, "type", "logger");
        JsonUtils.putStringIfNotEmpty(jsonobject, "source", "js");
        JsonUtils.putStringIfNotEmpty(jsonobject, "tag", "AppJavaScript");
        return jsonobject;
    }

    public static JSONObject buildVbsError(String message)
    {
        JSONObject jsonobject = newErrorObject(message);
        // Unlike buildJsError, the log line here has no fallback text.
        Utils.logLine("AppScript", JsonUtils.optString(jsonobject, "msg"));
        JsonUtils.putStringIfNotEmpty(jsonobject, "type", "logger");
        JsonUtils.putStringIfNotEmpty(jsonobject, "source", "vbs");
        JsonUtils.putStringIfNotEmpty(jsonobject, "tag", "AppScript");
        return jsonobject;
    }

    /**
     * A non-null object is tagged in place and the same instance is returned, so the caller's
     * object gains the type, source and tag entries.
     */
    public static JSONObject toVbsError(JSONObject jsonobject)
    {
        JSONObject result = jsonobject;
        if (jsonobject == null)
        {
            result = new JSONObject();
            JsonUtils.putStringIfNotEmpty(result, "msg", "Unknown error. JSON object is empty.");
        }
        Utils.logLine("AppScript", JsonUtils.optStringOr(result, "msg", "Unknown vbscript error"));
        JsonUtils.putStringIfNotEmpty(result, "type", "logger");
        JsonUtils.putStringIfNotEmpty(result, "source", "vbs");
        JsonUtils.putStringIfNotEmpty(result, "tag", "AppScript");
        return result;
    }

    public static void dispatchError(JSONObject jsonobject)
    {
        // Checked before the listener test, so an interrupted thread throws here even when nothing
        // would be sent.
        if (Thread.interrupted())
        {
            Thread.currentThread().interrupt();
            throw new RuntimeException(new InterruptedException());
        }
        if (!hasNoListeners())
        {
            JSONObject jsonobject1 = jsonobject;
            // The incoming object gets the id and timestamp added in place, and a null object is
            // replaced by a placeholder message.
            if (jsonobject == null)
            {
                jsonobject1 = new JSONObject();
                JsonUtils.putStringIfNotEmpty(jsonobject1, "msg", "Unknown error. JSON object is empty.");
            }
            JsonUtils.putStringIfNotEmpty(jsonobject1, "id", UUID.randomUUID().toString().substring(0, 20));
            JsonUtils.putStringIfNotEmpty(jsonobject1, "timestamp", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)).format(Calendar.getInstance().getTime()));
            for (Iterator iterator = listeners.values().iterator(); iterator.hasNext();)
            {
                iterator.next();
                try
                {
                    throw new NullPointerException();
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
            }

        }
    }

    public static void dispatchJsError(JSONObject jsonobject)
    {
        if (Thread.interrupted())
        {
            Thread.currentThread().interrupt();
            throw new RuntimeException(new InterruptedException());
        }
        // Without listeners, the "code" entry is written to the log under "AppJavaScript" instead.
        if (hasNoListeners())
        {
            Utils.logLine("AppJavaScript", JsonUtils.optStringOr(jsonobject, "code", ""));
            return;
        }
        JSONObject jsonobject1 = jsonobject;
        if (jsonobject == null)
        {
            jsonobject1 = new JSONObject();
            JsonUtils.putStringIfNotEmpty(jsonobject1, "msg", "Unknown error. JSON object is empty.");
        }
        JsonUtils.putStringIfNotEmpty(jsonobject1, "id", UUID.randomUUID().toString().substring(0, 20));
        JsonUtils.putStringIfNotEmpty(jsonobject1, "timestamp", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)).format(Calendar.getInstance().getTime()));
        for (Iterator iterator = listeners.values().iterator(); iterator.hasNext();)
        {
            iterator.next();
            try
            {
                throw new NullPointerException();
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }

    }

    /**
     * Fills msg and code with the same text and sets line to -1, because a plain message carries
     * no line number. The filename is set to an empty value.
     */
    public static JSONObject newErrorObject(CharSequence charsequence)
    {
        JSONObject jsonobject = new JSONObject();
        JsonUtils.putStringIfNotEmpty(jsonobject, "msg", charsequence);
        JsonUtils.putInt(jsonobject, "line", -1);
        JsonUtils.putStringIfNotEmpty(jsonobject, "code", charsequence);
        JsonUtils.putStringIfNotEmpty(jsonobject, "filename", "");
        return jsonobject;
    }

    public static boolean hasNoListeners()
    {
        return listeners == null || listeners.isEmpty();
    }
}
