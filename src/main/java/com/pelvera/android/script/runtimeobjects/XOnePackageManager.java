/*
 * Exposes Android package queries and APK installation to scripts running on the Rhino JavaScript
 * runtime. Scripts call the @ScriptAllowed methods directly or through Invoke, which lowercases
 * the name and dispatches through a switch. GetTypeInfo serves parameter metadata from a static
 * table built once when the class loads. Installation runs from installPackage through file
 * checks, a manifest permission check, archive parsing, and version and signature comparison
 * against any installed copy, then a PackageInstaller session, with Utils.installApk used if that
 * step returns false. The only shared state is the application Context and its PackageManager,
 * both fixed at construction.
 */
package com.pelvera.android.script.runtimeobjects;

import app.permissions.PermissionsManager;

import app.http2.ConstantFunction;

import app.javascript.JsConversions;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.ModuleInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.receivers.FrameworkAppInstallerReceiver;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import app.util.StringUtils;

import app.error.Throwables;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

import app.core.StateConstants;
import app.core.ScriptStack;
import app.core.MethodSignature;
import app.core.AppContext;

import app.script.ScriptDescriptor;

import invocation.CallContext;

import security.ApkSignatureException;

@SuppressWarnings("RedundantSuppression")
@ScriptAllowed
@Keep
public final class XOnePackageManager extends BaseFunction implements IRuntimeObject {

  /**
   * Always the application context, so it can outlive any caller. getApp casts it to AppContext,
   * and startActivity calls made from it need FLAG_ACTIVITY_NEW_TASK.
   */
  private final Context context;
  private final PackageManager packageManager;

  /**
   * Built once at class initialisation and only read afterwards. Keys are method names lowercased
   * with Locale.US, matching the lookup in GetTypeInfo.
   */
  private static final Map<String, MethodSignature> mapTypeInfo = createTypeInfoData();

  @Keep
  public XOnePackageManager(Context ctxt, IXoneApp xoneApp) {
    // Whatever context is passed in, only its application context is kept.
    context = ctxt.getApplicationContext();
    packageManager = context.getPackageManager();

    // Every instance is registered here, including the fresh ones that call() creates.
    XOneJavascript.addFunctions(this);
  }


  /**
   * Resolves pathArg through Utils.getFileFromPathStrict using the app's version name and
   * language. It then rejects, in this order, a file that does not exist, is not a regular file,
   * is not readable, or has zero length. Each message starts with the caller's function name, e.g.
   * "InstallPackage(): APK file ... does not exist". It returns the resolved File, not the raw
   * path.
   */
  private File doApkFileCheck(String function, String pathArg) {
    final AppContext app = getApp();
    final File fApk = Utils.getFileFromPathStrict(app.getVersionName(), app.getLanguage(), pathArg);
    if (!fApk.exists())
      throw Throwables.throwFileNotFound(function + "(): APK file " + fApk.getAbsolutePath() + " does not exist");
    if (!fApk.isFile())
      throw Throwables.throwFileNotFound(function + "(): Path " + fApk.getAbsolutePath() + " is not an APK file");
    if (!fApk.canRead())
      throw Throwables.throwIo(function + "(): Insufficient permissions, APK file " + fApk.getAbsolutePath() + " is not readable");
    long fileSize = fApk.length();
    if (fileSize <= 0)
      throw Throwables.throwIo(function + "(): Invalid file size " + fileSize + " for APK file " + fApk.getAbsolutePath());
    return fApk;
  }

  /**
   * Each signature of the installed package must appear among the candidate's signatures, but the
   * candidate may carry extra ones. Example: installed {A} against candidate {A,B} passes, while
   * installed {A,B} against candidate {A} throws when it reaches B. A null or empty array on
   * either side throws before any comparison.
   */
  private static void doApkSecuritySignatureCheck(PackageInfo pkgInfo, PackageInfo pkgDwn) {
    final Signature[] pkgInfoSignatures = pkgInfo.signatures;
    final Signature[] pkgDwnSignatures = pkgDwn.signatures;

    if (pkgInfoSignatures == null || pkgInfoSignatures.length == 0)
      throw new ApkSignatureException("Error, no signatures found on legit APK");
    if (pkgDwnSignatures == null || pkgDwnSignatures.length == 0)
      throw new ApkSignatureException("Error, no signatures found on package to be checked");

    for (Signature pkgInfoSignature : pkgInfoSignatures) {
      boolean signatureMatch = false;
      for (Signature pkgDwnSignature : pkgDwnSignatures) {
        if (pkgInfoSignature.equals(pkgDwnSignature)) {
          signatureMatch = true;
          break;
        }
      }
      if (!signatureMatch)
        throw new ApkSignatureException("APK signature does not match, cannot continue installation");
    }
  }

