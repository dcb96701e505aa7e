package app.activity;

import androidx.core.content.res.ResourcesCompat;

import androidx.core.graphics.Insets;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvera.android.browser.activities.TextFileViewerActivity;
import com.pelvera.android.utils.Utils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.core.ValidationResult;
import mlkit.exception.CodedException;
import app.file.FileItem;
import com.pelvera.android.framework.FontIds;
import receivers.ReceiverRegistry;
import app.backup.BugReportSender;
import app.backup.ResourceIds;
import app.resources2.StringIds;
import app.resources.ThemeUtils;

import java.lang.ref.WeakReference;
import java.util.Objects;

/**
 * All activities that must respond to the FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION broadcast
 * should extend this class to inherit the behaviour.
 */
 
public abstract class BaseDialogActivity extends AppCompatActivity {
  /**
   * Registered in onCreate and unregistered in onDestroy; one receiver per activity instance.
   */
  public final ReceiverRegistry finishReceiver = new ReceiverRegistry(this);

  public Typeface getAppTypeface() {
    return loadTypeface(getApplicationContext());
  }


  /**
   * Loads the custom application font from resources.
   * <p>
   * Used to apply the app's typeface to the message text of dialogs.
   * </p>
   *
   * @param context a context used to access resources
   * @return the loaded typeface
   */
  public static Typeface loadTypeface(Context context) {
    // Uses the application context so the loaded font does not keep this activity alive.
    return ResourcesCompat.getFont(
        context.getApplicationContext(),
        FontIds.appFont);
  }



  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Once registered, this activity finishes together with all others when the finish-all
    // broadcast is sent.
    LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION"));

