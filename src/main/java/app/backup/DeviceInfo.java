/*
 * Builds a one-off snapshot of the running app and device and renders it as a multi-line
 * diagnostic report. The constructor fills its final fields through the static helpers. Each
 * helper returns null or an empty string when the context, package manager or platform value is
 * missing, and prints any exception it catches instead of throwing it. toString combines those
 * fields with Build values and the current uptime, which it reads at formatting time. The time
 * helpers split the uptime into days, hours and minutes, clamping the multiplications so they
 * cannot overflow.
 */
package app.backup;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import app.error.Reflect;
import app.util.BundleUtils;

import java.util.Date;

import app.core.AppContext;

public final class DeviceInfo
{
    public final String appName;
    public final ApplicationInfo applicationInfo;
    /**
     * Boxed so that null can record that the device-owner check failed; toString prints an
     * explanatory sentence for null.
     */
    public final Boolean deviceOwner;
    public final String installerPackage;
    public final PackageInfo packageInfo;
    public final int phoneCount;
    public final String oneUiVersion;
    public final DeviceIdentifiers telephonyInfo;
    public final boolean watchDevice;
    public final Boolean workProfile;
    
    /**
     * Every field is computed once here, so a later toString shows the state at construction,
     * apart from the Build values and uptime it reads itself.
     */
    public DeviceInfo(final Context context) {
        this.applicationInfo = getApplicationInfo(context);
        this.packageInfo = getPackageInfo(context);
        this.installerPackage = getInstallerPackageName(context);
        this.watchDevice = Utils.isWatch(context);
        this.telephonyInfo = new DeviceIdentifiers(context);
        this.phoneCount = Utils.getPhoneCount(context);
        this.appName = getAppName(context);
        this.oneUiVersion = getOneUiVersion();
        this.workProfile = isProfileOwner(context);
        this.deviceOwner = isDeviceOwner(context);
    }
    
    public static long daysToHours(final long n) {
        // 384307168202282325 is Long.MAX_VALUE divided by 24 and rounded down, which is the
        // largest day count whose hours still fit in a long.
        return multiplyClamped(n, 24L, 384307168202282325L);
    }
    
    /**
     * Only an AppContext with a non-empty version name yields text; any other context gives an
     * empty string, which toString skips.
     */
    public static String getAppName(final Context context) {
        if (context instanceof AppContext) {
            final String name = ((AppContext)context).getVersionName();
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        }
        return "";
    }
    