  /**
   * Registers twelve descriptors, one for each case in Invoke's switch. A name added here without
   * a matching case would still fail at Invoke. Names are lowercased with Locale.US so that
   * GetTypeInfo's lowercase lookup finds them.
   */
  private static Map<String, MethodSignature> createTypeInfoData() {
    final Map<String, MethodSignature> mapTypeInfo = new Hashtable<>();

    ScriptDescriptor scriptDescriptor;

    scriptDescriptor = new ScriptDescriptor("getpackageinfo", StateConstants.firstState);
    scriptDescriptor.addParameter("PackageName", 1, false);
    mapTypeInfo.put(scriptDescriptor.getName().toLowerCase(Locale.US), scriptDescriptor);

    scriptDescriptor = new ScriptDescriptor("isinstalled", StateConstants.firstState);
    scriptDescriptor.addParameter("PackageName", 1, false);
    scriptDescriptor.addParameter("IncludeDisabled", 6, true);
    mapTypeInfo.put(scriptDescriptor.getName().toLowerCase(Locale.US), scriptDescriptor);

    scriptDescriptor = new ScriptDescriptor("getinstalledpackages", StateConstants.firstState);
    mapTypeInfo.put(scriptDescriptor.getName().toLowerCase(Locale.US), scriptDescriptor);

    scriptDescriptor = new ScriptDescriptor("getinstalledpackagenames", StateConstants.firstState);
    mapTypeInfo.put(scriptDescriptor.getName().toLowerCase(Locale.US), scriptDescriptor);

    scriptDescriptor = new ScriptDescriptor("installpackage", StateConstants.firstState);
    scriptDescriptor.addParameter("PackagePath", 1, false);
    mapTypeInfo.put(scriptDescriptor.getName().toLowerCase(Locale.US), scriptDescriptor);

    scriptDescriptor = new ScriptDescriptor("getrunningapps", StateConstants.firstState);
    mapTypeInfo.put(scriptDescriptor.getName().toLowerCase(Locale.US), scriptDescriptor);

    scriptDescriptor = new ScriptDescriptor("ispackageinstallpermissiongranted", StateConstants.firstState);
    mapTypeInfo.put(scriptDescriptor.getName().toLowerCase(Locale.US), scriptDescriptor);

    scriptDescriptor = new ScriptDescriptor("isappsuspended", StateConstants.firstState);
    scriptDescriptor.addParameter("PackageName", 1, false);
    mapTypeInfo.put(scriptDescriptor.getName().toLowerCase(Locale.US), scriptDescriptor);

    scriptDescriptor = new ScriptDescriptor("getinstalledmodules", StateConstants.firstState);
    mapTypeInfo.put(scriptDescriptor.getName().toLowerCase(Locale.US), scriptDescriptor);

    scriptDescriptor = new ScriptDescriptor("getallpermissiongroups", StateConstants.firstState);
    mapTypeInfo.put(scriptDescriptor.getName().toLowerCase(Locale.US), scriptDescriptor);

    scriptDescriptor = new ScriptDescriptor("getpermissionsbygroup", StateConstants.firstState);
    scriptDescriptor.addParameter("PermissionGroupName", 1, false);
    mapTypeInfo.put(scriptDescriptor.getName().toLowerCase(Locale.US), scriptDescriptor);

    scriptDescriptor = new ScriptDescriptor("getinstallerpackagename", StateConstants.firstState);
    scriptDescriptor.addParameter("PackageName", 1, false);
    mapTypeInfo.put(scriptDescriptor.getName().toLowerCase(Locale.US), scriptDescriptor);

    return mapTypeInfo;
  }

