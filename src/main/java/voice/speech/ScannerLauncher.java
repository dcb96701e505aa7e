/*
 * Launches a barcode scan for an activity host, using either a runtime scanner plugin, an external
 * scanner app reached by intent, or a built-in hardware scanner. launch dispatches on the
 * lower-cased scan type. Each intent path resolves a matching installed package through the
 * package manager, and all but the 1D path offer an install dialog when none is found. Each then
 * checks the thread's interrupt flag and starts the activity with REQUEST_SCANNER, so the host can
 * recognise the returned result by that request code. The lookup helpers return null on a missing
 * host, package manager or match, which callers treat as not installed.
 */
package voice.speech;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.pelvera.android.framework.StringIds;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IRuntimeObject;

import app.resources.ThemeUtils;

import java.util.Collections;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

import invocation.CallContext;

import app.core.ActivityHost2;
import app.core.AppContext;

import exceptions.PluginException;

import app.receivers2.HardwareBarcodeScannerReceiver;

public abstract class ScannerLauncher {
    /**
     * Package names accepted by findZxingPackage; the first resolved activity that belongs to any
     * of them wins.
     */
    public static final Collection scannerPackages = Collections.unmodifiableCollection(Arrays.asList(
        "com.google.zxing.client.android",
        "com.srowen.bs.android",
        "com.srowen.bs.android.simple"));
    
    public ScannerLauncher() {
        super();
    }
    
    /**
     * Delegates to the runtime object registered as "CodeScanner", calling its
     * "InternalStartCamera" method with the host, the barcode property name of the host's data
     * object and the raw arguments. A missing object raises PluginException with a localized
     * message.
     */
    public static void launchPlugin(
            ActivityHost2 activity, JSONObject args) throws InterruptedException {
        if (activity == null) {
            return;
        }

        final AppContext localXoneapp = xoneApp.getApp();
        IRuntimeObject ioCodeScanner = localXoneapp.findRuntimeObject("CodeScanner");

        if (ioCodeScanner == null) {
            throw new PluginException(localXoneapp.getString(StringIds.xerr_codescanner_not_found));
        }
        
        // Each path checks this just before launching, so a cancelled worker thread never opens
        // the scanner.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        
        String propBarcode = XoneBaseActivity.findBarcodePropertyName(activity.getDataObject());
        
        ioCodeScanner.Invoke(
                "InternalStartCamera",
                CallContext.Method,
                new Object[]{
                    activity,
                    propBarcode,
                    args});
    }
    
    public static void launchQuickmark1D(ActivityHost2 activity) throws InterruptedException {
        if (activity == null) {
            return;
        }
        
        // Matches by activity class-name prefix rather than by the package list. The package is
        // then pinned so that another app handling the same action cannot be chosen.
        Intent i = new Intent("com.pelvera.android.quickmark1D.SCAN");
        i.addCategory("android.intent.category.DEFAULT");
        String quickmarkPkg = findPackageByActivity(activity, i, "com.pelvera.android.quickmark1D");
        
        // Quickmark 1D not installed; return control to the interface
        if (quickmarkPkg == null) {
            // Unlike the other intent paths, no install dialog is offered here.
            return;
        }
        
        i.setPackage(quickmarkPkg);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        
        activity.startActivityForResult(i, XoneBaseActivity.REQUEST_SCANNER);
    }
    
    public static void launchQuickmark(ActivityHost2 activity) throws InterruptedException {
        if (activity == null) {
            return;
        }
        
        // Here the resolved package is only used to detect whether the app is installed: the
        // intent is not pinned to it and carries PRODUCT_MODE as its scan-mode extra.
        Intent i = new Intent("com.google.zxing.client.android.SCAN");
        i.putExtra("SCAN_MODE", "PRODUCT_MODE");
        String quickmarkPkg = findPackageByActivity(activity, i, "tw.com.quickmark");
        
        // Quickmark not installed; return control to the interface
        if (quickmarkPkg == null) {
            showInstallDialog(activity, "tw.com.quickmark");
            return;
        }
        
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        
        activity.startActivityForResult(i, XoneBaseActivity.REQUEST_SCANNER);
    }
    
