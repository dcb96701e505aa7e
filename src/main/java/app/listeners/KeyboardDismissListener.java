/*
 * On click, clears focus from the activity's focused EditText and hides the soft keyboard for its
 * window. The activity is held only through a weak reference. getActivity returns null once the
 * activity has been collected or reports itself cancelled, and the click then does nothing.
 */
package app.listeners;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Click listener that clears the focus of the focused text field and hides the soft keyboard.
 */
public final class KeyboardDismissListener implements View.OnClickListener {

  public final WeakReference activityRef;

  public KeyboardDismissListener(XoneBaseActivity activity) {
    activityRef = new WeakReference<>(activity);
  }
  
  public final XoneBaseActivity getActivity() {
    XoneBaseActivity res = (XoneBaseActivity) activityRef.get();
  
    if (res == null) {
      return null;
    }
  
    if (res.isCancelled()) {
      return null;
    }
  
    return res;
  }
  
  @Override
  public void onClick(View v) {
    final XoneBaseActivity activity = getActivity();
    
    if (activity == null || activity.isCancelled()) {
      return;
    }
  
    try {
      final View focused = activity.getCurrentFocus();
            
      // When the focused view is not an EditText, or nothing has focus, both focus and keyboard
      // are left untouched.
      if (focused instanceof EditText) {
        focused.clearFocus();
        final InputMethodManager mgr = Utils.getInputMethodManager(activity.getApplicationContext());
        mgr.hideSoftInputFromWindow(focused.getWindowToken(), 0);
      }
    } catch (Exception ex) {
      // Failures are logged through the activity rather than thrown from the click handler.
      activity.logError(ex);
    }
  }
}
