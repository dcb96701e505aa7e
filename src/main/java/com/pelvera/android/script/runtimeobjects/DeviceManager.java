/*
 * Exposes Android device-policy operations to scripts: hiding, suspending and uninstall-blocking
 * apps, listing, installing and removing CA certificates, reading the enrollment-specific id, and
 * generating, installing, removing, granting and revoking key pairs. Scripts reach the operations
 * either directly through the @ScriptAllowed methods or through Invoke, which lowercases the name
 * and switches to the same methods, while GetTypeInfo answers signature queries from a static map
 * built once in the static initializer. Each operation validates its arguments, fetches the
 * DevicePolicyManager afresh, and passes null wherever the platform call takes an admin component.
 * Certificate inputs of several script types are first normalized to byte arrays by the
 * addCertificate overloads, and installed certificates are parsed back through a lazily created,
 * per-instance X.509 factory.
 */
package com.pelvera.android.script.runtimeobjects;

import app.javascript.JsConversions;
import app.javascript.ScriptUtils;


import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;
import android.security.AttestedKeyPair;
import android.security.keystore.KeyGenParameterSpec;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.javascript.objects.ScriptCertificate;
import com.pelvera.android.javascript.objects.ScriptKeyPairCertificate;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import app.util.StringUtils;

import app.error.Throwables;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.typedarrays.NativeArrayBufferView;
import org.mozilla.javascript.NativeObject;

import app.core.StateConstants;
import app.core.ScriptStack;
import app.core.MethodSignature;

import invocation.CallContext;

import app.script.ScriptDescriptor;

/**
 * Extends BaseFunction so that a script can call or construct it, and implements IRuntimeObject so
 * the runtime can dispatch by name through Invoke and GetTypeInfo.
 */
@ScriptAllowed
@Keep
public final class DeviceManager extends BaseFunction implements IRuntimeObject
{
	/**
	 * Keyed by the lowercased script name, filled once by the static initializer and only read
	 * afterwards, so all instances share it.
	 */
	private static final Map<String, MethodSignature> mapTypeInfo;

	private final Context context;
	private final IXoneApp appData;

	/**
	 * Created on the first parse in getCertificate and reused by later parses on this instance; it
	 * is never reset.
	 */
	private CertificateFactory certificateFactory;

	@Keep
	public DeviceManager(final Context aContext,
						 final IXoneApp aApplicationInstance)
	{
		// Keeping the application context rather than the one passed in means neither this object
		// nor the copies made by call keep the creating component alive.
		context = aContext.getApplicationContext();
		appData = aApplicationInstance;

		XOneJavascript.addFunctions(this);
	}

	@Override
	@ScriptAllowed public String toString()
	{
		return "DeviceManager";
	}

	/**
	 * Resolves a script-supplied path using the application name and path, then reads the whole
	 * file into memory without parsing it. An IOException is rethrown unchecked, so one unreadable
	 * file aborts the whole install or uninstall before any certificate reaches the device policy
	 * service. Unlike the other overloads, this one is not static because it needs appData.
	 */
	private void addCertificate(final List<byte[]> aCaCertificates,
								final CharSequence aValue)
	{
		final File localCertificateFile = Utils.getFileFromAllDirectoriesByPath(appData.getApplicationName(), appData.getAppPath(), aValue.toString());
		try
		{
			aCaCertificates.add(Utils.readFileBytes(localCertificateFile));
		}
		catch(final IOException aError)
		{
			throw Throwables.propagate(aError);
		}
	}

	/**
	 * The typed-array contents are taken as certificate bytes exactly as given, and nothing checks
	 * that they form a certificate.
	 */
	private static void addCertificate(final List<byte[]> aCaCertificates,
									   final NativeArrayBufferView aValue)
	{
		aCaCertificates.add(
				JsConversions.toByteArray(aValue));
	}

