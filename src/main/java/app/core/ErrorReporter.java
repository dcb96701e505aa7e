/*
 * Reports problems as a plain message, a logged Throwable, or an error dialog with a click
 * listener.
 */
package app.core;

import android.content.DialogInterface;

public interface ErrorReporter {

  void showMessage(String message);

  void logError(Throwable error);

  void showErrorDialog(Throwable error, DialogInterface.OnClickListener listener);
}
