/*
 * Hosts a full-screen XoneMapsViewEmbed built from the launching intent's extras, and acts as the
 * error reporter and permission listener for code running inside it. Errors reach showErrorDialog,
 * logError or showExceptionDialog, each of which ends on the UI thread with a dialog built by
 * createDialogBuilder. The last dialog is kept in alertDialog, so logError can avoid stacking a
 * second one. Permission requests denied only temporarily are parked in pendingRequests through
 * onPermissionsGranted and asked again. onRequestPermissionsResult later takes them back out by
 * request code and either continues them or reports the denial.
 */
package com.pelvera.maps.support;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import app.core.ErrorReporter;
import app.data.CodedError;
import app.error.MessageException;
import exceptions.AuthenticationException;
import errors.CodedException;
import exceptions.PluginException;
import resources.LocationMessages;
import app.messaging.MessageDispatcher;
import app.permissions.PermissionListener;
import app.permissions.PermissionRequest;
import app.permissions.PermissionResult;
import app.permissions.PermissionsManager;
import app.backup.BugReportSender;
import app.backup.ResourceIds;
import app.resources.ThemeUtils;
import app.util.IntentUtils;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.StringIds;
import com.pelvera.android.utils.Utils;
import com.pelvera.maps.ui.XoneMapsViewEmbed;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.mozilla.javascript.JavaScriptException;

public final class FullScreenGoogleMapActivity extends FragmentActivity implements ErrorReporter, PermissionListener {
    /**
     * Requests waiting for a system permission result. onPermissionsGranted adds each one at most
     * once, and PermissionsManager.removeRequest takes it out again in onRequestPermissionsResult.
     */
    public final List<PermissionRequest> pendingRequests = new ArrayList<>();
    /**
     * The most recently created dialog, replaced by every show path. logError reads it to skip new
     * errors while it is still on screen.
     */
    public AlertDialog alertDialog;

    /**
     * Builds an error dialog with no default message and the plain dismiss button; logError and
     * showExceptionDialog use it.
     */
    @NonNull
    private AlertDialog createErrorDialog(@NonNull final Throwable throwable) {
        return this.createDialog(throwable, null);
    }

    @NonNull
    private AlertDialog createDialog(@NonNull final Throwable throwable, final String defaultMessage) {
        final Builder builder = this.createDialogBuilder(throwable, defaultMessage, null);
        final AlertDialog dlg = builder.create();
        dlg.setOwnerActivity(this);
        return dlg;
    }

    /**
     * Picks message, icon, title and buttons by exception type, and the first matching branch
     * wins: script, plugin, authentication and coded errors, then MessageException, then
     * CodedException, then any other throwable, then null. The first two branches and ignored
     * coded exceptions clear requiresBugReportAction. Every other case, null included, gets a
     * send-report button.
     */
    @NonNull
    private Builder createDialogBuilder(@NonNull final Throwable t, final String defaultMessage, final DialogInterface.OnClickListener listener) {
        String message;
        String stackTrace = null;
        final Builder builder = ThemeUtils.createAlertDialogBuilder(this);

        boolean requiresBugReportAction = true;

        // These types show defaultMessage or their own message, with no stack trace and no report
        // button.
        if (t instanceof JavaScriptException || t instanceof PluginException || t instanceof AuthenticationException
                || t instanceof CodedError) {
            message = !TextUtils.isEmpty(defaultMessage)
                    ? defaultMessage
                    : t.getMessage();

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(StringIds.errorTitle);

            requiresBugReportAction = false;
        } else if (t instanceof MessageException) {
            message = !TextUtils.isEmpty(defaultMessage)
                    ? defaultMessage
                    : t.getMessage();

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(StringIds.errorTitle);
            // Not cancelable, so the user can leave only through the positive button, and its
            // listener always runs.
            builder.setCancelable(false);

            requiresBugReportAction = false;
        } else if (t instanceof CodedException) {
            final int errorCode = ((CodedException) t).getCode();

            // Codes the dispatcher ignores get a plain message with no icon, no title and no
            // report button. If both defaultMessage and the exception message are empty, the
            // exception description fills in.
            if (MessageDispatcher.isIgnoredError(errorCode)) {
                requiresBugReportAction = false;

                message = !TextUtils.isEmpty(defaultMessage)
                        ? defaultMessage
                        : t.getMessage();

                if (TextUtils.isEmpty(message)) {
                    message = Utils.describeException(t);
                }
            } else {
                // Release builds show the generic error string and ignore defaultMessage;
                // debuggable builds show defaultMessage or the exception description. In both
                // cases the stack trace is kept for the report button.
                if (!Utils.isDebuggable(this.getApplicationContext())) {
                    message = this.getApplicationContext().getString(R.string.default_error_msg);
                } else {
                    message = !TextUtils.isEmpty(defaultMessage)
                            ? defaultMessage
                            : Utils.describeException(t);
                }

                stackTrace = Utils.stackTraceText(t);

                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(StringIds.errorTitle);
            }
        } else if (t != null) {
            if (!Utils.isDebuggable(this.getApplicationContext())) {
                message = this.getApplicationContext().getString(R.string.default_error_msg);
            } else {
                message = !TextUtils.isEmpty(defaultMessage)
                        ? defaultMessage
                        : Utils.describeException(t);
            }

            stackTrace = Utils.stackTraceText(t);

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(StringIds.errorTitle);
        } else {
            // With no throwable only defaultMessage is available, so stackTrace stays null, yet
            // the report button is still added below.
            message = defaultMessage;

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(StringIds.errorTitle);
        }

        // Final fallback so the dialog body is never empty; e.g. a null throwable with a null
        // defaultMessage ends up showing the generic error string.
        if (TextUtils.isEmpty(message)) {
            message = this.getApplicationContext().getString(R.string.default_error_msg);
        }

        builder.setMessage(message);

        // Without a caller listener the positive button just dismisses. onPermissionsDenied passes
        // openAppSettings here through showErrorDialog.
        final DialogInterface.OnClickListener listenerToUse = listener != null
                ? listener
                : (dialog, which) -> dialog.dismiss();

        builder.setPositiveButton(LocationMessages.positiveLabel, listenerToUse);

        // The report listener captures the application context and a weak reference to the content
        // view rather than the activity itself, so a dialog that outlives the activity does not
        // keep its views reachable.
        if (requiresBugReportAction) {
            final String stack = stackTrace;
            final String msg = message;
            final Context context = this.getApplicationContext();
            final WeakReference<View> viewWeakReference = new WeakReference<View>(findViewById(android.R.id.content));

            builder.setNeutralButton(ResourceIds.sendReport, (dialog, which) ->
                    BugReportSender.submit(context, viewWeakReference, msg, stack)
            );
        }

        return builder;
    }

