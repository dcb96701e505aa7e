/*
 * Gives scripts setTimeout, setInterval, clearTimeout and clearInterval on one shared
 * java.util.Timer, so every callback runs on that timer's single background thread, one after
 * another. Each scheduled task is stored in the shared tasks map under a random int id that the
 * set functions return, and the clear functions remove that id and cancel its task. One-shot tasks
 * remove their own entry after running; interval tasks stay in the map until cleared.
 */
package com.pelvera.android.javascript.objects;

import android.app.Activity;

import androidx.annotation.Keep;

import app.core.AppContext;
import app.core.ErrorReporter;
import app.util.ValueConverter;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;

import java.util.concurrent.ConcurrentHashMap;

import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public abstract class NativeTimeout
{
    public static final Timer timer;
    /**
     * Maps timer id to its TimerTask; it is concurrent because entries are added from script calls
     * and removed on the timer thread.
     */
    public static final ConcurrentHashMap tasks;
    public static final SecureRandom random;

    static
    {
        timer = new Timer();
        tasks = new ConcurrentHashMap();
        random = new SecureRandom();
    }

    public static class SetTimeoutFunction
        extends BaseFunction
    {
        public final AppContext app;

        @Keep
        public SetTimeoutFunction(AppContext app)
        {
            this.app = app;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) // Args: (callback, timeout)
        {
            final String METHOD_NAME = "SetTimeout";
            Utils.checkArgsPresent(METHOD_NAME, args);
            Utils.checkArgCount(METHOD_NAME, args, 2);
            // Get first argument that is usually a script function to be called by timer.
            final Object callback = args[0];
            // Get second argument that determines when function to be executed, and convert it
            // to long
            final long timeout = ValueConverter.toLongOr(args[1], 0L);

            if(callback == null)
            {
                throw new IllegalArgumentException(METHOD_NAME + "(): Empty callback argument");
            }

            // Ids can be any int, negative or zero included; a repeated id replaces the earlier
            // entry, after which that earlier task can no longer be cleared.
            final int timerId = random.nextInt();
            final TimerCallbackTask task = new TimerCallbackTask(app, callback)
            {
                @Override
                public void run()
                {
                    try
                    {
                        super.run();
                    }
                    finally
                    {
                        // The two-argument remove deletes the entry only if it still maps to this
                        // task, so a later timer that reused the id keeps its entry.
                        tasks.remove(timerId, this);
                    }
                }
            };

            // Registered before scheduling, because with a short delay the task could otherwise
            // run and remove its entry before it was added, leaving it in the map for good.
            tasks.put(timerId, task);

            try
            {
                // Timer.schedule throws IllegalArgumentException for a negative delay, for example
                // setTimeout(f, -5); the catch then drops the entry so no id points at an
                // unscheduled task.
                timer.schedule(task, timeout);
            }
            catch(RuntimeException scheduleEx)
            {
                tasks.remove(timerId, task);
                throw scheduleEx;
            }

            return timerId;
        }
    }

    public static class SetIntervalFunction
        extends BaseFunction
    {
        public final AppContext app;

        @Keep
        public SetIntervalFunction(AppContext app)
        {
            this.app = app;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
        {
            final String METHOD_NAME = "SetInterval";
            Utils.checkArgsPresent(METHOD_NAME, args);
            Utils.checkArgCount(METHOD_NAME, args, 2);
            // Get first argument that is usually a script function to be called by timer.
            final Object callback = args[0];
            // Get second argument that determines when function to be executed, and convert it
            // to long
            final long timeout = ValueConverter.toLongOr(args[1], 0L);

            if(callback == null)
            {
                throw new IllegalArgumentException(METHOD_NAME + "(): Empty callback argument");
            }

            final int timerId = random.nextInt();
            final TimerCallbackTask task = new TimerCallbackTask(app, callback);

            // The delay also serves as the period, so setInterval(f, 100) first runs after 100 ms
            // and then every 100 ms. Timer rejects a period of zero or below, so a delay that
            // converts to 0 throws here before the task is stored.
            timer.schedule(task, timeout, timeout);

            tasks.put(timerId, task);

            return timerId;
        }
    }

    public static class ClearTimeoutFunction
        extends BaseFunction
    {
        @Keep
        public ClearTimeoutFunction(AppContext app)
        {
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
        {
            final String METHOD_NAME = "ClearTimeout";
            Utils.checkArgsPresent(METHOD_NAME, args);
            Utils.checkArgCount(METHOD_NAME, args, 1);
            // Get first argument, the timer id, and convert it to int.
            final int timerId = ValueConverter.toIntOr(args[0], 0);
            // Any id from either set function is found here, so clearTimeout and clearInterval are
            // interchangeable. An id that cannot be converted is read as 0, and an id with no
            // entry returns false.
            final TimerTask task = (TimerTask)tasks.remove(timerId);

            if(task != null)
            {
                return task.cancel();
            }

            return false;
        }
    }

    public static class ClearIntervalFunction
        extends BaseFunction
    {
        @Keep
        public ClearIntervalFunction(AppContext app)
        {
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
        {
            final String METHOD_NAME = "ClearInterval";
            Utils.checkArgsPresent(METHOD_NAME, args);
            Utils.checkArgCount(METHOD_NAME, args, 1);
            // Get first argument, the timer id, and convert it to int.
            final int timerId = ValueConverter.toIntOr(args[0], 0);
            // Same lookup and cancel as ClearTimeoutFunction, over the same map.
            final TimerTask task = (TimerTask)tasks.remove(timerId);

            if(task != null)
            {
                return task.cancel();
            }

            return false;
        }
    }

    /**
     * Runs a script callback when the Timer fires; SetTimeoutFunction uses a subclass that also
     * removes its own map entry.
     */
    public static class TimerCallbackTask extends TimerTask
    {
        public final AppContext app;
        public final Object callback;

        public TimerCallbackTask(AppContext app, Object callback)
        {
            super();
            this.app = app;
            this.callback = callback;
        }

        @Override
        public void run() // Called by Timer. Call to script callback
        {
            // Without an application context or app the callback is skipped silently, and an
            // interval keeps firing and skipping until it is cleared.
            if(app != null && app.getXoneApp() != null)
            {
                try
                {
                    // Invoke the script callback.
                    XOneJavascript.invokeOnObject(callback);
                }
                catch(Exception invokeEx)
                {
                    // We use exception handler to handle this exception, if capable.
                    Activity activity = app.getCurrentActivity();

                    // Exceptions are caught because one escaping run would end the Timer thread
                    // and stop every other scheduled task; they go to the current activity when it
                    // is an ErrorReporter, otherwise to a printed stack trace.
                    if(activity instanceof ErrorReporter)
                    {
                        ((ErrorReporter) activity).logError(invokeEx);
                    }
                    else
                    {
                        invokeEx.printStackTrace();
                    }
                }
            }
        }
    }
}
