/*
 * Locates, verifies and instantiates a plugin class that lives either in a separately installed
 * APK or in the host app itself. The constructor runs load(), which first asks Play Core split
 * install to fetch a dynamic feature module if the host's meta-data names one. It then reads the
 * plugin package with its signatures, records the APK size, checks each signing certificate's
 * SHA-1 fingerprint against an allowed set, and loads the class through a PathClassLoader over
 * that APK; when no such package is installed it falls back to the host's own class loader. The
 * resolved class and constructor are shared by the create methods, and update() reloads them when
 * the installed package's version name or APK size changes.
 */
package app.plugin;

import app.http2.ViewPluginInfo;

import app.security.PluginSecurityException;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.pelvera.android.script.plugins.RuntimeObjectWrapper;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneView;

import dalvik.system.PathClassLoader;

import app.util.BundleUtils;
import app.util.StringUtils;

import app.error.Reflect;
import app.error.Throwables;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import app.core.IXoneViewFactory;
import app.core.IXoneViewFactoryV2;

/**
 * Each instance keeps one module name and class name for its whole life; only the class,
 * constructor, package info, size and flags change when it reloads.
 */
public final class PluginLoader
{
  /**
   * Fully qualified name of the plugin class, looked up in the plugin APK first and then in the
   * host.
   */
  public final String className;
  /**
   * The application context rather than the one passed in, so a loader kept alive does not hold on
   * to an activity.
   */
  public final Context context;
  /**
   * Used both as the plugin package name and as the suffix of the host meta-data key that names a
   * dynamic feature module.
   */
  public final String moduleName;
  
  /**
   * Created lazily by getInstallManager(); installDynamicFeature reads the field directly and
   * relies on ensureInstalled having created it.
   */
  public SplitInstallManager installManager;
  
  /**
   * Set to true at the start of load() and reset to false only when the host fallback succeeds, so
   * it stays true after a failed load.
   */
  public boolean external;
  public boolean loaded;
  
  /**
   * Resolved by load() or loadFromFramework(); createView checks it to choose which constructor
   * arguments to pass.
   */
  public Class pluginClass;
  /**
   * Must be null when load() starts; update() clears it before reloading.
   */
  public Constructor pluginConstructor;
  
  /**
   * Package info of the external plugin, read with signatures; null when the plugin comes from the
   * host or after update() clears it.
   */
  public PackageInfo packageInfo;
  
  /**
   * Size in bytes of the plugin APK when it was loaded, or 0 if it could not be read;
   * isPackageChanged compares against it.
   */
  public long apkSize;
  
  /**
   * Records the most recent split install status reported for one module, ignoring sessions that
   * don't include it.
   */
  public static class InstallListener
      implements SplitInstallStateUpdatedListener
  {
    public final String moduleName;
    /**
     * Stays 0 until a matching session update arrives, so a reader sees 0 if no update was
     * delivered before it looked.
     */
    public int state;
    
    public InstallListener(String moduleName)
    {
      this.moduleName = moduleName;
    }
    
    @Override
    public void onStateUpdate(SplitInstallSessionState sessionState)
    {
      List<String> list = sessionState.moduleNames();
      if(!list.contains(this.moduleName))
        return;
      
      // Overwrites earlier values, so only the latest status is kept.
      this.state = sessionState.status();
    }
    
    public int getState()
    {
      return this.state;
    }
  }
  
  /**
   * Loading runs inside the constructor; a PluginSecurityException from signature checks
   * (unchecked, since verifySignatures declares nothing) escapes from here.
   */
  public PluginLoader(Context context, String moduleName, String className)
  {
    this.context = context.getApplicationContext();
    this.moduleName = moduleName;
    this.className = className;
    
    this.loaded = load();
  }
  
