/*
 * Exposes console log, info, error and debug to scripts; all four are static and send the message
 * unchanged to ScriptLogger.logJavaScript, so the level is not recorded.
 */
package com.pelvera.android.javascript.objects;

import androidx.annotation.Keep;

import app.core.AppContext;
import app.error.ScriptLogger;

import com.pelvera.annotations.ScriptAllowed;

@ScriptAllowed
public final class NativeConsole
{
    /**
     * The application context is accepted and ignored.
     */
    @Keep
    public NativeConsole(AppContext app)
    {
        // No op.
    }

    @ScriptAllowed
    public static void log(String message)
    {
        ScriptLogger.logJavaScript(message);
    }

    @ScriptAllowed
    public static void info(String message)
    {
        ScriptLogger.logJavaScript(message);
    }

    @ScriptAllowed
    public static void error(String message)
    {
        ScriptLogger.logJavaScript(message);
    }

    @ScriptAllowed
    public static void debug(String message)
    {
        ScriptLogger.logJavaScript(message);
    }
}