  /**
   * Resolved through the AppContext. The instanceof test also rejects a null service.
   */
  private ActivityManager getActivityManager() {
    final Object oService = getApp().getSystemService(Context.ACTIVITY_SERVICE);
    if (!(oService instanceof ActivityManager))
      throw new IllegalStateException("Cannot obtain ActivityManager service instance");
    return (ActivityManager) oService;
  }

  /**
   * Flags 0 means no signatures are requested. The result is null when the archive cannot be
   * parsed.
   */
  private PackageInfo getApkPackageInfo(final File fApk) {
    return getApkPackageInfo(fApk, 0);
  }

  private AppContext getApp() {
    return (AppContext) context.getApplicationContext();
  }

  /**
   * Checks that all split APKs share one package name. Archives that fail to parse are skipped
   * rather than rejected, and a null list entry throws. The first parsed name becomes the
   * reference, and any different name throws. Example: [base.apk → com.a, split.apk → com.a]
   * returns com.a, while [a.apk → com.a, b.apk → com.b] throws. If no entry parses, it throws
   * "Cannot obtain APK package name".
   */
  private String getPackageNameForSplitApks(final List<File> lstApks) {
    if (lstApks == null || lstApks.isEmpty())
      throw new IllegalArgumentException("APK file array is empty");

    @Nullable String packageNameApk = null;
    for (int i = 0; i < lstApks.size(); i++) {
      final File fApk = lstApks.get(i);
      if (null == fApk) {
        throw new IllegalArgumentException("APK file at index " + i + " is empty");
      }

      final PackageInfo pi = getApkPackageInfo(fApk);
      if (null == pi)
        continue;

      final String packageName = pi.packageName;
      if (null == packageNameApk) {
        packageNameApk = packageName;
      } else if (!TextUtils.equals(packageNameApk, packageName)) {
        throw new IllegalArgumentException("Split APKs to install have a different package name");
      }
    }

    if (TextUtils.isEmpty(packageNameApk)) {
      throw new IllegalArgumentException("Cannot obtain APK package name");
    }
    return packageNameApk;
  }

  /**
   * Used on API 21 and below. Each process becomes a NativeObject with four ConstantFunction
   * getters. getPackageName is filled from processName, and importance is turned into a label by
   * toImportanceString.
   */
  private NativeArray getRunningAppsLollipop() {
    final List<ActivityManager.RunningAppProcessInfo> lstRunningApps = getActivityManager().getRunningAppProcesses();
    final NativeArray hl = new NativeArray(lstRunningApps.size());
    for (int i = 0; i < lstRunningApps.size(); i++) {
      final ActivityManager.RunningAppProcessInfo appProcInfo = lstRunningApps.get(i);

      final NativeObject objRunProcInfo = new NativeObject();
      ScriptableObject.putProperty(objRunProcInfo, "getPackageName", new ConstantFunction(appProcInfo.processName));
      ScriptableObject.putProperty(objRunProcInfo, "getImportance", new ConstantFunction(toImportanceString(appProcInfo)));
      ScriptableObject.putProperty(objRunProcInfo, "getUid", new ConstantFunction(appProcInfo.uid));
      ScriptableObject.putProperty(objRunProcInfo, "getPid", new ConstantFunction(appProcInfo.pid));
      ScriptableObject.putProperty(hl, i, objRunProcInfo);
    }

    return hl;
  }