  /**
   * Scans every installed application's meta-data for an "xone_plugins" value of comma-separated
   * "alias:className" entries. For example, "map:a.b.MapView,chart:a.b.Chart" yields two plugins.
   * An entry without exactly one colon is skipped. The scan is repeated on each call.
   */
  public static ArrayList<ViewPluginInfo> listPlugins(Context context)
  {
    final Context appContext = context.getApplicationContext();
    final ArrayList<ViewPluginInfo> result = new ArrayList<ViewPluginInfo>();
    
    // Without PackageManager.GET_META_DATA metaData is null and no plugins would be
    // found.
    final List<ApplicationInfo> items = appContext.getPackageManager()
        .getInstalledApplications(PackageManager.GET_META_DATA);
    
    for(ApplicationInfo item : items)
    {
      if(item == null)
        continue;
      
      final Bundle metaData = item.metaData;
      if(metaData == null)
        continue;
      
      final String sPlugins = 
          BundleUtils.getStringOrDefault(metaData, "xone_plugins", "");
      
      if(TextUtils.isEmpty(sPlugins))
        continue;
      
      final String[] sCompleteDefinition = sPlugins.split(",");
      for(String sDefinition : sCompleteDefinition)
      {
        // "a:b:c" splits into three parts and "a" into one, so both are dropped silently.
        final String[] sParts = sDefinition.split(":");
        if(sParts.length == 2)
        {
          String sAlias = sParts[0];
          String sClassName = sParts[1];
          
          /* Checks that there aren't duplicate aliases */
          for(ViewPluginInfo plugin : result)
          {
            if(plugin.getAlias().compareTo(sAlias) == 0)
            {
              throw new SecurityException(
                  "Error, multiple plugins define the same alias " + sAlias);
            }
          }
          
          ViewPluginInfo plugin = new ViewPluginInfo(
              item.packageName, sAlias, sClassName);
          
          result.add(plugin);
        }
      }
    }
    
    return result;
  }
  
  /**
   * Throws NullPointerException for a null or empty alias, rescans every installed app through
   * listPlugins, and returns the first exact match or null.
   */
  public static ViewPluginInfo findPluginByAlias(Context context, String sAlias)
  {
    final Context cSafe = context.getApplicationContext();
    if(TextUtils.isEmpty(sAlias))
      throw new NullPointerException("findPluginByAlias(): sAlias == null");
    
    final ArrayList<ViewPluginInfo> plugins = listPlugins(cSafe);
    for(ViewPluginInfo plugin : plugins)
    {
      if(plugin.getAlias().compareTo(sAlias) == 0)
        return plugin;
    }
    
    return null;
  }
  
  /**
   * Applies only to external plugins that loaded package info. It re-reads the package without
   * signatures, and if the version name or APK size changed, it drops the current class and
   * reloads.
   */
  public void update()
  {
    if(!this.isExternal())
      return;
    
    final PackageInfo packageInfoOld = this.packageInfo;
    if(packageInfoOld == null)
      return;
    
    final PackageInfo packageInfoNew;
    try
    {
      packageInfoNew = this.getPackageInfo(this.moduleName, false);
    }
    catch(PackageManager.NameNotFoundException error)
    {
      // The NameNotFoundException, for example when the plugin was uninstalled, escapes unchecked
      // even though update() declares no exceptions.
      throw sneakyThrow(error);
    }
    
    {
      // Both version names must be non-empty before isPackageChanged, which throws on a null name;
      // here an empty or missing name only logs and skips the check.
      final String sFirstVersion =
          packageInfoNew.versionName;
      
      if(TextUtils.isEmpty(sFirstVersion))
      {
        Utils.logLine("XOneAndroidFramework", 
            "update(): newPackageInfo.versionName == null");
        
        return;
      }
    }
    
    {
      final String sFirstVersion =
          packageInfoOld.versionName;
      
      if(TextUtils.isEmpty(sFirstVersion))
      {
        Utils.logLine("XOneAndroidFramework", 
            "update(): packageInfo.versionName == null");
        
        return;
      }
    }
    
    if(!this.isPackageChanged(packageInfoNew, packageInfoOld))
      return;
    
    // load() throws if pluginConstructor is still set, so these resets must come first.
    this.pluginClass = null;
    this.pluginConstructor = null;
    this.packageInfo = null;
    this.apkSize = 0;
    
    // Only requests a collection once the references to the old class and constructor are dropped.
    System.gc();
    this.loaded = this.load();
  }
  
