/*
 * Exposes SMS features to scripts: sending text messages directly or through the messaging UI,
 * queuing messages for a retry sender, sending binary data messages with script callbacks, asking
 * the user for a phone number, listening for a verification SMS through SmsRetriever, and
 * computing short signature hashes for a package. Name-based script calls go through Invoke, which
 * dispatches five of the methods and describes them through the lowercase-keyed mapTypeInfo table
 * that GetTypeInfo reads. The sendData path shares state across calls: a static counter hands each
 * send a distinct request code, and one lazily created single-thread executor runs every delivery
 * callback. A DataSmsReceiver per sendData call matches broadcasts by that request code and
 * unregisters itself once no further broadcast is expected.
 */
package com.pelvera.android.sms;

import app.javascript.ScriptUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Base64;

import androidx.activity.ComponentActivity;
import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;

import app.sms.CredentialResultWaiter;
import app.sms.SmsQueueDatabase;
import app.sms.SmsRetrievedReceiver;

import app.callbacks2.JavascriptTask;
import app.core.AppContext;
import app.core.ActivityHost;
import app.core.ErrorReporter;
import app.core.MethodSignature;
import app.core.ResultLauncher;
import app.core.ScriptStack;
import app.core.StateConstants;
import app.script.ScriptDescriptor;
import app.task3.NamedThreadFactory;
import app.error.Throwables;
import app.util.IntentUtils;
import app.util.StringUtils;
import app.util.ValueConverter;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;


import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;

import invocation.CallContext;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Utility to send SMS from scripts
 */