  /**
   * Used on API 22 and above. Without usage-access permission it opens the settings screen and
   * returns an empty array at once, so the script has to call again after the user grants access.
   * Entries give an importance of "" and a uid and pid of 0, so they have the same shape as the
   * older path's entries.
   */
  private NativeArray getRunningAppsPostLollipop() {
    boolean isUsageStatsPermissionGranted = isUsageStatsPermissionGranted();
    if (!isUsageStatsPermissionGranted) {
      requestUsageStatsPermission();
      return new NativeArray(0);
    }

    final UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
    if (null == usageStatsManager)
      throw new IllegalArgumentException("Cannot obtain UsageStatsManager service instance");

    final long timeNow = System.currentTimeMillis();
    // Queries daily-interval stats over the last 50,000 ms (50 seconds). Each UsageStats returned
    // becomes one entry, in the service's order.
    final List<UsageStats> usageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, timeNow - 50000, timeNow);
    final NativeArray hl = new NativeArray(usageStats.size());
    for (int i = 0; i < usageStats.size(); i++) {
      final UsageStats usageStat = usageStats.get(i);

      final NativeObject objRunProcInfo = new NativeObject();
      ScriptableObject.putProperty(objRunProcInfo, "getPackageName", new ConstantFunction(usageStat.getPackageName()));
      ScriptableObject.putProperty(objRunProcInfo, "getImportance", new ConstantFunction(""));
      ScriptableObject.putProperty(objRunProcInfo, "getUid", new ConstantFunction(0));
      ScriptableObject.putProperty(objRunProcInfo, "getPid", new ConstantFunction(0));
      ScriptableObject.putProperty(hl, i, objRunProcInfo);
    }

