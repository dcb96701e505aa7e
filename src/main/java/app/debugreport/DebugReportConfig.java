/*
 * Turns a bundle of string flags into per-app settings objects that say which debug data to send,
 * enable, disable or delete for each app. createForBundle reads "app_name". An empty name yields
 * no configs, a concrete name yields one, and the "##ALL_APPS##" marker expands to every app that
 * listAppNames finds on disk, each sharing the same flags. Each config exposes its values through
 * plain getters.
 */
package app.debugreport;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.util.BundleUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fields are public and final, so direct access and the getters return the same values, fixed at
 * construction.
 */
public final class DebugReportConfig {

    public final String appName;
    public final boolean sendAllDebugInfo;
    public final boolean sendLog;
    public final boolean sendDatabase;
    public final boolean sendReplicaFilesDatabase;
    public final boolean enableReplicaDebugDatabase;
    public final boolean disableReplicaDebugDatabase;
    public final boolean sendReplicaDebugDatabase;
    public final boolean deleteReplicaDebugDatabase;
    public final boolean deleteAppSchemeIdFile;

    /**
     * The name is stored as given and the bundle supplies only flags, so one bundle can be applied
     * to several apps.
     */
    public DebugReportConfig(String appName, Bundle bundle) {
        this.appName = appName;
        // A push message carries its data as strings ("true"); a missing flag is false.
        sendAllDebugInfo = BundleUtils.getBooleanFromString(bundle, "send_all_debug_info", false);
        sendLog = BundleUtils.getBooleanFromString(bundle, "send_log", false);
        sendDatabase = BundleUtils.getBooleanFromString(bundle, "send_database", false);
        sendReplicaFilesDatabase = BundleUtils.getBooleanFromString(bundle, "send_replica_files_database", false);
        enableReplicaDebugDatabase = BundleUtils.getBooleanFromString(bundle, "enable_replica_debug_database", false);
        disableReplicaDebugDatabase = BundleUtils.getBooleanFromString(bundle, "disable_replica_debug_database", false);
        sendReplicaDebugDatabase = BundleUtils.getBooleanFromString(bundle, "send_replica_debug_database", false);
        deleteReplicaDebugDatabase = BundleUtils.getBooleanFromString(bundle, "delete_replica_debug_database", false);
        deleteAppSchemeIdFile = BundleUtils.getBooleanFromString(bundle, "delete_app_scheme_id_file", false);
    }

    public static List<DebugReportConfig> createForBundle(Context context, Bundle bundle) {
        final String appName = BundleUtils.getStringOrDefault(bundle, "app_name", "");
        // A missing or empty name returns a new mutable empty list instead of throwing.
        if (TextUtils.isEmpty(appName)) {
            return new ArrayList<>();
        }

        // compareTo != 0 is an exact, case-sensitive inequality, so any other name is used
        // verbatim. The singletonList returned here is immutable, unlike the lists from the other
        // two branches.
        if (appName.compareTo("##ALL_APPS##") != 0) {
            return Collections.singletonList(new DebugReportConfig(appName, bundle));
        } else {
            // If no app directory qualifies, the loop adds nothing and an empty list is returned.
            final List<String> appNames = listAppNames(context);
            final List<DebugReportConfig> result = new ArrayList<>(appNames.size());
            for (String appNameExt : appNames) {
                result.add(new DebugReportConfig(appNameExt, bundle));
            }
            return result;
        }
    }

    // Apps are the "app_<name>" subdirectories of the data dir that contain bd/gestion.db
    public static List<String> listAppNames(Context context) {
        final List<String> appNames = new ArrayList<>();
        final File dir = new File(context.getApplicationInfo().dataDir);
        // listFiles returns null when the data dir cannot be listed; that case falls through to an
        // empty list.
        final File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    final String subDirName = file.getName();
                    if (!TextUtils.isEmpty(subDirName) && subDirName.startsWith("app_")) {
                        final File databaseFile = new File(file, "bd/gestion.db");
                        if (databaseFile.exists()) {
                            // substring(4) drops the four-character "app_" prefix, e.g. "app_shop"
                            // gives "shop", and a directory named exactly "app_" gives "". Names
                            // come in listFiles order, which is unsorted.
                            appNames.add(subDirName.substring(4));
                        }
                    }
                }
            }
        }

        return appNames;
    }

    public String getAppName() {
        return appName;
    }

    public boolean isDeleteAppSchemeIdFile() {
        return deleteAppSchemeIdFile;
    }

    public boolean isDeleteReplicaDebugDatabase() {
        return deleteReplicaDebugDatabase;
    }

    public boolean isDisableReplicaDebugDatabase() {
        return disableReplicaDebugDatabase;
    }

    public boolean isEnableReplicaDebugDatabase() {
        return enableReplicaDebugDatabase;
    }

    /**
     * This flag is read independently; nothing in this class makes it set or imply the other send
     * flags.
     */
    public boolean isSendAllDebugInfo() {
        return sendAllDebugInfo;
    }

    public boolean isSendDatabase() {
        return sendDatabase;
    }

    public boolean isSendLog() {
        return sendLog;
    }

    public boolean isSendReplicaDebugDatabase() {
        return sendReplicaDebugDatabase;
    }

    public boolean isSendReplicaFilesDatabase() {
        return sendReplicaFilesDatabase;
    }
}
