/*
 * Runs a script once the user has been idle for a given delay, then acts on the number the script
 * returns. call() adds delayMillis to the last interaction time and compares the result with now.
 * When that deadline has passed, it invokes the script and maps the result to an action. Otherwise
 * it reschedules itself on the same scheduler with the same delay, so checks repeat until a
 * deadline is reached or an exception ends the chain.
 */
package app.inactivity;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;

import app.task3.TaskExecutors;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import xone.runtime.core.XoneApplication;

public final class InactivityCallable implements Callable {
  public final ScheduledExecutorService scheduler;
  public final Object script;
  public final long delayMillis;

  public InactivityCallable(ScheduledExecutorService scheduler, Object script, long delayMillis) {
    this.scheduler = scheduler;
    this.script = script;
    this.delayMillis = delayMillis;
  }

  @Override
  public Object call() {
    try {
      final xoneApp app = xoneApp.getInstance();
      final Calendar gregorianCalendar = new GregorianCalendar();
      gregorianCalendar.setTime(app.getLastInteraction().getTime());
      // The delay is narrowed to int, so it keeps its meaning only up to Integer.MAX_VALUE
      // milliseconds.
      gregorianCalendar.add(Calendar.MILLISECOND, (int) this.delayMillis);
      final Calendar calendar = Calendar.getInstance();
      // The deadline counts as reached when it equals or precedes now. Example: a last interaction
      // at 10:00:00 with a delay of 60000 gives 10:01:00, so a check at 10:00:30 reschedules.
      if (gregorianCalendar.equals(calendar) || gregorianCalendar.before(calendar)) {
        final Object result = XOneJavascript.invokeOnObject(this.script);
        if (result instanceof Number) {
          // The script result selects the action to take
          final int action = ((Number) result).intValue();
          // 0 runs the inactivity timeout handler, 1 exits the application, 2 logs out if app data
          // exists, and 3 shuts down the inactivity executor. Other numbers do nothing. intValue
          // truncates, so 2.7 acts as 2.
          if (action != 0) {
            if (action != 1) {
              if (action != 2) {
                if (action == 3) {
                  TaskExecutors.shutdownInactivity();
                }
              } else {
                final XoneApplication application = (XoneApplication) xoneApp.getAppData();
                if (application != null) {
                  application.logout();
                }
              }
            } else {
              xoneApp.exitApplication(true, true);
            }
          } else {
            app.handleInactivityTimeout("InactivityCallable.call()", true);
          }
        } else {
          Utils.logLine("XOneAndroidFramework", "Error in InactivityCallable, script result not a number");
        }
        // Once the deadline is reached the task never reschedules, whatever the script returned.
        return null;
      }
      // The wait is the full delay counted from now, not the time remaining. An interaction 10 s
      // before this check therefore pushes the next check a whole delay later.
      this.scheduler.schedule(this, this.delayMillis, TimeUnit.MILLISECONDS);
      return null;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }
}