    /**
     * Unlike logError, this shows a new dialog even while another is visible, replacing the
     * alertDialog reference. Calls from other threads are posted to the UI thread and run
     * showErrorDialogNow.
     */
    @Override
    public void showErrorDialog(@NonNull final Throwable t, final DialogInterface.OnClickListener listener) {
        t.printStackTrace();

        if (this.isActivityDestroyed()) {
            Utils.logLine("DemoAndroidFramework", "An error has happened while the activity was being destroyed");
            return;
        }

        if (Utils.isMainThread()) {
            final Builder builder = createDialogBuilder(t, null, listener);

            this.alertDialog = builder.create();
            this.alertDialog.show();

            // The message view exists only once the dialog is shown, so the typeface is set after
            // show(). The null check covers a layout that lacks that view.
            final TextView message = this.alertDialog.findViewById(android.R.id.message);

            if (message != null) {
                message.setTypeface(Utils.getDefaultTypeface(this.getApplicationContext()));
            }
        } else {
            this.runOnUiThread(() -> showErrorDialogNow(t, listener));
        }
    }

    /**
     * Registers the request as waiting for a system result. The contains check keeps a request
     * from being listed twice.
     */
    @Override
    public void onPermissionsGranted(@NonNull final PermissionRequest request) {
        if (this.pendingRequests.contains(request)) {
            return;
        }

        this.pendingRequests.add(request);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The request registered by onPermissionsGranted goes on with the granted permissions,
        // or is told which were denied.
        final PermissionRequest request = PermissionsManager.removeRequest(requestCode, this.pendingRequests);

        if (request == null) {
            return;
        }

        final Set<String> granted = new HashSet<>();
        final Set<String> denied = new HashSet<>();

        // The arrays are index-aligned, so grantResults[i] is the outcome for permissions[i]. If
        // the system returns empty arrays, both sets stay empty and the request proceeds with an
        // empty set.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }

        // A single denial is enough to call onDenied; proceedWith runs only when every permission
        // was granted.
        if (denied.isEmpty()) {
            request.proceedWith(granted);
        } else {
            request.onDenied(denied);
        }
    }

    /**
     * Skips the error entirely while a previous dialog is still showing, so a burst of failures
     * yields one dialog. The check runs on the calling thread, and a worker thread then hands off
     * to showExceptionDialog on the UI thread.
     */
    @Override
    public void logError(@NonNull final Throwable t) {
        t.printStackTrace();

        if (this.isActivityDestroyed()) {
            Utils.logLine("DemoAndroidFramework", "An exception has happened while the activity was being destroyed");
            return;
        }

        if (this.alertDialog != null && this.alertDialog.isShowing()) {
            return;
        }

        if (Utils.isMainThread()) {
            this.alertDialog = this.createErrorDialog(t);
            this.alertDialog.show();

            final TextView message = this.alertDialog.findViewById(android.R.id.message);

            if (message != null) {
                message.setTypeface(Utils.getDefaultTypeface(this.getApplicationContext()));
            }
        } else {
            this.runOnUiThread(() -> showExceptionDialog(t));
        }
    }

    @Override
    public void showMessage(final String message) {
        Utils.showToastShort(this, message);
    }

