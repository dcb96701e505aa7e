/*
 * Runs the app's "replica-ok" script nodes after a replication and then posts one notification for
 * collections flagged notify="true" that hold items not seen before. call() first reads the app
 * state from the global app data. With no app data it loads the application from its license,
 * config files and SQLite database and then logs on the user saved in lastexecuted.ini. With app
 * data but no user it logs that saved user on, and otherwise it goes straight to the nodes.
 * executeNode runs each node on the current company, waiting for any script already running and
 * setting the busy flag around the run, while addNewItems records every seen item key in the app
 * context's shared notified-items vector, so an item triggers a notification only once while that
 * vector keeps its keys.
 */
package app.replica2;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.framework.Drawables;
import com.pelvera.android.framework.StringIds;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.notify.XoneNotifyActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.task3.AsyncJob;
import app.task3.TaskRunner;

import app.util.IniFile;
import app.util.LocalizationUtils;
import app.util.StringUtils;

import app.xml.XmlElement;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;


import app.core.AppContext;
import app.core.ActivityHost2;
import app.core.SqlError;
import app.core.XmlNode;
import app.core.XmlNodeList;

import app.state.AppState;

import xone.runtime.core.XoneDataObject;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public final class ReplicaOkTask implements AsyncJob {
   /**
    * Set to true only by logonSavedUser and never reset, so a task that had to build the app scope
    * itself never posts refresh messages from postRefreshMessage.
    */
   public boolean autoLogon = false;

   public final String appName;
   /**
    * Raw list whose entries are cast to String in executeReplicaNodes; it may be null, and empty
    * entries are skipped. An entry "x" selects the node "replica-ok-x".
    */
   public final List nodeSuffixes;

   public ReplicaOkTask(String appName, List extraReplicaSufixes) {
      this.appName = appName;
      this.nodeSuffixes = extraReplicaSufixes;
   }

   /**
    * Notifications on Android 8.0 (API 26) and later need a channel, so the high-importance
    * channel is created here once, with id and name both "Replica Notification Channel". It is
    * looked up first and not created again if present; on older versions nothing happens.
    */
   @SuppressLint("NewApi")
   public static void ensureNotificationChannel() {
      if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
         final NotificationManager nm = xoneApp.getNotificationManager();
         if (nm.getNotificationChannel("Replica Notification Channel") == null) {
            NotificationChannel nc = new NotificationChannel("Replica Notification Channel", "Replica Notification Channel", NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(nc);
         }
      }
   }

   /**
    * Returns null when loading fails, when no user name was saved, or when LogonUser throws; the
    * password-like arguments are passed as empty strings.
    */
   private IXoneObject logonSavedUser() {
      autoLogon = true;
      
      IXoneApp appData = xoneApp.getAppData();
      if(appData == null) {
         // loadApplication creates the app data when it is missing, so the global is read again
         // after a successful load.
         if(this.loadApplication() == false) return null;
         appData = xoneApp.getAppData();
      }

      if(appData != null) {
         
         try {
            String name = getSavedUserName();
            
            if(name == null) {
               Utils.logLine("XOneAndroidFramework", "User has never loggued in the app before");
               return null;
            }

            IXoneObject loggedUser = appData.LogonUser(name, "", "", autoLogon);
   
            return loggedUser;
         }
         catch(Exception e) {
            e.printStackTrace();
         }
         
      }
      
      return null;
   }

   /**
    * The key joins the version name with "##user", e.g. version "3.1" gives "3.1##user", so a name
    * saved by another app version is not found. Returns null when the file or key is missing, the
    * value is empty or reading throws.
    */
   private String getSavedUserName() {

      try {
         AppContext ctx = xoneApp.getInstance();
         File iniFile = new File(ctx.getFilesDir(), "lastexecuted.ini");
         if (!iniFile.exists()) {
            return null;
         }

         IniFile ini = new IniFile(iniFile);
         String key = ctx.getVersionName() + "##user";
         if (ini.hasGlobalKey(key)) {
            String s = ini.getString(key);
            if (TextUtils.isEmpty(s) == false) {
               return s;
            }
         }
      }
      catch(Exception e) {
         e.printStackTrace();
      }

      return null;
   }

   /**
    * Returns true only after the database has been initialized; every missing file, bad license
    * status or exception ends in false, with the exception printed.
    */
   private boolean loadApplication() {
      xoneApp ctx = xoneApp.getInstance();
      IXoneApp appData = xoneApp.getAppData();
      InputStream is_mappings = null;
      InputStream is_appxml = null;
      InputStream is_license = null;
      
      String strMappings = "mappings.xml";

      try {

         // Only when no app data exists is the state reset and the app written; the app data is
         // then read back and given a UI, and UseTranslation (default true) and EncryptApp
         // (default false) are read from app.ini in the directory returned by getLanguage.
         if(appData == null) {
            ctx.resetState();
            ctx.writeFile(this.appName);

            appData = xoneApp.getAppData();
            appData.setUserInterface(new XoneGlobalUI());

            File appIni = new File(ctx.getLanguage(), "app.ini");
            IniFile ini = new IniFile(appIni);
            ctx.setUseTranslation(ini.getGlobalBoolean("UseTranslation", true));
            ctx.setBusy(ini.getGlobalBoolean("EncryptApp", false));
         }

         try {
            // The script engine is made for this app, as the app loader does, before any node runs.
            XOneJavascript.getEngine(ctx);
            // Datemask por defecto.
            appData.setDatemask("ymd");

            try {
               is_license = ctx.openResource(ctx, "license.ini");
               if (is_license == null) {
                  return false;
               }

               // A status of -1 or -2 stops the load with false; any other value continues. The
               // finally block closes the license stream on both paths.
               int nInitStatus = appData.InitMasterData(is_license);

               switch (nInitStatus) {
                  case -1:
                  case -2:
                     return false;
               }
            } finally {
               Utils.closeQuietly(is_license);
            }

            boolean bLoadAppXml = false;
            // Source type 1 means mappings.xml; it becomes 2 when the .xne mappings file is used
            // instead.
            int nSourceType = 1;

            final String strLocalizedMappings = ctx.resolvePath("mappings.xml");
            final boolean online = ctx.isOnline();
            // The localized mappings.xml must exist even when mappings.xne is chosen later, or
            // loading stops here.
            if (!new File(LocalizationUtils.localizeFilePath(ctx, 
                  strLocalizedMappings, 
                  online)).exists()) {
               return false;
            }

            // document if any xml.sec file (encrypted) is to be loaded
            final boolean isEncryptFiles = appData.isEncryptFiles();
            // The name is "app.xml.sec" when the app encrypts files, else "app.xml"; if its
            // localized file is absent, no stream is opened and LoadConfigFile receives null for
            // it.
            final String strEncryptedAppXml = ctx.resolvePath("app.xml" + 
                  (isEncryptFiles? 
                     ".sec" : 
                        ""));

            if (new File(LocalizationUtils.localizeFilePath(ctx, 
                  strEncryptedAppXml, 
                  online)).exists()) {
               is_appxml = ctx.openStream("app.xml", isEncryptFiles);
               bLoadAppXml = true;
            }

            try {
               // Usa el fichero de mappings XNE si existe.
               boolean bLoadAppXne = false;
               bLoadAppXne = ctx.isFeatureEnabled("mappings.xne", appData.isEncryptFiles());
               if (bLoadAppXne) {
                  nSourceType = 2;
                  strMappings = "mappings.xne";
               }

               is_mappings = ctx.openStream(strMappings, appData.isEncryptFiles());
               
               // Both streams are closed in the finally block whether LoadConfigFile succeeds or
               // throws.
               appData.LoadConfigFile(ctx.getLanguage(),
                     (bLoadAppXml) ? is_appxml : null,
                     is_mappings,
                     ctx.isOnline(), 
                     nSourceType);
            } finally {
               Utils.closeQuietly(is_mappings);
               Utils.closeQuietly(is_appxml);
            }

            appData.setObjectPrefix("gen");
            
            final StringBuilder sb = new StringBuilder("sqlite:");
            
            // The connection string is "sqlite:" plus the absolute database path, e.g.
            // "sqlite:/data/app/db.sqlite". An empty path throws, which the catch turns into
            // false, and a missing file returns false before Initialize.
            final String appDataBasePath = ctx.resolvePath(appData.getDataBasePath());
            if (TextUtils.isEmpty(appDataBasePath)) {
               throw new NullPointerException("sDatabasePath == null");
            }
            
            File f = new File(appDataBasePath);
            
            if(f.exists() == false) {
               return false;
            }

            sb.append(f.getAbsolutePath());
            
            appData.Initialize(sb.toString());
            // The restart and the dirty flag follow Initialize, so they run only once the database
            // is open.
            ctx.restartApp();
            ctx.setDirty(true);
            return true;
         } catch (Exception loadConfig) {
            loadConfig.printStackTrace();
            return false;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   @Override
   public Void call() {
      try {
         Thread.currentThread().setName("ReplicaOkTask");

         final AppState state = getAppState();
         switch(state) {
         case NotRunning:
            Utils.logLine("XOneAndroidFramework", "App is not running, creating new application scope for replica-ok node execution");
            // A Looper is prepared only on this path, where this thread builds the app scope
            // itself before logging on.
            try {
               Looper.prepare();
            } catch(Exception ignore) {
               // Falla si el Looper ya se preparó en este hilo
            }
            IXoneObject user = this.logonSavedUser();
            if(user == null) {
               Utils.logLine("XOneAndroidFramework", "Cannot create application scope, skipping replica-ok node execution");
            }
            else {
               this.executeReplicaNodes();

               final xoneApp ctx = xoneApp.getInstance();
               // Run only after nodes ran in a scope this task created; the call is tagged with
               // this method's name.
               ctx.setStatus("ReplicaOkTask.call()", false);
            }
            break;
         case NotLoggedInYet:
            Utils.logLine("XOneAndroidFramework", "App is running, not logged in yet. Attempting to logon with last saved username");
            IXoneApp appData = xoneApp.getAppData();
            if(appData != null) {
               final String name = this.getSavedUserName();
               if(name == null) {
                  Utils.logLine("XOneAndroidFramework", "User has never loggued in the app before, skipping replica-ok node execution");
               }
               else {
                  // Unlike logonSavedUser this path leaves autoLogon false, so nodes run here
                  // still post refresh messages.
                  IXoneObject loggedUser = appData.LogonUser(name, "", "", true);
                  if(loggedUser != null) {
                     this.executeReplicaNodes();
                  }
                  else {
                     Utils.logLine("XOneAndroidFramework", "Cannot logon user, skipping replica-ok node execution");
                  }
               }
            }
            else {
               Utils.logLine("XOneAndroidFramework", "Inconsistent state, appData is null. Skipping replica-ok node execution");
            }
            break;
         case Running:
            Utils.logLine("XOneAndroidFramework", "App is running and logged in");
            this.executeReplicaNodes();
            break;
         }
      }
      catch(Exception e) {
         e.printStackTrace();
      }
      return null;
   }

   /**
    * NotRunning when there is no app data, NotLoggedInYet when there is app data but no user, else
    * Running.
    */
   private AppState getAppState() {
      IXoneApp appData = xoneApp.getAppData();
      if(appData == null) {
         return AppState.NotRunning;
      }

      if(appData.getUser() == null) {
         return AppState.NotLoggedInYet;
      }

      return AppState.Running;
   }

   /**
    * Sends message 2012 to the app handler; nothing is sent when autoLogon is set or the handler
    * is null.
    */
   public final void postRefreshMessage() {
      xoneApp ctx = xoneApp.getInstance();
      Handler h = ctx.getHandler();
      if (this.autoLogon == false && h != null) {
         Message msg = h.obtainMessage();
         msg.what = 2012;
         h.sendMessage(msg);
      }
   }

   /**
    * Does nothing when the app is exiting or there is no app data or config file. Nodes run only
    * with a current company, while the notify check below runs either way.
    */
   public final void executeReplicaNodes() {
      // ejecuta los nodos replica-ok y avisa de las colecciones con notify=true
      try {
         xoneApp xoneContext = xoneApp.getInstance();
         IXoneApp appData = xoneApp.getAppData();
         if (!xoneContext.isExiting() && appData != null && appData.getConfigFile() != null) {
            IXoneObject xCompany = appData.getCurrentCompany();
            if (xCompany != null) {
               // verifica si nodo replica-ok existe en el currentcompany
               XmlNode replicaOkNode = xCompany.GetNode("replica-ok");
               if (replicaOkNode != null) {
                  Utils.logLine("XOneAndroidFramework", " +++ REPLICA-OK Start Executed");
                  // The panel-refresh attribute is parsed with true as its default; if reading it
                  // throws, refreshPanel stays true.
                  boolean refreshPanel = true;
                  String sRefreshPanel = null;
                  try {
                     sRefreshPanel = replicaOkNode.getAttribute("panel-refresh");
                     refreshPanel = StringUtils.parseBoolean(sRefreshPanel, true);
                  } catch (Exception xxxxx) {
                     xxxxx.printStackTrace();
                  }
                  executeNode("replica-ok", refreshPanel);
               }

               if (this.nodeSuffixes != null) {
                  // Suffix nodes run in list order after replica-ok, and a suffix with no matching
                  // node is skipped.
                  for (int i = 0; i < this.nodeSuffixes.size(); i++) {
                     final String sufix = (String) this.nodeSuffixes.get(i);
                     if (!TextUtils.isEmpty(sufix)) {
                        final String node = "replica-ok-" + sufix;
                        XmlNode extraReplicaOkNode = appData.getCurrentCompany().GetNode(node);
                        if (extraReplicaOkNode != null) {
                           Utils.logLine("XOneAndroidFramework", "doReplicaOk(): executing <" + node + ">.");
                           boolean refreshPanel = true;
                           String sRefreshPanel = null;
                           try {
                              sRefreshPanel = extraReplicaOkNode.getAttribute("panel-refresh");
                              refreshPanel = StringUtils.parseBoolean(sRefreshPanel, true);
                           } catch (Exception xxxxx) {
                              xxxxx.printStackTrace();
                           }
                           executeNode(node, refreshPanel);
                        }
                     }
                  }
               }
            }


            // Verifica si hay colecciones en el xml con notify=true.
            XmlNode propsNodes = appData.getConfigFile().selectNode("collprops");
            if (propsNodes != null) {
               // addNewItems is called for every matching collection, not only until one reports
               // new items, so each collection's keys are recorded on this pass.
               XmlNodeList collNodes = propsNodes.selectNodesByTag("coll", "notify", "true");
               if (collNodes.count() != 0) {
                  ArrayList<String> collsNames = new ArrayList<>();
                  StringBuilder collTitles = new StringBuilder();

                  for (int i = 0; i < collNodes.count(); i++) {
                     boolean bNotify = addNewItems(collNodes.get(i));
                     if (bNotify) {
                        String collName = collNodes.get(i).getAttribute("name");
                        String collNotifyTitle = collNodes.get(i).getAttribute("notify_title");
                        // The title falls back from notify_title to title and then to a fixed
                        // text; each title ends with a line break in the joined message.
                        if (TextUtils.isEmpty(collNotifyTitle))
                           collNotifyTitle = collNodes.get(i).getAttribute("title"); // si no tiene notify_title se lo saca del title
                        if (TextUtils.isEmpty(collNotifyTitle))
                           collNotifyTitle = "Tiene nuevos elementos.";
                        collTitles.append(collNotifyTitle).append("\n");
                        collsNames.add(collName);
                     }
                  }
                  // One notification covers every collection with new items, and none is posted
                  // when there are none.
                  if (collsNames.isEmpty() == false) {
                     showNotification(collTitles.toString(), collsNames);
                  }
               }
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Polls every 100 ms while a script is executing and returns if the app data disappears
    * meanwhile. It then sets the busy flag, runs the node on the current company, and hands any
    * data object popped from the app data to the app context.
    */
   public final void executeNode(String node, boolean refresh) {
      IXoneApp appData = xoneApp.getAppData();
      if (appData != null) {
         try {
            IXoneObject xCompany = appData.getCurrentCompany();
            if (xCompany == null) {
               return;
            }
            while (appData.IsScriptExecute()) {
               try {
                  Thread.sleep(100);
                  if (xoneApp.getAppData() == null) {
                     return;
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
            if (xoneApp.getAppData() == null) {
               return;
            }
            // The busy flag is cleared in the finally block on whatever app data exists then, so
            // it is not left set after an exception.
            appData.setisbusy(true);
            xCompany.ExecuteNode(node);

            final XoneDataObject xdo = (XoneDataObject) appData.PopValue();
            if(xdo != null) {
               xoneApp.getInstance().setDataObject(xdo);
            }

            if (refresh) {
               postRefreshMessage();
            }

         } catch (Exception ex) {
            ex.printStackTrace();
            // On failure the app's SQL error description, when present, replaces the exception
            // message. A non-empty message is shown by an ActivityHost2 host, else the exception
            // is logged there, and a requested refresh is still posted.
            String msg = ex.getMessage();
            if (TextUtils.isEmpty(msg)) {
               msg = "";
            }
            appData = xoneApp.getAppData();
            if (appData != null) {
               if (refresh) {
                  this.postRefreshMessage();
               }
               SqlError sqlErr = appData.getError();
               if (sqlErr != null) {
                  msg = sqlErr.getDescription();
               }
               xoneApp ctx = xoneApp.getInstance(); 
               FragmentActivity frag = ctx.getFragmentManager();

               if (frag instanceof ActivityHost2) {
                  if (!TextUtils.isEmpty(msg)) {
                     ((ActivityHost2) frag).showMessage(msg);
                  } else {
                     ((ActivityHost2) frag).logError(ex);
                  }
               }
            }
         } finally {
            appData = xoneApp.getAppData();
            if (appData != null) {
               appData.setisbusy(false);
            }
         }
      }
   }

   /**
    * Returns true when the collection clone, filtered by notify-filter if given, holds at least
    * one item whose key is not yet in the notified vector. Keys are added as found, e.g. ids 1 and
    * 2 on the first call add two keys and return true, ids 1, 2, 3 next add one and return true,
    * and 1, 2 again return false.
    */
   public static boolean addNewItems(XmlNode collNode) {
      if (collNode == null) {
         return false;
      }

      String collName = collNode.getAttribute("name");
      if (TextUtils.isEmpty(collName)) {
         return false;
      }

      IXoneApp appData = xoneApp.getAppData();
      if(appData == null) {
         return false;
      }

      try {
         IXoneCollection coll = appData.GetCollection(collName);
         // The filter and browse run on this clone, which is cleared after browsing.
         coll = coll.CreateClone();
         if (coll == null) {
            return false;
         }

         String filter = collNode.getAttribute("notify-filter");
         if(TextUtils.isEmpty(filter) == false) {
            coll.setFilter(filter);
         }

         boolean newItemsExist = false;
         coll.StartBrowse();
         while (coll.getCurrentItem() != null) {
            String id = coll.getCurrentItem().GetObjectIdString();
            // Items with an empty id string are skipped and never counted as new.
            if (!TextUtils.isEmpty(id)) {
               String key = XmlElement.buildKey(collName, "ID", id);
               xoneApp ctx = xoneApp.getInstance();
               Vector foundItems = ctx.getNotifiedItems();
               if (!foundItems.contains(key)) {
                  foundItems.add(key);
                  newItemsExist = true;
               }
            }
            coll.MoveNext();
         }
         coll.EndBrowse();
         coll.Clear();
         return newItemsExist;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Throws instead of returning null, so callers can use the manager directly.
    */
   public static NotificationManagerCompat getNotificationManager() {
      final NotificationManagerCompat mgr = NotificationManagerCompat.from(xoneApp.getInstance());
      if (mgr == null) {
         throw new NullPointerException("Cannot obtain NotificationManager service");
      }
      return mgr;
   }
   
   /**
    * Posts the notification with fixed id 155555, so a later call replaces the earlier one;
    * tapping it opens XoneNotifyActivity with the collection names under "notifycollections". The
    * same activity is then also started directly with those names.
    */
   public final void showNotification(CharSequence text, ArrayList collsNames) {
      Context ctx = xoneApp.getInstance();
      Intent notifyIntent = new Intent(ctx, XoneNotifyActivity.class); 
      notifyIntent.putStringArrayListExtra("notifycollections", collsNames);
      PendingIntent contentIntent = PendingIntent.getActivity(
            ctx,
            /* request code */ 0,
            notifyIntent,
            Utils.getPendingIntentFlags(true, /* flags */ 0)
            );
      
      // The channel must exist before notify on Android 8.0 and later, so it is ensured before
      // building.
      ensureNotificationChannel();

      final NotificationCompat.Builder notificationBuilder =
            new NotificationCompat.Builder(ctx, "Replica Notification Channel")
         .setContentIntent(contentIntent)
         .setSmallIcon(Drawables.notifyIcon)
         .setTicker(ctx.getString(StringIds.notifyTicker))
         .setAutoCancel(true)
         .setContentTitle(ctx.getString(StringIds.notifyTitle))
         .setContentText(text);
      final Notification notification = notificationBuilder.build();
      // The default flags are ORed in so any defaults the builder already set are kept.
      notification.defaults |= Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
      
      NotificationManagerCompat manager = getNotificationManager();
      manager.notify(155555, notification);

      Intent in = new Intent(ctx, XoneNotifyActivity.class);
      in.putStringArrayListExtra("notifycollections", collsNames);
      in.setAction(Intent.ACTION_MAIN);
      // A new-task flag is needed because the activity is started from the application context,
      // not from an activity.
      in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ctx.startActivity(in);
   }

   @Override
   public void onPostExecute(Object v) {
      TaskRunner.publishResult(this, v);
   }

   @Override
   public void onPreExecute() {
      TaskRunner.onPreExecute(this);
   }

   @Override
   public void onProgressUpdate(Object... data) {
      TaskRunner.publishProgress(this, data);
   }

   @Override
   public Future postToUiThread(Runnable r) {
      return TaskRunner.postToUiThread(this, r);
   }

   /**
    * The scheduling methods all hand this job to TaskRunner: runExecutor uses the caller's
    * executor, runSerially and runSeriallyAsyncTask use TaskRunner's two serial executors, and the
    * callbacks above forward results, progress and pre-execute events to it.
    */
   @Override
   public Future runExecutor(ExecutorService exec) {
      return TaskRunner.runOn(this, exec);
   }

   @Override
   public Future runSeriallyAsyncTask() {
      return TaskRunner.runOnSerialAsyncTaskExecutor(this);
   }

   @Override
   public Future runSerially() {
      return TaskRunner.runOnSerialExecutor(this);
   }
}