	/**
	 * Re-encodes the wrapped certificate into bytes. A wrapper that holds no certificate is
	 * reported as an IllegalStateException, and an encoding failure is rethrown unchecked.
	 */
	private static void addCertificate(final List<byte[]> aCaCertificates,
									   final ScriptCertificate aValue)
	{
		final Certificate x509Certificate = aValue.getX509Certificate();
		if(x509Certificate == null)
			throw new IllegalStateException("certificate == null");

		try
		{
			aCaCertificates.add(x509Certificate.getEncoded());
		}
		catch(final CertificateEncodingException aError)
		{
			throw Throwables.propagate(aError);
		}
	}

	/**
	 * Describes the thirteen script methods that Invoke also handles, storing each under its name
	 * lowercased with Locale.US so it matches the lowercased lookups in GetTypeInfo. Operations
	 * that need several inputs declare a single "params" or "keyParams" parameter, because they
	 * read named fields from one script object. GetInstalledCaCerts and GetEnrollmentId declare no
	 * parameters.
	 */
	private static Map<String, MethodSignature> createTypeInfoData()
	{
		final Map<String, MethodSignature> outData = new Hashtable<>();

		//SetAppVisibility
		ScriptDescriptor mSignatureTemp = new ScriptDescriptor("SetAppVisibility", StateConstants.firstState);
		mSignatureTemp.addParameter("packageName", 1, false);
		mSignatureTemp.addParameter("visible", 6, false);

		outData.put(mSignatureTemp.getName().toLowerCase(Locale.US), mSignatureTemp);

		//ToggleAppVisibility
		mSignatureTemp = new ScriptDescriptor("ToggleAppVisibility", StateConstants.firstState);
		mSignatureTemp.addParameter("packageName", 1, false);
		outData.put(mSignatureTemp.getName().toLowerCase(Locale.US), mSignatureTemp);

		mSignatureTemp = new ScriptDescriptor("SetSuspendedApps", StateConstants.firstState);
		mSignatureTemp.addParameter("params", 8, false);
		outData.put(mSignatureTemp.getName().toLowerCase(Locale.US), mSignatureTemp);

		mSignatureTemp = new ScriptDescriptor("SetUninstallBlocked", StateConstants.firstState);
		mSignatureTemp.addParameter("params", 8, false);
		outData.put(mSignatureTemp.getName().toLowerCase(Locale.US), mSignatureTemp);

		mSignatureTemp = new ScriptDescriptor("GetInstalledCaCerts", StateConstants.firstState);
		outData.put(mSignatureTemp.getName().toLowerCase(Locale.US), mSignatureTemp);

		mSignatureTemp = new ScriptDescriptor("InstallCaCertificates", StateConstants.firstState);
		mSignatureTemp.addParameter("params", 8, false);
		outData.put(mSignatureTemp.getName().toLowerCase(Locale.US), mSignatureTemp);

		mSignatureTemp = new ScriptDescriptor("UninstallCaCertificates", StateConstants.firstState);
		mSignatureTemp.addParameter("params", 8, false);
		outData.put(mSignatureTemp.getName().toLowerCase(Locale.US), mSignatureTemp);

		mSignatureTemp = new ScriptDescriptor("GetEnrollmentId", StateConstants.firstState);
		outData.put(mSignatureTemp.getName().toLowerCase(Locale.US), mSignatureTemp);

		mSignatureTemp = new ScriptDescriptor("GenerateKeyPair", StateConstants.firstState);
		mSignatureTemp.addParameter("keyParams", 8, false);
		outData.put(mSignatureTemp.getName().toLowerCase(Locale.US), mSignatureTemp);

		mSignatureTemp = new ScriptDescriptor("InstallKeyPair", StateConstants.firstState);
		mSignatureTemp.addParameter("keyParams", 8, false);
		outData.put(mSignatureTemp.getName().toLowerCase(Locale.US), mSignatureTemp);

		mSignatureTemp = new ScriptDescriptor("RemoveKeyPair", StateConstants.firstState);
		mSignatureTemp.addParameter("keyParams", 8, false);
		outData.put(mSignatureTemp.getName().toLowerCase(Locale.US), mSignatureTemp);

		mSignatureTemp = new ScriptDescriptor("GrantKeyPair", StateConstants.firstState);
		mSignatureTemp.addParameter("keyParams", 8, false);
		outData.put(mSignatureTemp.getName().toLowerCase(Locale.US), mSignatureTemp);

		mSignatureTemp = new ScriptDescriptor("RevokeKeyPair", StateConstants.firstState);
		mSignatureTemp.addParameter("keyParams", 8, false);
		outData.put(mSignatureTemp.getName().toLowerCase(Locale.US), mSignatureTemp);

		return outData;
	}