    return hl;
  }

  /**
   * Returns false only for an empty list. It returns true either when a session for this package
   * already exists, in which case nothing is written, or after committing a new session. An
   * IOException abandons the open session and is rethrown unchecked through Throwables.propagate.
   */
  @TargetApi(21)
  private boolean installApplicationWithPackageInstaller(List<File> lstApks) {
    if (lstApks.isEmpty()) {
      return false;
    }

    final String packageName = getPackageNameForSplitApks(lstApks);
    // Avoids a second session for the same package while this app's earlier session is still open.
    if (isInstallSessionPending(packageName)) {
      Utils.logLine("XOneAndroidFramework", "Install session active: " + packageName);
      return true;
    } else {
      Utils.logLine("XOneAndroidFramework", "New install session: " + packageName);
    }

    PackageInstaller packageInstaller = packageManager.getPackageInstaller();

    PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    sessionParams.setAppPackageName(packageName);
    // On API 31 and above it asks for installation without user action. Whether that is honoured
    // is up to the system.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
      sessionParams.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);

    PackageInstaller.Session session = null;
    try {
      session = packageInstaller.openSession(packageInstaller.createSession(sessionParams));
      // Declared once outside the loop and overwritten for each regular file. It tells openWrite
      // the expected byte count for that entry.
      long fileSize = 0;
      for (File pathApk : lstApks) {
        if (pathApk.isFile())
          fileSize = pathApk.length();

        FileInputStream fis = null;
        OutputStream out = null;
        try {
          fis = new FileInputStream(pathApk);
          // Each entry is named only by its file name and written from offset 0, so file names in
          // the list must differ.
          out = session.openWrite(pathApk.getName(), 0, fileSize);

          int c;
          // Copies in 64 KiB chunks until read returns -1 at end of file.
          byte[] buf = new byte[65536];
          while ((c = fis.read(buf)) != -1) {
            out.write(buf, 0, c);
          }

          // Flushes the written bytes to storage before the stream is closed and the session
          // committed.
          session.fsync(out);
        } finally {
          // Runs even when the copy throws. Either stream may still be null here.
          Utils.closeAll(fis, out);
        }
      }

      Intent intRcv = new Intent(context, FrameworkAppInstallerReceiver.class);
      @SuppressLint("UnspecifiedImmutableFlag") final int nFlag = Utils.getPendingIntentFlags(true,
          PendingIntent.FLAG_UPDATE_CURRENT);
      // PendingIntents with the same Intent and request code are treated as the same one. A random
      // request code keeps FLAG_UPDATE_CURRENT from merging this one with an earlier install's.
      PendingIntent pi = PendingIntent.getBroadcast(context, new SecureRandom().nextInt(), intRcv, nFlag);
      // Commit is asynchronous: the outcome is delivered to FrameworkAppInstallerReceiver. The
      // later true only means the session was submitted.
      session.commit(pi.getIntentSender());
      session.close();

      Utils.logLine("XOneAndroidFramework", "Install session commited: " + packageName);
      return true;
    } catch (IOException e) {
      if (session != null)
        session.abandon();
      throw Throwables.propagate(e);
    }
  }

  @TargetApi(21)
  private boolean isInstallSessionPending(final String packageName) {
    final PackageInstaller pi = packageManager.getPackageInstaller();
    final List<PackageInstaller.SessionInfo> lstSessions = pi.getMySessions();
    for (int i = 0; i < lstSessions.size(); i++) {
      final PackageInstaller.SessionInfo sessionInfo = lstSessions.get(i);
      final String sessionPkgName = sessionInfo.getAppPackageName();
      if (!TextUtils.isEmpty(sessionPkgName) && sessionPkgName.compareTo(packageName) == 0)
        return true;
    }

    return false;
  }

  /**
   * Checks the GET_USAGE_STATS app-op for this app's own uid and package. Only MODE_ALLOWED counts
   * as granted, so MODE_DEFAULT or MODE_IGNORED returns false.
   */
  private boolean isUsageStatsPermissionGranted() {
    final ApplicationInfo applicationInfo = context.getApplicationInfo();
    final Object oAppOpsMgr = context.getSystemService(Context.APP_OPS_SERVICE);
    if (!(oAppOpsMgr instanceof AppOpsManager))
      throw new IllegalStateException("Cannot obtain AppOpsManager service instance");

    final int mode = ((AppOpsManager) oAppOpsMgr)
        .checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
    return (mode == AppOpsManager.MODE_ALLOWED);
  }

  private void requestUsageStatsPermission() {
    Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
    intent.setData(Uri.parse("package:" + context.getPackageName()));
    // Required because the activity is started from an application context, not from an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  /**
   * Maps known importance codes to lowercase labels. Any other code is returned as its decimal
   * number in string form.
   */
  private static String toImportanceString(final ActivityManager.RunningAppProcessInfo appProcInfo) {
    switch (appProcInfo.importance) {
      case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
        return "foreground";
      case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE:
        return "foreground_service";
      case ActivityManager.RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING:
        return "top_sleeping";
      case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
        return "visible";
      case ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE:
        return "perceptible";
      case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE:
        return "service";
      case ActivityManager.RunningAppProcessInfo.IMPORTANCE_CANT_SAVE_STATE:
        return "cant_save_state";
      case ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED:
        return "cached";
      case ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE:
        return "gone";
      default:
        return String.valueOf(appProcInfo.importance);
    }
  }

  @Override
  public MethodSignature GetTypeInfo(String methodName) {
    final String methodNameLc = methodName.toLowerCase(Locale.US);

    if (mapTypeInfo.containsKey(methodNameLc))
      return mapTypeInfo.get(methodNameLc);

    return null;
  }

  @Override
  public String getDefaultMethod() {
    return null;
  }

  @Override
  public Object GetPropertyManager(String propName, Object[] args) {
    return null;
  }

  /**
   * Names are matched case-insensitively. An unknown name throws IllegalArgumentException with the
   * "PackageManager" prefix from getName().
   */
  @Override
  public Object Invoke(String methodName, CallContext codeSegment, Object[] arguments) {
    final String methodNameLc = methodName.toLowerCase(Locale.US);

    switch (methodNameLc) {
      case "getpackageinfo":
        return getPackageInfo(arguments);
      case "isinstalled":
        return isInstalled(arguments);
      case "getinstalledpackages":
        return getInstalledPackages();
      case "getinstalledpackagenames":
        return getInstalledPackageNames();
      case "installpackage":
        return installPackage(arguments);
      case "getrunningapps":
        return getRunningApps();
      case "ispackageinstallpermissiongranted":
        return isPackageInstallPermissionGranted();
      case "isappsuspended":
        return isAppSuspended(arguments);
      case "getinstalledmodules":
        return getInstalledModules();
      case "getallpermissiongroups":
        return getAllPermissionGroups();
      case "getpermissionsbygroup":
        return getPermissionsByGroup(arguments);
      case "getinstallerpackagename":
        return getInstallerPackageName(arguments);

      default:
        throw new IllegalArgumentException(getName() + ": Function/method/property " + methodName
            + " not implemented.");
    }
  }

  @Override
  public ScriptStack getScope() {
    return null;
  }

  /**
   * Calling this object as a JS function returns a fresh instance on the same context. The second
   * constructor argument is passed as null, which the constructor never reads.
   */
  @Override
  public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
    return new XOnePackageManager(context, null);
  }

  @ScriptAllowed
  @Keep
  public NativeArray getAllPermissionGroups() {
    // Returns names only. Null entries and entries with empty names are dropped.
    final List<PermissionGroupInfo> lstPermissionGroups = packageManager.getAllPermissionGroups(0);

    final List<String> namePermissionGroups = new ArrayList<>();

    for (PermissionGroupInfo permissionGroupInfo : lstPermissionGroups) {
      if (null == permissionGroupInfo)
        continue;

      final String namePermissionGroup = permissionGroupInfo.name;
      if (TextUtils.isEmpty(namePermissionGroup))
        continue;
      namePermissionGroups.add(namePermissionGroup);
    }

    return JsConversions.listToScriptable(namePermissionGroups);
  }

  @ScriptAllowed
  @Keep
  public NativeArray getInstalledModules() {
    // Requires API 29 or higher, otherwise it throws instead of returning an empty array.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
      throw new UnsupportedOperationException("GetInstalledModules" + "(): Cannot get installed modules on API levels below 29 (Android 10)");

    final List<ModuleInfo> lstModules = packageManager.getInstalledModules(131072);

    final List<ScriptModuleInfo> scriptModules = new ArrayList<>();
    // Null modules are skipped, and the rest are wrapped as ScriptModuleInfo for scripts.
    for (ModuleInfo moduleInfo : lstModules) {
      if (null == moduleInfo)
        continue;
      scriptModules.add(new ScriptModuleInfo(moduleInfo));
    }

    return JsConversions.listToScriptable(scriptModules);
  }

  @ScriptAllowed
  @Keep
  public NativeArray getInstalledPackageNames() {
    // Flags 0. Names keep the order in which the PackageManager returns the packages.
    final List<PackageInfo> lstPiPkgs = packageManager.getInstalledPackages(0);

    final Object[] lstPackageNames = new Object[lstPiPkgs.size()];
    for (int i = 0; i < lstPackageNames.length; i++) {
      lstPackageNames[i] = lstPiPkgs.get(i).packageName;
    }
    return new NativeArray(lstPackageNames);
  }

  @ScriptAllowed
  @Keep
  public NativeArray getInstalledPackages() {
    try {
      final List<PackageInfo> lstPiPkgs = packageManager.getInstalledPackages(0);

      final Object[] lstPackageInfos = new Object[lstPiPkgs.size()];
      for (int i = 0; i < lstPackageInfos.length; i++) {
        final PackageInfo pi = lstPiPkgs.get(i);
        // A second lookup is made for each package. If any package is no longer found, the whole
        // listing aborts with an unchecked exception.
        final ApplicationInfo ai = packageManager.getApplicationInfo(pi.packageName, 0);
        lstPackageInfos[i] = new ScriptPackageInfo(context, packageManager, ai, pi);
      }

      return new NativeArray(lstPackageInfos);
    } catch (PackageManager.NameNotFoundException nameNotFoundException) {
      throw Throwables.propagate(nameNotFoundException);
    }
  }

  @ScriptAllowed
  @Keep
  public String getInstallerPackageName(Object... arguments) {
    Utils.checkArgsPresent("GetInstallerPackageName", arguments);
    Utils.checkArgCount("GetInstallerPackageName", arguments, 1);

    final String packageName = StringUtils.toStringOrNull(arguments[0]);

    try {
      String installerPackageName = null;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        final InstallSourceInfo installSourceInfo = packageManager.getInstallSourceInfo(packageName);
        installerPackageName = installSourceInfo.getInstallingPackageName();
      } else {
        installerPackageName = packageManager.getInstallerPackageName(packageName);
      }

      return (null == installerPackageName) ? "" : installerPackageName;
    } catch (PackageManager.NameNotFoundException e) {
      return "";
    }
  }

  @Override
  public String getName() {
    return "PackageManager";
  }

  @ScriptAllowed
  @Keep
  public ScriptPackageInfo getPackageInfo(Object... arguments) {
    Utils.checkArgsPresent("GetPackageInfo", arguments);
    Utils.checkArgCount("GetPackageInfo", arguments, 1);

    final String packageName = StringUtils.toStringOrNull(arguments[0]);
    return new ScriptPackageInfo(context, packageManager, packageName);
  }

  @ScriptAllowed
  @Keep
  public String getPackageName() {
    return context.getPackageName();
  }

  @ScriptAllowed
  @Keep
  @SuppressWarnings("unchecked")
  public NativeArray getPermissionsByGroup(Object... arguments) {
    Utils.checkArgCount("GetPermissionsByGroup", arguments, 1);
    final String namePermissionGroup = StringUtils.toStringOr(arguments[0], "");

    if (TextUtils.isEmpty(namePermissionGroup))
      throw new IllegalArgumentException("GetPermissionsByGroup" + "(): Empty permission group name argument");

    try {
      final List<PermissionInfo> lstPermissions = packageManager.queryPermissionsByGroup(namePermissionGroup, 0);
      final List<String> namePermissions = new ArrayList<>();
      for (PermissionInfo permissionInfo : lstPermissions) {
        if (null == permissionInfo)
          continue;

        final String namePermission = permissionInfo.name;
        if (TextUtils.isEmpty(namePermission))
          continue;
        namePermissions.add(namePermission);
      }

      return JsConversions.listToScriptable(namePermissions);
    } catch (PackageManager.NameNotFoundException e) {
      throw Throwables.propagate(e);
    }
  }

  @ScriptAllowed
  @Keep
  public NativeArray getRunningApps() {
    // API 22 and above uses usage stats, which may need user consent. API 21 and below uses
    // ActivityManager process info.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
      return getRunningAppsPostLollipop();
    } else {
      return getRunningAppsLollipop();
    }
  }

  @SuppressLint("PackageManagerGetSignatures")
  @ScriptAllowed
  @Keep
  public Object installPackage(Object... arguments) {
    Utils.checkArgsPresent("InstallPackage", arguments);
    Utils.checkArgCount("InstallPackage", arguments, 1);

    final Object oApkFiles = arguments[0];
    final List<File> lstApkFiles = new ArrayList<>();

    if (oApkFiles instanceof CharSequence) {
      final String apkFile = StringUtils.toStringOr(oApkFiles, null);
      if (TextUtils.isEmpty(apkFile))
        throw new IllegalArgumentException("InstallPackage" + "(): Empty package path");
      lstApkFiles.add(doApkFileCheck("InstallPackage", apkFile));
    } else if (oApkFiles instanceof NativeArray) {
      final String[] apkFiles = (String[]) JsConversions.toArrayOf((NativeArray) oApkFiles, String[].class);
      for (String apkFile : apkFiles) {
        if (TextUtils.isEmpty(apkFile))
          throw new IllegalArgumentException("InstallPackage" + "(): Empty package path");
        lstApkFiles.add(doApkFileCheck("InstallPackage", apkFile));
      }
    }

    if (lstApkFiles.isEmpty())
      throw new IllegalArgumentException("InstallPackage" + "(): Empty APK files argument");

    // Asegurarse de que el REQUEST_INSTALL_PACKAGES permission está disponible en la build actual
    if (!PermissionsManager.isInManifest(context, Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
      throw new IllegalArgumentException("InstallPackage" + "(): REQUEST_INSTALL_PACKAGES permission is not present in this build. Installation cannot continue");
    }

    // Only the first file supplies the package info, version and signatures checked below. The
    // other splits are checked only for a matching package name, inside
    // installApplicationWithPackageInstaller.
    final File fApk = lstApkFiles.get(0);

    //Verificar si APK está firmado y validar
    PackageInfo pkgDwn = packageManager.getPackageArchiveInfo(fApk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
    if (pkgDwn == null) {
      // On API 21 only, parsing is retried without requesting signatures. This is why the
      // signature check further down may see null signatures.
      if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
        pkgDwn = packageManager.getPackageArchiveInfo(fApk.getAbsolutePath(), 0);
      }

      if (pkgDwn == null) {
        throw new IllegalArgumentException("InstallPackage(): Cannot obtain package info for APK file " + fApk.getAbsolutePath());
      }
    }

    final ApplicationInfo appInfo = pkgDwn.applicationInfo;
    // Masks flags down to the FLAG_TEST_ONLY bit and overwrites the parsed ApplicationInfo's flags
    // with the result. Any nonzero value means the APK is test-only. Example: a regular APK with
    // only other flags set masks to 0 and passes.
    appInfo.flags = appInfo.flags & ApplicationInfo.FLAG_TEST_ONLY;
    if (appInfo.flags != 0)
      throw new IllegalArgumentException("InstallPackage" + "(): APK has been built with testOnly flag, cannot continue installation");

    //Verificar firma
    PackageInfo pkgInfo = null;
    // A NameNotFoundException here means the app is not installed yet. pkgInfo then stays null,
    // and the version and signature checks are skipped as for a fresh install.
    try {
      // Si la app está instalada, de tal manera lleno firmas y versionCode
      pkgInfo = packageManager.getPackageInfo(pkgDwn.packageName, PackageManager.GET_SIGNATURES);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    if (pkgInfo != null) {
      // Rejects only a strictly lower version code. Example: installed 12 against candidate 12
      // passes, and against candidate 11 throws.
      if (pkgInfo.versionCode > pkgDwn.versionCode)
        throw new IllegalArgumentException(
            "InstallPackage" + "(): APK version code is lower than installed APK, cannot continue installation");

      /*
       Si el nuevo signature es null en SDK 21 se omite la verificación
      */
      if (!(Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP && pkgDwn.signatures == null))
        doApkSecuritySignatureCheck(pkgInfo, pkgDwn);
    }

    // If the session path returns false, the first file is handed to Utils.installApk instead.
    if (!installApplicationWithPackageInstaller(lstApkFiles)) {
      //RUN pkg setup
      Utils.installApk(context, fApk);
    }

    return null;
  }

  @ScriptAllowed
  @Keep
  public boolean isAppSuspended(Object... arguments) {
    Utils.checkArgRange("IsAppSuspended", arguments, 0, 1);

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
      return false;

    if (arguments == null || arguments.length == 0) {
      return packageManager.isPackageSuspended();
    } else {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
        throw new UnsupportedOperationException("IsAppSuspended" + "(): Cannot check if an app is suspended on API levels below 29 (Android 10)");

      final String packageName = StringUtils.toStringOr(arguments[0], null);
      try {
        return packageManager.isPackageSuspended(packageName);
      } catch (PackageManager.NameNotFoundException e) {
        return false;
      }
    }
  }

  @ScriptAllowed
  @Keep
  public boolean isInstalled(Object... arguments) {
    Utils.checkArgRange("IsInstalled", arguments, 1, 2);

    final String packageName = StringUtils.toStringOr(arguments[0], "");
    if (TextUtils.isEmpty(packageName))
      throw new IllegalArgumentException("IsInstalled" + "(): Empty package name");

    final boolean includeUninstalled = Utils.getArgBool(arguments, 1, false);
    final int flags = (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !includeUninstalled)
        ? 0
        : PackageManager.MATCH_UNINSTALLED_PACKAGES;

    try {
      return (null != packageManager.getApplicationInfo(packageName, flags));
    } catch (PackageManager.NameNotFoundException ignore) {
      // swallow
    }

    return false;
  }

  @ScriptAllowed
  @Keep
  public boolean isPackageInstallPermissionGranted() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && Utils.getTargetSdkVersion(context) >= Build.VERSION_CODES.N_MR1
        && !PermissionsManager.isInManifest(context, Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
      return false;
    }

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
      return true;

    return packageManager.canRequestPackageInstalls();
  }

  /**
   * Throws for a null, missing or non-regular file, then parses the archive with the given flags.
   * A file that cannot be parsed yields null rather than an exception.
   */
  private PackageInfo getApkPackageInfo(final File fApk, final int flags) {
    if (null == fApk) {
      throw new NullPointerException("getApkPackageName(): Error, fApk == null");
    }

    if (!fApk.exists()) {
      throw Throwables.throwFileNotFound("getApkPackageName(): Error, APK file " + fApk.getAbsolutePath()
          + " does not exist");
    }

    if (!fApk.isFile()) {
      throw Throwables.throwIo("getApkPackageName(): Error, path " + fApk.getAbsolutePath()
          + " is not an APK file");
    }

    return packageManager.getPackageArchiveInfo(fApk.getAbsolutePath(), flags);
  }
}
