/*
 * Static loading steps bring a configured app up from its files. loadAppWizard parses
 * appwizard.xml into menu trees. loadMappings reads the mappings file and the optional app.xml,
 * then applies the <app> node's attributes to the application and the app data. loadDatabase opens
 * the main connection and imports SMS rules. Each of the three steps names the current thread,
 * posts status messages to LoadAppActivity, rethrows its own load exceptions unchanged and wraps
 * any other failure; a shared static executor runs submitted work, and subclasses inherit AsyncJob
 * methods that hand the job to TaskRunner.
 */
package app.task2;

import app.audit.AuditLog;
import config.ConfigException;
import app.core.NodeProvider;
import app.core.XmlNode;
import app.core.XmlNodeList;
import app.crypto.FileCrypto;
import app.error.AppLog;
import app.error.Throwables;
import exceptions.AppException;
import exceptions.AppLoadException;
import exceptions.MappingsException;
import app.image.ViewLayoutHelper;
import app.menu.GpsServiceVersion;
import app.menu.MenuParentItem;
import app.permissions.PermissionsManager;
import app.sms.SmsAppPrefs;
import app.task3.AsyncJob;
import app.task3.TaskRunner;
import app.util.LocalizationUtils;
import app.util.StringUtils;
import app.util.ValueConverter;
import app.xml.XmlDocument;
import app.xml.XmlUtils;

import android.Manifest;
import android.text.TextUtils;
import android.util.Log;