	/**
	 * Turns raw certificate bytes into a Certificate, creating the factory only on the first call.
	 * The stream is closed in the finally block whether parsing succeeds or not, and a
	 * CertificateException is rethrown unchecked, so one unparseable entry aborts the caller.
	 */
	private Certificate getCertificate(final byte[] aCertificateData)
	{
		try
		{
			if(certificateFactory == null)
				certificateFactory = CertificateFactory.getInstance("X509");

			final ByteArrayInputStream localInputStream = new ByteArrayInputStream(aCertificateData);
			try
			{
				return certificateFactory.generateCertificate(localInputStream);
			}
			finally
			{
				Utils.closeQuietly(localInputStream);
			}
		}
		catch(final CertificateException aError)
		{
			throw Throwables.propagate(aError);
		}
	}

	/**
	 * The service is looked up on every operation rather than cached. A missing or unexpected
	 * service throws instead of returning null, so callers can use the result without checking it.
	 */
	private DevicePolicyManager getDevicePolicyManager()
	{
		final Object service = context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if(service == null)
			throw new IllegalStateException("Cannot obtain device policy service");

		if(!(service instanceof DevicePolicyManager))
			throw new IllegalStateException("Service is not an instance of DevicePolicyManager");

		return (DevicePolicyManager)service;
	}

	@Override
	public MethodSignature GetTypeInfo(final String aFunctionName)
	{
		// Lookup is case-insensitive, so "setappvisibility" and "SetAppVisibility" find the same
		// signature, and unknown names give null rather than an exception.
		final String currentFunctionName = aFunctionName.toLowerCase(Locale.US);

		if(mapTypeInfo.containsKey(currentFunctionName))
			return mapTypeInfo.get(currentFunctionName);

		return null;
	}

	/**
	 * This object exposes no script properties, so every property request gets null.
	 */
	@Override
	public Object GetPropertyManager(final String name, final Object[] args)
	{
		return null;
	}

	@Override
	public Object Invoke(final String aFunctionName,
						 final CallContext aCallContext,
						 final Object[] aFunctionParams)
	{
		// Locale.US keeps the lowercasing independent of the device language, which could
		// otherwise change letters such as "I" and miss every case label. Unknown names reach the
		// default branch and throw IllegalArgumentException.
		final String targetFunctionName = aFunctionName.toLowerCase(Locale.US);

		switch(targetFunctionName)
		{
			case "setappvisibility":
				return setAppVisibility(aFunctionParams);
			case "toggleappvisibility":
				return toggleAppVisibility(aFunctionParams);
			case "setsuspendedapps":
				return setSuspendedApps(aFunctionParams);
			case "setuninstallblocked":
				return setUninstallBlocked(aFunctionParams);
			case "getinstalledcacerts":
				return getInstalledCaCerts(aFunctionParams);
			case "installcacertificates":
				return installCaCertificates(aFunctionParams);
			case "uninstallcacertificates":
				return uninstallCaCertificates(aFunctionParams);
			case "getenrollmentid":
				return getEnrollmentId(aFunctionParams);
			case "generatekeypair":
				return generateKeyPair(aFunctionParams);
			case "installkeypair":
				return installKeyPair(aFunctionParams);
			case "removekeypair":
				return removeKeyPair(aFunctionParams);
			case "grantkeypair":
				return grantKeyPair(aFunctionParams);
			case "revokekeypair":
				return revokeKeyPair(aFunctionParams);
			default:
				throw new IllegalArgumentException(getName() + ": Function/method/property " + aFunctionName + " not implemented.");
		}
	}

