/*
 * Scans the data directory for subdirectories that hold apps and tries to create a home-screen
 * shortcut for each one. Below Android O, or when there is only one app, it reports each result in
 * a toast and finishes. Otherwise it shows the apps in a horizontal grid. When no app directory
 * exists, it shows a non-cancelable dialog whose button finishes the activity. That dialog is kept
 * in alertDialog so it can be replaced or dismissed on destroy.
 */
package com.pelvera.android.framework;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.AppIconAdapter;
import app.error.AppIcon;
import com.pelvera.android.framework.FontIds;
import app.error.ToggleItem;
import app.core.AppContext;
import app.resources.ThemeUtils;
import app.permissions.PermissionsManager;
import androidx.core.content.res.ResourcesCompat;

import com.pelvera.android.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AppLauncherAndShortcuts extends FragmentActivity {

    /**
     * The last info dialog shown; it is dismissed before a new one replaces it and again in
     * onDestroy.
     */
    public AlertDialog alertDialog;

    /**
     * Any exception from dismiss is printed and ignored, so teardown in onDestroy carries on.
     */
    private static void dismissDialog(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a blank line, then the device id label and the id, to the end of the message.
     */
    private void appendAppInfo(StringBuilder msg) {
        final Context ctx = getApplicationContext();
        msg.append("\n\n");
        msg.append(getString(StringIds.device_id_label));
        msg.append(" ");
        msg.append(Utils.getDeviceId(ctx));
    }

    /**
     * Calls Utils.createShortcut and returns its result, so each call attempts to create the
     * shortcut as well as testing it.
     */
    public final boolean isShortcutAvailable(AppIcon app) {
        final Context ctx = getApplicationContext();
        return Utils.createShortcut(ctx, app.getFile(), ctx.getPackageName(), app.getName());
    }

    /**
     * Builds one ToggleItem per app in input order; because it calls isShortcutAvailable, it also
     * attempts to create a shortcut for every app.
     */
    public final List toChoices(List apps) {
        final List choices = new ArrayList();

        for (Iterator it = apps.iterator(); it.hasNext(); ) {
            final AppIcon app = (AppIcon) it.next();

            final String name = app.getName();
            final boolean enabled = isShortcutAvailable(app);

            choices.add(new ToggleItem(name, enabled));
        }

        return choices;
    }

    /**
     * Looks in the parent of getFilesDir; when that parent is null or cannot be listed, it returns
     * an empty list instead of null.
     */
    public final List findAppEntries() {
        final List apps = new ArrayList();
        final File parentDir = getApplicationContext().getFilesDir().getParentFile();
        if (parentDir == null) {
            return apps;
        }

        final File files[] = parentDir.listFiles();
        if (files == null) {
            return apps;
        }

        for (int i = 0; i < files.length; i++) {
            final File file = files[i];
            if (Utils.isAppDirectory(file)) {
                // Strip the "app_" prefix of the directory name
                final String name = file.getName().substring(4);
                final File icon = getIconFile(getApplicationContext(), name);

                final AppIcon app = new AppIcon(name, icon);
                apps.add(app);
            }
        }
        return apps;
    }

    /**
     * Only builds the path dataDir/app_<name>/icon.png; it does not check whether the file exists.
     */
    public final File getIconFile(Context ctx, String name) {
        final File parentDir = new File(ctx.getApplicationInfo().dataDir, "app_" + name);
        return new File(parentDir, "icon.png");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        final List apps = findAppEntries();
        // With no apps the activity stays open behind the dialog until its button is pressed.
        if (apps.isEmpty()) {
            showInfoDialog();
            return;
        }


        try {
            // Below Android O, or with a single app, shortcuts are created directly with one toast
            // per app, and no list is shown.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || apps.size() == 1) {
                for (Iterator it = toChoices(apps).iterator(); it.hasNext(); ) {

                    final ToggleItem item = (ToggleItem) it.next();
                    if (item.getEnabled()) {
                        Toast.makeText(this, getString(StringIds.shortcut_created, item.getName()), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, getString(StringIds.shortcut_not_created, item.getName()), Toast.LENGTH_LONG).show();
                    }
                }

                finish();
                return;
            }

            setContentView(LayoutIds.app_launcher);

            final RecyclerView recyclerView = findViewById(ViewIds.app_list);
            // With HORIZONTAL orientation, a span count of 3 lays the icons out in three rows that
            // scroll sideways.
            final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3,
                    RecyclerView.HORIZONTAL, false);

            recyclerView.setLayoutManager(gridLayoutManager);

            final AppIconAdapter adapter = new AppIconAdapter(this);
            adapter.setItems(apps);

            recyclerView.setAdapter(adapter);
        } catch (Exception e) {
            // Any failure while building the screen closes the activity instead of leaving it half
            // set up.
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps a dialog from outliving its activity's window.
        dismissDialog(alertDialog);
        super.onDestroy();
    }

    public Typeface getTypeface() {
        return ResourcesCompat.getFont(getApplicationContext(), FontIds.firstId);
    }

    public void showInfoDialog() {

        final StringBuilder msg = new StringBuilder();
        msg.append(getString(StringIds.no_apps_message));

        final Context appContext = getApplicationContext();

        // Where runtime permission checks apply, the device id is appended only if
        // READ_PHONE_STATE is granted; otherwise it is always appended.
        if (PermissionsManager.needsRuntimeCheck(appContext)) {
            if (PermissionsManager.isGranted(appContext, Manifest.permission.READ_PHONE_STATE)) {
                appendAppInfo(msg);
            }
        } else {
            appendAppInfo(msg);
        }
        // Assumes the application context is an AppContext; any other application class throws
        // ClassCastException here.
        final AlertDialog.Builder alertDialogBuilder = ThemeUtils.createAlertDialogBuilderWithTheme(this, ((AppContext) appContext).getSavedState());
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setCancelable(false);
        // The click handler reaches the activity only through this weak reference, not through a
        // strong capture of this.
        final WeakReference refAct = new WeakReference(this);
        alertDialogBuilder.setPositiveButton(StringIds.dialog_positive_button,
                (dialog, id) -> Utils.finishActivityOnDismiss(refAct, dialog, id));

        // Dismissing the previous dialog first means at most one info dialog is shown at a time.
        dismissDialog(alertDialog);
        this.alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        // Looked up after show, once the dialog's views exist; when found, it gets the font from
        // getTypeface.
        final TextView view = alertDialog.findViewById(android.R.id.message);
        if (view != null)
            view.setTypeface(getTypeface());
    }
}