    // The content view's layout params must be MarginLayoutParams, or the cast inside the listener
    // throws.
    ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, windowInsets) -> {
      // apply the system bar insets as margins of the content view.
      Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
      ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
      mlp.topMargin = insets.top;
      mlp.leftMargin = insets.left;
      mlp.bottomMargin = insets.bottom;
      mlp.rightMargin = insets.right;
      v.setLayoutParams(mlp);
      // Consuming the insets stops children from applying the system bar insets a second time.
      return WindowInsetsCompat.CONSUMED;
    });

  }

  @Override
  public void onDestroy() {
    LocalBroadcastManager broadCaster = LocalBroadcastManager.getInstance(this);

    // Unregistering a receiver that was never registered throws IllegalArgumentException; it is
    // ignored so super.onDestroy() still runs.
    try {
      broadCaster.unregisterReceiver(finishReceiver);
    } catch(IllegalArgumentException exIgnore) {}

    super.onDestroy();
  }

  /**
   * Displays a confirmation dialog with optional positive and negative buttons.
   *
   * @param titleResId resource ID for the dialog title
   * @param messageResId resource ID for the dialog message
   * @param cancelListener listener for the "Cancel" button (may be {@code null})
   * @param okListener listener for the "OK" button (may be {@code null})
   */
  public void showConfirmDialog(int titleResId,
                                int messageResId,
                                DialogInterface.OnClickListener cancelListener,
                                DialogInterface.OnClickListener okListener) {

    AlertDialog.Builder confirmDialogBuilder = ThemeUtils.createAlertDialogBuilder(this);

    confirmDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
    confirmDialogBuilder.setTitle(titleResId);
    confirmDialogBuilder.setMessage(messageResId);

    // A button is added only for a non-null listener; with both null the dialog has no buttons.
    if (cancelListener != null) {
      confirmDialogBuilder.setNegativeButton(android.R.string.cancel, cancelListener);
    }

    if (okListener != null) {
      confirmDialogBuilder.setPositiveButton(android.R.string.ok, okListener);
    }

    // The message view exists only after show(), so the typeface is applied afterwards.
    Dialog confirmDialog = confirmDialogBuilder.show();
    TextView messageTV = confirmDialog.findViewById(android.R.id.message);

    if (Objects.nonNull(messageTV)) {
      messageTV.setTypeface(getAppTypeface());
    }
  }

  /**
   * Creates a customized {@link ProgressDialog} for long-running operations.
   * <p>
   * The dialog supports an optional title, message, and "Cancel"/"OK" buttons.
   * It also applies the app's default typeface to the message text.
   * </p>
   *
   * @param titleResId resource ID for the dialog title, or {@code null} to omit
   * @param messageResId resource ID for the dialog message, or {@code null} to omit
   * @param cancelListener listener for the "Cancel" button, or {@code null} to omit
   * @param acceptListener listener for the "OK" button, or {@code null} to omit
   * @return the configured and displayed ProgressDialog
   */
  public ProgressDialog createProgressDialog(Integer titleResId,
                                             Integer messageResId,
                                             DialogInterface.OnClickListener cancelListener,
                                             DialogInterface.OnClickListener acceptListener) {

    ProgressDialog pDialog = ThemeUtils.createProgressDialog(this);

    pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    // The dialog cannot be cancelled by back or an outside touch, so with no listeners the caller
    // must dismiss it.
    pDialog.setCancelable(false);
    pDialog.setCanceledOnTouchOutside(false);

    if (titleResId != null) {
      pDialog.setTitle(titleResId);
    }

    if (messageResId != null) {
      pDialog.setMessage(getString(messageResId));
    }

    pDialog.setIcon(android.R.drawable.ic_dialog_info);

    if (cancelListener != null) {
      pDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), cancelListener);
    }

    if (acceptListener != null) {
      pDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getString(android.R.string.ok), acceptListener);
    }

    // Shown before the lookup because the message view exists only once the dialog is shown.
    pDialog.show();
    TextView messageTV = pDialog.findViewById(android.R.id.message);

    if (Objects.nonNull(messageTV)) {
      messageTV.setTypeface(getAppTypeface());
    }

    return pDialog;
  }

  /**
   * Displays an error dialog describing the given {@link Throwable}.
   * <p>
   * The dialog includes an "OK" button that invokes the provided click listener.
   * If the current thread is not the main thread, the dialog display is posted to the UI thread.
   * </p>
   *
   * @param e the throwable to be displayed (ignored if {@code null})
   * @param listener the {@link DialogInterface.OnClickListener} for the OK button;
   *                 if {@code null}, {@link Utils#dismissDialogListener} is used
   *
   */
  public void showErrorDialog(Throwable e, DialogInterface.OnClickListener listener) {
    if (e != null) {
      e.printStackTrace();

      // Off the main thread the dialog is posted, and whether the activity is still alive is
      // checked when the post runs.
      if (!Utils.isMainThread()) {
        runOnUiThread(() -> showErrorIfAlive(e, listener));
      } else {
        final Dialog errorDialog = buildErrorDialog(e, listener);
        errorDialog.show();
        TextView messageTV = errorDialog.findViewById(android.R.id.message);

        if (messageTV != null) {
          messageTV.setTypeface(getAppTypeface());
        }
      }
    }
  }

  /**
   * Displays an error dialog describing the given {@link Throwable}.
   * <p>
   * If the current thread is not the main thread, the dialog display is posted to the UI thread.
   * </p>
   *
   * @param e the throwable to be displayed (ignored if {@code null})
   * @see #showErrorDialog(Throwable, DialogInterface.OnClickListener)
   */
  public void showError(Throwable e) {
    showErrorDialog(e, null);
  }

  public boolean isActivityDestroyed() {
    return isDestroyed();
  }

  /**
   * Builds the dialog without showing it; showErrorDialog and showErrorIfAlive apply the typeface
   * after show().
   */
  public android.app.AlertDialog buildErrorDialog(Throwable e, DialogInterface.OnClickListener listener) {
    // The stack trace and message are computed up front so the report button's lambda captures
    // fixed strings.
    String stackTrace = Utils.stackTraceToString(e);
    AlertDialog.Builder alertDialog = ThemeUtils.createAlertDialogBuilder(this);
    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
    alertDialog.setTitle(StringIds.errorTitle);

    String message = Utils.describeException(e);
    if (e instanceof ValidationResult) {
      ValidationResult res = (ValidationResult)e;

      if (res.isWarning()) {
        final Context appContext = getApplicationContext();
        // Only a weak reference to the content view is captured, so the pending dialog does not
        // keep the view hierarchy alive.
        final WeakReference<View> contentRef = new WeakReference<>(findViewById(android.R.id.content));

        alertDialog.setNeutralButton(ResourceIds.sendReport, (dialog, which) -> BugReportSender.submit(appContext, contentRef, message, stackTrace));
      }

      // The builder keeps a single neutral button, so for a CodedException the view-file button
      // replaces the send-report button.
      if (res instanceof CodedException) {
        final FileItem mErrorCode = ((CodedException)res).getErrorCode();
        alertDialog.setNeutralButton(StringIds.viewFileButton, (dialog1, which) -> openFileViewer(mErrorCode, dialog1, which));
      }

      // A ValidationResult shows its own message only when isSuccess() is true; otherwise the
      // described exception is shown.
      if (res.isSuccess()) {
        alertDialog.setMessage(res.getMessage());
      } else {
        alertDialog.setMessage(message);
      }
    } else {
      alertDialog.setMessage(message);
      final Context appContext = getApplicationContext();
      final WeakReference<View> contentRef = new WeakReference<>(findViewById(android.R.id.content));

      alertDialog.setNeutralButton(ResourceIds.sendReport, (dialog, which) -> BugReportSender.submit(appContext, contentRef, message, stackTrace));
    }

    // With no listener, OK falls back to Utils::dismissDialogListener.
    alertDialog.setPositiveButton(android.R.string.ok,
        listener == null ? Utils::dismissDialogListener : listener);

    return alertDialog.create();
  }

  /**
   * Matches OnClickListener so it can be passed as a method reference; a null dialog leaves the
   * activity running.
   */
  public void dismissAndFinish(DialogInterface dialog, int which) {
    if (dialog != null) {
      dialog.dismiss();
      // finish() is skipped once the activity has already been destroyed.
      if (!isActivityDestroyed()) {
        finish();
      }
    }
  }

  /**
   * A dialog for a destroyed activity has no window to attach to, so the error is only logged.
   */
  public final void showErrorIfAlive(Throwable e, DialogInterface.OnClickListener listener) {
    if (isActivityDestroyed()) {
      Utils.logLine("XOneAndroidFramework", "An exception has happened while the activity was being destroyed");
    } else {
      final Dialog infoDialog = buildErrorDialog(e, listener);
      infoDialog.show();
      TextView messageTV = infoDialog.findViewById(android.R.id.message);
      if (messageTV != null) {
        messageTV.setTypeface(getAppTypeface());
      }
    }
  }

  /**
   * The dialog and which arguments are unused; the signature matches
   * DialogInterface.OnClickListener.
   */
  public final void openFileViewer(FileItem errorCode, DialogInterface dialog1, int which) {
    TextFileViewerActivity.start(this, errorCode);
  }
}