    /**
     * A null context or package manager gives null. A NameNotFoundException also gives null, after
     * its stack trace is printed. toString then writes a single fallback line, and it also reads
     * the two framework flags from this object's metaData.
     */
    public static ApplicationInfo getApplicationInfo(final Context context) {
        if (context == null) {
            return null;
        }
        final Context applicationContext = context.getApplicationContext();
        final PackageManager packageManager = applicationContext.getPackageManager();
        if (packageManager == null) {
            return null;
        }
        try {
            return packageManager.getApplicationInfo(applicationContext.getPackageName(), 128);
        }
        catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Uses the same null guards as getApplicationInfo; an IllegalArgumentException from the lookup
     * also yields null, which toString prints as None.
     */
    public static String getInstallerPackageName(final Context context) {
        if (context == null) {
            return null;
        }
        final Context applicationContext = context.getApplicationContext();
        final PackageManager packageManager = applicationContext.getPackageManager();
        if (packageManager == null) {
            return null;
        }
        try {
            return packageManager.getInstallerPackageName(applicationContext.getPackageName());
        }
        catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    public static String getOneUiVersion() {
        // SEM_PLATFORM_INT holds the One UI version offset by 90000
        final Object staticFieldByName = Reflect.readStaticFieldByName(Build.VERSION.class, "SEM_PLATFORM_INT");
        // A missing field or a non-numeric value gives an empty string, since instanceof is false
        // for null, and toString then leaves out the One UI line.
        if (!(staticFieldByName instanceof Number)) {
            return "";
        }
        final int n = ((Number)staticFieldByName).intValue() - 90000;
        // The major version is the ten-thousands and the minor version the hundreds. For example,
        // a field value of 130100 gives n = 40100, then 40100 / 10000 = 4 and 40100 % 10000 / 100
        // = 1, so the result is "4.1".
        return n / 10000 + "." + n % 10000 / 100;
    }
    
    /**
     * Handles null and NameNotFoundException the same way as getApplicationInfo; a null result
     * makes toString omit the package block.
     */
    public static PackageInfo getPackageInfo(final Context context) {
        if (context == null) {
            return null;
        }
        final Context applicationContext = context.getApplicationContext();
        final PackageManager packageManager = applicationContext.getPackageManager();
        if (packageManager == null) {
            return null;
        }
        try {
            return packageManager.getPackageInfo(applicationContext.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    public static long hoursToMinutes(final long n) {
        // 153722867280912930 is Long.MAX_VALUE divided by 60 and rounded down, so any hour count
        // it accepts converts without overflow.
        return multiplyClamped(n, 60L, 153722867280912930L);
    }
    
    public static Boolean isDeviceOwner(final Context context) {
        if (context == null) {
            return null;
        }
        // Any Throwable is caught and turned into null, meaning the status is unknown; this
        // includes a NullPointerException when the service is unavailable.
        try {
            return ((DevicePolicyManager)context.getSystemService("device_policy")).isDeviceOwnerApp(context.getPackageName());
        }
        catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }
    
    public static Boolean isProfileOwner(final Context context) {
        if (context == null) {
            return null;
        }
        // Mirrors isDeviceOwner: a failure of any kind gives null rather than false, so "unknown"
        // stays distinct from "not a profile owner".
        try {
            return ((DevicePolicyManager)context.getSystemService("device_policy")).isProfileOwnerApp(context.getPackageName());
        }
        catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }
    
    public static long millisToDays(final long n) {
        // Integer division truncates, so 90,061,000 ms (1 day, 1 hour, 1 minute and 1 second)
        // gives 1; the hour and minute helpers truncate the same way.
        return n / 86400000L;
    }
    
    public static long millisToHours(final long n) {
        return n / 3600000L;
    }
    
    public static long millisToMinutes(final long n) {
        return n / 60000L;
    }
    
    // Multiplies n by factor, saturating when |n| exceeds limit
    public static long multiplyClamped(final long n, final long factor, final long limit) {
        // At exactly the limit the product still fits, so only values strictly beyond it saturate;
        // for example, daysToHours(384307168202282326) returns Long.MAX_VALUE.
        if (n > limit) {
            return Long.MAX_VALUE;
        }
        if (n < -limit) {
            return Long.MIN_VALUE;
        }
        return n * factor;
    }
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("----------- DEVICE INFO -----------");
        // A null applicationInfo replaces the package name, SDK and framework lines with one
        // fallback line.
        if (this.applicationInfo != null) {
            if (!TextUtils.isEmpty(this.applicationInfo.packageName)) {
                sb.append("\nPackage name: ");
                sb.append(this.applicationInfo.packageName);
            }
            else {
                sb.append("\nCannot obtain package name.");
            }
            // ApplicationInfo.minSdkVersion exists only from API 24, hence the guard;
            // targetSdkVersion is printed on every level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                sb.append("\nMinimum SDK version: ");
                sb.append(this.applicationInfo.minSdkVersion);
            }
            sb.append("\nTarget SDK version: ");
            sb.append(this.applicationInfo.targetSdkVersion);
            sb.append("\nContains XOneFramework: ");
            sb.append(BundleUtils.getBoolean(this.applicationInfo.metaData, "isXOneFramework", false));
            sb.append("\nContains XOneLive: ");
            sb.append(BundleUtils.getBoolean(this.applicationInfo.metaData, "isXOneLive", false));
        }
        else {
            sb.append("\nCannot obtain application info.");
        }
        if (this.packageInfo != null) {
            sb.append("\nShared user id: ");
            if (!TextUtils.isEmpty(this.packageInfo.sharedUserId)) {
                sb.append(this.packageInfo.sharedUserId);
            }
            else {
                sb.append("None");
            }
            sb.append("\nVersion code: ");
            sb.append(this.packageInfo.versionCode);
            sb.append("\nVersion name: ");
            sb.append(this.packageInfo.versionName);
            // A zero timestamp is treated as unknown and skipped; Date.toString renders the date
            // in the device's default time zone.
            if (this.packageInfo.firstInstallTime > 0L) {
                final Date date = new Date(this.packageInfo.firstInstallTime);
                sb.append("\nInstallation date: ");
                sb.append(date);
            }
            if (this.packageInfo.lastUpdateTime > 0L) {
                final Date lastUpdateDate = new Date(this.packageInfo.lastUpdateTime);
                sb.append("\nLast update date: ");
                sb.append(lastUpdateDate);
            }
        }
        sb.append("\nInstaller package name: ");
        if (!TextUtils.isEmpty(this.installerPackage)) {
            sb.append(this.installerPackage);
        }
        else {
            sb.append("None.");
        }
        sb.append("\nIs watch device: ");
        sb.append(this.watchDevice);
        sb.append("\nAndroid version: ");
        sb.append(Build.VERSION.RELEASE);
        sb.append("\nAPI level: ");
        sb.append(Build.VERSION.SDK_INT);
        sb.append("\nCodename: ");
        sb.append(Build.VERSION.CODENAME);
        sb.append("\nIncremental: ");
        sb.append(Build.VERSION.INCREMENTAL);
        // BASE_OS, SECURITY_PATCH and PREVIEW_SDK_INT were added in API 23, so older builds get
        // none of these lines.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!TextUtils.isEmpty(Build.VERSION.BASE_OS)) {
                sb.append("\nBase OS: ");
                sb.append(Build.VERSION.BASE_OS);
            }
            sb.append("\nSecurity patch level: ");
            sb.append(Build.VERSION.SECURITY_PATCH);
            if (Build.VERSION.PREVIEW_SDK_INT == 0) {
                sb.append("\nThis is a production/release Android build.");
            }
            else {
                sb.append("\nThis is a beta/preview Android build. Preview API level: ");
                sb.append(Build.VERSION.PREVIEW_SDK_INT);
            }
        }
        if (!TextUtils.isEmpty(this.oneUiVersion)) {
            sb.append("\nOne UI version: ");
            sb.append(this.oneUiVersion);
        }
        sb.append("\nIs work profile: ");
        Object workProfile = this.workProfile;
        if (workProfile == null) {
            workProfile = "Cannot determine status of work profile";
        }
        sb.append(workProfile);
        sb.append("\nIs device owner: ");
        Object deviceOwner = this.deviceOwner;
        if (deviceOwner == null) {
            deviceOwner = "Cannot determine status of device owner";
        }
        sb.append(deviceOwner);
        if (this.telephonyInfo != null) {
            // DeviceIdentifiers.toString returns newline-prefixed lines, or an empty string when
            // it has nothing to show, so no separator is added here.
            sb.append(this.telephonyInfo);
        }
        sb.append("\nPhone count: ");
        sb.append(this.phoneCount);
        // The default branch catches negative counts and counts above two; for example, 3 prints
        // "3 (Unknown SIM mode)". The order of the cases does not matter because each one breaks.
        switch (this.phoneCount) {
            default: {
                sb.append(" (Unknown SIM mode)");
                break;
            }
            case 2: {
                sb.append(" (Dual SIM mode)");
                break;
            }
            case 1: {
                sb.append(" (Single SIM mode)");
                break;
            }
            case 0: {
                sb.append(" (No telephony hardware detected)");
                break;
            }
        }
        sb.append("\nDevice codename: ");
        if (!TextUtils.isEmpty(Build.DEVICE)) {
            sb.append(Build.DEVICE);
        }
        else {
            sb.append("Unknown");
        }
        sb.append("\nManufacturer: ");
        if (!TextUtils.isEmpty(Build.MANUFACTURER)) {
            sb.append(Build.MANUFACTURER);
        }
        else {
            sb.append("Unknown");
        }
        sb.append("\nModel: ");
        if (!TextUtils.isEmpty(Build.MODEL)) {
            sb.append(Build.MODEL);
        }
        else {
            sb.append("Unknown");
        }
        sb.append("\nBrand: ");
        if (!TextUtils.isEmpty(Build.BRAND)) {
            sb.append(Build.BRAND);
        }
        else {
            sb.append("Unknown");
        }
        sb.append("\nSupported ABIs:");
        final String[] supported_ABIS = Build.SUPPORTED_ABIS;
        // Each non-empty ABI is preceded by a space. A null or empty array prints " Unknown"
        // instead, while an array holding only empty entries prints nothing after the label.
        if (supported_ABIS != null && supported_ABIS.length > 0) {
            for (final String s : supported_ABIS) {
                if (!TextUtils.isEmpty(s)) {
                    sb.append(' ');
                    sb.append(s);
                }
            }
        }
        else {
            sb.append(" Unknown");
        }
        final long elapsedRealtime = SystemClock.elapsedRealtime();
        sb.append("\nDevice uptime: ");
        final long millisToDays = millisToDays(elapsedRealtime);
        // Subtracting the hours in the whole days from the total hours leaves the remainder: for
        // 90,061,000 ms, 25 - daysToHours(1) = 25 - 24 = 1.
        final long hours = millisToHours(elapsedRealtime) - daysToHours(millisToDays(elapsedRealtime));
        // Minutes are reduced the same way by the whole hours: 1501 - hoursToMinutes(25) = 1501 -
        // 1500 = 1, so the example prints "1 days, 1 hours and 1 minutes".
        final long minutes = millisToMinutes(elapsedRealtime) - hoursToMinutes(millisToHours(elapsedRealtime));
        sb.append(millisToDays);
        sb.append(" days, ");
        sb.append(hours);
        sb.append(" hours and ");
        sb.append(minutes);
        sb.append(" minutes");
        if (!TextUtils.isEmpty(this.appName)) {
            sb.append("\nApp name: ");
            sb.append(this.appName);
        }
        return sb.toString();
    }
}