	@Override
	public String getName()
	{
		return "DeviceManager";
	}

	@Override
	public String getDefaultMethod()
	{
		return null;
	}

	/* Called when scripts construct a new instance of this object */
	@Override
	public Object call(final org.mozilla.javascript.Context cx,
					   final Scriptable scope,
					   final Scriptable thisObj,
					   final Object[] args)
	{
		// Each script-side construction yields a new wrapper with the same context and application
		// but its own empty certificate-factory cache.
		return new DeviceManager(
				context,
				appData);
	}

	/**
	 * Reads a package name and a visibility flag, then hides the package when visible is false and
	 * unhides it when visible is true, returning what the platform reports.
	 */
	@ScriptAllowed public boolean setAppVisibility(Object... aParameters)
	{
		Utils.checkArgsPresent("SetAppVisibility", aParameters);
		Utils.checkArgCount("SetAppVisibility", aParameters, 2);

		final String pkgName = StringUtils.toStringValue(aParameters[0]);
		// Both arguments go through their string form. A value that StringUtils cannot read as a
		// boolean yields null and is rejected below, so "true" leads to hidden=false and "false"
		// leads to hidden=true.
		final Boolean visible = StringUtils.parseBooleanObject(StringUtils.toStringValue(aParameters[1]), null);

		if(visible == null)
			throw new IllegalArgumentException("SetAppVisibility" + "(): Empty visible parameter");

		return getDevicePolicyManager().setApplicationHidden(null, pkgName, !visible.booleanValue());
	}

	/**
	 * Reads the current hidden state, then writes its opposite through two separate platform
	 * calls, so a change made between them by anything else is overwritten.
	 */
	@ScriptAllowed public boolean toggleAppVisibility(Object... aParameters)
	{
		Utils.checkArgsPresent("ToggleAppVisibility", aParameters);
		Utils.checkArgCount("ToggleAppVisibility", aParameters, 1);

		final String pkgName = StringUtils.toStringValue(aParameters[0]);

		final DevicePolicyManager deviceManager = getDevicePolicyManager();
		return deviceManager.setApplicationHidden(null, pkgName, !deviceManager.isApplicationHidden(null, pkgName));
	}

	/**
	 * Expects one object with a "packageNames" string array and a boolean "suspended". A missing
	 * "suspended" throws even on API levels below 24 (N), where the method returns false without
	 * calling the platform.
	 */
	@ScriptAllowed public boolean setSuspendedApps(Object... aParameters)
	{
		Utils.checkArgsPresent("SetSuspendedApps", aParameters);
		Utils.checkArgCount("SetSuspendedApps", aParameters, 1);

		final NativeObject keyParams = (NativeObject)aParameters[0];

		final String[] packageNames = ScriptUtils.getStringArray(keyParams, "packageNames", null);
		final Boolean suspended = ScriptUtils.getBooleanObject(keyParams, "suspended", null);

		if(suspended == null)
			throw new IllegalArgumentException("SetSuspendedApps" + "(): Empty suspended parameter");

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
			return false;

		final DevicePolicyManager deviceManager = getDevicePolicyManager();
		// setPackagesSuspended returns the packages it could not change, so the result is true
		// only when that array is empty. For example, suspending three packages where one fails
		// gives a one-element array and false.
		return
			deviceManager
				.setPackagesSuspended(
						null,
						packageNames,
						suspended)
				.length
			== 0;
	}

	/**
	 * Expects one object with "packageNames" and a boolean "blocked". Each package gets its own
	 * platform call, and the method reports true once the loop ends, because the platform call
	 * returns nothing to check.
	 */
	@ScriptAllowed public boolean setUninstallBlocked(Object... aParameters)
	{
		Utils.checkArgsPresent("SetUninstallBlocked", aParameters);
		Utils.checkArgCount("SetUninstallBlocked", aParameters, 1);

		final NativeObject keyParams = (NativeObject)aParameters[0];

		final String[] packageNames = ScriptUtils.getStringArray(keyParams, "packageNames", null);
		final Boolean blocked = ScriptUtils.getBooleanObject(keyParams, "blocked", null);

		if(blocked == null)
			throw new IllegalArgumentException("SetUninstallBlocked" + "(): Empty blocked parameter");

		final DevicePolicyManager deviceManager = getDevicePolicyManager();
		for(final String packageName: packageNames)
			deviceManager.setUninstallBlocked(null, packageName, blocked);

		return true;
	}

