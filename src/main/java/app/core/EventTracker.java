/*
 * Logs named events with a Bundle of parameters, and can switch logging on or off.
 */
package app.core;

import android.os.Bundle;

public interface EventTracker {

  void logEvent(String event, Bundle parameters);

  void setEnabled(boolean flag);
}
