/*
 * Exposes Firebase push messaging to scripts: it reads the installation id and messaging token,
 * sends upstream messages with FirebaseMessaging.send, and sends downstream messages through the
 * gcm server Sender. Two calling paths exist. Name-based callers use GetTypeInfo and Invoke, which
 * lowercase the method name, look it up in mapTypeInfo or a switch, and reach the positional *Vbs
 * methods. JavaScript callers reach the @ScriptAllowed methods registered by
 * XOneJavascript.addFunctions, which take a single object of named fields. The token and id
 * getters block on Tasks.await, which the Play services Tasks API rejects on the main thread.
 * toString uses a non-blocking token check instead.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.firebase.messaging.FirebaseMessaging;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import app.util.StringUtils;
import app.util.ValueConverter;

import com.google.firebase.installations.FirebaseInstallations;

import com.google.firebase.messaging.RemoteMessage;

import com.google.android.gcm.server.Message;
import com.google.android.gcm.server.MulticastResult;
import com.google.android.gcm.server.Result;
import com.google.android.gcm.server.Sender;

import app.script.ScriptDescriptor;

import script.vbs.Variable;

import app.error.Throwables;

import app.javascript.ScriptUtils;
import app.javascript.JsConversions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

import app.core.StateConstants;
import app.core.MethodSignature;
import app.core.ScriptStack;

import invocation.CallContext;

@ScriptAllowed
@Keep
public final class PushMessage extends BaseFunction implements IRuntimeObject
{
	/**
	 * Built once when the class loads and only read afterwards; keys are lowercased with Locale.US
	 * so that GetTypeInfo lookups ignore case.
	 */
	private static final Map<String, MethodSignature> mapTypeInfo = createTypeInfo();
	private final Context context;

	/**
	 * The IXoneApp argument is not stored or read, which is why call() can pass null for it.
	 */
	public PushMessage(Context iContext, IXoneApp iApp) {
		context = iContext.getApplicationContext();

		XOneJavascript.addFunctions(this);
	}

	/**
	 * Each block describes one method and lists its parameters in call order. The key is the
	 * lowercased method name, for example "sendremotemessage", to match the lowercasing in
	 * GetTypeInfo.
	 */
	private static Map<String, MethodSignature> createTypeInfo() {
		final Map<String, MethodSignature> map = new Hashtable<>();
		{
			final ScriptDescriptor descriptor = new ScriptDescriptor("SendMessageFirebase", StateConstants.firstState);
			descriptor.addParameter("apikey", 1, false);
			descriptor.addParameter("pushdeviceid", 1, false);
			descriptor.addParameter("retries", 2, false);
			descriptor.addParameter("keysarray", 7, false);
			descriptor.addParameter("dataarray", 7, false);
			map.put(descriptor.getName().toLowerCase(Locale.US), descriptor);
		}
		{
			final ScriptDescriptor descriptor = new ScriptDescriptor("SendRemoteMessage", StateConstants.firstState);
			descriptor.addParameter("senderid", 1, false);
			descriptor.addParameter("messageid", 1, false);
			descriptor.addParameter("data", 8, false);
			map.put(descriptor.getName().toLowerCase(Locale.US), descriptor);
		}
		{
			final ScriptDescriptor descriptor = new ScriptDescriptor("GetFirebaseInstanceId", StateConstants.firstState);

            map.put(descriptor.getName().toLowerCase(Locale.US), descriptor);
		}
		{
			final ScriptDescriptor descriptor = new ScriptDescriptor("GetToken", StateConstants.firstState);

            map.put(descriptor.getName().toLowerCase(Locale.US), descriptor);
		}

		return map;
	}

	/**
	 * Returns the Firebase instance id
	 * @return String instance id
	 */
	@ScriptAllowed
	public static String getFirebaseInstanceId() {
		// Tasks.await blocks the calling thread until the installation id task finishes; a failed
		// or interrupted wait is rethrown through Throwables.propagate.
		final Task<String> task = FirebaseInstallations.getInstance().getId();

		final String sInstanceId;
		try {
			sInstanceId = Tasks.await(task);
		} catch (ExecutionException | InterruptedException e) {
			throw Throwables.propagate(e);
		}

		// A null or empty id is returned as "" so callers always get a string.
		return TextUtils.isEmpty(sInstanceId) ? "" : sInstanceId;
	}

	/**
	 * Returns the messaging token, waiting at most the optional timeout in milliseconds
	 * @return String token
	 */
	@ScriptAllowed
	public static String getToken(Object... aArgs) {
		Utils.checkArgRange("GetToken", aArgs, 0, 1);

		//	Timeout in milliseconds
		final long nTimeoutMs = ValueConverter.toLongOr(Utils.getArgOr(aArgs, 0, null), 0);

		final Task<String> task = FirebaseMessaging.getInstance().getToken();

		final String sToken;
		try {
			if (nTimeoutMs == 0) {
				sToken = Tasks.await(task);
			} else {
				sToken = Tasks.await(task, nTimeoutMs, TimeUnit.MILLISECONDS);
			}
		} catch (ExecutionException | InterruptedException | TimeoutException e) {
			throw Throwables.propagate(e);
		}

		return TextUtils.isEmpty(sToken) ? "" : sToken;
	}

	/**
	 * Safely returns the messaging token. If it is not complete, returns an empty string.
	 * @return String token
	 */
	public static String getTokenIfExists() {
		// This never blocks: it returns "" while the token task is still running or has failed, so
		// the result depends on whether an earlier fetch has already finished.
		final Task<String> task = FirebaseMessaging.getInstance().getToken();
		if (!task.isComplete() || !task.isSuccessful()) {
			return "";
		}

		final String sToken = task.getResult();
		return TextUtils.isEmpty(sToken) ? "" : sToken;
	}

	/**
	 * Send a message on the Firebase server
	 * @param aArgs Array of parameters
	 */
	public static Object sendMessageFirebaseVbs(Object... aArgs) {
		// Positional form: argument 0 is passed to the Sender constructor, argument 1 becomes the
		// single recipient entry, and argument 2 is the retry count. Arguments 3 and 4 are
		// parallel key and value arrays, and the optional argument 5 is a high-priority flag.
		final String sMethod = "SendMessageFirebase";

		Utils.checkArgsPresent(sMethod, aArgs);
		// Five or six arguments are accepted; the sixth is the only optional one.
		Utils.checkArgRange(sMethod, aArgs, 5, 6);

		final String sSendURL		= StringUtils.toStr(aArgs[0]);
		final String sApiKey		= StringUtils.toStr(aArgs[1]);
		final int nRetries		= ValueConverter.toInt(aArgs[2]);

		if(aArgs[3] == null)
			throw new NullPointerException("keysArrayVariable == null");

		if(aArgs[4] == null)
			throw new NullPointerException("dataArrayVariable == null");

		final Vector<Object> vecKeysParam;

		// The key array may be a script Variable or a JavaScript NativeArray; both are turned into
		// a Vector so the pairing loop below handles them the same way. Any other type is
		// rejected.
		if(aArgs[3] instanceof Variable)
			vecKeysParam	= ((Variable) aArgs[3]).getItems();
		else if(aArgs[3] instanceof NativeArray)
			vecKeysParam	= JsConversions.toVector((NativeArray) aArgs[3]);
		else
			throw new IllegalArgumentException(sMethod + "(): keysParamArray is not an object of a recognized type");

		final Vector<Object> vecDataParam;

		if(aArgs[4] instanceof Variable)
			vecDataParam	= ((Variable) aArgs[4]).getItems();
		else if(aArgs[4] instanceof NativeArray)
			vecDataParam	= JsConversions.toVector((NativeArray) aArgs[4]);
		else
			throw new IllegalArgumentException(sMethod + "(): dataParamArray is not an object of a recognized type");

		// With only five arguments the flag is false. With six, the string form of the last
		// argument is parsed as a boolean, and anything that does not parse counts as false.
		final boolean bOptions		= (aArgs.length > 5) && StringUtils.toBooleanOr(aArgs[5].toString(), false);

		final int	nKeysParamCount;

		final Message.Builder builder		= new Message.Builder();

		nKeysParamCount = vecKeysParam.size();
		// An empty key array is rejected because the message would carry no data.
		if(nKeysParamCount == 0)
			throw new ArrayIndexOutOfBoundsException(sMethod + "(): nKeysParamCount == 0");

		// Keys and values are paired by index, and empty keys are skipped together with their
		// value. For keys ["a","","c"] and values ["1","2","3"], the data is a=1 and c=3. The
		// value array must be at least as long as the key array, or Vector.get throws; extra
		// values are ignored.
		for(int nCont = 0; nCont < nKeysParamCount; nCont++) {
			final String sKey	= StringUtils.toStr(vecKeysParam.get(nCont));
			if(!TextUtils.isEmpty(sKey))
				builder.addData(sKey, StringUtils.toStr(vecDataParam.get(nCont)));
		}

		if(bOptions)
			builder.setPriority("high");
		else
			builder.setPriority("normal");

		final Sender sender = new Sender(sSendURL);

		final Message		message			= builder.build();
		final List<String>	listDeviceId	= new ArrayList<>();

		listDeviceId.add(sApiKey);

		final MulticastResult response;
		try {
			// The overload that takes a retry count is used only for a positive count; zero or a
			// negative count calls the overload without one.
			if(nRetries > 0)
				response	= sender.send(message, listDeviceId, nRetries);
			else
				response	= sender.send(message, listDeviceId);
		} catch (IOException e) {
			throw Throwables.propagate(e);
		}

		if(response == null)
			throw Throwables.throwIo(sMethod + "(): Empty result received");

		// The first per-recipient result that carries an error text aborts the call with that
		// text. If no result reports an error, the method returns null to its caller.
		for(Result oResult : response.getResults()) {
			final String response_sError	= oResult.getError();

			if(!TextUtils.isEmpty(response_sError))
				throw Throwables.throwIo(sMethod + "(): Server returned error: " + response_sError);
		}

		return null;
	}

	/**
	 * Sends a message
	 * @param aArgs Array of parameters
	 */
	@ScriptAllowed
	public static void sendRemoteMessage(Object... aArgs) {
		final String sMethod = "SendRemoteMessage";

		Utils.checkArgsPresent(sMethod, aArgs);
		Utils.checkArgCount(sMethod, aArgs, 1);

		final Object objHandle = aArgs[0];
		if(objHandle == null)
			throw new IllegalArgumentException(sMethod + "(): Empty argument");

		if(!(objHandle instanceof NativeObject))
			throw new IllegalArgumentException(sMethod + "(): Argument must be a javascript object");

		final NativeObject parameters = (NativeObject) objHandle;

		final String sSenderId			= ScriptUtils.getStringOr(parameters, "senderId", "");
		final String sMessageId			= ScriptUtils.getStringOr(parameters, "messageId", "");
		// The cast means a data value that is not a JavaScript object fails with
		// ClassCastException rather than the empty-parameter message.
		final NativeObject data 		= (NativeObject) ScriptUtils.getRawOr(parameters, "data", null);

		if (TextUtils.isEmpty(sSenderId))
			throw new IllegalArgumentException(sMethod + "(): Empty sender id parameter");

		if (TextUtils.isEmpty(sMessageId))
			throw new IllegalArgumentException(sMethod + "(): Empty message id parameter");

		if (data == null)
			throw new IllegalArgumentException(sMethod + "(): Empty data parameter");

		//	Start processing data
		final Set<Map.Entry<Object, Object>> entries	= data.entrySet();
		final RemoteMessage.Builder builder			= new RemoteMessage.Builder(sSenderId + "@gcm.googleapis.com");

		builder.setMessageId(sMessageId);

		// Every entry is added with the string form of its key and value, so numbers and booleans
		// arrive as text.
		for (Map.Entry<?, ?> entry : entries)
			builder.addData(entry.getKey().toString(), entry.getValue().toString());

		final FirebaseMessaging messaging = FirebaseMessaging.getInstance();
		final RemoteMessage message = builder.build();

		// FirebaseMessaging.send returns nothing, so this method cannot report whether the message
		// was delivered.
		messaging.send(message);
	}

	/**
	 * Sends a message
	 * @param aArgs Array of parameters
	 */
	@ScriptAllowed
	public static Object sendRemoteMessageVbs(Object... aArgs) {
		// Positional form of sendRemoteMessage: sender id, message id, then a JavaScript object
		// whose entries become the message data. The third argument is cast without a type check,
		// so any other type fails with ClassCastException.
		final String sMethod = "SendRemoteMessage";

		Utils.checkArgsPresent(sMethod, aArgs);
		Utils.checkArgCount(sMethod, aArgs, 3);

		final String sSenderId			= StringUtils.toStrOr(aArgs[0], "");
		final String sMessageId			= StringUtils.toStrOr(aArgs[1],"");
		final NativeObject parameters	= (NativeObject) aArgs[2];

		if (TextUtils.isEmpty(sSenderId))
			throw new IllegalArgumentException(sMethod + "(): Empty sender id parameter");

		if (TextUtils.isEmpty(sMessageId))
			throw new IllegalArgumentException(sMethod + "(): Empty message id parameter");

		//	Start processing data
		final Set<Map.Entry<Object, Object>> entries	= parameters.entrySet();
		final RemoteMessage.Builder builder			= new RemoteMessage.Builder(sSenderId + "@gcm.googleapis.com");

		builder.setMessageId(sMessageId);

		for (Map.Entry<?, ?> entry : entries)
			builder.addData(entry.getKey().toString(), entry.getValue().toString());

		final FirebaseMessaging messaging = FirebaseMessaging.getInstance();
		final RemoteMessage message = builder.build();

		messaging.send(message);

		return null;
	}

	@Override
	public Object GetPropertyManager(String sProp, Object[] args) {
		return null;
	}

	@Override
	public MethodSignature GetTypeInfo(String sMethod) {
		// Lookup is case-insensitive. An unknown name returns null instead of throwing, unlike
		// Invoke.
		final String sMethodLower = sMethod.toLowerCase(Locale.US);

		if(mapTypeInfo.containsKey(sMethodLower))
			return mapTypeInfo.get(sMethodLower);

		return null;
	}

	@Override
	public Object Invoke(String sMethod, CallContext frame, Object[] args) {
		final String sMethodLower = sMethod.toLowerCase(Locale.US);

		switch (sMethodLower) {
			// "SendUpstreamMessage" is kept as an alias and runs the same positional
			// remote-message path.
			case "sendupstreammessage":
			case "sendremotemessage":
				return sendRemoteMessageVbs(args);

			case "sendmessagefirebase":
				return sendMessageFirebaseVbs(args);

			case "getfirebaseinstanceid":
				return getFirebaseInstanceId();

			case "gettoken":
				return getToken(args);
		}

		// Reached only when no case matched; the original spelling of the name is used in the
		// message.
		throw new IllegalArgumentException("Method '" + sMethod + "' not implemented");
	}

	@Override
	public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		// Calling the object as a JavaScript function returns a new PushMessage that shares the
		// same application context.
		return new PushMessage(context, null);
	}

	public Context getContext() {
		return context;
	}

	@Override
	public String getDefaultMethod() {
		return null;
	}

	@Override
	public String getName() {
		return "PushMessage";
	}

	@Override
	public ScriptStack getScope() {
		return null;
	}

	/**
	 * Send a message on the Firebase server
	 * @param aArgs Array of parameters
	 */
	@ScriptAllowed
	public void sendMessageFirebase(Object... aArgs) {
		// JavaScript form: reads sendUrl, apiKey, token, retries (default 0), priority (default
		// "normal") and data from one object. apiKey goes to the Sender constructor, and sendUrl
		// is set on the message.
		final String sMethod = "SendMessageFirebase";

		Utils.checkArgsPresent(sMethod, aArgs);
		Utils.checkArgCount(sMethod, aArgs, 1);

		final Object objHandle = aArgs[0];
		if(objHandle == null)
			throw new IllegalArgumentException(sMethod + "(): Empty argument");

		if(!(objHandle instanceof NativeObject))
			throw new IllegalArgumentException(sMethod + "(): Argument must be a javascript object");

		final NativeObject parameters		= (NativeObject) objHandle;

		final String sSendUrl				= ScriptUtils.getStringOr(parameters, "sendUrl", "");
		final String sApiKey				= ScriptUtils.getStringOr(parameters, "apiKey", "");
		final Object rawToken 				= ScriptUtils.getRawOr(parameters, "token", null);
		final int nRetries					= ScriptUtils.getIntOr(parameters, "retries", 0);
		final String priority				= ScriptUtils.getStringOr(parameters, "priority", "normal");
		final NativeObject data 			= (NativeObject)  ScriptUtils.getRawOr(parameters, "data", null);

		if (data == null)
			throw new IllegalArgumentException(sMethod + "(): Empty data parameter");

		if (rawToken == null)
			throw new IllegalArgumentException(sMethod + "(): Empty token parameter");

		//	Start processing data
		final Message.Builder messageBuilder = new Message.Builder();

		// Entries with a null key are skipped, and a null value is sent as "", so data {a: null}
		// becomes a="".
		for(Map.Entry<?, ?> entry : data.entrySet()) {
			final Object key = entry.getKey();
			final Object value = entry.getValue();

			if (key == null)
				continue;

			messageBuilder.addData(key.toString(), (value == null) ? "" : value.toString());
		}

		messageBuilder.setUrl(sSendUrl);

		messageBuilder.setPriority(priority);

		final Message message 		= messageBuilder.build();
		final List<String> listToken= new ArrayList<>();

		// The token may be one string or an array of strings; null array items are skipped. Any
		// other type leaves the recipient list empty.
		if (rawToken instanceof CharSequence)
			listToken.add(rawToken.toString());
		else if (rawToken instanceof NativeArray)
			for(Object token : ((NativeArray) rawToken)) {
				if (token == null)
					continue;

				listToken.add(token.toString());
			}

		final Sender sender = new Sender(sApiKey);

		final MulticastResult response;
		try {
			// Same retry rule as the positional form: the count is passed only when it is
			// positive.
			if(nRetries > 0)
				response	= sender.send(message, listToken, nRetries);
			else
				response	= sender.send(message, listToken);
		} catch (IOException e) {
			throw Throwables.propagate(e);
		}

		if(response == null)
			throw Throwables.throwIo(sMethod + "(): Empty result received");

		// As in the positional form, the first result with an error text aborts the call with that
		// text.
		for(Result oResult : response.getResults()) {
			final String response_sError	= oResult.getError();

			if(!TextUtils.isEmpty(response_sError))
				throw Throwables.throwIo(sMethod + "(): Server returned error: " + response_sError);
		}
	}

	/**
	 * toString. Object definition
	 * @return String
	 */
	@Override
	@ScriptAllowed
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();

		sb.append("Push message script object.");

		// The non-blocking lookup lets printing the object never wait on Firebase; the token line
		// is appended only once a token is already available.
		final String sInstanceId = getTokenIfExists();
		if (!TextUtils.isEmpty(sInstanceId)) {
			sb.append("\nToken: ");
			sb.append(sInstanceId);
		}

		return sb.toString();
	}
}