	/**
	 * Takes no arguments and ignores any given. Every installed CA certificate is parsed and
	 * wrapped in a ScriptCertificate, so a single unparseable entry makes the whole listing throw
	 * instead of returning part of it.
	 */
	@ScriptAllowed public NativeArray getInstalledCaCerts(Object... aParameters)
	{
		final DevicePolicyManager deviceManager = getDevicePolicyManager();
		final List<byte[]> caCerts = deviceManager.getInstalledCaCerts(null);
		final List<ScriptCertificate> outData = new ArrayList<>();
		for(final byte[] caCert: caCerts)
		{
			final Certificate certificate = getCertificate(caCert);
			outData.add(new ScriptCertificate(appData, certificate));
		}
		return JsConversions.listToScriptable(outData);
	}

	/**
	 * Accepts a file path string, a typed array, a ScriptCertificate, or a script array mixing
	 * those. Array elements of any other type are skipped silently, while a top-level value of any
	 * other type leaves the list empty and is rejected below.
	 */
	@ScriptAllowed public boolean installCaCertificates(Object... aParameters)
	{
		Utils.checkArgsPresent("InstallCaCertificates", aParameters);
		Utils.checkArgCount("InstallCaCertificates", aParameters, 1);

		final Object caCertificates = aParameters[0];

		if(caCertificates == null)
			throw new IllegalArgumentException("InstallCaCertificates" + "(): Empty argument");

		final List<byte[]> targetCaCertificates = new ArrayList<>();

		if(caCertificates instanceof CharSequence)
		{
			addCertificate(targetCaCertificates, (CharSequence)caCertificates);
		}
		else if(caCertificates instanceof NativeArrayBufferView)
		{
			addCertificate(targetCaCertificates, (NativeArrayBufferView)caCertificates);
		}
		else if(caCertificates instanceof ScriptCertificate)
		{
			addCertificate(targetCaCertificates, (ScriptCertificate)caCertificates);
		}
		else if(caCertificates instanceof NativeArray)
		{
			final NativeArray certificateFiles = (NativeArray)caCertificates;
			for(int q= 0, qCount = certificateFiles.size(); q < qCount; ++q)
			{
				final Object targetData = certificateFiles.get(q);

				if(targetData instanceof CharSequence)
				{
					addCertificate(targetCaCertificates, (CharSequence)targetData);
				}
				else if(targetData instanceof NativeArrayBufferView)
				{
					addCertificate(targetCaCertificates, (NativeArrayBufferView)targetData);
				}
				else if(targetData instanceof ScriptCertificate)
				{
					addCertificate(targetCaCertificates, (ScriptCertificate)targetData);
				}
			}
		}

		// Rejects an input that produced no certificate bytes, for example an array holding only
		// numbers.
		if(targetCaCertificates.isEmpty())
			throw new IllegalArgumentException("InstallCaCertificates" + "(): Empty certificate array");

		final DevicePolicyManager deviceManager = getDevicePolicyManager();

		// Installation continues past failures. For three certificates where the second is
		// refused, the first and third are still installed and the result is false.
		boolean result = true;
		for(final byte[] certificate: targetCaCertificates)
		{
			if(!deviceManager.installCaCert(null, certificate))
				result = false;
		}

		return result;
	}