  /**
   * Sets apkSize to the length of the plugin's base APK file, falling back to 0 at each missing
   * step: no package info, no application info, empty source path, or a path that is missing or
   * not a regular file.
   */
  public final void updateApkSize()
  {
    if(this.packageInfo == null)
    {
      this.apkSize = 0;
      return;
    }
    
    final ApplicationInfo appInfo = this.packageInfo.applicationInfo;
    if(appInfo == null)
    {
      this.apkSize = 0;
      return;
    }
    
    if(TextUtils.isEmpty(appInfo.sourceDir))
    {
      this.apkSize = 0;
      return;
    }
    
    final File file = new File(appInfo.sourceDir);
    if(!file.exists())
    {
      this.apkSize = 0; return;
    }
    
    if(!file.isFile())
    {
      this.apkSize = 0; return;
    }
    
    this.apkSize = file.length();
  }
  
  /**
   * Reports a change when the version names differ; when they match, it compares the first
   * package's APK file length with the recorded apkSize. For example, a same-version rebuild that
   * grows the APK from 1,200,000 to 1,250,000 bytes counts as changed. Throws if either version
   * name or the first package's application info is null.
   */
  public final boolean isPackageChanged(PackageInfo packageInfo1, 
      PackageInfo packageInfo2)
  {
    String sFirstVersion =
        packageInfo1.versionName;
    
    String sSecondVersion =
        packageInfo2.versionName;
    
    if(sFirstVersion == null)
    {
      throw new NullPointerException("sFirstVersionName == null");
    }
    
    if(sSecondVersion == null)
    {
      throw new NullPointerException("sSecondVersionName == null");
    }
    
    if(!TextUtils.equals(sFirstVersion, sSecondVersion))
      return true;
    
    final ApplicationInfo appInfoFirst = packageInfo1.applicationInfo;
    if(appInfoFirst == null)
      throw new NullPointerException("appInfoFirst == null");
    
    File fileFirst = new File(appInfoFirst.sourceDir);
    return fileFirst.length() != this.apkSize;
  }
  
  /**
   * An empty name does nothing, and a module already in the installed set is not requested again.
   * This call is also what creates installManager before installDynamicFeature uses it.
   */
  public final void ensureInstalled(String sModuleName)
  {
    if(TextUtils.isEmpty(sModuleName))
      return;
    
    if(this.getInstallManager().getInstalledModules().contains(sModuleName))
      return; //Module is already installed
    
    this.installDynamicFeature(sModuleName);
  }
  
  /**
   * Every signature on the plugin APK must match; the first fingerprint not in the allowed set
   * throws. A package with no signatures or no package info also throws, so unsigned plugins never
   * reach class loading.
   */
  public final void verifySignatures()
  {
    try
    {
      final PackageInfo packageInfo = this.packageInfo;
      if(packageInfo == null)
        throw new PluginSecurityException(
            "Error, security exception raised when loading plugin. Package info is null, cannot check APK signatures");
      
      final Signature[] signatures = packageInfo.signatures;
      if((signatures == null) || (signatures.length == 0))
        throw new PluginSecurityException(
            "Error, no signatures found on plugin APK");
      
      //Get the set of the allowed signatures
      Set<String> allowedSignatures = this.getAllowedSignatures();
      
      for(Signature signature : signatures)
      {
        // Each signature is parsed as an X.509 certificate, and its encoded form is hashed with
        // SHA-1 and formatted by bytesToHex, giving the same colon-separated uppercase form as the
        // allowed entries.
        final byte[] rawCert = signature.toByteArray();
        
        final CertificateFactory certFactory =
            CertificateFactory.getInstance("X509");
        
        final InputStream certStream =
            new ByteArrayInputStream(rawCert);
        
        final Certificate certificate;
        try
        {
          certificate = (X509Certificate)
              certFactory.generateCertificate(certStream);
          
          final MessageDigest sha1 =
              MessageDigest.getInstance("SHA1");
          
          String sHash = bytesToHex(sha1.digest(
              certificate.getEncoded()));
          
          // Matching uses StringUtils.contains with the flag set to false.
          if(StringUtils.contains(sHash, 
              allowedSignatures, false))
            continue; 
          
          throw new PluginSecurityException(
              "Error, security exception raised when loading plugin. " +
                  "Installed plugin signatures does not match " +
                  "with the one specified by the app. Has the " +
                  "APK been tampered?");
        }
        finally
        {
          Utils.closeQuietly(certStream);
        }
      }
    }
    catch(NoSuchAlgorithmException error)
    {
      throw new PluginSecurityException(
          "Error, security exception raised when loading plugin. Cannot check APK signatures", error);
    }
    catch(CertificateException error)
    {
      throw new PluginSecurityException(
        "Error, security exception raised when loading plugin. Cannot check APK signatures", error);
    }
  }
  
