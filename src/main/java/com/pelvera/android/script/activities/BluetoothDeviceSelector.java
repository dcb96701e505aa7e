/*
 * Lets the user pick a nearby Bluetooth device from a list filled during discovery. onCreate
 * checks runtime permissions and either calls setupDiscovery at once or requests them with code
 * 1000; onRequestPermissionsResult then hands full grants to the PermissionRequest, whose granted
 * callback is onPermissionsGranted, or shows an error dialog with a retry button. setupDiscovery
 * switches Bluetooth on if needed, starts discovery, binds BluetoothDeviceAdapter to the
 * RecyclerView and registers discoveryReceiver; onDestroy unregisters both receivers. Errors go
 * through one AlertDialog kept in currentDialog, with work moved to the UI thread when called from
 * another thread.
 */
package com.pelvera.android.script.activities;

import app.backup.BugReportSender;
import app.backup.ResourceIds;
import com.pelvera.android.framework.StringIds;
import androidx.appcompat.app.AppCompatActivity;
import app.bluetooth.BluetoothDeviceAdapter;
import androidx.core.app.ActivityCompat;
import app.error.MessageException;
import error.MessageStrings;
import app.permissions.PermissionRequest;
import app.permissions.PermissionsManager;
import app.receivers.BluetoothDiscoveryReceiver;
import androidx.core.content.ContextCompat;
import selector.SelectorLayouts;
import selector.SelectorStrings;
import selector.SelectorViews;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"deprecation", "checkstyle:DesignForExtension"})
public final class BluetoothDeviceSelector extends AppCompatActivity {
    // Null until setupDiscovery runs; the clear button is wired only after it is assigned.
    public BluetoothDeviceAdapter adapter;
    // While this dialog is showing, showError and handleError skip new errors, so only the first
    // is displayed.
    public AlertDialog currentDialog;
    // Set from the "forceauthentication" intent extra in setupDiscovery, default false.
    public boolean forceAuthentication;
    // Built in requestPermissions and read back when the permission result arrives.
    public PermissionRequest permissionRequest;
    // Keeps discoveryReceiver from being registered twice or unregistered when it never was.
    public boolean receiverRegistered;
    // Only created when Bluetooth was off at setup; onDestroy unregisters it if non-null.
    private BroadcastReceiver stateReceiver;

    // getDefaultAdapter returns null on devices without Bluetooth, which setupDiscovery checks
    // first.
    public final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    public final BluetoothDiscoveryReceiver discoveryReceiver = new BluetoothDiscoveryReceiver(this);

