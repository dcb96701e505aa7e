package com.pelvera.android.sms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;

import app.sms.SmsQueueDatabase;

import com.android.internal.telephony.ISms;
import com.pelvera.android.script.runtimeobjects.RuntimeObjectTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Queued SMS as a script sends it (smsService.SendRetry): the text is stored in the queue, the
 * sender job hands it to SmsManager, and the platform's "sent" report removes it from the queue.
 */
public class SmsQueueSendTest extends RuntimeObjectTestBase {

    @Before
    public void setUpSms() {
        // one queue per app: the previous test's instance belongs to another Application
        SmsQueueDatabase.instance = null;
        // Robolectric's SDK 35 registers no platform SMS service (as in SettingsAndMessagingTest)
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
    }

    private int queued(String where) {
        try (Cursor c = SmsQueueDatabase.getInstance(app, true).getWritableDatabase()
                .query("SMS_QUEUE", null, where, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void queuedSmsIsSentByTheJobAndLeavesTheQueueOnceSent() {
        SmsService sms = (SmsService) app.findObject("smsService");
        assertEquals(0, sms.sendRetry("600111222", "hola"));
        assertEquals(1, queued("STATUS = 0"));

        // the system runs the job the script enqueued
        Intent work = new Intent(app, SmsSenderService.class).putExtra("nWaitBeforeSend", 0L).putExtra("bInitialLaunch", false);
        Robolectric.buildService(SmsSenderService.class).create().get().onHandleWork(work);

        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("600111222", sent.getDestinationAddress());
        assertEquals("hola", sent.getText());
        assertEquals(1, queued("STATUS = 1"));

        // the radio reports the SMS as sent
        Intent report = new Intent().setComponent(new ComponentName(app, SmsSentResult.class))
                .putExtra("sId", shadowOf(sent.getSentIntent()).getSavedIntent().getStringExtra("sId"));
        app.sendOrderedBroadcast(report, null, null, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, queued(null));
    }
}