  /**
   * Starts from the host app's own signing fingerprints and adds four fixed ones, so a plugin
   * signed with the same key as the host is accepted.
   */
  public final Set<String> getAllowedSignatures()
  {
    final Set<String> allowedSignatures = this.getFrameworkSignatures();
    
    allowedSignatures.add(
      "60:98:35:E9:80:AB:E2:99:E8:10:25:B7:03:1C:00:32:24:26:2F:8B");
    
    allowedSignatures.add(
        "90:EB:E1:56:D4:93:49:B4:90:B3:1D:3C:21:36:6D:3F:07:85:6A:8A");
    
    allowedSignatures.add(
        "26:2A:E8:AA:52:11:8E:F9:D5:41:E8:BB:C5:FF:19:35:F6:E2:05:B8");
    
    allowedSignatures.add(
         "A4:FE:AA:71:21:ED:72:19:D2:9D:08:57:B2:25:AA:26:96:DC:05:AB");
    
    return allowedSignatures;
  }
  
  public final boolean isExternal()
  {
    return this.external;
  }
  
  /**
   * Requires packageInfo to be set, so it works only for an external plugin after getPackageInfo
   * succeeded.
   */
  public final String getSourceDir()
  {
    final ApplicationInfo appInfo =
        this.packageInfo.applicationInfo;
    
    if(appInfo == null)
      throw new NullPointerException("appInfo == null");
    
    return appInfo.sourceDir;
  }
  
  public Class getPluginClass()
  {
    return this.pluginClass;
  }
  
  public final Context getContext()
  {
    return this.context;
  }
  
