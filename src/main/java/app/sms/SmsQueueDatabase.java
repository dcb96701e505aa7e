package app.sms;

import app.crypto.DatabaseWrapper;
import app.crypto.DatabaseHelper;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.pelvera.android.sms.SmsSenderService;
import com.pelvera.android.sms.SmsSentResult;
import com.pelvera.android.utils.Utils;

import java.io.File;
import java.util.ArrayList;

import app.core.AppContext;

public final class SmsQueueDatabase extends DatabaseHelper
{
    private static final String DATABASE_NAME = "sms.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_SMS_QUEUE = "SMS_QUEUE";

    //region static part

    public static SmsQueueDatabase instance;

    public final AppContext context;

    public SmsQueueDatabase(AppContext context)
    {
        super((Context) context, DATABASE_NAME, DATABASE_VERSION);

        this.context = context;
    }

    /**
     * Once an instance exists, it is returned whatever the flag says. With the flag set and no
     * database file yet, it returns null so the file is not created.
     */
    public static synchronized SmsQueueDatabase getInstance(AppContext context, boolean returnNullIfNotCreated)
    {
        if (instance != null)
            return instance;

        File file = context.getDatabasePath(DATABASE_NAME);

        if (returnNullIfNotCreated && !file.exists())
            return null;
        else
            return instance = new SmsQueueDatabase(context);
    }

    //endregion static part

    public synchronized void enqueueSms(String phoneNumber, String smsText)
    {
        // Empty or null values are rejected before anything is written.
        if (TextUtils.isEmpty(phoneNumber))
            throw new IllegalArgumentException("Empty phone number");

        if (TextUtils.isEmpty(smsText))
            throw new IllegalArgumentException("Empty SMS text message");

        DatabaseWrapper db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("PHONENUMBER", phoneNumber);
        cv.put("SMSTEXT", smsText);
        cv.put("STATUS", 0);            //Not send

        db.insert("SMS_QUEUE", null, cv);
    }

    public synchronized void deleteSentSms(String id)
    {
        DatabaseWrapper db = getWritableDatabase();

        try
        {
            int rows = db.delete(TABLE_SMS_QUEUE,
                    "ID = ?",
                    new String[]{id});

            if (rows == 1)
                SmsHelper.log("deleteSentSms(): Sms deleted correctly");
            else
                SmsHelper.log("deleteSentSms(): Rows affected: " + rows);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public synchronized int countPendingSms()
    {
        DatabaseWrapper db = getWritableDatabase();

        return db.delete(TABLE_SMS_QUEUE, "STATUS = 0 OR STATUS = -1", null);
    }

    /**
     * Moves rows stuck at 1 (sent) back to 0 so the next sendUnsentSms pass sends them again.
     */
    public synchronized void resetSendingSmsStatus()
    {
        DatabaseWrapper db = getWritableDatabase();

        try
        {
            ContentValues cv = new ContentValues();
            cv.put("STATUS", 0); //Not send

            int rows = db.update(TABLE_SMS_QUEUE, cv, "STATUS = 1", null);

            if (rows != 0)
                SmsHelper.log("resetSendingSmsStatus(): " + rows + " rows affected.");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Sends every row with STATUS 0 (not sent) or -1 (retry after error), then marks each one 1
     * (sent). The per-message outcome arrives later through SmsSentResult, keyed by the "sId"
     * extra.
     */
    public synchronized void sendUnsentSms()
    {
        DatabaseWrapper db = getWritableDatabase();

        Cursor c = null;

        try
        {
            c = db.query(TABLE_SMS_QUEUE, null, "STATUS = 0 OR STATUS = -1", null, null, null, null);

            if (!c.moveToFirst())
            {
                SmsHelper.log("No queued messages to send.");
                return;
            }

            do
            {
                // When this check fails, a later send is scheduled and the loop stops. The current
                // row and all rows after it keep their status.
                if (!context.isTablet())
                {
                    SmsHelper.log("sendUnsentSms(): Mobile network is not available, scheduling for later");

                    SmsSenderService.scheduleSend(context, false);
                    break;
                }

                int sIdIndex = c.getColumnIndex("ID");
                int phoneNumberIndex = c.getColumnIndex("PHONENUMBER");
                int smsTextIndex = c.getColumnIndex("SMSTEXT");

                String sId = c.getString(sIdIndex);
                String phoneNumber = c.getString(phoneNumberIndex);
                String smsText = c.getString(smsTextIndex);

                SmsManager smsManager = SmsManager.getDefault();
                ArrayList<String> messageParts = smsManager.divideMessage(smsText);

                if (messageParts.size() > 1)
                {
                    ArrayList<PendingIntent> sentPIs = new ArrayList<>();

                    for (int i = 0; i < messageParts.size(); i++)
                    {
                        Intent sendMessage = new Intent((Context) context, SmsSentResult.class);
                        sendMessage.putExtra("sId", sId);

                        // Every part uses the same request code and an equal intent, so all parts
                        // share one PendingIntent. FLAG_UPDATE_CURRENT keeps its extras current.
                        // The ID must parse as an int.
                        PendingIntent sentPI = PendingIntent.getBroadcast((Context) context, Integer.parseInt(sId), sendMessage, Utils.getPendingIntentFlags(false, PendingIntent.FLAG_UPDATE_CURRENT));
                        sentPIs.add(sentPI);
                    }

                    smsManager.sendMultipartTextMessage(phoneNumber, null, messageParts, sentPIs, null);
                }
                else
                {
                    Intent sendMessage = new Intent((Context) context, SmsSentResult.class);
                    sendMessage.putExtra("sId", sId);

                    PendingIntent sentPI = PendingIntent.getBroadcast((Context) context, Integer.parseInt(sId), sendMessage, Utils.getPendingIntentFlags(false, PendingIntent.FLAG_UPDATE_CURRENT));
                    smsManager.sendTextMessage(phoneNumber, null, smsText, sentPI, null);
                }

                ContentValues cv = new ContentValues();
                cv.put("STATUS", 1); //Message sended

                // The row is marked sent as soon as it is handed to SmsManager, not when delivery
                // is confirmed. An exception stops the loop, so later rows stay unsent.
                db.update(TABLE_SMS_QUEUE, cv, "ID = " + sId, null);

            } while (c.moveToNext());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            Utils.closeCursor(c);
        }
    }

    /**
     * Sets STATUS to -1 so the next send pass picks the row up again.
     */
    public synchronized void setRetryByErrorStatus(String sId)
    {
        DatabaseWrapper db = getWritableDatabase();

        try
        {
            ContentValues cv = new ContentValues();
            cv.put("STATUS", -1); //Retry after error

            int rows = db.update(TABLE_SMS_QUEUE,
                    cv,
                    "ID = ?",
                    new String[]{sId});

            if (rows == 1)
                SmsHelper.log("setRetryByErrorStatus(): Sms set to retry correctly");
            else
                SmsHelper.log("setRetryByErrorStatus(): Error, rows affected: " + rows);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(DatabaseWrapper db)
    {
        db.execSql("CREATE TABLE " + TABLE_SMS_QUEUE +
                "(ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "PHONENUMBER TEXT, " +
                "SMSTEXT TEXT, " +
                "STATUS INTEGER)");
    }

    /**
     * Drops the queue table, so any message not yet sent is lost on a version change.
     */
    @Override
    public void onUpgrade(DatabaseWrapper db, int oldVersion, int newVersion)
    {
        // Drop older table if existed
        db.execSql("DROP TABLE IF EXISTS " + TABLE_SMS_QUEUE);

        // Create tables again
        onCreate(db);
    }
}
