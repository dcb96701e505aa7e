package app.sms;

import app.callbacks2.JavascriptTask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.pelvera.interfaces.IXoneObject;

import app.util.IntentUtils;

import app.core.ErrorReporter;
import app.core.ActivityHost2;
import app.core.AppContext;

public final class SmsRetrievedReceiver extends BroadcastReceiver
{
    public final AppContext context;
    public final IXoneObject xoneObject;
    public final Object extra;

    public SmsRetrievedReceiver(AppContext context, IXoneObject xoneObject, Object extra)
    {
        this.context = context;
        this.xoneObject = xoneObject;
        this.extra = extra;
    }

    /**
     * A one-shot receiver: after a matching broadcast it always unregisters itself, even when no
     * app is loaded or the script task fails.
     */
    @Override
    public void onReceive(Context callerContext, Intent intent)
    {
        String action = intent.getAction();

        // Returning here skips the finally block, so the receiver stays registered for other
        // actions.
        if (!"com.google.android.gms.auth.api.phone.SMS_RETRIEVED".equals(action))
            return;

        try
        {
            if (context.getXoneApp() == null)
                return;

            Status status = (Status) IntentUtils.getParcelableExtraOr(intent, "com.google.android.gms.auth.api.phone.EXTRA_STATUS", null);

            String smsMessage = IntentUtils.getStringExtraOr(intent, "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", "");
            String error = "error";

            // A missing status, or any code other than SUCCESS or TIMEOUT, is reported to the
            // script as "error". The message text defaults to "".
            if (status != null)
                switch (status.getStatusCode())
                {
                    case CommonStatusCodes.SUCCESS:
                        error = "success";
                        break;

                    case CommonStatusCodes.TIMEOUT:
                        error = "timeout";
                        break;
                }

            // The script receives extra, the SMS text and the outcome string in that order.
            JavascriptTask task = new JavascriptTask(context, xoneObject, false, extra, smsMessage, error);
            task.runSeriallyAsyncTask();
        }
        catch (Exception ex)
        {
            ErrorReporter host = (ActivityHost2) context.getFragmentManager();

            if (host != null)
                host.logError(ex);
            else
                ex.printStackTrace();
        }
        finally
        {
            ((Context) context).unregisterReceiver(this);
        }
    }
}
