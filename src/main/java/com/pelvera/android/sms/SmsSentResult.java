package com.pelvera.android.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import app.sms.SmsQueueDatabase;
import app.sms.SmsHelper;

import app.util.IntentUtils;

import app.core.AppContext;

/**
 * The "sId" extra names the queued message; when it is missing, an empty ID is used.
 */
public final class SmsSentResult extends BroadcastReceiver {
	/**
	 * Marks the message for retry, then schedules a resend after the retry interval; scheduling
	 * happens even without a database.
	 */
	public final void onSendFailed(AppContext app,  String sMessageId) {
		SmsQueueDatabase db = SmsQueueDatabase.getInstance(app, true);
		if (db != null)
			db.setRetryByErrorStatus(sMessageId);

		SmsSenderService.scheduleSend(app, false);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		AppContext app = (AppContext) context.getApplicationContext();

		String sMessageId;
		int resultCode = getResultCode();

        switch (resultCode)
        {
            // Success removes the message from the queue.
            case Activity.RESULT_OK: {
				sMessageId = IntentUtils.getStringExtraOr(intent, "sId", "");
				SmsHelper.log("Message ID: " + sMessageId + " Status: RESULT_OK");

				SmsQueueDatabase db = SmsQueueDatabase.getInstance(app, true);
				if (db != null)
					db.deleteSentSms(sMessageId);
                break;
			}
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE: {
				sMessageId = IntentUtils.getStringExtraOr(intent, "sId", "");
				SmsHelper.log("Message ID: " + sMessageId + " Status: RESULT_ERROR_GENERIC_FAILURE");
				onSendFailed(app, sMessageId);
				break;
			}
			case SmsManager.RESULT_ERROR_RADIO_OFF: {
				sMessageId = IntentUtils.getStringExtraOr(intent, "sId", "");
				SmsHelper.log("Message ID: " + sMessageId + " Status: RESULT_ERROR_RADIO_OFF");
				onSendFailed(app, sMessageId);
				break;
			}
            case SmsManager.RESULT_ERROR_NULL_PDU: {
				sMessageId = IntentUtils.getStringExtraOr(intent, "sId", "");
				SmsHelper.log("Message ID: " + sMessageId + " Status: RESULT_ERROR_NULL_PDU");
				onSendFailed(app, sMessageId);
                break;
			}
            case SmsManager.RESULT_ERROR_NO_SERVICE: {
				sMessageId = IntentUtils.getStringExtraOr(intent, "sId", "");
                SmsHelper.log("Message ID: " + sMessageId + " Status: RESULT_ERROR_NO_SERVICE");
				onSendFailed(app, sMessageId);
                break;
			}
            // Unknown result codes are only logged; the queued message is left as is and no retry
            // is scheduled.
            default: {
				sMessageId = IntentUtils.getStringExtraOr(intent, "sId", "");
				SmsHelper.log("Message ID: " + sMessageId + " Status: Unknown");
            }
        }
	}
}