  /**
   * Reads the host app's meta-data key "dynamicFeatureName_" + name. For example, module "charts"
   * reads "dynamicFeatureName_charts". Returns "" for an empty input, missing meta-data, a missing
   * key or an unknown package.
   */
  public final String getDynamicFeatureName(String sDefaultName)
  {
    final Context context = this.getContext();
    
    try
    {
      if(TextUtils.isEmpty(sDefaultName))
        return "";
        
      ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
          context.getPackageName(), PackageManager.GET_META_DATA);
  
      if(appInfo.metaData == null)
        return "";
      
      String sAux = BundleUtils.getStringOrDefault(appInfo.metaData, 
          "dynamicFeatureName_" + sDefaultName, "");
      
      if(TextUtils.isEmpty(sAux))
        return "";
      
      return sAux;
    }
    catch(PackageManager.NameNotFoundException error)
    {
      return "";
    }
  }
  
  /**
   * The host's class loader is the parent, so with the usual parent-first delegation, shared
   * interfaces such as IXoneView resolve to the host's copies and the isAssignableFrom checks in
   * load() can match.
   */
  public final ClassLoader createClassLoader()
  {
    final Context context = 
        this.getContext();
    
    final ClassLoader parent =
        context.getClassLoader();
    
    final String sSourceDir = 
        this.getSourceDir();
    
    final ClassLoader result = 
        new PathClassLoader(sSourceDir, parent);
    
    return result;
  }
  
  /**
   * Calls the constructor with (Context, IXoneApp), so it suits plugins loaded with that
   * signature. A result that does not implement IRuntimeObject is wrapped in RuntimeObjectWrapper.
   */
  public IRuntimeObject createRuntimeObject(Context context,
      IXoneApp xoneApp)
  {
    try
    {
      final Object result = 
          this.pluginConstructor.newInstance(context, xoneApp);
      
      if(result instanceof IRuntimeObject)
        return (IRuntimeObject) result;
      
      return new RuntimeObjectWrapper(context, xoneApp, result);
    }
    catch(IllegalAccessException error)
    {
      throw Throwables.propagate(error);
    }
    catch(InstantiationException error)
    {
      throw Throwables.propagate(error);
    }
    catch(InvocationTargetException error)
    {
      throw Throwables.propagate(error);
    }
  }
  
  /**
   * Calls the constructor with no arguments, which only suits a constructor chosen without
   * parameters.
   */
  public Object createInstance()
  {
    try
    {
      final Object result = 
          this.pluginConstructor.newInstance();
      
      return result;
    }
    catch(IllegalAccessException error)
    {
      throw Throwables.propagate(error);
    }
    catch(InstantiationException error)
    {
      throw Throwables.propagate(error);
    }
    catch(InvocationTargetException error)
    {
      throw Throwables.propagate(error);
    }
  }
  
  /**
   * Catches every exception, including a failed cast to IXoneViewFactory.
   */
  public IXoneViewFactory createLegacyObject(Context context)
  {
    try
    {
      Object obj = this.pluginConstructor.newInstance();
      
      return (IXoneViewFactory) obj;
    }
    catch(Exception error)
    {
      throw Throwables.propagate(error);
    }
  }
  
  /**
   * A failed cast to IXoneViewFactoryV2 is not caught here and escapes as ClassCastException.
   */
  public IXoneViewFactoryV2 createSupportObject()
  {
    try
    {
      Object obj = this.pluginConstructor.newInstance();
      
      return (IXoneViewFactoryV2) obj;
    }
    catch(IllegalAccessException error)
    {
      throw Throwables.propagate(error);
    }
    catch(InstantiationException error)
    {
      throw Throwables.propagate(error);
    }
    catch(InvocationTargetException error)
    {
      throw Throwables.propagate(error);
    }
  }
  
  /**
   * IXoneView plugins get the (Context) constructor chosen in load(); any other class is built
   * with no arguments and cast to View.
   */
  public View createView(Context context)
  {
    try
    {
      if(IXoneView.class.isAssignableFrom(this.pluginClass))
        return (View) this.pluginConstructor.newInstance(context);
      
      return (View) this.pluginConstructor.newInstance();
    }
    catch(IllegalAccessException error)
    {
      throw Throwables.propagate(error);
    }
    catch(InstantiationException error)
    {
      throw Throwables.propagate(error);
    }
    catch(InvocationTargetException error)
    {
      throw Throwables.propagate(error);
    }
  }
  
  /**
   * Formats bytes as uppercase hex pairs joined by colons. Integer.toHexString sign-extends
   * negative bytes, so -128 gives "ffffff80", which is cut to its last two characters, "80". A
   * value of 10 gives "a", which is padded to "0A". An empty array gives "".
   */
  public static String bytesToHex(byte[] bytes)
  {
    StringBuilder sbuff = new StringBuilder(bytes.length * 2);
    for(int i = 0; i < bytes.length; i++)
    {
      String hexNumber = Integer.toHexString(bytes[i]);
      int iActualLength = hexNumber.length();
      
      if(iActualLength == 1)
      {
        hexNumber = "0" + hexNumber;
      }
      
      if(iActualLength > 2)
      {
        hexNumber = hexNumber.substring(iActualLength - 2, iActualLength);
      }
      
      sbuff.append(hexNumber.toUpperCase());
      if(i < bytes.length - 1)
      {
        sbuff.append(':');
      }
    }
    return sbuff.toString();
  }
  
  /**
   * Returns a new mutable set of SHA-1 fingerprints for the host package's own signatures, which
   * getAllowedSignatures then extends. Lookup or certificate failures become
   * PluginSecurityException.
   */
  public final Set<String> getFrameworkSignatures()
  {
    try
    {
      PackageInfo packageInfo = this.getPackageManager().getPackageInfo(
    		context.getPackageName(), PackageManager.GET_SIGNATURES);
      
      final Signature[] signatures = packageInfo.signatures;
      if((signatures == null) || (signatures.length == 0))
        throw new PluginSecurityException(
            "Error, no signatures found on framework APK");
      
      final Set<String> result = 
          new HashSet<String>(signatures.length);
      
      for(Signature signature : signatures)
      {
        final byte[] rawCert = signature.toByteArray();
        
        final CertificateFactory certFactory =
            CertificateFactory.getInstance("X509");
        
        final InputStream certStream =
            new ByteArrayInputStream(rawCert);
        
        final Certificate certificate;
        try
        {
          certificate = (X509Certificate)
              certFactory.generateCertificate(certStream);
          
          final MessageDigest sha1 =
              MessageDigest.getInstance("SHA1");
          
          String sHash = bytesToHex(sha1.digest(
              certificate.getEncoded()));
          
          result.add(sHash);
        }
        finally
        {
          Utils.closeQuietly(certStream);
        }
      }
      
      return result;
    }
    catch(PackageManager.NameNotFoundException error)
    {
      throw new PluginSecurityException(
          "Error, cannot get framework APK signatures", error);
    }
    catch(CertificateException error)
    {
      throw new PluginSecurityException(
          "Error, cannot get framework APK signatures", error);
    }
    catch(NoSuchAlgorithmException error)
    {
      throw new PluginSecurityException(
          "Error, cannot get framework APK signatures", error);
    }
  }
  
  public final PackageManager getPackageManager()
  {
    return this.getContext().getPackageManager();
  }
  
  /**
   * Signatures are requested only when asked, since update() needs just the version and path while
   * verifySignatures needs the certificates.
   */
  public final PackageInfo getPackageInfo(
      String sPackageName, boolean bGetSignatures)
      throws PackageManager.NameNotFoundException
  {
    final int iFlags = bGetSignatures
        ? PackageManager.GET_SIGNATURES
        : 0;
    
    return this.getPackageManager().getPackageInfo(
        sPackageName, iFlags);
  }
  
  public final SplitInstallManager getInstallManager()
  {
    if(this.installManager == null)
    {
      this.installManager =
          SplitInstallManagerFactory.create(
              this.getContext());
    }
    
    return this.installManager;
  }
  
  /**
   * Requests the module, registers a listener for its status, and blocks on the install task
   * unless it is running on the main thread. On the main thread it returns right after starting
   * the install, so the module may not be ready when load() continues. The listener is
   * unregistered in every case.
   */
  public final void installDynamicFeature(String sDynamicFeatureModuleName)
  {
    if(TextUtils.isEmpty(sDynamicFeatureModuleName))
      return;
    
    final SplitInstallRequest.Builder builder = SplitInstallRequest.newBuilder();
    builder.addModule(sDynamicFeatureModuleName);
    final SplitInstallRequest request = builder.build();
    
    final InstallListener listener =
        new InstallListener(sDynamicFeatureModuleName);
    
    final SplitInstallManager manager =
        this.installManager;
    
    manager.registerListener(listener);
    try
    {
      Utils.logLine("XOneAndroidFramework",
          "Now installing dynamic feature module: " + sDynamicFeatureModuleName);
      
      Task<Integer> task = manager.startInstall(request);
      if(Utils.isMainThread())
      {
        Utils.logLine("XOneAndroidFramework", 
            "Dynamic feature module installation cannot be done on the UI thread");
        
        return;
      }
      
      // Tasks.await throws if the task fails; that exception and any other are rethrown unchecked
      // by the catch below.
      Tasks.await(task);
      
      // The status comes from the listener rather than the task result, and reads 0 if no matching
      // update arrived.
      final int installResult = listener.getState();
      String installMessage;
      
      // Maps the status number to a label for the log; any value outside 0 to 9 is logged with its
      // raw number.
      switch (installResult)
      {
        case 0: installMessage = "UNKNOWN"; break;
        case 1: installMessage = "PENDING"; break;
        case 2: installMessage = "DOWNLOADING"; break;
        case 3: installMessage = "DOWNLOADED"; break;
        case 4: installMessage = "INSTALLING"; break;
        case 5: installMessage = "INSTALLED"; break;
        case 6: installMessage = "FAILED"; break;
        case 7: installMessage = "CANCELED"; break;
        case 8: installMessage = "REQUIRES_USER_CONFIRMATION"; break;
        case 9: installMessage = "CANCELING"; break;
        default: installMessage = "unknown error code: " + installResult;
        break;
      }
      
      Utils.logLine("XOneAndroidFramework",
          "Dynamic feature modules install result: " + installMessage);
    }
    catch(Exception error)
    {
      throw Throwables.propagate(error);
    }
    finally
    {
      manager.unregisterListener(listener);
    }
  }
  
  public boolean isLoaded()
  {
    return this.loaded;
  }
  
  /**
   * Fallback that loads the class through Reflect.loadClass instead of an APK class loader. It
   * tries a (Context, IXoneApp) constructor and then Reflect.findConstructor. Any failure prints
   * the stack trace and returns false.
   */
  public final boolean loadFromFramework()
  {
    try
    {
      this.pluginClass = Reflect.loadClass(this.className);
      if(this.pluginClass == null)
        return false;
      
      try
      {
        this.pluginConstructor = this.pluginClass.getConstructor(
            Context.class, IXoneApp.class);
      }
      catch(NoSuchMethodException noMethod)
      {
        this.pluginConstructor = Reflect.findConstructor(this.pluginClass);
        if(this.pluginConstructor == null)
        {
          throw noMethod;
        }
      }
    }
    catch(Exception error)
    {
      error.printStackTrace();
      return false;
    }
    
    return true;
  }
  
  /**
   * Its steps run in a fixed order: make sure the dynamic feature module is installed, then read
   * the external package with signatures, record its size, verify signatures, and only then load
   * the class from that APK. A missing package falls back to loadFromFramework(); other listed
   * failures return false, and a signature failure throws.
   */
  public final boolean load()
  {
    final String sModuleName =
      this.getDynamicFeatureName(this.moduleName);
    
    if(!TextUtils.isEmpty(sModuleName))
    {
      this.ensureInstalled(sModuleName);
    }
    else
    {
      Utils.logLine("XOneAndroidFramework",
          "Module " + this.moduleName + " is not present as a dynamic feature module");
    }
    
    // Guards against loading twice into the same instance; update() clears the field before
    // calling back in.
    if(this.pluginConstructor != null)
      throw new IllegalArgumentException("pluginConstructor != null");
    
    /* First loads if the class is from an external APK */
    try
    {
      // Set first so that getPackageInfo failing still leaves it true unless the host fallback
      // succeeds.
      this.external = true;
      this.packageInfo = getPackageInfo(this.moduleName, true);
      this.updateApkSize();
      // Runs before createClassLoader, so no class from an APK whose signatures do not match is
      // ever loaded.
      this.verifySignatures();
      this.pluginClass = this.createClassLoader().loadClass(this.className);
      
      try
      {
        // Constructor choice: IXoneView takes (Context), the view factories take no arguments, and
        // everything else takes (Context, IXoneApp).
        if(IXoneView.class.isAssignableFrom(this.pluginClass))
          this.pluginConstructor = this.pluginClass.getConstructor(Context.class);
        else
        {
          if((IXoneViewFactory.class.isAssignableFrom(this.pluginClass)) ||
            (IXoneViewFactoryV2.class.isAssignableFrom(this.pluginClass)))
          {
            this.pluginConstructor = this.pluginClass.getConstructor();
          }
          else
          {
            this.pluginConstructor = this.pluginClass.getConstructor(
              Context.class, IXoneApp.class);
          }
        }
      }
      catch(NoSuchMethodException noMethod)
      {
        // When the expected constructor is missing, Reflect.findConstructor supplies one; if it
        // finds none, the original NoSuchMethodException is rethrown and load() returns false.
        this.pluginConstructor = Reflect.findConstructor(this.pluginClass);
        if(this.pluginConstructor == null)
        {
          throw noMethod;
        }
      }
    }
    catch(IllegalAccessError error)
    {
      error.printStackTrace();
      return false;
    }
    catch(ClassNotFoundException error)
    {
      error.printStackTrace();
      return false;
    }
    catch(NoSuchMethodException error)
    {
      error.printStackTrace();
      return false;
    }
    catch(PackageManager.NameNotFoundException error)
    {
      // The package is not installed under moduleName, so the class is looked for in the host app;
      // packageInfo stays null and apkSize stays 0 here.
      Utils.logLine("XOneAndroidFramework", 
          "Module " + this.moduleName + " is not installed as an external package. Searching on main framework package");
      
      if(this.loadFromFramework())
      {
        this.external = false;
        return true;
      }
      
      return false;
    }
    
    return true;
  }
  
  /* Rethrows a checked exception without declaring it */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