    /**
     * Checked before a dialog is shown in logError, showErrorDialog and showExceptionDialog.
     */
    public boolean isActivityDestroyed() {
        return this.isDestroyed();
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Missing list extras become empty lists and missing string extras become null, so
            // absent lists reach applyItemData as empty lists rather than null.
            final Intent intent = this.getIntent();

            //region Extra data
            final ArrayList<String> address = IntentUtils.getStringArrayListExtraOr(intent, "address", new ArrayList<>());

            final ArrayList<String> coords = IntentUtils.getStringArrayListExtraOr(intent, "coords", new ArrayList<>());

            final ArrayList<String> descriptions = IntentUtils.getStringArrayListExtraOr(intent, "descriptions", new ArrayList<>());

            final String propName = IntentUtils.getStringExtraOr(intent, "propname", null);

            final String contentName = IntentUtils.getStringExtraOr(intent, "contentname", null);

            final String markerIcon = IntentUtils.getStringExtraOr(intent,
                    "marker-icon", null);
            //endregion

            final XoneMapsViewEmbed view = new XoneMapsViewEmbed(this);

            // The view is filled before setContentView, so it is attached already carrying the
            // item data.
            view.applyItemData(propName, contentName, descriptions, coords, address, markerIcon);

            this.setContentView(view);
        } catch (final Exception e) {
            // Any failure while reading extras or building the view shows its description in a
            // toast and finishes, rather than leaving the activity open without its view.
            e.printStackTrace();

            Utils.showToastShort(this, Utils.describeException(e));

            this.finish();
        }
    }

    /**
     * There are three outcomes. If findPermanentlyDenied returns nothing, the request proceeds
     * with all its permissions. If any permission was permanently denied, the rationale is shown
     * with a settings button and onPermanentlyDenied is reported. Otherwise the request is
     * registered as pending and the system prompt is shown again.
     */
    @Override
    public void onPermissionsDenied(@NonNull final PermissionRequest request) {
        final List<PermissionResult> permissionResults = PermissionsManager.findPermanentlyDenied(this, request);

        if (!permissionResults.isEmpty()) {
            final Set<String> permanentlyDenied = new HashSet<>();

            for (final PermissionResult result : permissionResults) {
                String name = result.getName();

                // The empty fallback affects only the log line; the set below still receives
                // getName() exactly as returned.
                if (TextUtils.isEmpty(name)) {
                    name = "";
                }

                Utils.logLine("DemoAndroidFramework", "Permission denied: " + name);

                if (result.isDeniedPermanently()) {
                    permanentlyDenied.add(result.getName());
                }
            }

            if (!permanentlyDenied.isEmpty()) {
                final StringBuilder message = new StringBuilder(request.getRationale());

                // openAppSettings becomes the positive button's listener, so confirming opens the
                // system settings screen and finishes this activity.
                this.showErrorDialog(new MessageException(message), this::openAppSettings);

                request.onPermanentlyDenied(permanentlyDenied);

                return;
            }

            // Registering first matters, because onRequestPermissionsResult acts only on requests
            // it finds in pendingRequests.
            this.onPermissionsGranted(request);

            PermissionsManager.requestPermissions(this, request);
        } else {
            request.proceedWith(request.getPermissions());
        }
    }

    /**
     * UI-thread body used by logError. It rechecks destruction because the posted runnable can run
     * after the activity is gone, but it does not check for a dialog that is already visible.
     */
    public final void showExceptionDialog(@NonNull final Throwable t) {
        if (this.isActivityDestroyed()) {
            Utils.logLine("DemoAndroidFramework", "An exception has happened while the activity was being destroyed");
            return;
        }

        this.alertDialog = this.createErrorDialog(t);
        this.alertDialog.show();

        final TextView message = this.alertDialog.findViewById(android.R.id.message);

        if (message != null) {
            message.setTypeface(Utils.getDefaultTypeface(this.getApplicationContext()));
        }
    }

    /**
     * UI-thread body used by showErrorDialog for calls from other threads; it does not repeat the
     * destruction check made before posting.
     */
    public final void showErrorDialogNow(@NonNull final Throwable t, final DialogInterface.OnClickListener listener) {
        final Builder builder = this.createDialogBuilder(t, null, listener);

        this.alertDialog = builder.create();
        this.alertDialog.show();

        final TextView message = this.alertDialog.findViewById(android.R.id.message);

        if (message != null) {
            message.setTypeface(Utils.getDefaultTypeface(this.getApplicationContext()));
        }
    }

    /**
     * Opens this app's details page in system settings, identified by a package: URI, then
     * finishes. If the settings activity cannot start, the error goes through logError.
     */
    public final void openAppSettings(@NonNull final DialogInterface dialog, @SuppressWarnings("UnusedParameters") final int which) {
        try {
            final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            final Uri uri = Uri.fromParts("package", this.getPackageName(), null);

            intent.setData(uri);

            this.startActivity(intent);
            this.finish();
        } catch (final Exception e) {
            this.logError(e);
        }
    }
}
