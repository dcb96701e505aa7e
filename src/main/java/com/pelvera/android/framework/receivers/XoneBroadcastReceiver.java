/*
 * Receives replication, provisioning and command broadcasts and routes each one by action to a
 * single handler. Finished file replication and data replication start serial tasks, and system
 * messages either run a task or schedule a sync job. A lock flag is stored in shared preferences,
 * and special commands close database connections or re-enable back navigation. onReceive drops
 * intents with no action or extras and catches whatever a handler throws, so handlers reject bad
 * input by throwing. The provisioning notification path creates its channel, checks by id for a
 * visible notification, posts one and cancels it after a delay.
 */
package com.pelvera.android.framework.receivers;

import app.task2.SystemMessageTask;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pelvera.android.framework.activities.MainListCollectionActivity;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.StringIds;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;

import app.util.BundleUtils;

import app.error.Throwables;

import app.error.ResIdsGroupB;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.replica2.ReplicaOkFilesTask;
import app.replica2.ReplicaOkTask;

import app.core.ActivityHost;

import app.job.ReplicaSyncJob;

public final class XoneBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * The same id is used to post, detect and cancel the provisioning notification, so posting
	 * again replaces rather than adds.
	 */
	private static final int LOCKED_FRAMEWORK_NOTIFICATION_ID = 652201;
	
	//--------------------------------------------------------------------------
	public static xoneApp getApp()
	{
		return xoneApp.getInstance();
	}
	
	//--------------------------------------------------------------------------
	public static NotificationManager getNotificationManager()
	{
		final xoneApp app = getApp();
		final NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Throws instead of returning null, so callers need no check of their own;
		// isProvisioningNotificationShown catches this and reports no notification.
		if(nm == null)
			throw new NullPointerException("Cannot obtain NotificationManager service");
		
		return nm;
	}
	
	public static NotificationManagerCompat getNotificationManagerCompat()
	{
		final NotificationManagerCompat nm = NotificationManagerCompat.from(getApp());
		
		if(nm == null)
			throw new NullPointerException("Cannot obtain NotificationManagerCompat service");
		
		return nm;
	}
	
	//--------------------------------------------------------------------------
	public void logMessage(CharSequence message)
	{
		if(TextUtils.isEmpty(message))
			return;
		
		Utils.logMessage("XoneBroadcastReceiver", message);
	}
	
	//--------------------------------------------------------------------------
	public void createProvisioningChannel()
	{
		// Notification channels exist only from Android O; on older versions the builder's channel
		// id has no effect.
		if(Build.VERSION.SDK_INT	<	Build.VERSION_CODES.O)
			return;
		
		final NotificationManagerCompat notificationManager = getNotificationManagerCompat();
		
		// Returns early when the channel already exists, so repeated calls do not rebuild it.
		if(notificationManager.getNotificationChannel("XOneFrameworkSecureProvisioningNotificationChannel") != null)
			return;
		
		final NotificationChannel ch = new NotificationChannel("XOneFrameworkSecureProvisioningNotificationChannel",
																					"XOneFramework secure provisioning notification channel",
																					NotificationManager.IMPORTANCE_HIGH);
		
		ch.enableLights(true);
		ch.enableVibration(true);
		notificationManager.createNotificationChannel(ch);
	}
	
	//--------------------------------------------------------------------------
	public void handleCommand(Bundle extras)
	{
		// Commands are matched by exact lowercase string. A missing or empty command is ignored
		// silently, and an unknown one is only logged.
		final String cmd = extras.getString("command");
		
		if(TextUtils.isEmpty(cmd))
			return;
		
		switch(cmd)
		{
		case "closedatabaseconnections":
			final String connectionString = extras.getString("connectionstring");
						
			final xoneApp app = getApp();
			app.closeDatabaseConnections(connectionString);
			break;
			
		case "exitframework":
			// bForce defaults to true when absent and is only logged. The action taken is to turn
			// back navigation on in the activity host, if there is one.
			Utils.logLine("XOneAndroidFramework", "Closing framework. bForce = " + extras.getBoolean("bForce", true));
			
			final ActivityHost host = getApp().getActivityHost();
			
			if(host != null)
				host.setBackEnabled(true);
			
			break;
			
		default:
			Utils.logLine("XOneAndroidFramework", "Unknown command: " + cmd);
			break;
		}
	}
	
	//--------------------------------------------------------------------------
	public void handleResultData(Bundle extras)
	{
		final String appname = extras.getString("appname");
		final ArrayList<Bundle> resultData = extras.getParcelableArrayList("resultData");
		
		// Both checks throw rather than return; onReceive catches and prints the exception, so a
		// malformed intent starts no task.
		if(TextUtils.isEmpty(appname))
			throw new IllegalArgumentException("Invalid argument, the app name cannot be null");
		
		if(resultData == null)
			throw new IllegalArgumentException("Invalid argument, resultData == null");
		
		final ReplicaOkFilesTask doReplicaFilesTask = new ReplicaOkFilesTask(appname, resultData);
		doReplicaFilesTask.runSeriallyAsyncTask();
	}
	
	//--------------------------------------------------------------------------
	public void handleReplicaOk(Bundle extras)
	{
		// Only intents whose sourcePackageName equals this process's package name are handled. A
		// missing name reads as empty and is skipped the same way.
		final String sourcePackageName = BundleUtils.getStringOrDefault(extras, "sourcePackageName", "");
		final String packageName = getApp().getPackageName();
		
		if(TextUtils.isEmpty(sourcePackageName))
		{
			logMessage("Empty source package name, this intent comes from an old replicator client. Ignoring.");
			return;
		}
		else if(!sourcePackageName.equals(packageName))
		{
			logMessage("Source package name (" + sourcePackageName + ") does not match current proccess package name(" + packageName + "). Ignoring.");
			return;
		}
		
		// The visible list is refreshed before the app name is validated. A matching table list
		// therefore still reloads the screen even when the intent then fails the app-name check.
		final ArrayList<String> tables = extras.getStringArrayList("tables");
		
		if(tables != null)
			refreshListCollection(tables);
		
		final String appname = extras.getString("appname");
		
		if(TextUtils.isEmpty(appname))
			throw new NullPointerException("doReplicaOk(): Malformed intent received, the app name cannot be null");
		
		// tables may be null here; it is passed to the task as is.
		final ReplicaOkTask doReplica = new ReplicaOkTask(appname, tables);
		doReplica.runSeriallyAsyncTask();
	}
	
	//--------------------------------------------------------------------------
	public void handleLockedState(Bundle extras)
	{
		// An absent key reads as false, so an intent without it stores unlocked. commit writes
		// synchronously, so the flag is saved before onReceive returns.
		final boolean locked = extras.getBoolean("locked");
		final xoneApp app = getApp();
		final SharedPreferences.Editor editor = app.getSharedPreferences("com.pelvera.live.SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING", Context.MODE_PRIVATE).edit();
		editor.putBoolean("locked", locked);
		editor.commit();
	}
	
	//--------------------------------------------------------------------------
	public void handleSystemMessage(Context context, Bundle extras)
	{
		final int code = extras.getInt("code");
		
		final String message = extras.getString("message");
		final String databasePath = extras.getString("database-path");
		final String receivePackage = extras.getString("live-receiver");
		final String livePackage = extras.getString("live-package-name");
		final String appName = extras.getString("app-name");
		final String idTask = extras.getString("id-task");
		
		// Every extra is read without checks: absent strings arrive as null and an absent code as
		// 0.
		final SystemMessageTask task = new SystemMessageTask(code, message, databasePath, livePackage, receivePackage, appName, idTask);
		
		// With no app instance and code 1003, a sync job is queued with a 100 ms delay. With an
		// app, a task that is not ready and code 1003, the notification is shown and a sync job is
		// queued 30 s later. Otherwise a ready task runs serially. A task that is not ready with
		// any other code is dropped.
		xoneApp app = xoneApp.peekInstance();
		
		//No hay app
		if(app == null &&
			task.getCode() == 1003)
		{	
			final ReplicaSyncJob syncJob = new ReplicaSyncJob(context, 100L, databasePath, livePackage, receivePackage, appName, idTask);
			syncJob.runAsync();
			return;
		}
		else if(!task.isReady() &&
				task.getCode() == 1003)
		{
			// 30 s becomes 30000 ms, used both as the notification's lifetime and as the sync
			// job's delay.
			final long delayTime = TimeUnit.SECONDS.toMillis(30L);
			showProvisioningNotification(context, delayTime);
			final ReplicaSyncJob syncJob = new ReplicaSyncJob(context, delayTime, databasePath, livePackage, receivePackage, appName, idTask);
			syncJob.runAsync();
			return;
		}
		else if(task.isReady())
		{
			task.runSeriallyAsyncTask();
		}
	}
	
	//--------------------------------------------------------------------------
	public boolean isProvisioningNotificationShown()
	{
		// getActiveNotifications exists only from Android M, so older versions always report false
		// here and showProvisioningNotification posts again.
		if(Build.VERSION.SDK_INT	<	Build.VERSION_CODES.M)
			return false;
		
		// Any failure, including a missing NotificationManager, is printed and counted as not
		// shown.
		try
		{
			final StatusBarNotification[] notifications = getNotificationManager().getActiveNotifications();
			
			if(notifications	==	null)
				return false;
			
			for (StatusBarNotification sb : notifications)
			{
				if(sb		== null)
					continue;
				
				//We just need to compare the id
				if(sb.getId()	== LOCKED_FRAMEWORK_NOTIFICATION_ID	)
					return true;
			}
			
			return false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	//--------------------------------------------------------------------------
	public void refreshListCollection(List<String> tables)
	{
		// Reloads only when the current activity is a MainListCollectionActivity whose collection
		// listens to one of the replicated tables; every other case returns quietly.
		final xoneApp app = getApp();
		Activity activity = app.getCurrentActivity();
		
		if(!(activity instanceof MainListCollectionActivity))
			return;
		
		final MainListCollectionActivity list = ((MainListCollectionActivity)activity);
		final String collName = list.getCollName();
		
		if(TextUtils.isEmpty(collName) || app.getAppData() == null)
			return;
		
		IXoneCollection coll = XoneBaseActivity.getCollection(collName);
		
		if(coll == null)
			 return;
		
		final String objectToListen = coll.getFixedUpdateObjectName();
		
		if(TextUtils.isEmpty(objectToListen))
			return;
		
		// The object name is lowercased with Locale.US before lookup, so the list must hold
		// lowercase names. For example, object Clients matches table clients but not Clients.
		if(tables.contains(objectToListen.toLowerCase(Locale.US)))
		{
			try
			{
				list.reloadRecords();
			}
			catch (Exception e)
			{
				// Reload failures are rethrown unchecked. When called from handleReplicaOk they
				// end in onReceive's catch, before the replica task is created.
				throw Throwables.propagate(e);
			}
		}
	}
	
	//--------------------------------------------------------------------------
	public void showProvisioningNotification(Context context, long delayTime)
	{
		final Context appContext = context.getApplicationContext();
		// The channel is ensured before posting because from Android O a notification on a missing
		// channel is not shown.
		createProvisioningChannel();
		
		// Skips posting while a notification with this id is active, so repeated messages neither
		// restart its chronometer nor schedule another cancel.
		if(isProvisioningNotificationShown())
			return;
		
		final NotificationCompat.BigTextStyle	textStyle		= new NotificationCompat.BigTextStyle().bigText(appContext.getString(StringIds.MESSAGE_LOCKED_FRAMEWORK));
		final long[] pattern	= new long[]{100,100,100};
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "XOneFrameworkSecureProvisioningNotificationChannel")
															.setDefaults(NotificationCompat.DEFAULT_ALL)
															.setSmallIcon(ResIdsGroupB.ic_stat_framework)
															.setWhen(System.currentTimeMillis())
															.setUsesChronometer(true)
															.setVibrate(pattern)
															.setContentTitle(appContext.getString(StringIds.TITLE_LOCKED_FRAMEWORK))
															.setContentText(appContext.getString(StringIds.MESSAGE_LOCKED_FRAMEWORK))
															.setStyle(textStyle);
		
		final NotificationManagerCompat notificationManager = getNotificationManagerCompat();
		notificationManager.notify(LOCKED_FRAMEWORK_NOTIFICATION_ID, builder.build());
		// Handler() binds to the calling thread's Looper, so this must run on a thread that has
		// one. The cancel fires delayTime ms later even if the user already dismissed the
		// notification.
		final Handler handler = new Handler();
		handler.postDelayed(() -> {
				notificationManager.cancel(LOCKED_FRAMEWORK_NOTIFICATION_ID);
			}, 
			delayTime);
	}
	
	//--------------------------------------------------------------------------
	@Override
	public void onReceive(final Context context,
                          final Intent intent)
	{
		// Intent, action and extras are checked in turn, and the missing one is logged. Every
		// handler reads extras, so none runs without them.
		if(intent == null)
		{
			logMessage("Invoked with null intent parameter, ignoring");
			return;
		}
		
		final String action = intent.getAction();
		
		if(TextUtils.isEmpty(action))
		{
			logMessage("Invoked with no action set, ignoring");
			return;
		}
		
		final Bundle extras = intent.getExtras();
				
		if(extras == null)
		{
			logMessage("Invoked with no extras set, ignoring");
			return;
		}
		
		// Every handler exception, including the deliberate ones for malformed intents, is printed
		// here and never reaches the system.
		try 
		{
			switch(action)
			{
			case "com.pelvera.replicator.replicafilesok":
				handleResultData(extras);
				break;

			case "com.pelvera.replicator.replicaok":
				handleReplicaOk(extras);
				break;
			case "com.pelvera.framework.systemmessage":
				handleSystemMessage(context, extras);
				break;
				
			case "com.pelvera.live.SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING":
				handleLockedState(extras);
				break;
				
			case "XONESPECIALCOMMAND":
				handleCommand(extras);
				break;

			default:
				logMessage("Unknown action " + action);
				break;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
}