    public static void launch(
            ActivityHost2 activity, String scanType, JSONObject scannerArgs) throws InterruptedException {
        // No activity; return control to the interface
        if (activity == null) {
            return;
        }
        
        // scanType must be non-null; lower-casing makes "ZXing" and "zxing" equivalent, and any
        // other value, including an empty one, falls to the default branch.
        switch (scanType.toLowerCase()) {
        case "plugin":
            launchPlugin(activity, scannerArgs);
            break;
        
        case "zxing":
            launchZxing(activity);
            break;
        
        case "quickmark":
            launchQuickmark(activity);
            break;
        
        case "quickmark1d":
            launchQuickmark1D(activity);
            break;

        default:
            // Device with a built-in hardware scanner
            if (Build.MANUFACTURER.equals("SNOPOW")
                    && Build.MODEL.equals("M9_LTE")) {
                HardwareBarcodeScannerReceiver.setScanMode("manual", null);
            }
            else {
                launchZxing(activity);
            }

            break;
        }
    }
    
    public static void launchZxing(ActivityHost2 activity) throws InterruptedException {
        if (activity == null) {
            return;
        }

        Intent i = new Intent("com.google.zxing.client.android.SCAN");
        i.addCategory("android.intent.category.DEFAULT");
        // Null means either nothing handles the action or every handler lies outside
        // scannerPackages; in both cases the user is offered the first listed package.
        String zxingPkg = findZxingPackage(activity, i);
        
        // Zxing not installed; return control to the interface
        if (zxingPkg == null) {
            showInstallDialog(activity, "com.google.zxing.client.android");
            return;
        }
        
        i.setPackage(zxingPkg);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        
        activity.startActivityForResult(i, XoneBaseActivity.REQUEST_SCANNER);
    }
        
    /**
     * Only activities that match with the DEFAULT category are returned by MATCH_DEFAULT_ONLY. For
     * example, if the query lists some other scanner app first and then com.srowen.bs.android, the
     * second package is returned; if none is listed, the result is null.
     */
    public static String findZxingPackage(ActivityHost2 activity, Intent intent) {
        final PackageManager pm = getPackageManager(activity);
        
        if (pm == null) {
            return null;
        }
        
        final List<ResolveInfo> activities =
            pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (activities == null) {
            return null;
        }

        String packageName;
        
        for (ResolveInfo info : activities) {
            packageName = info.activityInfo.packageName;
            
            if (scannerPackages.contains(packageName)) {
                return packageName;
            }
        }

        return null;
    }
    
    /**
     * Runs the same query as findZxingPackage, but an activity qualifies when its fully qualified
     * class name starts with activityName. A prefix such as "tw.com.quickmark" therefore matches
     * any activity declared under that package.
     */
    public static String findPackageByActivity(
            ActivityHost2 activity, Intent intent, String activityName) {
        final PackageManager pm = getPackageManager(activity);
        
        if (pm == null) {
            return null;
        }

        final List<ResolveInfo> activities =
            pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (activities == null) {
            return null;
        }

        String packageName;

        for (ResolveInfo info : activities) {
            packageName = info.activityInfo.packageName;
            
            if (info.activityInfo.name.startsWith(activityName)) {
                return packageName;
            }
        }

        return null;
    }
    
    public static PackageManager getPackageManager(ActivityHost2 activity) {
        return (activity == null ? null : activity.getPackageManager());
    }
    
    /**
     * Builds a themed yes/no dialog: yes opens the store details URI for packageName, no just
     * dismisses it.
     */
    public static void showInstallDialog(ActivityHost2 activity, String packageName) {
        if (activity == null) {
            return;
        }
        
        String skin = xoneApp.getApp().getSavedState();
        Context context = (Context) activity;
        // The skin string taken from the app's saved state selects the dialog theme.
        AlertDialog.Builder builder = ThemeUtils.createAlertDialogBuilderWithTheme(context, skin);
        
        builder.setTitle(StringIds.install_scanner_title);
        builder.setMessage(StringIds.install_scanner_message);
        builder.setPositiveButton(
            StringIds.yes,
            (dialog, which) -> {
                Uri uri = Uri.parse("market://details?id=" + packageName);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                
                try {
                    // When nothing can handle the market URI, the failure is logged and the dialog
                    // simply closes.
                    activity.startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Utils.logLine("SampleAndroidFramework", "Play Store is not installed; cannot install Barcode Scanner");
                }
            });
        
        builder.setNegativeButton(
            StringIds.no,
            (dialog, which) -> {
                // Do nothing
            });
        
        // The launch methods may run on a worker thread, which is why they check for interruption;
        // the dialog has to be shown on the UI thread, so it is posted there otherwise.
        if (Utils.isMainThread()) {
            builder.create().show();
        }
        else {
            activity.runOnUiThread(() -> builder.create().show());
        }
    }
}
