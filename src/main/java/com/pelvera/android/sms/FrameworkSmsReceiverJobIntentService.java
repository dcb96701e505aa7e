package com.pelvera.android.sms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.fragment.app.FragmentActivity;

import app.sms.SmsHelper;
import app.sms.SmsDecoder;

import com.pelvera.android.utils.Utils;

import app.core.ErrorReporter;
import app.core.AppContext;

public final class FrameworkSmsReceiverJobIntentService extends JobIntentService {
	public static void enqueueSmsWork(Context context, Intent work) {
		// 2000 is the job ID; JobIntentService needs one constant ID per service class.
		JobIntentService.enqueueWork(context.getApplicationContext(), FrameworkSmsReceiverJobIntentService.class, 2000, work);
	}

	@Override
	public void onHandleWork(@NonNull Intent intent) {
		SmsHelper.log("FrameworkSmsReceiverJobIntentService(): onHandleWork()");
		try {
			final String action = intent.getAction();
			// Intents with any other action are ignored.
			if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action))
				handleSmsIntent(intent);

		} catch (Exception e)
		{
			handleError(e);
		}
	}

	public final AppContext getXoneApp() {
		return (AppContext) getApplicationContext();
	}

	/**
	 * Errors go to the fragment manager only when it implements ErrorReporter; otherwise the stack
	 * trace is printed.
	 */
	public final void handleError(Throwable ex) {
		FragmentActivity fm = getXoneApp().getFragmentManager();
		if (fm instanceof ErrorReporter) {
			ErrorReporter errorReporter = (ErrorReporter) fm;
			errorReporter.logError(ex);
		} else
			ex.printStackTrace();
	}

	public final void handleSmsIntent(Intent intent) {
		SmsHelper.log("SmsReceiverService(): Intercept SMS");
		if (intent == null) {
			SmsHelper.log("SmsReceiverService(): Empty intent received");
			return;
		}
		Bundle bundle = intent.getExtras();
		if (bundle == null)
			return;

		SmsMessage[] msgs = Utils.getSmsMessages(intent);
		if (msgs.length == 0) {
			return;
		}

		final SmsMessage sms = msgs[0];
		// The class and replace flags are read from the first PDU only.
		if (sms.getMessageClass() == SmsMessage.MessageClass.CLASS_0 || sms.isReplace()) {
			// skip messages Class 0 (flash messages) or messages "to be updated" already in storage
			return;
		}
		// must read all PDUs
		String messageBody;
		String address = sms.getOriginatingAddress();

		SparseArray<String> messages = new SparseArray<>();
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < msgs.length; i++) {
			messages.put(i, msgs[i].getMessageBody());
			sb.append(msgs[i].getMessageBody());
		}

		messageBody = sb.toString();

		processSms(address, messageBody);
	}

	public final void processSms(String originatingAddress, String messageBody) {
		// An empty body never reaches the decoder.
		if (TextUtils.isEmpty(messageBody))
			return;

		int commandResult = SmsDecoder.findMatchingRule(getXoneApp(), originatingAddress, messageBody);
		// Rules are applied only after a positive command match.
		if (commandResult > 0)
			SmsDecoder.applyRules(getXoneApp(), originatingAddress, messageBody);
	}
}
