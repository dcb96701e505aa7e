package app.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers for runtime permissions: manifest lookups, grant checks, permission groups and
 * permission requests.
 */
public abstract class PermissionsManager {

    /**
     * Set by the first read that finds requested permissions and never reset afterwards.
     */
    public static Set cachedManifestPermissions;

    /**
     * Returns true if all the provided permissions are in the manifest, false if at least one is not.
     *
     * @param context The context of the calling activity.
     * @param flags   The permissions to check.
     * @return True if all are present, false otherwise.
     */
    public static boolean hasAllManifestPermissions(Context context, String... flags) {
        // With no flags this returns true.
        return getManifestPermissions(context).containsAll(Arrays.asList(flags));
    }

    /**
     * Checks whether the passed permissions have been granted.
     *
     * @param context The context of the calling activity.
     * @param flags   The permissions to check.
     * @return true if all permissions are granted, false if any of them is not.
     */
    public static boolean areAllGranted(Context context, Set flags) {
        // A null or empty set counts as all granted. Elements are cast to String.
        if (flags == null || flags.isEmpty())
            return true;

        for(Object permission : flags) {
            if (!isGranted(context, (String)permission)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks whether the passed permissions have been granted.
     *
     * @param context The context of the calling activity.
     * @param flags   The permissions to check.
     * @return true if all permissions are granted, false if any of them is not.
     */
    public static boolean areGranted(Context context, String... flags) {
        // A null or empty array counts as all granted.
        if (flags == null)
            return true;

        for (String permission : flags) {
            if (!isGranted(context, permission)) {
                return false;
            }
        }

        return true;
    }

    /**
     * When a runtime check is needed, verifies if the passed permissions have been granted.
     * Otherwise it always returns true.
     *
     * @param context The context of the calling activity.
     * @param flags   The permissions to check.
     * @return true if all permissions are granted, false if any of them is not.
     */
    public static boolean areGrantedIfNeeded(Context context, String... flags) {
        // Below API 23, or with a target below 23, permissions are granted at install, so true is
        // returned without checking.
        if (!needsRuntimeCheck(context))
            return true;

        return areGranted(context, flags);
    }

    /**
     * Checks whether the passed permissions have been granted using the self permission check.
     *
     * @param context The context of the calling activity.
     * @param flags   The permissions to check.
     * @return true if all permissions are granted, false if any of them is not.
     */
    public static boolean isSelfGranted(Context context, String... flags) {
        // Unlike isGranted, the permission is not looked up on the device first. A null array
        // throws NullPointerException.
        for (String perm : flags) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Asks for the permissions of the passed request.
     *
     * @param activity The activity that requests these permissions.
     * @param request  The request parameters.
     */
    public static void requestPermissions(Activity activity, PermissionRequest request) {
        // A null request fails immediately with an explicit message rather than later inside the
        // request code.
        if (request == null)
            throw new NullPointerException("Empty permissions request");

        Set flags = request.getPermissions();

        // Background location cannot be requested together with foreground location, so it is
        // left out until coarse and fine location have been granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getTargetSdk(activity) >= Build.VERSION_CODES.R) {
            String backgroundLocationPermission = "android.permission.ACCESS_BACKGROUND_LOCATION";
            if (flags.contains(backgroundLocationPermission) &&
                !areGranted(activity, "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION")) {
                // The set returned by getPermissions is modified here, and the request records
                // that background location was taken out.
                flags.remove(backgroundLocationPermission);
                request.setBackgroundLocationRemoved(true);
            }
        }

        // The outcome arrives later through the activity's permission result callback, tagged with
        // this request code.
        ActivityCompat.requestPermissions(activity, (String[])flags.toArray(new String[0]), request.getRequestCode());
    }

    /**
     * Finds and removes from the list the request with the passed request code.
     *
     * @param requestCode The associated request code.
     * @param requests    A list of PermissionRequests.
     * @return The removed request, null if not found.
     */
    public static PermissionRequest removeRequest(int requestCode, List requests) {
        // Scans the whole list. If several requests share the code, the last match is removed and
        // returned; the others stay. A null list gives null.
        if (requests == null)
            return null;

        PermissionRequest found = null;
        for(Object permReq : requests) {
            if (((PermissionRequest)permReq).getRequestCode() == requestCode)
                found = (PermissionRequest)permReq;
        }

        if (found != null)
            requests.remove(found);

        return found;
    }

    /**
     * Returns the permissions of the request that are not granted yet, each marked with whether
     * the user has denied it permanently.
     *
     * @param activity The activity that requested a permission.
     * @param request The associated request.
     * @return A list of denied permissions.
     */
    public static List findPermanentlyDenied(Activity activity, PermissionRequest request) {
        // Runtime permissions do not exist below API 23, so nothing can be denied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new ArrayList();
        }

        // Every ungranted permission that passes the filters below is listed, whether its denial
        // is permanent or not.
        List denied = new ArrayList();
        Set permissions = request.getPermissions();
        String permission;
        PackageManager pm = activity.getPackageManager();
        Set manifest = getManifestPermissions(activity);

        for(Object perm : permissions) {
            permission = (String)perm;

            if (TextUtils.isEmpty(permission))
                continue;

            // Skip if the permission is already granted.
            if (isGranted(activity, permission))
                continue;

            // Skip if the permission is not in the App manifest.
            if (!manifest.contains(permission))
                continue;

            if (!permission.startsWith("android.permission."))
                continue;

            if (permission.startsWith("android.permission.sec.MDM_"))
                continue;

            if (permission.compareTo("android.permission.INTERACT_ACROSS_USERS") == 0)
                continue;

            if (permission.compareTo("android.permission.WRITE_OWNER_DATA") == 0)
                continue;

            if (permission.compareTo("android.permission.READ_OWNER_DATA") == 0)
                continue;

            if (permission.compareTo("android.permission.SYSTEM_ALERT_WINDOW") == 0)
                continue;

            if (permission.compareTo("android.permission.WRITE_SETTINGS") == 0)
                continue;

            // Skip permissions unknown on this device and signature|system permissions.
            try {
                if (pm.getPermissionInfo(permission, 0).protectionLevel == 18)
                    continue;
            } catch (PackageManager.NameNotFoundException e) {
                logDebug("Permission " + permission + " not found on this device, ignoring it");
                continue;
            }

            // A permission that was denied before and needs no rationale any more counts as
            // denied permanently.
            boolean deniedPermanently = false;
            // Example: marked denied and no rationale shown means permanent. Marked denied with a
            // rationale still shown means not permanent. Never marked means never permanent.
            if (!shouldAskAgain(activity, permission)) {
                deniedPermanently = !isRationaleShown(activity, permission);
            }

            denied.add(new PermissionResult(permission, deniedPermanently));
        }

        return denied;
    }

    /**
     * Outputs a debug string message to console.
     *
     * @param message The message to write to log.
     */
    public static void logDebug(String message) {
        Log.v("XOnePermissionsManager", message);
    }

    /**
     * Returns the set of manifest permissions for the current app. The set is cached once it has
     * been read.
     *
     * @param context The context of the calling activity.
     * @return A set with the manifest permissions.
     */
    public static Set getManifestPermissions(Context context) {
        // Repeat calls return the cached set, so a change made to it is seen by later callers.
        if (cachedManifestPermissions != null)
            return cachedManifestPermissions;

        final Context appContext = context.getApplicationContext();
        final PackageManager packageManager = appContext.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            throw ExceptionUtils.toRuntimeException(e);
        }
        String[] permissionsArray = packageInfo.requestedPermissions;
        // No requested permissions gives a fresh empty set that is not cached, so the package is
        // read again next time.
        if (permissionsArray == null)
            return new HashSet();

        Set permissions = new HashSet();
        Collections.addAll(permissions, permissionsArray);
        cachedManifestPermissions = permissions;

        return permissions;
    }

    public static SharedPreferences getPermissionPrefs(Context context) {
        Context appContext = context.getApplicationContext();

        // The old shared preferences file name.
        String DB_PATHNAME = "shared_prefs/permissions_v2.xml";

        final File oldPrefsFile = new File(appContext.getApplicationInfo().dataDir, DB_PATHNAME);
        // Checked on every call, so the old file is removed the first time permission prefs are
        // read after it appears.
        if (oldPrefsFile.exists()) {
            // Clear file and delete it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                appContext.deleteSharedPreferences("permissions_v2");
            } else {
                SharedPreferences.Editor edit = appContext.getSharedPreferences("permissions_v2", Context.MODE_PRIVATE).edit();
                edit.clear();
                edit.commit();
                if (!oldPrefsFile.delete())
                    logDebug("Error in getPermissionsSharedPreferences() while deleting old preferences file");
            }
        }

        // The new shared preferences file name.
        String DB_SHARDED_PREFS_NAME = "permissions_v3";

        return appContext.getSharedPreferences(DB_SHARDED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the target Android SDK level for the app with the passed context.
     *
     * @param context The context of the calling activity.
     * @return The target Android SDK level.
     * @throws IllegalArgumentException The Context context argument is null.
     * @throws NullPointerException     The application context or its ApplicationInfo is null.
     */
    public static int getTargetSdk(Context context) {
        if (context == null)
            throw new IllegalArgumentException("Context argument cannot be null");

        final Context applicationContext = context.getApplicationContext();
        if (applicationContext == null)
            throw new NullPointerException("Cannot obtain application context");

        ApplicationInfo applicationInfo = applicationContext.getApplicationInfo();
        if (applicationInfo == null)
            throw new NullPointerException("Cannot obtain application info");

        return applicationInfo.targetSdkVersion;
    }

    /**
     * Checks if the user may be asked again for the permission, i.e. it has not been marked as
     * denied with {@link #markDenied}.
     *
     * @param context    The context of the calling activity.
     * @param permission The permission to check.
     * @return true if the permission has not been marked as denied, false otherwise.
     */
    public static boolean shouldAskAgain(Context context, String permission) {
        // A missing key defaults to true, so only permissions passed to markDenied return false.
        SharedPreferences perms = getPermissionPrefs(context);
        return perms.getBoolean(permission, true);
    }

    /**
     * Checks if the argument permission is declared in the App manifest.
     *
     * @param context    The context of the calling activity.
     * @param permission The permission to check.
     * @return true if the permission is present in the manifest, false otherwise.
     */
    public static boolean isInManifest(Context context, String permission) {
        Set manifestPermissions = getManifestPermissions(context);

        return manifestPermissions.contains(permission);
    }

    /**
     * Checks if the context has the argument permission. Permissions unknown on this device
     * count as granted.
     *
     * @param context    The context of the calling activity.
     * @param permission The permission to check, case-sensitive.
     * @return true if the context has the argument permission, false otherwise.
     */
    public static boolean isGranted(Context context, String permission) {
        final Context appContext = context.getApplicationContext();
        final PackageManager packageManager = appContext.getPackageManager();

        // A permission unknown to this device counts as granted, so a permission it does not know
        // never blocks a check.
        try {
            packageManager.getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            logDebug("Permission " + permission + " not found on this device, ignoring it");
            return true;
        }

        if (ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        // CHANGE_NETWORK_STATE is treated as granted on Android 6.0.
        final String CHANGE_NETWORK_STATE = "android.permission.CHANGE_NETWORK_STATE";
        if (permission.equals(CHANGE_NETWORK_STATE)) {
            // Exact match on the release string, so "6.0.1" does not get this exception.
            if (Build.VERSION.RELEASE.equals("6.0")) {
                return true;
            }
        }

        logDebug("Permission not granted yet: " + permission);
        return false;
    }

    /**
     * Checks if the passed permission has been granted.
     *
     * @param context    The context of the calling activity.
     * @param permission The permission to check.
     * @return true if the permissions is granted, false otherwise.
     */
    public static boolean isSingleGranted(Context context, String permission) {
        final Context appContext = context.getApplicationContext();
        if (!needsRuntimeCheck(appContext))
            return true;
        return isGranted(appContext, permission);
    }

    /**
     * Checks if the runtime check is needed.
     *
     * @param context The context of the calling activity.
     * @return true if Android M+ and the context target API >= 23, false otherwise.
     */
    public static boolean needsRuntimeCheck(Context context) {
        final Context appContext = context.getApplicationContext();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;

        if (appContext == null)
            return false;

        final Context applicationContext = appContext.getApplicationContext();
        if (applicationContext == null)
            return false;

        ApplicationInfo applicationInfo = applicationContext.getApplicationInfo();
        if (applicationInfo == null)
            return false;

        return applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M;
    }

    /**
     * Null until targetsAndroid13 runs once; after that the first result is kept for the process.
     */
    public static Boolean targetsNewApi;

    /**
     * Returns true when the device runs and the app targets Android 13 or above. The result is
     * cached.
     *
     * @param context The context of the calling activity.
     * @return true if both are Android 13 or above, false otherwise.
     */
    public static boolean targetsAndroid13(Context context) {
        // The context of the first call decides the cached value.
        if(targetsNewApi == null)
            targetsNewApi = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getTargetSdk(context) >= Build.VERSION_CODES.TIRAMISU);

        return targetsNewApi;
    }

    /**
     * Checks if it is necessary to show a rationale explanation message before calling
     * requestPermissions.
     *
     * @param activity   The activity that requests the permission.
     * @param permission The permission to check.
     * @return true if it is necessary to show an explanation message, false otherwise.
     */
    public static boolean isRationaleShown(Activity activity, String permission) {
        // Android returns true after a denial without "don't ask again", and false before any
        // request and after a permanent denial.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * Returns the set of manifest permissions that belong to the passed permission group.
     *
     * @param context         The context of the calling activity.
     * @param permissionGroup The requested group.
     * @return The set of permissions.
     * @throws IllegalArgumentException The permission group is empty.
     */
    public static Set getGroupPermissions(Context context, String permissionGroup) {
        // A null or empty group throws. An unknown group name gives an empty set.
        if (TextUtils.isEmpty(permissionGroup)) {
            throw new IllegalArgumentException("Empty permission group");
        }

        Set permissions = new HashSet();

        // Only permissions declared in the manifest are added, so a known group can come back
        // partial or empty.
        switch (permissionGroup) {
            case "phone":
                addManifestPermissions(context, permissions,
                        "android.permission.READ_PHONE_STATE",
                        "android.permission.CALL_PHONE");
                break;

            case "call-phone":
                addManifestPermissions(context, permissions,
                        "android.permission.CALL_PHONE");
                break;

            case "contacts":
                addManifestPermissions(context, permissions,
                        "android.permission.READ_CONTACTS",
                        "android.permission.WRITE_CONTACTS");
                break;

            case "calendar":
                addManifestPermissions(context, permissions,
                        "android.permission.READ_CALENDAR",
                        "android.permission.WRITE_CALENDAR");
                break;

            // "wifi" and "location-background" ask for the same set as "location".
            case "location":
            case "wifi":
            case "location-background":
                addManifestPermissions(context, permissions,
                        "android.permission.ACCESS_COARSE_LOCATION",
                        "android.permission.ACCESS_FINE_LOCATION");
                // Background location exists from API 29 on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    addManifestPermissions(context, permissions,
                            "android.permission.ACCESS_BACKGROUND_LOCATION");
                break;

            case "location-foreground":
                addManifestPermissions(context, permissions,
                        "android.permission.ACCESS_COARSE_LOCATION",
                        "android.permission.ACCESS_FINE_LOCATION");
                break;

            case "camera":
                addManifestPermissions(context, permissions,
                        "android.permission.CAMERA");
                break;

            case "microphone":
                addManifestPermissions(context, permissions,
                        "android.permission.RECORD_AUDIO");
                break;

            case "sms":
                addManifestPermissions(context, permissions,
                        "android.permission.SEND_SMS",
                        "android.permission.READ_SMS",
                        "android.permission.RECEIVE_SMS");
                break;

            case "external-storage":
                // On Android 13+ the media permissions replace the storage ones, unless those
                // are granted already.
                if (targetsAndroid13(context) && !isSelfGranted(context, "android.permission.READ_EXTERNAL_STORAGE","android.permission.WRITE_EXTERNAL_STORAGE")) {
                    addManifestPermissions(context, permissions,
                            "android.permission.READ_MEDIA_IMAGES",
                            "android.permission.READ_MEDIA_VIDEO",
                            "android.permission.READ_MEDIA_AUDIO");
                } else {
                    addManifestPermissions(context, permissions,
                            "android.permission.READ_EXTERNAL_STORAGE",
                            "android.permission.WRITE_EXTERNAL_STORAGE");
                }
                break;

            case "device-ids":
                addManifestPermissions(context, permissions,
                        "android.permission.READ_PHONE_STATE");
                break;

            // API-31+ only.
            case "bluetooth":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    addManifestPermissions(context, permissions,
                            "android.permission.BLUETOOTH_SCAN",
                            "android.permission.BLUETOOTH_ADVERTISE",
                            "android.permission.BLUETOOTH_CONNECT");
                break;

            // API-33+ only.
            case "nearby-devices":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    addManifestPermissions(context, permissions,
                            "android.permission.NEARBY_WIFI_DEVICES");
                break;

            // Notifications have their own permission on Android 13+.
            case "notifications":
                if (targetsAndroid13(context))
                    addManifestPermissions(context, permissions,
                            "android.permission.POST_NOTIFICATIONS");
                break;

            case "body-sensors":
                addManifestPermissions(context, permissions,
                        "android.permission.BODY_SENSORS");
                break;
        }

        return permissions;
    }

    /**
     * Adds to a collection those of the passed permissions that are in the App manifest.
     *
     * @param context The context of the calling activity.
     * @param flags   The original collection which will be modified.
     * @param request The permissions to possibly add.
     */
    public static void addManifestPermissions(Context context, Collection flags, String... request) {
        // Permissions missing from the manifest are dropped without notice.
        Set manifest = getManifestPermissions(context);

        for (String permission : request)
            if (manifest.contains(permission))
                flags.add(permission);
    }

    /**
     * Marks the argument permissions as denied in the private permission preferences.
     *
     * @param context     The context of the calling activity.
     * @param permissions The list of permissions.
     */
    public static void markDenied(Context context, String... permissions) {
        // A null or empty array does nothing. Empty names inside it are skipped.
        if (permissions == null || permissions.length == 0)
            return;

        SharedPreferences perms = getPermissionPrefs(context);
        SharedPreferences.Editor editor = perms.edit();
        for (String permission : permissions) {
            if (!TextUtils.isEmpty(permission))
                editor.putBoolean(permission, false);
        }

        // apply updates the in-memory prefs at once, so shouldAskAgain sees the change before the
        // file is written.
        editor.apply();
    }

}