	/**
	 * Normalizes its input exactly as installCaCertificates does, but an input that yields no
	 * certificates counts as success without contacting the service. The per-certificate results
	 * are not checked, so the method reports true once every removal has been attempted.
	 */
	@ScriptAllowed public boolean uninstallCaCertificates(Object... aParameters)
	{
		Utils.checkArgsPresent("UninstallCaCertificates", aParameters);
		Utils.checkArgCount("UninstallCaCertificates", aParameters, 1);

		final Object caCertificates = aParameters[0];

		if(caCertificates == null)
			throw new IllegalArgumentException("UninstallCaCertificates" + "(): Empty argument");

		final List<byte[]> targetCaCertificates = new ArrayList<>();

		if(caCertificates instanceof CharSequence)
		{
			addCertificate(targetCaCertificates, (CharSequence)caCertificates);
		}
		else if(caCertificates instanceof NativeArrayBufferView)
		{
			addCertificate(targetCaCertificates, (NativeArrayBufferView)caCertificates);
		}
		else if(caCertificates instanceof ScriptCertificate)
		{
			addCertificate(targetCaCertificates, (ScriptCertificate)caCertificates);
		}
		else if(caCertificates instanceof NativeArray)
		{
			final NativeArray certificateFiles = (NativeArray)caCertificates;
			for(int q= 0, qCount = certificateFiles.size(); q < qCount; ++q)
			{
				final Object targetData = certificateFiles.get(q);

				if(targetData instanceof CharSequence)
				{
					addCertificate(targetCaCertificates, (CharSequence)targetData);
				}
				else if(targetData instanceof NativeArrayBufferView)
				{
					addCertificate(targetCaCertificates, (NativeArrayBufferView)targetData);
				}
				else if(targetData instanceof ScriptCertificate)
				{
					addCertificate(targetCaCertificates, (ScriptCertificate)targetData);
				}
			}
		}

		if(targetCaCertificates.isEmpty())
			return true;

		final DevicePolicyManager deviceManager = getDevicePolicyManager();

		for(final byte[] certificate: targetCaCertificates)
			deviceManager.uninstallCaCert(null, certificate);

		return true;
	}

	/**
	 * The service is fetched before the version check, so a missing service throws even on API
	 * levels below 31 (S), where the result is an empty string.
	 */
	@ScriptAllowed public String getEnrollmentId(Object... aParameters)
	{
		final DevicePolicyManager deviceManager = getDevicePolicyManager();

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
			return "";

		return deviceManager.getEnrollmentSpecificId();
	}

