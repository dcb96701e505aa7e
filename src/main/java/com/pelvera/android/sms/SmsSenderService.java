package com.pelvera.android.sms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import app.sms.LogoResource;
import app.sms.SmsHelper;
import app.sms.SmsQueueDatabase;

import com.pelvera.interfaces.IRuntimeObject;

import java.util.concurrent.TimeUnit;

import app.core.AppContext;

import androidx.core.app.JobIntentService;

import invocation.CallContext;

public final class SmsSenderService extends JobIntentService {

	/**
	 * Falls back to 30 when no SmsService object exists or the call fails; onHandleWork treats the
	 * value as seconds.
	 */
	public static long getRetryInterval(AppContext app) {
		try {
			IRuntimeObject smsService = app.findRuntimeObject("SmsService");

			if (smsService != null)
				return (Long) smsService.Invoke("GetRetryInterval", CallContext.Method, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return 30L;
	}

	public static void scheduleSend(AppContext app, boolean initialLaunch) {
		enqueueSend(app, initialLaunch, getRetryInterval(app));
	}

	public static void enqueueSend(AppContext app, boolean initialLaunch, long nWaitBeforeSend) {
		// Without a queue database nothing is enqueued.
		SmsQueueDatabase db = SmsQueueDatabase.getInstance(app, true);

		if (db == null)
			return;

		Intent i = new Intent((Context) app, SmsSenderService.class);
		i.putExtra("nWaitBeforeSend", nWaitBeforeSend);
		i.putExtra("bInitialLaunch", initialLaunch);

		// launcherIcon is used as the job ID and must stay the same for this service class.
		JobIntentService.enqueueWork((Context) app, SmsSenderService.class, LogoResource.launcherIcon, i);
	}

	@Override
	public void onHandleWork(@NonNull Intent intent) {
		final long DEF_RETRY_VALUE = -1;
		long nWaitBeforeSend = DEF_RETRY_VALUE;
		boolean bInitialLaunch = false;

		final Bundle extras = intent.getExtras();
		if (extras == null) {
			SmsHelper.log("extras == null");
			return;
		}

		bInitialLaunch = extras.getBoolean("bInitialLaunch", false);
		AppContext app = (AppContext) getApplicationContext();
		SmsQueueDatabase db = SmsQueueDatabase.getInstance(app, true);

		// Only the initial launch resets "in sending" messages, before the wait, so this pass
		// picks them up again.
		if (bInitialLaunch && db != null) {
			// Let's allow that first request from app to reset all "in sending" messages.
			db.resetSendingSmsStatus();
		}

		// A missing extra reads as 0, meaning no wait; with 30 the worker thread sleeps 30 seconds
		// before sending.
		nWaitBeforeSend = extras.getLong("nWaitBeforeSend");

		if (nWaitBeforeSend > 0)
			try {
				TimeUnit.SECONDS.sleep(nWaitBeforeSend);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}

		if (db != null)
			db.sendUnsentSms();
	}
}