import com.pelvera.android.framework.StringIds;
import com.pelvera.android.framework.activities.LoadAppActivity;
import com.pelvera.android.framework.services.AppForegroundService;
import com.pelvera.android.framework.services.WatchDogService;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.maps.services.XoneGPSService;
import com.pelvera.maps.services.XoneGPSServiceV2;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public abstract class AppLoader implements AsyncJob
{
  /**
   * Shared executor behind submitTask and shutdownExecutor. Both methods are static synchronized
   * and so serialize on the class, but the field itself is public and can be read or replaced
   * without that lock.
   */
  public static ExecutorService executor;

  /**
   * Submits a runnable to the shared executor, creating a single-thread executor if none exists yet
   */
  public synchronized static Future submitTask(Runnable fut)
  {
    // Lazy creation happens under the class lock, so concurrent first calls cannot create two
    // executors.
    if (executor == null)
    {
      executor = Executors.newSingleThreadExecutor();
    }
    return executor.submit(fut);
  }

  /**
   * Blocks until the future completes. A failure inside the task, or an interrupt while waiting,
   * is handed to Throwables.propagate and rethrown, so this method declares no checked exceptions.
   */
  public static void awaitFuture(Future future)
  {
    try
    {
      future.get();
    }
    catch (ExecutionException | InterruptedException exc)
    {
      throw Throwables.propagate(exc);
    }
  }

  /**
   * Builds a menu tree depth-first. The node becomes a MenuParentItem, and each direct "item"
   * child is parsed recursively and appended in document order, so nested item elements become
   * nested menu levels.
   */
  public static MenuParentItem parseMenu(final XmlNode node)
  {
    XmlNodeList childNodes = node.getChildNodesByName("item");
    final int count = childNodes.count();
    final MenuParentItem parent = new MenuParentItem(node);
    for (int i = 0; i < count; i++)
    {
      final XmlNode childNode = childNodes.get(i);
      final MenuParentItem child = parseMenu(childNode);
      if (child == null)
      {
        return null;
      }
      parent.addChild(child);
    }
    return parent;
  }

  /**
   * Walks the directory tree recursively. It descends into each subdirectory and encrypts every
   * other entry that FileCrypto.listSupportedFiles returns, using the application's encryption
   * key.
   */
  public static void processFiles(final File root)
  {
    final xoneApp application = xoneApp.getInstance();
    for (final File next : FileCrypto.listSupportedFiles(root))
    {
      if (next.isDirectory())
      {
        processFiles(next);
      }
      else
      {
        FileCrypto.encryptFile(application, next, application.getEncryptionKey());
      }
    }
  }

  /**
   * Resolves the database path from the loaded app data through getAppFilePath. Unlike
   * loadDatabase, which returns quietly without app data, this throws AppException in that case.
   */
  public static File getDatabaseFile()
  {
    xoneApp application = xoneApp.getInstance();
    IXoneApp iApp = xoneApp.getAppData();
    if (iApp == null)
    {
      throw new AppException("getDatabaseFile(): AppData is not loaded yet");
    }

    return new File(application.getAppFilePath(iApp.getDataBasePath()));
  }

  /**
   * Maps a bare name to the app's path and then through LocalizationUtils with the current
   * encryption flag. The returned File may not exist, so callers check isFile or exists.
   */
  public static File getAppFile(final String name)
  {
    final xoneApp application = xoneApp.getInstance();
    final boolean encrypt = application.isEncrypted();
    final String localizeFilePath = LocalizationUtils.localizeFilePath(application, application.getAppFilePath(name), encrypt);
    return new File(localizeFilePath);
  }

  /**
   * Prefers the localized sms.ini.sec when it exists and otherwise falls back to the localized
   * sms.ini, which may also be absent; importSmsFile checks for that.
   */
  public static File getSmsFile()
  {
    final xoneApp app = xoneApp.getInstance();
    File result = new File(LocalizationUtils.localizeFilePath(app, app.getAppFilePath("sms.ini.sec"), app.isEncrypted()));
    if (result.exists())
    {
      return result;
    }

    return new File(LocalizationUtils.localizeFilePath(app, app.getAppFilePath("sms.ini"), app.isEncrypted()));
  }

  public static String getFormattedString(int id, Object... formatArgs)
  {
    return xoneApp.getContext().getString(id, formatArgs);
  }

  /**
   * Runs in two phases. The first requires loaded app data and an appwizard.xml that exists and is
   * non-empty, with a .sec suffix when the app data says files are encrypted. The second parses
   * the file and registers one menu tree per "menus" child of the root. In both phases
   * AppLoadException passes through unchanged and any other exception is wrapped in one.
   */
  public static void loadAppWizard()
  {
    Thread.currentThread().setName("LoadAppWizard");
    xoneApp app;
    boolean isEncrypt;

    try
    {
      LoadAppActivity.updateMessages(StringIds.loading_app_wizard);

      app = xoneApp.getInstance();
      IXoneApp iApp = xoneApp.getAppData();
      if (iApp == null)
      {
        throw new AppLoadException("Error in loadAppWizard(), appData is not loaded yet");
      }
      isEncrypt = iApp.isEncryptFiles();
      File appWizardFile = app.getFileFromAppPath(LocalizationUtils.withSecExtension("appwizard.xml", isEncrypt));
      if (!appWizardFile.exists())
        throw new AppLoadException(app.getString(StringIds.error_app_wizard_not_found));
      if (appWizardFile.length() == 0)
        throw new AppLoadException("Error, appwizard.xml size is 0");
    }
    catch (AppLoadException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new AppLoadException(ex);
    }

    try
    {
      XmlNode rootNodeAppWizard;
      InputStream xmlStream = null;
      try
      {
        // The stream is closed in finally even if loading or getRootNode throws; xmlStream stays
        // null if openAppFile itself fails.
        xmlStream = app.openAppFile("appwizard.xml", isEncrypt);
        XmlDocument xml = XmlDocument.create();
        xml.load(app, app.getAppPath(), xmlStream, app.isEncrypted());

        rootNodeAppWizard = xml.getRootNode();
      }
      finally
      {
        Utils.closeQuietly(xmlStream);
      }

      if (rootNodeAppWizard == null)
        throw new AppLoadException(app.getString(StringIds.error_loading_file) + " appwizard.xml\nrootNodeAppWizard == null");

      // A missing or empty "menus" list is fatal, whereas a menu tree that parses to null is
      // skipped below.
      XmlNodeList menusNodeList = rootNodeAppWizard.getChildNodesByName("menus");
      if (menusNodeList == null)
        throw new AppLoadException(app.getString(StringIds.error_loading_file) + " appwizard.xml\nmenusNodeList == null");
      if (menusNodeList.count() == 0)
        throw new AppLoadException(app.getString(StringIds.error_loading_file) + " appwizard.xml\nNo menu nodes defined");

      for (int i = 0; i < menusNodeList.count(); i++)
      {
        final MenuParentItem menuItem = parseMenu(menusNodeList.get(i));
        if (menuItem != null) {
          app.addMenu(menuItem);
        }
      }
    }
    catch (AppLoadException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new AppLoadException(ex);
    }
  }

  /**
   * Returns without error when no app data is loaded. Otherwise it sets the object prefix to "gen"
   * before initializing and requires a non-empty main connection string, throwing AppException
   * without one. Only after Initialize succeeds does it import SMS rules into the database file.
   */
  public static void loadDatabase()
  {
    Thread.currentThread().setName("LoadDatabase");
    try
    {
      final IXoneApp iApp = xoneApp.getAppData();
      if (iApp == null)
        return;

      LoadAppActivity.updateMessages(StringIds.loading_database);
      iApp.setObjectPrefix("gen");

      String connectionString = iApp.getMainConnectionString();
      if (TextUtils.isEmpty(connectionString))
        throw new AppException(xoneApp.getInstance().getString(StringIds.error_no_connection_string));

      iApp.Initialize(connectionString);

      importSmsFile();
    }
    catch (AppException exc)
    {
      throw exc;
    }
    catch (Exception exc)
    {
      throw new AppException(exc);
    }
  }

  /**
   * Runs in two phases. The first checks app data, starts the JavaScript engine, optionally
   * encrypts the app folder, then picks the mappings file and requires it to be a non-empty file.
   * The second opens app.xml and the mappings file, hands both streams to LoadConfigFile and
   * applies the <app> node's attributes. MappingsException, AppLoadException and ConfigException
   * pass through, and every other Throwable, errors included, becomes a MappingsException.
   */
  public static void loadMappings()
  {
    Thread.currentThread().setName("LoadMappings");
    xoneApp app;
    IXoneApp iApp;
    String rootPath;
    boolean isEncrypt;
    File mapfile;
    int loadMode;

    try
    {
      app = xoneApp.getInstance();
      iApp = xoneApp.getAppData();
      if (iApp == null)
        return;

      XOneJavascript.getEngine(app);

      LoadAppActivity.updateMessages(StringIds.loading_mappings);
      rootPath = app.getAppPath();
      isEncrypt = app.isEncrypted();

      if (isEncrypt)
      {
        // enforce encrypt files
        processFiles(new File(rootPath));
      }

      final File mappingsXne = getAppFile("mappings.xne");
      final File mappingsXneSec = getAppFile("mappings.xne.sec");
      final File mappingsXml = getAppFile("mappings.xml");
      final File mappingsXmlSec = getAppFile("mappings.xml.sec");

      // Mode 2 (.xne) is chosen when either the plain or the .sec .xne file exists, mode 1 (.xml)
      // otherwise, and the encryption flag then picks the variant. Example: an encrypted app
      // holding only mappings.xne gets mode 2 and mapfile mappings.xne.sec, which is not a file,
      // so MappingsException is thrown.
      if (mappingsXne.isFile() || mappingsXneSec.isFile())
      {
        loadMode = 2;
      }
      else
      {
        loadMode = 1;
      }

      if (isEncrypt)
      {
        mapfile = (loadMode == 2) ? mappingsXneSec : mappingsXmlSec;
      }
      else
      {
        mapfile = (loadMode == 2) ? mappingsXne : mappingsXml;
      }

      if (!mapfile.isFile())
        throw new MappingsException(xoneApp.getInstance().getString(StringIds.error_mappings_not_found));
      // The app data's encryption flag is set before the zero-length check, so it is already
      // updated when that check throws.
      iApp.setIsEncrypt(isEncrypt);
      if (mapfile.length() == 0)
        throw new MappingsException("File mappings.xml is malformed, file size is 0 bytes");
    }
    catch (MappingsException ex)
    {
      throw ex;
    }
    catch (AppLoadException ex)
    {
      throw ex;
    }
    catch (ConfigException ex)
    {
      throw ex;
    }
    catch (Throwable exc)
    {
      throw new MappingsException(exc);
    }

    InputStream mappingsXmlStream = null;
    InputStream appXmlStream = null;
    NodeProvider doc = null;

    try
    {
      // app.xml is optional
      if (getAppFile(isEncrypt ? "app.xml.sec" : "app.xml").exists())
      {
        appXmlStream = app.openAppFile("app.xml", isEncrypt);
      }

      mappingsXmlStream = app.openAppFile((loadMode == 2) ? "mappings.xne" : "mappings.xml", isEncrypt);
      final boolean encryptAppXml = app.isEncrypted();
      // When LoadConfigFile returns null, the whole attribute block below is skipped and no
      // mappings-loaded message is posted.
      doc = iApp.LoadConfigFile(rootPath, appXmlStream, mappingsXmlStream, encryptAppXml, loadMode);
      final XmlNode rootApp = iApp.getAppNode();

      if (doc != null)
      {
        // These NullPointerExceptions are caught below and rethrown wrapped in MappingsException.
        if (doc.getRootNode() == null)
          throw new NullPointerException("Cannot find mappings root node");
        if (rootApp == null)
          throw new NullPointerException("Cannot find <app> root node");

        // Each read below passes its own fallback, e.g. Log.ERROR for loglevel and opaque
        // #FFB22C1B for companycolor. AppLog.level is static, so the level applies to every later
        // AppLog use.
        int logLevel = ValueConverter.toIntOr(XmlUtils.getAttribute(rootApp, "loglevel"), Log.ERROR);
        AppLog.level = logLevel;
        String theme = XmlUtils.getAttributeOrDefault(rootApp, "theme", "");
        app.setAppTheme(theme);

        // anti screen screen capture
        String secureWnd = XmlUtils.getAttribute(rootApp, "secure-window");
        // secure-window falls back to false, but debug-socket falls back to true, so debug sockets
        // stay enabled unless the attribute is given.
        app.setSecureWindow(StringUtils.toBoolean(secureWnd, false));

        String debugSocket = XmlUtils.getAttribute(rootApp, "debug-socket");
        app.setDebugSocket(StringUtils.toBoolean(debugSocket, true));

        String companyColor = XmlUtils.getAttributeOrDefault(rootApp, "companycolor", "#FFB22C1B");
        app.setCompanyColor(companyColor);
        String companyForeColor = XmlUtils.getAttribute(rootApp, "forecolor");
        app.setForeColor(StringUtils.toColor(companyForeColor, 0xFF000000));
        String companyExtraColor = XmlUtils.getAttributeOrDefault(rootApp, "companyextracolor", "");
        app.setCompanyExtraColor(companyExtraColor);
        String compatibilityMode = XmlUtils.getAttributeOrDefault(rootApp, "compatibility-mode", "false");
        app.setCompatibilityMode(StringUtils.toBoolean(compatibilityMode, false));
        String labelWidthFieldSizeCompatMode = XmlUtils.getAttributeOrDefault(rootApp, "labelwidth-fieldsize-compatibility-mode", "false");
        app.setLabelWidthFieldSizeCompatibilityMode(StringUtils.toBoolean(labelWidthFieldSizeCompatMode, false));

        //Forzado del uso del escalador global de capturas
        String forceGlobalCapScalator = XmlUtils.getAttributeOrDefault(rootApp, "scale-fontsize", "false");
        app.setScaleFontSize(StringUtils.toBoolean(forceGlobalCapScalator, false));
        
        String what = XmlUtils.getAttributeOrDefault(rootApp, "android-font-factor", "7");

        app.setFontFactor(ValueConverter.toFloatOr(what, 7.0f));

        // The entry point and the login collection can each come from a child node or from an
        // attribute of the same name; both forms are passed to the app data.
        XmlNode entryPoint = rootApp.selectNode("entry-point");
        String entryPointColl = XmlUtils.getAttributeOrDefault(rootApp, "entry-point", null);
        iApp.addEntryPointCollection(entryPoint, entryPointColl);

        final String entryPointMode = XmlUtils.getAttributeOrDefault(rootApp, "entry-point-mode", "edit");
        app.setEntryPointMode(entryPointMode);

        XmlNode loginCollNode = rootApp.selectNode("login-coll");
        String loginCollName = XmlUtils.getAttributeOrDefault(rootApp, "login-coll", null);

        iApp.addLoginCollection(loginCollNode, loginCollName);

        String deleteCacheMediaOnExit = XmlUtils.getAttributeOrDefault(rootApp, "delete-cache-media-onexit", "false");
        app.setDeleteCacheMediaOnExit(StringUtils.toBoolean(deleteCacheMediaOnExit, false));

        String autologon = XmlUtils.getAttributeOrDefault(rootApp, "autologon", "false");

        app.setAutoLogon(StringUtils.toBoolean(autologon, false));

        final String version = XmlUtils.getAttributeOrDefault(rootApp, "version", "1.0");

        app.setAppVersion(version);

        final String refreshMode = XmlUtils.getAttributeOrDefault(rootApp, "refresh-mode", "manual");
        app.setRefreshMode(refreshMode);

        // ##VERSION## gets the version just stored. ##ICCID## and ##DEVICEID## are set only when
        // READ_PHONE_STATE is granted, with a missing SIM serial becoming an empty string, while
        // ##ANDROIDID## is set regardless.
        iApp.setGlobalMacro("##VERSION##", app.getAppVersion());

        if (PermissionsManager.isSingleGranted(app, Manifest.permission.READ_PHONE_STATE))
        {
          iApp.setGlobalMacro("##ICCID##", StringUtils.valueOrDefault(Utils.getSimSerial(app), ""));
          iApp.setGlobalMacro("##DEVICEID##", Utils.getDeviceId(app));
        }
        
        iApp.setGlobalMacro("##ANDROIDID##", Utils.getDeviceIdentifier(app));

        final String replicaDebug = XmlUtils.getAttributeOrDefault(rootApp, "replica-debug", null);
        // The audit setting is changed only when replica-debug converts to a Boolean; a missing
        // attribute leaves it as it was.
        final Boolean replicaDebugFlag =StringUtils.toBooleanObject(replicaDebug, null);
        if (replicaDebugFlag != null)
        {
          AuditLog.setReplicaDebug(app, replicaDebugFlag);
        }

        String compatibility = XmlUtils.getAttributeOrDefault(rootApp, "charwidth-compatibility", "false");

        iApp.setCharWidthCompatibility(StringUtils.toBoolean(compatibility, false));

        compatibility = XmlUtils.getAttributeOrDefault(rootApp, "image-value-priorized", "false");
        iApp.setImageValuePriorized(StringUtils.toBoolean(compatibility, false));

        final String tabsMode = XmlUtils.getAttributeOrDefault(rootApp, "tabs-mode", "0");
        iApp.setTabsMode(ValueConverter.toIntOr(tabsMode, 0));

        final String screenOrientation = XmlUtils.getAttributeOrDefault(rootApp, "screen-orientation", "sensor");
        app.setScreenOrientation(screenOrientation);
        // Orientation is applied to the loading activity when one exists and also to the app's
        // current activity.
        LoadAppActivity activity = LoadAppActivity.getInstance();
        if (activity != null)
        {
          ViewLayoutHelper.setScreenOrientation(activity, xoneApp.getInstance().getScreenOrientation());
        }
        ViewLayoutHelper.setScreenOrientation(xoneApp.getInstance().getCurrentActivity(), xoneApp.getInstance().getScreenOrientation());

        final String rawResolutionWidth = XmlUtils.getAttributeOrDefault(rootApp, "resolution-width", null);
        final String rawResolutionHeight = XmlUtils.getAttributeOrDefault(rootApp, "resolution-height", null);

        // Missing resolution attributes reach setResolution as -1.
        int resolutionWidth = ValueConverter.toIntOr(rawResolutionWidth, -1);
        int resolutionHeight = ValueConverter.toIntOr(rawResolutionHeight, -1);

        app.setResolution(resolutionWidth, resolutionHeight);

        final String startImage = XmlUtils.getAttributeOrDefault(rootApp, "load-imgbk", null);

        app.setLoadImageBackground(startImage);

        final String loadWait = XmlUtils.getAttributeOrDefault(rootApp, "load-wait", "true");
        app.setLoadWait(StringUtils.toBoolean(loadWait, true));

        final String gpsServiceVersion = XmlUtils.getAttribute(rootApp, "gps-service-version");
        app.setGpsServiceVersion(StringUtils.valueOrDefault(gpsServiceVersion, "v2"));

        final String gpsServiceMaxPriority = XmlUtils.getAttribute(rootApp, "gps-service-max-priority");
        // Boolean.parseBoolean is true only for "true" in any letter case, and false for null.
        // When it is true, the notification title and text are read and set on whichever GPS
        // service class matches the configured version; neither class is touched for any other
        // version.
        boolean setGpsServiceAsMaxPriority = Boolean.parseBoolean(gpsServiceMaxPriority);

        if (app.getGpsServiceVersion() == GpsServiceVersion.VERSION_2)
        {
          XoneGPSServiceV2.setForegroundEnabled(setGpsServiceAsMaxPriority);
          if (setGpsServiceAsMaxPriority)
          {
            final String gpsServiceNotificationTitle = XmlUtils.getAttribute(rootApp, "gps-service-notification-title");
            XoneGPSServiceV2.setContentTitle(gpsServiceNotificationTitle);

            final String gpsServiceNotificationText = XmlUtils.getAttribute(rootApp, "gps-service-notification-text");
            XoneGPSServiceV2.setContentText(gpsServiceNotificationText);
          }
        }
        else if (app.getGpsServiceVersion() == GpsServiceVersion.VERSION_1)
        {
          XoneGPSService.setForegroundEnabled(setGpsServiceAsMaxPriority);
          if (setGpsServiceAsMaxPriority)
          {
            final String gpsServiceNotificationTitle = XmlUtils.getAttribute(rootApp, "gps-service-notification-title");
            XoneGPSService.setContentTitle(gpsServiceNotificationTitle);

            final String gpsServiceNotificationText = XmlUtils.getAttribute(rootApp, "gps-service-notification-text");
            XoneGPSService.setContentText(gpsServiceNotificationText);
          }
        }

        final String useHoneywellIntegration = XmlUtils.getAttributeOrDefault(rootApp, "use-honeywell-scanner-integration", "true");
        app.setUseHoneywellScannerIntegration(StringUtils.toBoolean(useHoneywellIntegration, true));

        // Cancelar servicios foreground no necesarios
        AppForegroundService.stopAppService(app);
        // Creador servicios Foreground
        final boolean shouldSetAsMaxPriority = Boolean.parseBoolean(XmlUtils.getAttribute(rootApp, "application-max-priority"));
        // The foreground service is stopped on every load and relaunched only when
        // application-max-priority parses as true.
        if (shouldSetAsMaxPriority)
        {
          String fxTitle = XmlUtils.getAttribute(rootApp, "application-notification-title");
          String fxText = XmlUtils.getAttribute(rootApp, "application-notification-text");

          AppForegroundService.launch(app, fxTitle, fxText);
        }

        // cancel any previously scheduled watchdog
        WatchDogService.cancelWatchDog();
        // checkeamos si esta activado el watchdog por <app enable-watchdog="">
        final boolean shouldEnableWatchDogService = Boolean.parseBoolean(XmlUtils.getAttribute(rootApp, "enable-watchdog"));
        // The watchdog is cancelled on every load and rescheduled only when enable-watchdog parses
        // as true, so repeated loads do not stack schedules.
        if (shouldEnableWatchDogService)
        {
          WatchDogService.scheduleWatchDog();
        }
      }
    }
    catch (MappingsException ex)
    {
      throw ex;
    }
    catch (AppLoadException ex)
    {
      throw ex;
    }
    catch (ConfigException ex)
    {
      throw ex;
    }
    catch (Throwable ex)
    {
      throw new MappingsException(ex);
    }
    finally
    {
      // Both streams are closed whether loading succeeded or failed; either may still be null
      // here.
      Utils.closeAll(mappingsXmlStream, appXmlStream);
    }

    if (doc != null)
    {
      LoadAppActivity.updateMessages(StringIds.mappings_loaded);
    }
  }

  /**
   * Imports SMS rules only when the chosen SMS file exists as a regular file; getDatabaseFile then
   * throws AppException if app data is missing.
   */
  public static void importSmsFile()
  {
    final xoneApp application = xoneApp.getInstance();
    final File file = getSmsFile();
    if (file.exists() && file.isFile())
    {
      final File dbFile = getDatabaseFile();
      SmsAppPrefs.importRules(application, file, application.getAppName(), dbFile);
    }
  }

  /**
   * Stops the shared executor, interrupting running work, and waits in 5-second rounds with no
   * overall limit until it terminates. It then installs a three-thread pool, so later submitTask
   * calls run on that pool rather than on a single thread. An interrupt while waiting is
   * propagated through Throwables.
   */
  public synchronized static void shutdownExecutor()
  {
    if (executor == null)
      return;

    try
    {
      if (!executor.isShutdown())
      {
        executor.shutdownNow();
      }
      boolean shutdownSuccessfully = executor.awaitTermination(5, TimeUnit.SECONDS);
      while (!shutdownSuccessfully)
        shutdownSuccessfully = executor.awaitTermination(5, TimeUnit.SECONDS);

      executor = Executors.newFixedThreadPool(3);
    }
    catch (InterruptedException exc)
    {
      throw Throwables.propagate(exc);
    }
  }

  public final xoneApp getApp()
  {
    return xoneApp.getInstance();
  }

  // AsyncJob defaults delegate to TaskRunner
  @Override public Future runExecutor(final ExecutorService exec) { return TaskRunner.runOn(this, exec); }

  @Override public Future runSerially() { return TaskRunner.runOnSerialExecutor(this); }

  @Override public Future runSeriallyAsyncTask() { return TaskRunner.runOnSerialAsyncTaskExecutor(this); }

  @Override public void onProgressUpdate(final Object... params) { TaskRunner.publishProgress(this, params); }

  @Override public Future postToUiThread(final Runnable action) { return TaskRunner.postToUiThread(this, action); }

  @Override public void onPreExecute() { TaskRunner.onPreExecute(this); }

  @Override public void onPostExecute(final Object result) { TaskRunner.publishResult(this, result); }
}
