/*
 * Checks whether the inactivity timeout, in minutes, has elapsed since the last interaction. If it
 * has, the task calls the app's timeout handler. Otherwise it asks the app to schedule another
 * timer for the remaining whole minutes.
 */
package app.inactivity;

import com.pelvera.android.framework.xoneApp;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimerTask;

public final class InactivityTimerTask extends TimerTask {
  @Override
  public void run() {
    try {
      final xoneApp app = xoneApp.getInstance();
      final Calendar gregorianCalendar = new GregorianCalendar();
      gregorianCalendar.setTime(app.getLastInteraction().getTime());
      gregorianCalendar.add(Calendar.MINUTE, app.getInactivityTimeoutMinutes());
      final Calendar calendar = Calendar.getInstance();
      if (gregorianCalendar.equals(calendar) || gregorianCalendar.before(calendar)) {
        app.handleInactivityTimeout("InactivityTimerTask.run()", true);
        return;
      }
      final int timeInMillis = (int) (calendar.getTimeInMillis() - app.getLastInteraction().getTimeInMillis());
      // Integer division floors the elapsed time. For example, 150000 ms gives 2, and with a
      // 5-minute timeout the next timer is set for 3 minutes.
      final int elapsedMinutes = timeInMillis / 60000;
      final int remainingMinutes = app.getInactivityTimeoutMinutes() - elapsedMinutes;
      // A result of zero or less is treated as expired rather than scheduled.
      if (remainingMinutes <= 0) {
        app.handleInactivityTimeout("InactivityTimerTask.run()", true);
      } else {
        app.scheduleInactivityTimer(remainingMinutes);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