    // Builds but does not show the dialog: description as message, an OK button using the given
    // listener or a default that dismisses, and a neutral button that submits the stack trace
    // through BugReportSender.
    private AlertDialog createErrorDialog(Throwable e, DialogInterface.OnClickListener onClickListener) {
        String description = Utils.describeException(e);
        final String stacktrace = Utils.stackTraceText(e);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(StringIds.errorTitle);
        builder.setMessage(description);
        if (onClickListener == null) {
            onClickListener = new DialogInterface.OnClickListener() {
                @Override // android.content.DialogInterface.OnClickListener
                public final void onClick(DialogInterface dialogInterface, int which) {
                    Utils.dismissDialogListener(dialogInterface, which);
                }
            };
        }
        builder.setPositiveButton("OK", onClickListener);
        final Context applicationContext = getApplicationContext();
        // A weak reference keeps the report listener from holding the activity's view tree alive
        // after the dialog closes.
        final WeakReference weakReference = new WeakReference(findViewById(android.R.id.content));

        DialogInterface.OnClickListener sendListener = new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialogInterface, int which) {
                BugReportSender.submit(applicationContext, weakReference, null, stacktrace);
            }
        };
        builder.setNeutralButton(ResourceIds.sendReport, sendListener);

        AlertDialog createdDialog = builder.create();
        createdDialog.setOwnerActivity(this);
        return createdDialog;
    }

    private void showErrorDialog(Throwable throwable, DialogInterface.OnClickListener onClickListener) {
        // Rechecked here because the activity can be destroyed between posting this call and its
        // running on the UI thread.
        if (isActivityDestroyed()) {
            Utils.logLine("XOneAndroidFramework", "An exception has happened while the activity was being destroyed");
            return;
        }
        AlertDialog dialog = createErrorDialog(throwable, onClickListener);
        dialog.show();
        setCurrentDialog(dialog);
    }

    private void setCurrentDialog(AlertDialog alertDialog) {
        this.currentDialog = alertDialog;
    }

    // A set drops duplicates; an empty result counts as granted in hasPermissions, so onCreate
    // goes straight to discovery.
    public final String[] getRequiredPermissions() {
        Context context = getApplicationContext();
        Set<String> requiredPermissions = new HashSet<>();
        PermissionsManager.addManifestPermissions(
                context,
                requiredPermissions,
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        return requiredPermissions.toArray(new String[0]);
    }

    // Runs directly on the UI thread, otherwise posts showErrorDialog; a dialog already showing
    // makes the new error be dropped.
    public void showError(Throwable e, DialogInterface.OnClickListener onClickListener) {
        if (isActivityDestroyed()) {
            Utils.logLine("XOneAndroidFramework", "An exception has happened while the activity was being destroyed");
            return;
        }

        AlertDialog dialog = this.currentDialog;
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        if (Utils.isUiThread()) {
            this.currentDialog = createErrorDialog(e, onClickListener);
            this.currentDialog.show();
            return;
        }

        runOnUiThread(() -> showErrorDialog(e, onClickListener));
    }

    public BluetoothDeviceAdapter getAdapter() {
        return adapter;
    }

    public int getTargetSdkVersion() {
        ApplicationInfo applicationInfo = getApplicationContext().getApplicationInfo();
        // Falls back to 7 so callers such as isLegacyPermissionModel still get a number.
        if (applicationInfo == null) {
            Utils.logLine("XOneAndroidFramework", "Error in Utils.getTargetSdkVersion(Context context), cannot obtain application info. Returning default targetSdkVersion 7 (Android 2.1).");
            return 7;
        }
        return applicationInfo.targetSdkVersion;
    }

    public boolean isForceAuthentication() {
        return forceAuthentication;
    }

    // A permission unknown to the device counts as granted, so hasPermissions does not block on
    // it.
    public boolean isPermissionGranted(String permission) {
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Utils.logLine("XOneAndroidFramework", "Permission " + permission + " not found on this device, ignoring it");
            return true;
        }
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        String release = Build.VERSION.RELEASE;
        // Example: CHANGE_NETWORK_STATE on release "6.0" returns true even when
        // checkSelfPermission reports it denied.
        if (permission.equals("android.permission.CHANGE_NETWORK_STATE") && release.equals("6.0")) {
            return true;
        }
        Utils.logLine("XOneAndroidFramework", "Permission not granted yet: " + permission);
        return false;
    }

    public boolean isLegacyPermissionModel() {
        // Below API 23, or when the app targets below 23, permissions are granted at install, so
        // no runtime check is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return getTargetSdkVersion() < Build.VERSION_CODES.M;
    }

    public final void showFatalError(Throwable e) {
        if (isActivityDestroyed()) {
            Utils.logLine("XOneAndroidFramework", "An exception has happened while the activity was being destroyed");
            return;
        }
        AlertDialog alertDialogCreateErrorDialog = createErrorDialog(e,
                (DialogInterface.OnClickListener)
                        (dialog, which) -> dialog.dismiss());
        alertDialogCreateErrorDialog.show();
        setCurrentDialog(alertDialogCreateErrorDialog);
    }

    // Has the OnClickListener signature so it can be the retry button of the denied-permissions
    // dialog.
    public final void retryPermissions(DialogInterface dialogInterface, int which) {
        try {
            requestPermissions();
        } catch (Exception e) {
            handleError(e);
        }
    }

    // Starts discovery whatever the contents of the granted set.
    public final void onPermissionsGranted(Set<String> permissionsGranted) {
        setupDiscovery();
    }

    public final void showToast(int messageId) {
        Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_LONG).show();
    }

    public void requestPermissions() {
        // Request code 1000 must match the check in onRequestPermissionsResult, or the result is
        // ignored.
        this.permissionRequest = new PermissionRequest.Builder()
                .showDeniedMessage(true)
                .requestCode(1000)
                .message(getString(MessageStrings.permissionsDenied))
                .onGranted(this::onPermissionsGranted)
                .permissions(getRequiredPermissions())
                .build();

        ActivityCompat.requestPermissions(
                this,
                permissionRequest.getPermissions().toArray(new String[0]),
                permissionRequest.getRequestCode());
    }

    public void showMessage(int messageId) {
        // Toasts are shown on the UI thread, so other threads post the call.
        if (Utils.isUiThread()) {
            showToast(messageId);
        } else
            runOnUiThread(() -> showToast(messageId));
    }

    public void handleError(Throwable e) {
        // The stack trace is printed even when no dialog can be shown.
        e.printStackTrace();
        if (isActivityDestroyed()) {
            Utils.logLine("XOneAndroidFramework", "An exception has happened while the activity was being destroyed");
            return;
        }

        Dialog currentDialog = this.currentDialog;
        if (currentDialog != null && currentDialog.isShowing()) return;

        if (Utils.isUiThread()) {
            this.currentDialog = createErrorDialog(
                    e,
                    (dialog, which) -> dialog.dismiss());
            this.currentDialog.show();
            return;
        }

        // Off the UI thread this posts showFatalError, which does not recheck currentDialog before
        // showing.
        runOnUiThread(() -> showFatalError(e));
    }

    public boolean isActivityDestroyed() {
        return isDestroyed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(SelectorLayouts.bluetoothDeviceSelector);
        try {
            // Exceptions from either path, such as a missing layout view, are reported through
            // handleError.
            if (hasPermissions(getRequiredPermissions()))
                setupDiscovery();
            else
                requestPermissions();
        } catch (Exception e) {
            handleError(e);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void onDeleteListClicked(View view) {
        try {
            adapter.clear();
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            if (receiverRegistered) {
                // discoveryReceiver was registered on the application context, so it has to be
                // unregistered there; stateReceiver was registered on the activity.
                getApplicationContext().unregisterReceiver(discoveryReceiver);
                receiverRegistered = false;
            }
            if (stateReceiver != null) {
                unregisterReceiver(stateReceiver);
                stateReceiver = null;
            }
        } catch (Exception e) {
            handleError(e);
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Called for every result, before the request code is checked.
        PermissionsManager.markDenied(this, permissions);
        if (requestCode != 1000) return;

        // An interrupted or cancelled request returns empty arrays and grants nothing.
        if (grantResults != null && grantResults.length == 0) return;
        // Example: permissions [A, B] with grantResults [GRANTED, DENIED] gives the set {B}.
        Set<String> permissionsDenied = new HashSet<>();
        if (grantResults != null) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                    permissionsDenied.add(permissions[i]);
            }
        }

        try {
            if (permissionsDenied.isEmpty()) {
                // With nothing denied, the whole requested list is passed on, reaching
                // onPermissionsGranted and setupDiscovery.
                permissionRequest.onAllGranted(Utils.toHashSet(permissions));
                return;
            }

            StringBuilder message = new StringBuilder(permissionRequest.getMessage());
            if (permissionRequest.shouldShowDeniedMessage()) {
                // The dialog's OK button retries the request; onDenied still runs right after the
                // dialog is shown.
                showError(
                        new MessageException(message),
                        (DialogInterface.OnClickListener) (dialog, which) -> retryPermissions(dialog, which));
            }
            permissionRequest.onDenied(permissionsDenied);
        } catch (Exception e) {
            handleError(e);
        }
    }

    public boolean hasPermissions(String... permissions) {
        // Null or empty input counts as granted.
        if (permissions == null) {
            return true;
        }

        if (permissions.length == 0) {
            return true;
        }

        if (isLegacyPermissionModel())
            return true;

        for (String permission : permissions) {
            // Stops at the first permission not granted.
            if (!isPermissionGranted(permission))
                return false;
        }
        return true;
    }

    public void setupDiscovery() {
        // Without a Bluetooth adapter the activity toasts and closes; nothing else is set up.
        if (this.bluetoothAdapter == null) {
            showMessage(SelectorStrings.noBluetoothAdapter);
            finish();
            return;
        }

        if (!this.bluetoothAdapter.isEnabled()) {
            showMessage(SelectorStrings.enablingBluetooth);
            // enable() is asynchronous, so discovery starts once the adapter reports that it is on.
            if (this.stateReceiver == null) {
                this.stateReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // ERROR as default means a broadcast without a state extra never starts
                        // discovery.
                        if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
                            bluetoothAdapter.startDiscovery();
                        }
                    }
                };
                registerReceiver(this.stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            }
            this.bluetoothAdapter.enable();
        } else {
            this.bluetoothAdapter.startDiscovery();
        }
        showMessage(SelectorStrings.searchingDevices);
        this.forceAuthentication = getIntent().getBooleanExtra("forceauthentication", false);
        RecyclerView recyclerView = findViewById(SelectorViews.deviceList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.adapter = new BluetoothDeviceAdapter(this);
        recyclerView.setAdapter(adapter);
        // Guards against double registration when setupDiscovery runs again, such as after a
        // retried permission grant.
        if (!this.receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            // These are the action strings of BluetoothDevice.ACTION_FOUND and
            // BluetoothAdapter.ACTION_DISCOVERY_FINISHED.
            filter.addAction("android.bluetooth.device.action.FOUND");
            filter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
            getApplicationContext().registerReceiver(discoveryReceiver, filter);
            this.receiverRegistered = true;
        }
        Button clearButton = findViewById(SelectorViews.clearButton);
        clearButton.setOnClickListener(this::onDeleteListClicked);
    }
}