	/**
	 * Expects one object with "alias", "algorithm", "keySize" and a "purposes" string array. All
	 * four are checked before the version test, so bad input throws even below API 28 (P), where
	 * the method returns null without generating anything.
	 */
	@ScriptAllowed public ScriptKeyPairCertificate generateKeyPair(Object... aParameters)
	{
		Utils.checkArgsPresent("GenerateKeyPair", aParameters);
		Utils.checkArgCount("GenerateKeyPair", aParameters, 1);

		final NativeObject keyParams = (NativeObject)aParameters[0];

		final String alias = ScriptUtils.getStringOrEmpty(keyParams, "alias");
		final String algorithm = ScriptUtils.getStringOrEmpty(keyParams, "algorithm");
		final int keySize = ScriptUtils.getInt(keyParams, "keySize");
		final String[] purposes = ScriptUtils.getStringArray(keyParams, "purposes", null);

		if(TextUtils.isEmpty(alias))
			throw new IllegalArgumentException("GenerateKeyPair" + "(): Empty alias argument");
		if(TextUtils.isEmpty(algorithm))
			throw new IllegalArgumentException("GenerateKeyPair" + "(): Empty algorithm argument");
		if(keySize <= 0)
			throw new IllegalArgumentException("GenerateKeyPair" + "(): Empty key size argument");
		if((purposes == null) || (purposes.length == 0))
			throw new IllegalArgumentException("GenerateKeyPair" + "(): Empty key purposes argument");

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
			return null;

		// Purpose names are OR-ed into the KeyProperties bitmask, so ["sign","verify"] gives
		// PURPOSE_SIGN | PURPOSE_VERIFY and repeating a name changes nothing. Below API 31,
		// "agree" and "attest" are accepted but add no bit, while an unrecognized name throws.
		int pSum = 0;
		for(final String purpose: purposes)
		{
			if(TextUtils.isEmpty(purpose))
				throw new IllegalArgumentException("GenerateKeyPair" + "(): Empty purpose value");

			switch(purpose)
			{
				case "decrypt":
					pSum |= android.security.keystore.KeyProperties.PURPOSE_DECRYPT;
					break;
				case "encrypt":
					pSum |= android.security.keystore.KeyProperties.PURPOSE_ENCRYPT;
					break;
				case "sign":
					pSum |= android.security.keystore.KeyProperties.PURPOSE_SIGN;
					break;
				case "verify":
					pSum |= android.security.keystore.KeyProperties.PURPOSE_VERIFY;
					break;
				case "agree":
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
						pSum |= android.security.keystore.KeyProperties.PURPOSE_AGREE_KEY;
					break;
				case "wrap":
					pSum |= android.security.keystore.KeyProperties.PURPOSE_WRAP_KEY;
					break;
				case "attest":
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
						pSum |= android.security.keystore.KeyProperties.PURPOSE_ATTEST_KEY;
					break;
				default:
					throw new IllegalArgumentException("GenerateKeyPair" + "(): Unknown purpose " + purpose);
			}
		}

		// The key is limited to the given size and the listed digests. The 0 passed to
		// generateKeyPair below asks for no identifier attestation flags.
		final KeyGenParameterSpec spec =
			new KeyGenParameterSpec.Builder(alias, pSum)
				.setKeySize(keySize)
				.setDigests("NONE", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512")
				.build();

		final DevicePolicyManager deviceManager = getDevicePolicyManager();

		final AttestedKeyPair attestedKeyPair = deviceManager.generateKeyPair(null, algorithm, spec, 0);
		// A null result from the platform is turned into an exception, so callers never receive an
		// empty wrapper.
		if(attestedKeyPair == null)
			throw new IllegalStateException("GenerateKeyPair" + "(): Key pair generation failed");
		final KeyPair keyPair = attestedKeyPair.getKeyPair();

		if(keyPair == null)
			throw new IllegalStateException("keyPair == null");

		final PublicKey publicKey = keyPair.getPublic();
		final PrivateKey privateKey = keyPair.getPrivate();

		// The attestation chain is passed on with both keys so that scripts receive the key
		// material and its attestation together.
		final List<Certificate> attestation = attestedKeyPair.getAttestationRecord();

		return new ScriptKeyPairCertificate(
								appData,
								publicKey,
								privateKey,
								attestation);
	}

	/**
	 * Expects "alias", a "privateKey", and a non-empty "certificateChain". "userSelectable" and
	 * "requestAccess" default to true when absent. Below API 24 the method returns false after
	 * validation.
	 */
	@ScriptAllowed public boolean installKeyPair(Object... aParameters)
	{
		Utils.checkArgsPresent("InstallKeyPair", aParameters);
		Utils.checkArgCount("InstallKeyPair", aParameters, 1);

		final NativeObject keyParams = (NativeObject)aParameters[0];

		final String alias = ScriptUtils.getStringOrEmpty(keyParams, "alias");
		final PrivateKey privateKey = ScriptUtils.getPrivateKey(keyParams, "privateKey");
		final X509Certificate[] certificateChain = ScriptUtils.getX509Certificates(keyParams, "certificateChain");
		final boolean userSelectable = ScriptUtils.getBoolean(keyParams, "userSelectable", true);
		final boolean requestAccess = ScriptUtils.getBoolean(keyParams, "requestAccess", true);

		if(TextUtils.isEmpty(alias))
			throw new IllegalArgumentException("InstallKeyPair" + "(): Empty alias argument");
		if(privateKey == null)
			throw new IllegalArgumentException("InstallKeyPair" + "(): Empty private key argument");
		if((certificateChain == null) || (certificateChain.length == 0))
			throw new IllegalArgumentException("InstallKeyPair" + "(): Empty certificate chain argument");

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
			return false;

		final DevicePolicyManager deviceManager = getDevicePolicyManager();
		// On API 24 to 27, the boolean overload carries only requestAccess, so userSelectable has
		// no effect there.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
			return deviceManager.installKeyPair(null, privateKey, certificateChain, alias, requestAccess);

		// From API 28 on, both options become flag bits. For example, requestAccess=true with
		// userSelectable=false gives just INSTALLKEY_REQUEST_CREDENTIALS_ACCESS.
		int flags = 0;
		if(requestAccess)
			flags |= DevicePolicyManager.INSTALLKEY_REQUEST_CREDENTIALS_ACCESS;
		if(userSelectable)
			flags |= DevicePolicyManager.INSTALLKEY_SET_USER_SELECTABLE;

		return deviceManager.installKeyPair(null, privateKey, certificateChain, alias, flags);
	}

	/**
	 * Needs only an "alias". Below API 24 it returns false without touching the keystore, and
	 * otherwise it returns the platform's result.
	 */
	@ScriptAllowed public boolean removeKeyPair(Object... aParameters)
	{
		Utils.checkArgsPresent("RemoveKeyPair", aParameters);
		Utils.checkArgCount("RemoveKeyPair", aParameters, 1);

		final NativeObject keyParams = (NativeObject)aParameters[0];
		final String alias = ScriptUtils.getStringOrEmpty(keyParams, "alias");

		if(TextUtils.isEmpty(alias))
			throw new IllegalArgumentException("RemoveKeyPair" + "(): Empty alias argument");

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
			return false;

		final DevicePolicyManager deviceManager = getDevicePolicyManager();
		return deviceManager.removeKeyPair(null, alias);
	}

	/**
	 * Requires both an alias and a target package name. Below API 30 (R) it returns false after
	 * validation, and otherwise it returns the platform's result for granting that app access to
	 * the key pair.
	 */
	@ScriptAllowed public boolean grantKeyPair(Object... aParameters)
	{
		Utils.checkArgsPresent("GrantKeyPair", aParameters);
		Utils.checkArgCount("GrantKeyPair", aParameters, 1);

		final NativeObject keyParams = (NativeObject)aParameters[0];

		final String alias = ScriptUtils.getStringOrEmpty(keyParams, "alias");
		final String packageName = ScriptUtils.getStringOrEmpty(keyParams, "packageName");

		if(TextUtils.isEmpty(alias))
			throw new IllegalArgumentException("GrantKeyPair" + "(): Empty alias argument");
		if(TextUtils.isEmpty(packageName))
			throw new IllegalArgumentException("GrantKeyPair" + "(): Empty package name argument");

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
			return false;

		final DevicePolicyManager deviceManager = getDevicePolicyManager();
		return deviceManager.grantKeyPairToApp(null, alias, packageName);
	}

	/**
	 * Mirrors grantKeyPair with the same inputs and version gate, but withdraws the app's access
	 * instead of granting it.
	 */
	@ScriptAllowed public boolean revokeKeyPair(Object... aParameters)
	{
		Utils.checkArgsPresent("RevokeKeyPair", aParameters);
		Utils.checkArgCount("RevokeKeyPair", aParameters, 1);

		final NativeObject keyParams = (NativeObject)aParameters[0];

		final String alias = ScriptUtils.getStringOrEmpty(keyParams, "alias");
		final String packageName = ScriptUtils.getStringOrEmpty(keyParams, "packageName");

		if(TextUtils.isEmpty(alias))
			throw new IllegalArgumentException("RevokeKeyPair" + "(): Empty alias argument");
		if(TextUtils.isEmpty(packageName))
			throw new IllegalArgumentException("RevokeKeyPair" + "(): Empty package name argument");

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
			return false;

		final DevicePolicyManager deviceManager = getDevicePolicyManager();
		return deviceManager.revokeKeyPairFromApp(null, alias, packageName);
	}

	@Override
	public ScriptStack getScope()
	{
		return null;
	}

	/**
	 * Runs once when the class loads, before any instance can call GetTypeInfo, so the shared
	 * signature map is always ready.
	 */
	static
	{
		mapTypeInfo = createTypeInfoData();
	}
}
