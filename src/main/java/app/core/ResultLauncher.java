/*
 * Starts activities for a result, with or without an options Bundle, and registers
 * RequestResultHandler callbacks, which each report their own request code.
 */
package app.core;

import android.content.Intent;
import android.os.Bundle;

public interface ResultLauncher {

  void startActivityForResult(Intent intent, int requestCode);

  void startActivityForResult(Intent intent, int requestCode, Bundle options);

  void registerResultCallback(RequestResultHandler callback);
}