@ScriptAllowed
@Keep
public final class SmsService
        extends BaseFunction
        implements IRuntimeObject
{
    /**
     * Application context, cast to AppContext; every method that needs a Context, activity lookup
     * or the queue database goes through getApp() to reach it.
     */
    private final AppContext app;
    /**
     * Created on the first sendData call that supplies a callback, then reused, so every data-SMS
     * callback from this instance runs on the same single thread, one after another.
     */
    private ExecutorService executor;
    /**
     * Shared by all instances; getAndIncrement gives each sendData call its own code, which keeps
     * the PendingIntents of concurrent sends apart and lets each receiver recognise its own
     * broadcasts.
     */
    private static final AtomicInteger nextRequestCode = new AtomicInteger(0x1234);

    /**
     * Retry interval held for scripts; it starts at 30 and is read back by getRetryInterval.
     */
    private long nRetryInterval = 30L;


    @Keep
    public SmsService(Context context, IXoneApp appInstance)
    {
        super();
        // The application context must be an AppContext, otherwise this cast throws
        // ClassCastException and the object cannot be built.
        this.app = (AppContext) context.getApplicationContext();
        XOneJavascript.addFunctions(this);
    }

    @ScriptAllowed
    public long getRetryInterval()
    {
        return this.nRetryInterval;
    }

    @ScriptAllowed
    public boolean setRetryInterval(Object... args)
    {
        String name = "SetRetryInterval";
        Utils.checkArgsPresent(name, args);
        Utils.checkArgCount(name, args, 1);

        // ValueConverter.toLongOr is given 30 as its fallback value, the same figure as the
        // field's initial value.
        long interval = ValueConverter.toLongOr(args[0], 30L);
        this.nRetryInterval = interval;

        return true;
    }

    @ScriptAllowed
    public String requestPhoneNumber()
    {
        // The fragment manager activity is needed both to launch the hint picker and, through its
        // ResultLauncher side, to receive the result.
        AppContext app = getApp();
        ComponentActivity fm = app.getFragmentManager();
        String result = "";

        if (null == fm)
        {
            String msg = "RequestPhoneNumber" + "(): No edit view is visible";
            throw new IllegalStateException(msg);
        }

        // The hint picker is used when the device runs below UPSIDE_DOWN_CAKE, or when the app
        // still targets a lower SDK; for example a device on UPSIDE_DOWN_CAKE with an app
        // targeting TIRAMISU is still allowed, while the same device with a target of
        // UPSIDE_DOWN_CAKE gets "" back without any UI.
        boolean allow = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
        if (!allow)
        {
            int target = Utils.getTargetSdkVersion((Context) app);

            allow = (target < Build.VERSION_CODES.UPSIDE_DOWN_CAKE);
        }

        if (!allow)
        {
            return result;
        }

        CredentialsClient client = Credentials.getClient((Context) app);
        HintRequest.Builder builder = new HintRequest.Builder();
        builder.setPhoneNumberIdentifierSupported(true);

        HintRequest hr = builder.build();
        PendingIntent pi = client.getHintPickerIntent(hr);

        CredentialResultWaiter responseWaiter = new CredentialResultWaiter();

        // The fragment manager object must also implement ResultLauncher; the waiter is registered
        // before the picker starts so the activity result can reach it.
        ResultLauncher launcher = (ResultLauncher) fm;
        launcher.registerResultCallback(responseWaiter);

        try
        {
            IntentSender intentSender = pi.getIntentSender();
            // The waiter's own request code is passed so the registered callback can match the
            // returned result to this request.
            fm.startIntentSenderForResult(intentSender, responseWaiter.getRequestCode(), null, 0, 0, 0);

            //Block current thread until we get a response
            Credential credential = responseWaiter.waitForCredential();
            // A null credential or an empty id both leave result as "", so callers see "" for
            // cancel, refusal and an unavailable API alike.
            if (null != credential)
            {
                String s = credential.getId();
                if (!TextUtils.isEmpty(s))
                {
                    result = s;
                }
            }
        }
        catch (InterruptedException | IntentSender.SendIntentException exc)
        {
            // Interruption and send failures are rethrown through Throwables.propagate to the
            // script, whereas a missing activity below is only logged and gives "".
            throw Throwables.propagate(exc);
        }
        catch (ActivityNotFoundException exc)
        {
            String TAG = "XOneAndroidFramework";
            String msg1 = "ActivityNotFoundException when requesting phone number. SmsRetriever API may not be available on this device";

            Utils.logLine(TAG, msg1);
            exc.printStackTrace();
        }

        return result;
    }

    @ScriptAllowed
    public void requestSmsVerification(Object... args)
    {
        String name = "RequestSmsVerification";
        // Exactly one argument is required: the script callback handed to SmsRetrievedReceiver.
        Utils.checkArgCount(name, args, 1);

        Object callback = args[0];

        AppContext app = getApp();
        Context context = (Context) app;
        IXoneObject selfObject = this.getSelfObject();
        SmsRetrieverClient client = SmsRetriever.getClient(context);

        String action = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
        String senderPermission = "com.google.android.gms.auth.api.phone.permission.SEND";

        IntentFilter filter = new IntentFilter();
        filter.addAction(action);

        // The receiver gets the app, the script's "self" object (possibly null) and the callback,
        // so it can run the callback in that script context when the verification SMS arrives.
        SmsRetrievedReceiver receiver = new SmsRetrievedReceiver(app, selfObject, callback);

        // From TIRAMISU on, a receiver for a broadcast sent by another app must be registered with
        // RECEIVER_EXPORTED; the sender permission limits delivery to broadcasters that hold the
        // SmsRetriever send permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            context.registerReceiver(receiver, filter, senderPermission, null, Context.RECEIVER_EXPORTED);
        }
        else
        {
            context.registerReceiver(receiver, filter, senderPermission, null);
        }

        // The receiver is registered before the retriever starts so that an SMS_RETRIEVED
        // broadcast cannot arrive with nobody listening.
        Task<Void> task = client.startSmsRetriever();

        // Tasks.await blocks the calling thread until the retriever has started or failed, so this
        // method must not run on the main thread.
        try
        {
            Tasks.await(task);
        }
        catch (Exception e)
        {
            // On failure the receiver is removed at once, since no broadcast will follow; the
            // error is logged, not thrown, so the script gets no exception.
            context.unregisterReceiver(receiver);
            Throwable t = e;
            String TAG = "XOneAndroidFramework";
            String msg2 = "Exception when requesting sms verification. SmsRetriever API may not be available on this device";

            if (e instanceof ExecutionException)
            {
                ExecutionException ee = (ExecutionException) e;
                // For an ExecutionException the underlying cause is printed, which carries the
                // real API error rather than the wrapper.
                t = Throwables.getCauseOrSelf(ee);
            }

            Utils.logLine(TAG, msg2);
            t.printStackTrace();
        }
    }

    @ScriptAllowed
    public int deleteUnsentSms()
    {
        // Returns 0 when no queue database can be obtained; otherwise the result is the queue's
        // pending-SMS count.
        SmsQueueDatabase database = SmsQueueDatabase.getInstance(this.getApp(), true);

        if (null == database)
        {
            return 0;
        }

        return database.countPendingSms();

    }

    @ScriptAllowed
    public int send(Object... args)
    {
        String name = "Send";
        // At least two arguments are read below; the third is only looked at when there are
        // exactly three.
        Utils.checkArgsPresent(name, args);

        String phone;
        String text;
        boolean forceShowUi = false;

        phone = StringUtils.asString(args[0]);
        text = StringUtils.asString(args[1]);

        if (args.length == 3)
        {
            String s = StringUtils.asString(args[2]);
            // Boolean.parseBoolean is true only for "true" in any letter case, so "1" or "yes"
            // leaves forceShowUi false.
            forceShowUi = Boolean.parseBoolean(s);
        }

        // With no phone number, or when forced, the user composes the message in a messaging app
        // and the method returns 0; otherwise the SMS is sent directly and the part count is
        // returned.
        if (TextUtils.isEmpty(phone) || forceShowUi)
        {
            Intent intent = getOldSendSmsIntent(phone, text);
            Activity activity = getLastEditOrMainEntry();
            if (null == activity) {
                String msg = name + "(): Cannot find suitable activity to send SMS";
                throw new IllegalStateException(msg);
            }

            // The MIME-type intent is tried first; if no activity handles it, the "sms:" URI
            // intent is tried, and an ActivityNotFoundException from that second attempt reaches
            // the script.
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException exc) {
                intent = getNewSendSmsIntent(phone, text);
                activity.startActivity(intent);
            }
            return 0;
        }

        SmsManager smsManager = SmsManager.getDefault();
        // divideMessage splits text that is too long for one SMS; a text split into 3 parts is
        // sent as one multipart message and the method returns 3.
        ArrayList<String> parts = smsManager.divideMessage(text);

        int partCount = parts.size();
        String TAG = "XOneAndroidFramework";
        String msg = "Sending SMS in " + partCount + " parts";
        Utils.logLine(TAG, msg);

        // No sent or delivery intents are passed, so the result of a direct send is not reported
        // back to the script.
        smsManager.sendMultipartTextMessage(phone, null, parts, null, null);

        return partCount;
    }

    @ScriptAllowed
    public int sendRetry(Object... args)
    {
        String name = "SendRetry";
        Utils.checkArgsPresent(name, args);
        Utils.checkArgCount(name, args, 2);

        String phone;
        String text;

        int index = 0;
        phone = StringUtils.asString(args[index++]);
        text = StringUtils.asString(args[index++]);

        AppContext app = getApp();
        // Unlike deleteUnsentSms this passes false as the second argument; a null result turns
        // into an IO error thrown to the script instead of a silent 0.
        SmsQueueDatabase database = SmsQueueDatabase.getInstance(app, false);

        if (database != null)
        {
            // The message is stored in the queue first, and only then is SmsSenderService asked to
            // process the queue, so the sender finds the new entry.
            database.enqueueSms(phone, text);
            SmsSenderService.enqueueSend(app, false, 0L);
        }
        else
        {
            String s = "Database cannot be null";

            throw Throwables.throwIo(s);
        }

        return 0;
    }

    /**
     * Send binary data SMS message
     *
     * @param args Object, dictionary with the following parameters
     *     phoneNumber string, mandatory, phone number
     *     data array, mandatory, the payload data
     *     port: number, optional, port number, defaults to 0
     *     onDataMessageSent: callback, the message is sent
     *     onDataMessageDelivered: callback, receipt is received
     * @return number, always 0
     */
    @ScriptAllowed
    public int sendData(Object... args)
    {
        String name = "SendData";
        Utils.checkArgsPresent(name, args);
        Utils.checkArgCount(name, args, 1);

        // The single argument must be a script object; any other type fails this cast with
        // ClassCastException.
        NativeObject dictionary = (NativeObject) args[0];

        String phone = ScriptUtils.getStringOr(dictionary, "phoneNumber", "");
        String serviceCenterAddress = ScriptUtils.getStringOr(dictionary, "serviceCenterAddress", null);
        // The port defaults to 0 when the dictionary lacks it, and the value is passed to
        // sendDataMessage as given.
        short port = ScriptUtils.getShort(dictionary, "port", (short) 0);

        byte[] data = ScriptUtils.getBytes(dictionary, "data", null);
        Object onDataMessageSent = ScriptUtils.getRawOr(dictionary, "onDataMessageSent", null);
        Object onDataMessageDelivered = ScriptUtils.getRawOr(dictionary, "onDataMessageDelivered", null);

        IXoneObject self = this.getSelfObject();

        // Both checks run before any receiver is registered or intent created, so invalid input
        // leaves no receiver behind.
        if (TextUtils.isEmpty(phone))
        {
            throw new IllegalArgumentException(name + "(): Empty phone number");
        }

        if (data == null || data.length == 0)
        {
            throw new IllegalArgumentException(name + "(): Empty data buffer");
        }

        Context context = (Context) this.getApp();
        int requestCode = nextRequestCode.getAndIncrement();

        // Register for SMS send and delivery with same temporary receiver
        if (onDataMessageSent != null || onDataMessageDelivered != null)
        {
            if (null == this.executor)
            {
                NamedThreadFactory factory = new NamedThreadFactory("SmsServiceExecutor");
                this.executor = Executors.newSingleThreadExecutor(factory);
            }

            DataSmsReceiver receiver =
                    new DataSmsReceiver(this.executor, self, onDataMessageSent, onDataMessageDelivered);
            // The request code is set before registration because onReceive compares each
            // broadcast's "request_code" extra against it.
            receiver.requestCode = requestCode;

            IntentFilter filter = new IntentFilter();
            filter.addAction("data_message_sent");
            filter.addAction("data_message_delivered");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                // Both actions are app-private, so from TIRAMISU on the receiver is registered as
                // not exported and only broadcasts from this app reach it.
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }
            else
            {
                context.registerReceiver(receiver, filter);
            }
        }

        SmsManager smsManager = SmsManager.getDefault();

        // Prepare intents
        Intent sentIntent = new Intent("data_message_sent");
        Intent deliveredIntent = new Intent("data_message_delivered");
        // All sendData calls share the same two action names, so this extra is the only thing that
        // tells each registered receiver which broadcasts are its own.
        sentIntent.putExtra("request_code", requestCode);
        deliveredIntent.putExtra("request_code", requestCode);

        boolean mutable = false;
        // Using the request code as the PendingIntent request code gives each send its own
        // PendingIntent, and FLAG_CANCEL_CURRENT replaces any older one with the same code;
        // Utils.getPendingIntentFlags combines this with the immutability choice.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        flags = Utils.getPendingIntentFlags(mutable, flags);

        PendingIntent sentPendingIntent = PendingIntent.getBroadcast(context, requestCode, sentIntent, flags);
        PendingIntent deliveryPendingIntent = PendingIntent.getBroadcast(context, requestCode, deliveredIntent, flags);

        smsManager.sendDataMessage(
                phone, serviceCenterAddress, port, data, sentPendingIntent, deliveryPendingIntent
        );

        return 0;
    }

    @ScriptAllowed
    @SuppressLint("PackageManagerGetSignatures")
    public NativeArray getAppSmsSignatureHashes(Object... args)
    {
        String name = "GetAppSmsSignatureHashes";

        // Zero or one argument is accepted; with none, the calling app's own package name is used.
        Utils.checkArgRange(name, args, 0, 1);

        AppContext context = getApp();
        // The cast expects a string; a non-string first argument fails with ClassCastException.
        String appId = (String) Utils.getArgOrNull(args, 0, context.getPackageName());

        if (TextUtils.isEmpty(appId))
        {
            String msg = name + "(): Invalid package name argument";
            throw new IllegalArgumentException(msg);
        }

        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo;
        // Signature hashes need the deprecated GET_SIGNATURES flag
        try
        {
            int flags = PackageManager.GET_SIGNATURES;
            packageInfo = pm.getPackageInfo(appId, flags);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // An unknown package name is rethrown to the script, not answered with an empty array.
            throw Throwables.propagate(e);
        }

        // Drop null signatures
        Signature[] signatures = packageInfo.signatures;
        // A null signature array gives an empty list, so the script receives an empty array
        // instead of an error.
        List<Signature> goodSignatures = getSignaturesClean(signatures);

        long signatureCount = goodSignatures.size();
        Scriptable result = new NativeArray(signatureCount);

        for (int i = 0; i < signatureCount; i++)
        {
            Signature s = goodSignatures.get(i);
            // Each hash covers the package name, one space and the signature's hex character form,
            // so the same certificate hashes differently under different package names.
            String signString = appId + " " + s.toCharsString();

            byte[] signBytes = StringUtils.toBytes(signString);
            // A fresh digest object is taken per signature, so no state carries over between loop
            // iterations.
            MessageDigest md = getSha256();
            md.update(signBytes);

            byte[] messageDigest = md.digest();

            // Keeping 9 of the 32 SHA-256 bytes gives 72 bits, which Base64 encodes as exactly 12
            // characters with no padding; the substring then keeps the first 11 of those 12.
            int hashLength = 9;
            // Truncated signature
            byte[] truncSignature = Arrays.copyOfRange(messageDigest, 0, hashLength);
            // Encoding
            int flags = Base64.NO_PADDING | Base64.NO_WRAP;
            String base64Hash = Base64.encodeToString(truncSignature, flags);

            // substring(0, 11) relies on the encoded form holding at least 11 characters; 9 input
            // bytes always give 12.
            base64Hash = base64Hash.substring(0, 11);

            if (TextUtils.isEmpty(base64Hash))
            {
                String msg = "Cannot compute signature hash";
                throw new IllegalArgumentException(msg);
            }

            // Hashes are stored by index in the same order as the non-null signatures of the
            // package.
            ScriptableObject.putProperty(result, i, base64Hash);
        }

        return (NativeArray) result;
    }

    @Override
    public Object GetPropertyManager(String name, Object[] args)
    {
        return null;
    }

    @Override
    public Object call(
            org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args
    )
    {
        // Calling this object as a script function returns a fresh SmsService bound to the same
        // application context, with its own retry interval and executor.
        return new SmsService((Context) getApp(), null);
    }

    @Override
    public String getDefaultMethod()
    {
        return null;
    }

    // Obtain a list of signatures for the app without null items
    private static List<Signature> getSignaturesClean(Signature[] signatures)
    {
        if (null == signatures)
        {
            return new ArrayList<>();
        }

        Signature s;
        List<Signature> goodSignatures = new ArrayList<>();
        // Null entries are skipped, so the list may be shorter than the input array.
        for (int i = 0, j = signatures.length; i < j; i++)
        {
            s = signatures[i];
            if (null != s)
            {
                goodSignatures.add(s);
            }
        }

        return goodSignatures;
    }

    // Obtain a SHA-256 message digest object
    private static MessageDigest getSha256()
    {
        final String algorithm = "SHA-256";
        MessageDigest md;
        try
        {
            md = MessageDigest.getInstance(algorithm);
        }
        catch (NoSuchAlgorithmException e)
        {
            // SHA-256 is required of every Java platform, so this branch only propagates an
            // exception that getInstance declares.
            throw Throwables.propagate(e);
        }

        return md;
    }

    private IXoneObject getSelfObject()
    {
        String name = "self";
        // The script's "self" variable is read from the global scope; a missing scope or a value
        // of any other type gives null, and callbacks then run without a self object.
        ScriptableObject scope = XOneJavascript.getGlobalScope();

        if (null == scope)
        {
            return null;
        }

        Object raw = scope.get(name);

        if (raw instanceof IXoneObject)
        {
            return (IXoneObject) raw;
        }

        return null;
    }

    // ACTION_VIEW intent with an "sms:" URI
    private static Intent getNewSendSmsIntent(String phone, String body)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The fallback intent opens "sms:" with no number in the URI; the recipient, if any,
        // travels only in the "address" extra.
        intent.setData(Uri.parse("sms:"));
        intent.putExtra("sms_body", body);
        if (!TextUtils.isEmpty(phone))
        {
            intent.putExtra("address", phone);
        }

        return intent;
    }

    // ACTION_VIEW intent with the legacy SMS MIME type
    private static Intent getOldSendSmsIntent(String phone, String body)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra("sms_body", body);
        if (!TextUtils.isEmpty(phone))
        {
            intent.putExtra("address", phone);
        }

        // This older MIME type is what send tries first, before falling back to the URI form.
        String smsType = "vnd.android-dir/mms-sms";

        intent.setType(smsType);

        return intent;
    }

    public AppContext getApp()
    {
        return this.app;
    }

    private Activity getLastEditOrMainEntry()
    {
        AppContext app = getApp();
        // Preference order: the current activity, then the fragment manager activity, then the
        // settings host; null only when none of the three exists.
        Activity activity = app.getCurrentActivity();

        if (activity != null)
        {
            return activity;
        }

        FragmentActivity fm = app.getFragmentManager();
        if (fm != null)
        {
            return fm;
        }

        ActivityHost settings = app.getSettings();

        if (settings != null)
        {
            // The settings host is cast to Activity, so it must be one when it is not null.
            return (Activity) settings;
        }

        return null;
    }

    /**
     * Receives the sent and delivered broadcasts of one sendData call, runs the matching script
     * callback on the shared executor, and unregisters itself after a failed send or after a
     * delivery report.
     */
    public static class DataSmsReceiver extends BroadcastReceiver
    {
        public final ExecutorService executor;
        public final IXoneObject selfObject;

        public final Object sentCallback;
        public final Object deliveredCallback;
        /**
         * Assigned by sendData after construction and before registration; it must equal the
         * "request_code" extra for a broadcast to be handled.
         */
        public int requestCode;


        public DataSmsReceiver(
                ExecutorService executor, IXoneObject selfObject,
                Object onDataMessageSent, Object onDataMessageDelivered
        )
        {
            super();

            this.executor = executor;
            this.selfObject = selfObject;
            this.sentCallback = onDataMessageSent;
            this.deliveredCallback = onDataMessageDelivered;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {

            String action = IntentUtils.getAction(intent);

            if (TextUtils.isEmpty(action))
            {
                Utils.logLine("XOneAndroidFramework", "Empty intent action in data SMS receiver");

                return;
            }

            // A broadcast whose extra differs, or lacks it and so reads as -1, belongs to another
            // send and is ignored, so receivers of parallel sends leave each other's broadcasts
            // alone.
            if (intent.getIntExtra("request_code", -1) != this.requestCode)
            {
                return;
            }

            AppContext appContext = (AppContext) context.getApplicationContext();

            try
            {
                switch (action)
                {
                    case "data_message_sent":
                        if (null != this.sentCallback)
                        {
                            // The callback is queued on the executor rather than run here, so
                            // onReceive returns at once and callbacks from several sends run one
                            // after another.
                            new JavascriptTask(appContext, selfObject, false, this.sentCallback)
                                    .runExecutor(executor);
                        }
                        // After a failed send no delivery report will arrive, so the receiver
                        // removes itself now; after a successful send it stays registered for the
                        // delivery broadcast.
                        if (getResultCode() != Activity.RESULT_OK)
                        {
                            context.getApplicationContext().unregisterReceiver(this);
                        }
                        break;
                    case "data_message_delivered":
                        try
                        {
                            if (this.deliveredCallback != null)
                            {
                                new JavascriptTask(appContext, selfObject, false, this.deliveredCallback)
                                        .runExecutor(executor);
                            }
                        }
                        finally
                        {
                            // The finally block unregisters the receiver even when starting the
                            // callback throws, since a delivery report is the last broadcast this
                            // send produces.
                            context.getApplicationContext().unregisterReceiver(this);
                        }
                        break;
                    default:
                        Utils.logLine("XOneAndroidFramework", "Unknown intent action " + action + " in data SMS receiver");
                }
            }
            catch (Exception e)
            {
                // Errors go to the fragment manager's ErrorReporter when one exists; otherwise the
                // stack trace is printed and nothing reaches the script.
                if (null != appContext)
                {
                    AppContext app = (AppContext) context;
                    ErrorReporter ef = (ErrorReporter) app.getFragmentManager();

                    if (null != ef)
                    {
                        ef.logError(e);

                        return;
                    }
                }

                e.printStackTrace();
            }
        }
    }

    /**
     * Built once when the class loads and only read afterwards, by GetTypeInfo.
     */
    private static final Map<String, MethodSignature> mapTypeInfo = createTypeInfoData();

    /**
     * Describes five script methods; the keys are lowercase names so that the lowercasing in
     * GetTypeInfo finds them whatever letter case the caller used.
     */
    private static Map<String, MethodSignature> createTypeInfoData()
    {
        int firstState = StateConstants.firstState;
        final boolean isMandatory = false;
        final boolean isOptional = true;

        Map<String, MethodSignature> map = new Hashtable<>();
        Locale locale = Locale.US;

        String name = "SetRetryInterval";
        ScriptDescriptor descrs = new ScriptDescriptor(name, firstState);
        descrs.addParameter("interval", 3, isMandatory);
        map.put(descrs.getName().toLowerCase(), descrs);

        name = "GetRetryInterval";
        descrs = new ScriptDescriptor(name, firstState);
        map.put(descrs.getName().toLowerCase(), descrs);


        name = "Send";
        descrs = new ScriptDescriptor(name, firstState);
        descrs.addParameter("phone", 1, isMandatory);
        descrs.addParameter("text", 1, isMandatory);
        descrs.addParameter("showSelector", 6, isOptional);
        map.put(descrs.getName().toLowerCase(locale), descrs);


        name = "SendRetry";
        descrs = new ScriptDescriptor(name, firstState);
        descrs.addParameter("phone", 1, isMandatory);
        descrs.addParameter("text", 1, isMandatory);
        map.put(descrs.getName().toLowerCase(locale), descrs);

        name = "DeleteUnsentSms";
        descrs = new ScriptDescriptor(name, firstState);
        map.put(descrs.getName().toLowerCase(locale), descrs);

        return map;
    }

    @Override
    public MethodSignature GetTypeInfo(String name)
    {
        // The name is lowercased to match the map's keys; an unknown name gives null instead of an
        // exception.
        name = name.toLowerCase();
        Map<String, MethodSignature> map = SmsService.mapTypeInfo;

        if (map.containsKey(name))
        {
            return map.get(name);
        }

        return null;
    }

    @Override
    public Object Invoke(String name, CallContext ec, Object[] args)
    {
        Object result = null;
        String lowerName = name.toLowerCase(Locale.US);
        // Only these five lowercase names are dispatched; any other name, including methods that
        // scripts call directly such as sendData, throws IllegalArgumentException from this path.
        switch (lowerName)
        {
            case "deleteunsentsms":
                result = deleteUnsentSms();
                break;
            case "setretryinterval":
                result = setRetryInterval(args);
                break;
            case "send":
                result = send(args);
                break;
            case "sendretry":
                result = sendRetry(args);
                break;
            case "getretryinterval":
                result = getRetryInterval();
                break;
            default:
                String name1 = getName();
                String msg = name1 + ": Function/method/property " + name + " not implemented.";
                throw new IllegalArgumentException(msg);
        }

        return result;
    }

    @Override
    public ScriptStack getScope()
    {
        return null;
    }

    @Override
    public String getName()
    {
        return "SmsService";
    }
}
