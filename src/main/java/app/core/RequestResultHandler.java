/*
 * Pairs a request code with the handler for the result that comes back.
 */
package app.core;

import android.content.Intent;

public interface RequestResultHandler {

  int getRequestCode();

  void onActivityResult(int resultCode, Intent data);
}
