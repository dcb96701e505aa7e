package com.pelvera.android.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import app.sms.SmsDecoder;
import app.sms.SmsHelper;

import com.pelvera.android.utils.Utils;

import app.core.AppContext;

public final class FrameworkSmsCommandReceiver extends BroadcastReceiver {
	public final int runCommand(AppContext app, String originatingAddress, String messageBody) {
		if (TextUtils.isEmpty(messageBody))
			return 0;

		// Negative decoder results are clamped to 0, so callers only see 0 or a positive command
		// code.
		return Math.max(SmsDecoder.findMatchingRule(app, originatingAddress, messageBody), 0);
	}

	public final int processSmsIntent(AppContext app, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle == null)
			return 0;

		SmsMessage[] msgs = Utils.getSmsMessages(intent);

		if (msgs.length == 0)
			return 0;

		String originatingAddress = msgs[0].getOriginatingAddress();
		StringBuilder messageBody = new StringBuilder();
		// A multipart SMS arrives as several PDUs; bodies are joined in order, and the sender
		// comes from the first one.
		for (SmsMessage msg : msgs)
			messageBody.append(msg.getMessageBody());

		return runCommand(app, originatingAddress, messageBody.toString());
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			context = context.getApplicationContext();

			SmsHelper.log("FrameworkSmsCommandReceiver.onReceive()");
			// The same intent is retargeted and queued to the job service before the command
			// check, so queued work happens whatever the check returns.
			intent.setClass(context, FrameworkSmsReceiverJobIntentService.class);
			intent.putExtra("result", getResultCode());
			FrameworkSmsReceiverJobIntentService.enqueueSmsWork(context, intent);

			int commandResult = processSmsIntent((AppContext) context, intent);
			// Only a result of exactly 1 aborts the broadcast; other positive values just return.
			if (commandResult > 0) {
				if (commandResult != 1) {
					return;
				}
				SmsHelper.log("Error, android version >= KitKat. Cannot abort command SMS broadcast.");
				abortBroadcast();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
