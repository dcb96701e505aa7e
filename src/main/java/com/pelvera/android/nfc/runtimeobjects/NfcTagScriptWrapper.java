/*
 * Exposes one Android NFC Tag to Rhino scripts as a callable object. A script first calls SetType
 * to pick one TagTechnology from the tag, then Connect, then technology-specific read, write and
 * authentication operations, and finally Close. Invoke maps script method names, lowercased, onto
 * the @ScriptAllowed methods, and GetTypeInfo serves parameter descriptors from the static
 * typeInfoData table. The shared state is the technology and tagType fields written by setType.
 * The require* guards read those fields and throw IllegalStateException when the call order has
 * been skipped, and most tag I/O failures are rethrown unchecked through Throwables.propagate.
 */
package com.pelvera.android.nfc.runtimeobjects;

import app.javascript.JsConversions;
import app.javascript.ScriptUtils;

import android.content.Context;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcBarcode;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.nfc.emv.EmvCardReader;
import com.pelvera.android.nfc.emv.ScriptEmvCard;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import app.util.StringUtils;
import app.util.ValueConverter;

import app.error.Reflect;
import app.error.Throwables;

import app.core.MethodSignature;
import app.core.ScriptEnvironment;
import app.core.ScriptStack;
import app.core.StateConstants;

import app.nfc.NfcHelper;
import app.nfc3.NtagInfo;

import app.script.ScriptDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.typedarrays.NativeArrayBufferView;
import org.mozilla.javascript.typedarrays.NativeInt8Array;

import invocation.CallContext;

/**
 * Extends Rhino's BaseFunction so it can sit in a script scope, but call() refuses direct
 * invocation; script access goes through Invoke by method name instead.
 */
public final class NfcTagScriptWrapper extends BaseFunction implements IRuntimeObject {

	/**
	 * Maps a lowercased script method name to its ScriptDescriptor and is read by GetTypeInfo. It
	 * is built once when the class loads.
	 */
	public static final Map				typeInfoData	= createTypeInfoData();
	/**
	 * Holds the three MifareClassic constant keys as a read-only list. authenticateSector tries
	 * them in this order when the script supplies no keyData.
	 */
	public static final List				defaultKeys		= createDefaultKeys();
	/**
	 * Maps raw NfcV response bytes to readable messages for checkErrorResponse. The keys are byte
	 * arrays, whose equals is identity, so lookups must scan the entries with Arrays.equals; get()
	 * would never match a response array.
	 */
	public static final Map				errorCodes		= createErrorCodeMap();

	/**
	 * Holds the application context taken from the constructor argument; only ignore() uses it, to
	 * look up the default NfcAdapter.
	 */
	public final Context					appContext;
	public final IXoneApp					appData;
	/**
	 * The raw tag object. It is the source of the ID getters, the tech list and every
	 * TagTechnology.get call in setType.
	 */
	public final Tag						tag;
	/**
	 * Null until setType succeeds, and read through getTechnology by every technology-specific
	 * method. A later setType replaces it without calling close on the previous object.
	 */
	public TagTechnology					technology;

	/**
	 * Stores the type name the script passed to setType; requireTagType only checks that it is
	 * non-empty. It is stored before the name is validated, so it stays set even when setType then
	 * throws.
	 */
	public String							tagType;

	/**
	 * Each argument is required, and a null one throws NullPointerException naming it. The last
	 * step registers this object's functions with the script layer, so construction must complete
	 * the field assignments first.
	 */
	public NfcTagScriptWrapper(Context context, IXoneApp appData, Tag tag) {
		if (context == null)
			throw new NullPointerException("context == null");
		appContext = context.getApplicationContext();

		if (appData == null)
			throw new NullPointerException("appData == null");
		this.appData = appData;

		if (tag == null)
			throw new NullPointerException("tag == null");
		this.tag = tag;

		XOneJavascript.addFunctions(this);
	}

	/**
	 * Builds the NfcV error table; the two-byte entries carry a status pair in response order.
	 * Each key is a fresh array, so even keys with equal contents remain separate entries rather
	 * than overwriting each other.
	 */
	public static Map createErrorCodeMap() {
		Map		errorCodes	= new HashMap();
		byte[]	key;

		key = new byte[] { 0x01, 0x01 };
		errorCodes.put(key, "Command not supported");

		key = new byte[] { 0x01, 0x02 };
		errorCodes.put(key, "Command not recognised (command format error?)");

		key = new byte[] { 0x01, 0x03 };
		errorCodes.put(key, "Option not supported");

		key = new byte[] { 0x01, 0x0F };
		errorCodes.put(key, "Unknown error");

		key = new byte[] { 0x01, 0x10 };
		errorCodes.put(key, "Block not available (out of range)");

		key = new byte[] { 0x01, 0x11 };
		errorCodes.put(key, "Block already locked (can't be locked again)");

		key = new byte[] { 0x01, 0x12 };
		errorCodes.put(key, "Block already locked \u2013 contents can't be changed");

		key = new byte[] { 0x01, 0x13 };
		errorCodes.put(key, "Programming was unsuccessful");

		key = new byte[] { 0x01, 0x14 };
		errorCodes.put(key, "Locking/Kill was unsuccessful");

		key = new byte[] {};
		errorCodes.put(key, "Start block must be even");

		key = new byte[] {};
		errorCodes.put(key, "One or both blocks already locked");

		key = new byte[] {};
		errorCodes.put(key, "Read access denied");

		return errorCodes;
	}

	/**
	 * Turns a script password into raw bytes of exactly length bytes. It accepts a Java byte
	 * array, a JS typed array view or a non-empty string, and any other type throws
	 * IllegalArgumentException naming that type. For example, AuthenticateNtag passes 4, so a
	 * 5-byte typed array fails with "Password must be 4 bytes long".
	 */
	public static byte[] toPasswordBytes(Object password, int length) {
		if (password == null)
			throw new IllegalArgumentException("Password must not be null");

		if (password instanceof byte[])
			return checkPasswordLength((byte[]) password, length);

		// Typed arrays from scripts go through JsConversions; a conversion that yields null is
		// reported as an argument error rather than a NullPointerException.
		if (password instanceof NativeArrayBufferView) {
			byte[]	passwordBytes;

			passwordBytes = JsConversions.toByteArray((NativeArrayBufferView) password);
			if (passwordBytes == null)
				throw new IllegalArgumentException("Cannot convert password array");

			return checkPasswordLength(passwordBytes, length);
		}

		// Text passwords are run through a PBEKeySpec with a one-byte salt, one iteration and a
		// 32-bit (4-byte) requested key length. The derived bytes still have to pass the same
		// exact-length check as the array inputs.
		if (password instanceof CharSequence) {
			final String	s;

			s = password.toString();
			if (TextUtils.isEmpty(s))
				throw new IllegalArgumentException("Password must not be empty");
			else {
				final char[]			p;
				final byte[]			b;
				final PBEKeySpec		pbeKeySpec;

				p			= s.toCharArray();
				b			= new byte[] { 0 };
				pbeKeySpec	= new PBEKeySpec(p, b, 1, 32);

				try {
					final SecretKeyFactory	fac;
					final SecretKey			sec;
					byte[]					passwordBytes;

					fac				= javax.crypto.SecretKeyFactory.getInstance("");
					sec				= fac.generateSecret(pbeKeySpec);
					passwordBytes	= sec.getEncoded();

					return checkPasswordLength(passwordBytes, length);
				} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
					// Key-factory failures are checked exceptions, so they are rethrown unchecked
					// to keep the method signature free of throws clauses.
					throw Throwables.propagate(e);
				}
			}
		}

		throw new IllegalArgumentException("Unknown password value of type " + password.getClass().getSimpleName());
	}

	/**
	 * Returns the same array it was given, not a copy, when its length matches exactly; any other
	 * length throws IllegalArgumentException, and a null array throws NullPointerException on the
	 * length read.
	 */
	public static byte[] checkPasswordLength(byte[] passwordBytes, int length) {
		final byte[] pass;

		if (passwordBytes.length != length)
			throw new IllegalArgumentException("Password must be " + length + " bytes long");

		pass = passwordBytes;

		return pass;
	}

	/**
	 * The list is wrapped unmodifiable because defaultKeys is a public static field shared by
	 * every wrapper instance.
	 */
	public static List createDefaultKeys() {
		List keys;

		keys = new ArrayList();
		keys.add(MifareClassic.KEY_DEFAULT);
		keys.add(MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY);
		keys.add(MifareClassic.KEY_NFC_FORUM);

		keys = Collections.unmodifiableList(keys);

		return keys;
	}

	/**
	 * With ignoreInvalidKey true, both a rejected key and an IOException return false, so
	 * authenticateSector can move on to the next default key. With it false, a rejection throws
	 * SecurityException and an I/O error is rethrown unchecked.
	 */
	public static boolean tryKeyA(MifareClassic mifareClassic, int sector, byte[] key, boolean ignoreInvalidKey) {
		try {
			if (mifareClassic.authenticateSectorWithKeyA(sector, key)) {
				return true;
			} else if (!ignoreInvalidKey)
				throw new SecurityException("No valid keys found for Mifare Classic tag sector " + sector);
			else
				return false;
		} catch (IOException e) {
			if (!ignoreInvalidKey)
				throw Throwables.propagate(e);
			else
				return false;
		}
	}

	/**
	 * Mirrors tryKeyA but authenticates with key B; the return and exception rules are the same.
	 */
	public static boolean tryKeyB(MifareClassic mifareClassic, int sector, byte[] key, boolean ignoreInvalidKey) {
		try {
			if (mifareClassic.authenticateSectorWithKeyB(sector, key)) {
				return true;
			} else if (!ignoreInvalidKey)
				throw new SecurityException("No valid keys found for Mifare Classic tag sector " + sector);
			else
				return false;
		} catch (IOException e) {
			if (!ignoreInvalidKey)
				throw Throwables.propagate(e);
			else
				return false;
		}
	}

	/**
	 * Encrypts the specified data using the 3DES (Triple DES, TDES or TDEA) symetric
	 * encryption algorithm.
	 */
	public static byte[] encryptDes(byte[] key, byte[] data) {
		// Both directions share desEdeCbc and differ only in the Cipher mode constant.
		return desEdeCbc(Cipher.ENCRYPT_MODE, key, data);
	}

	/**
	 * Decrypts the specified data using the 3DES (Triple DES, TDES or TDEA) symetric
	 * encryption algorithm.
	 */
	public static byte[] decryptDes(byte[] key, byte[] data) {
		return desEdeCbc(Cipher.DECRYPT_MODE, key, data);
	}

	/**
	 * Runs DESede in CBC mode without padding. The data length must therefore be a multiple of 8,
	 * or doFinal throws IllegalBlockSizeException, which is rethrown unchecked. A 16-byte key
	 * becomes the 24-byte key that DESedeKeySpec reads.
	 */
	public static byte[] desEdeCbc(int mode, byte[] key, byte[] data) {
		try {
			final Cipher						cipher;
			final SecretKeyFactory				factory;
			final ByteArrayOutputStream			baos;
			final javax.crypto.spec.DESedeKeySpec	desKeySpec;

			cipher		= Cipher.getInstance("DESede/CBC/NoPadding");
			factory		= SecretKeyFactory.getInstance("DESede");
			baos		= new ByteArrayOutputStream();

			// 16 byte key extended to 24 bytes (K1, K2, K1)
			NfcHelper.writeBytes(baos, key);
			// Appending the first 8 key bytes turns a 16-byte key into 24 bytes, for example K1|K2
			// becomes K1|K2|K1.
			NfcHelper.writeBytes(baos, Arrays.copyOf(key, 8));

			// Reassigns the parameter to the extended copy, so the caller's key array is never
			// modified.
			key			= baos.toByteArray();
			desKeySpec	= new DESedeKeySpec(key);

			SecretKey secretKey	= factory.generateSecret(desKeySpec);

			// A new 8-byte array is used as the IV, so every call starts its own CBC chain and no
			// state carries between encryptDes and decryptDes calls.
			key = new byte[8];

			cipher.init(mode, secretKey, new IvParameterSpec(key));

			data = cipher.doFinal(data);

			return data;
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
					| InvalidKeySpecException | InvalidAlgorithmParameterException | BadPaddingException
					| IllegalBlockSizeException e) {
			throw Throwables.propagate(e);
		}
	}

	// Rotates the first 8 bytes one position to the left
	public static byte[] rotateKeyBytes(byte[] key) {
		byte[] rotated;

		rotated = Arrays.copyOfRange(key, 1, 8);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		NfcHelper.writeBytes(baos, rotated);
		NfcHelper.writeByte(baos, key[0]);
		rotated = baos.toByteArray();

		return rotated;
	}

	/**
	 * Declares one descriptor per script-callable name, with named parameters that each carry a
	 * numeric type code and a false flag. Keys are lowercased with Locale.US so GetTypeInfo
	 * lookups ignore case. Names that Invoke dispatches but that have no entry here, such as
	 * WriteNdefUri, make GetTypeInfo return null.
	 */
	private static Map createTypeInfoData() {

		Map												typeTemplates;

		final ScriptDescriptor							getAvailableTechnologies_FD;
		final ScriptDescriptor							getMifareUltralightType_FD;
		final ScriptDescriptor							setType_FD;
		final ScriptDescriptor							connect_FD;
		final ScriptDescriptor							getId_FD;
		final ScriptDescriptor							getHexId_FD;
		final ScriptDescriptor							getBase64Id_FD;
		final ScriptDescriptor							close_FD;
		final ScriptDescriptor							authenticateSector_FD;
		final ScriptDescriptor							readBlock_FD;
		final ScriptDescriptor							writeBlock_FD;
		final ScriptDescriptor							readPages_FD;
		final ScriptDescriptor							writePage_FD;
		final ScriptDescriptor							writePages_FD;
		final ScriptDescriptor							authenticateMifareUltralight_FD;
		final ScriptDescriptor							authenticateNtag_FD;
		final ScriptDescriptor							getNdefMessage_FD;
		final ScriptDescriptor							format_FD;
		final ScriptDescriptor							writeNdefText_FD;
		final ScriptDescriptor							readNdefText_FD;
		final ScriptDescriptor							isConnected_FD;
		final ScriptDescriptor							isWritable_FD;
		final ScriptDescriptor							canMakeReadOnly_FD;
		final ScriptDescriptor							makeReadOnly_FD;
		final ScriptDescriptor							readSingleBlock_FD;
		final ScriptDescriptor							writeSingleBlock_FD;
		final ScriptDescriptor							getNtagVersion_FD;
		final ScriptDescriptor							getNtagCounter_FD;
		final ScriptDescriptor							erase_FD;
		final ScriptDescriptor							send_FD;
		final ScriptDescriptor							checkNtagSignature_FD;
		final ScriptDescriptor							changeNtagPassword_FD;
		final ScriptDescriptor							enableWriteProtection_FD;
		final ScriptDescriptor							disableWriteProtection_FD;
		final ScriptDescriptor							setWriteProtectionEnabled_FD;
		final ScriptDescriptor							isWriteProtected_FD;
		final ScriptDescriptor							getBarcode_FD;
		final ScriptDescriptor							readEmvCard_FD;
		final ScriptDescriptor							ignore_FD;

		// @formatter:off
		getAvailableTechnologies_FD = new ScriptDescriptor("GetAvailableTechnologies", StateConstants.firstState);
		getMifareUltralightType_FD  = new ScriptDescriptor("GetMifareUltralightType", StateConstants.firstState);
		setType_FD  				= new ScriptDescriptor("SetType", StateConstants.firstState);
		setType_FD.addParameter("sType", 1, false);
		connect_FD  				= new ScriptDescriptor("Connect", StateConstants.firstState);
		getId_FD  					= new ScriptDescriptor("GetId", StateConstants.firstState);
		getHexId_FD  				= new ScriptDescriptor("GetHexId", StateConstants.firstState);
		getBase64Id_FD  			= new ScriptDescriptor("GetBase64Id", StateConstants.firstState);
		close_FD  					= new ScriptDescriptor("Close", StateConstants.firstState);

		authenticateSector_FD  		= new ScriptDescriptor("AuthenticateSector", StateConstants.firstState);
		authenticateSector_FD.addParameter("data", 8, false);

		readBlock_FD  				= new ScriptDescriptor("ReadBlock", StateConstants.firstState);
		readBlock_FD.addParameter("nSector", 2, false);

		writeBlock_FD  				= new ScriptDescriptor("WriteBlock", StateConstants.firstState);
		writeBlock_FD.addParameter("data", 8, false);

		readPages_FD  				= new ScriptDescriptor("ReadPages", StateConstants.firstState);
		readPages_FD.addParameter("startPage", 2, false);
		writePage_FD  				= new ScriptDescriptor("WritePage", StateConstants.firstState);
		writePage_FD.addParameter("data", 8, false);

		writePages_FD  				= new ScriptDescriptor("WritePages", StateConstants.firstState);
		writePages_FD.addParameter("data", 8, false);
		writePages_FD.addParameter("startPage", 2, false);
		writePages_FD.addParameter("endPage", 2, false);

		authenticateMifareUltralight_FD  				= new ScriptDescriptor("AuthenticateMifareUltralight", StateConstants.firstState);
		authenticateMifareUltralight_FD.addParameter("keyData", 8, false);
		authenticateNtag_FD  				= new ScriptDescriptor("AuthenticateNtag", StateConstants.firstState);
		authenticateNtag_FD.addParameter("keyData", 8, false);

		getNdefMessage_FD  			= new ScriptDescriptor("GetNdefMessage", StateConstants.firstState);
		getNdefMessage_FD.addParameter("keyData", 8, false);

		format_FD  					= new ScriptDescriptor("Format", StateConstants.firstState);

		writeNdefText_FD  			= new ScriptDescriptor("WriteNdefText", StateConstants.firstState);
		writeNdefText_FD.addParameter("text", 1, false);

		readNdefText_FD  			= new ScriptDescriptor("ReadNdefText", StateConstants.firstState);
		isConnected_FD  			= new ScriptDescriptor("IsConnected", StateConstants.firstState);
		isWritable_FD  				= new ScriptDescriptor("IsWritable", StateConstants.firstState);
		canMakeReadOnly_FD  		= new ScriptDescriptor("CanMakeReadOnly", StateConstants.firstState);
		makeReadOnly_FD  			= new ScriptDescriptor("MakeReadOnly", StateConstants.firstState);

		readSingleBlock_FD			= new ScriptDescriptor("ReadSingleBlock", StateConstants.firstState);
		writeSingleBlock_FD			= new ScriptDescriptor("WriteSingleBlock", StateConstants.firstState);


		getNtagVersion_FD  			= new ScriptDescriptor("GetNtagVersion", StateConstants.firstState);
		getNtagCounter_FD  			= new ScriptDescriptor("GetNtagCounter", StateConstants.firstState);
		erase_FD  					= new ScriptDescriptor("Erase", StateConstants.firstState);
		send_FD  					= new ScriptDescriptor("Send", StateConstants.firstState);
		send_FD.addParameter("command", 7, false);

		checkNtagSignature_FD  		= new ScriptDescriptor("CheckNtagSignature", StateConstants.firstState);
		changeNtagPassword_FD		= new ScriptDescriptor("ChangeNtagPassword", StateConstants.firstState);
		changeNtagPassword_FD.addParameter("newPassword", 7, false);

		enableWriteProtection_FD	= new ScriptDescriptor("EnableWriteProtection", StateConstants.firstState);
		disableWriteProtection_FD	= new ScriptDescriptor("DisableWriteProtection", StateConstants.firstState);
		setWriteProtectionEnabled_FD	= new ScriptDescriptor("SetWriteProtectionEnabled", StateConstants.firstState);
		setWriteProtectionEnabled_FD.addParameter("enabled", 6, false);
		isWriteProtected_FD			= new ScriptDescriptor("IsWriteProtected", StateConstants.firstState);

		getBarcode_FD  = new ScriptDescriptor("GetBarcode", StateConstants.firstState);

		readEmvCard_FD = new ScriptDescriptor("ReadEmvCard", StateConstants.firstState);

		ignore_FD = new ScriptDescriptor("Ignore", StateConstants.firstState);
		ignore_FD.addParameter("parameters", 8, false);
		// @formatter:on

		typeTemplates = new Hashtable();
		// The key is the descriptor's own name lowercased, so renaming a descriptor changes the
		// lookup key as well.
		typeTemplates.put(getAvailableTechnologies_FD.getName().toLowerCase(Locale.US), getAvailableTechnologies_FD);
		typeTemplates.put(getMifareUltralightType_FD.getName().toLowerCase(Locale.US), getMifareUltralightType_FD);
		typeTemplates.put(setType_FD.getName().toLowerCase(Locale.US), setType_FD);
		typeTemplates.put(connect_FD.getName().toLowerCase(Locale.US), connect_FD);
		typeTemplates.put(getId_FD.getName().toLowerCase(Locale.US), getId_FD);
		typeTemplates.put(getHexId_FD.getName().toLowerCase(Locale.US), getHexId_FD);
		typeTemplates.put(getBase64Id_FD.getName().toLowerCase(Locale.US), getBase64Id_FD);
		typeTemplates.put(close_FD.getName().toLowerCase(Locale.US), close_FD);
		typeTemplates.put(authenticateSector_FD.getName().toLowerCase(Locale.US), authenticateSector_FD);
		typeTemplates.put(readBlock_FD.getName().toLowerCase(Locale.US), readBlock_FD);
		typeTemplates.put(writeBlock_FD.getName().toLowerCase(Locale.US), writeBlock_FD);
		typeTemplates.put(readPages_FD.getName().toLowerCase(Locale.US), readPages_FD);
		typeTemplates.put(writePage_FD.getName().toLowerCase(Locale.US), writePage_FD);
		typeTemplates.put(writePages_FD.getName().toLowerCase(Locale.US), writePages_FD);
		typeTemplates.put(authenticateMifareUltralight_FD.getName().toLowerCase(Locale.US), authenticateMifareUltralight_FD);
		typeTemplates.put(authenticateNtag_FD.getName().toLowerCase(Locale.US), authenticateNtag_FD);
		typeTemplates.put(getNdefMessage_FD.getName().toLowerCase(Locale.US), getNdefMessage_FD);
		typeTemplates.put(format_FD.getName().toLowerCase(Locale.US), format_FD);
		typeTemplates.put(writeNdefText_FD.getName().toLowerCase(Locale.US), writeNdefText_FD);
		typeTemplates.put(readNdefText_FD.getName().toLowerCase(Locale.US), readNdefText_FD);
		typeTemplates.put(isConnected_FD.getName().toLowerCase(Locale.US), isConnected_FD);
		typeTemplates.put(isWritable_FD.getName().toLowerCase(Locale.US), isWritable_FD);
		typeTemplates.put(canMakeReadOnly_FD.getName().toLowerCase(Locale.US), canMakeReadOnly_FD);
		typeTemplates.put(makeReadOnly_FD.getName().toLowerCase(Locale.US), makeReadOnly_FD);
		typeTemplates.put(readSingleBlock_FD.getName().toLowerCase(Locale.US), readSingleBlock_FD);
		typeTemplates.put(writeSingleBlock_FD.getName().toLowerCase(Locale.US), writeSingleBlock_FD);
		typeTemplates.put(getNtagVersion_FD.getName().toLowerCase(Locale.US), getNtagVersion_FD);
		typeTemplates.put(getNtagCounter_FD.getName().toLowerCase(Locale.US), getNtagCounter_FD);
		typeTemplates.put(erase_FD.getName().toLowerCase(Locale.US), erase_FD);
		typeTemplates.put(send_FD.getName().toLowerCase(Locale.US), send_FD);
		typeTemplates.put(checkNtagSignature_FD.getName().toLowerCase(Locale.US), checkNtagSignature_FD);
		typeTemplates.put(changeNtagPassword_FD.getName().toLowerCase(Locale.US), changeNtagPassword_FD);
		typeTemplates.put(enableWriteProtection_FD.getName().toLowerCase(Locale.US), enableWriteProtection_FD);
		typeTemplates.put(disableWriteProtection_FD.getName().toLowerCase(Locale.US), disableWriteProtection_FD);
		typeTemplates.put(setWriteProtectionEnabled_FD.getName().toLowerCase(Locale.US), setWriteProtectionEnabled_FD);
		typeTemplates.put(isWriteProtected_FD.getName().toLowerCase(Locale.US), isWriteProtected_FD);
		typeTemplates.put(getBarcode_FD.getName().toLowerCase(Locale.US), getBarcode_FD);
		typeTemplates.put(readEmvCard_FD.getName().toLowerCase(Locale.US), readEmvCard_FD);
		typeTemplates.put(ignore_FD.getName().toLowerCase(Locale.US), ignore_FD);

		return typeTemplates;
	}

	/**
	 * Sends a one-byte command and requires an 8-byte reply whose first byte is 0; anything else,
	 * including a transport exception, is rethrown unchecked with the operation name as prefix.
	 * Bytes 1 to 3 become text labels, either a known label or "Unknown (hex)", bytes 4 and 5
	 * become decimal strings, and byte 6 selects the memory size.
	 */
	public static NtagInfo readNtagInfo(String operation, MifareUltralight mifareUltralight) {

		byte[]													data;
		String													vendor;
		String													product;
		String													version;
		String													atqa;
		String													serial;
		int														size;
		String													tagType;
		final NtagInfo.NtagInfoBuilder							ntagInfoBuilder;

		data	= new byte[]{ (byte)0x60};
		try {
			data	= mifareUltralight.transceive(data);
			if (data == null || data.length != 8 || data[0] != 0)
				throw new IOException(operation + "(): Invalid response returned by tag");
		} catch (Exception e) {
			throw Throwables.propagate(e);
		}

		// Only one byte value per field yields a named label; every other value is kept visible as
		// hex inside the "Unknown (...)" text.
		vendor = data[1] == 0x04 ? "NXP Semiconductors" : "Unknown (" + Utils.byteToHex(data[1]) + ")";

		product = data[2] == 0x04 ? "NTAG" : "Unknown (" + Utils.byteToHex(data[2]) + ")";

		version = data[3] == 0x02 ? "50 pF input capacitance" : "Unknown (" + Utils.byteToHex(data[3]) + ")";

		atqa	= String.valueOf(data[4]);
		serial	= String.valueOf(data[5]);

		// Maps the size byte to a byte count: 0x0f gives 144, 0x11 gives 504 and 0x13 gives 888.
		// Any other value gives 0 rather than an error.
		switch (data[6]) {
			case 0x0f:
				size = 0x90;
				break;
			case 0x11:
				size = 0x1f8;
				break;
			case 0x13:
				size = 0x378;
				break;
			default:
				size = 0;
		}

		tagType					= data[7] == 0x03 ? "" : "Unknown (" + Utils.byteToHex(data[7]) + ")";
		// The builder slots are read back by getNtagVersion under script keys: the setUid value
		// appears as "vendor", setAtqa as "productType", setVendor as "majorProductVersion" and so
		// on. Keep both methods in step when changing either one.
		ntagInfoBuilder			= new NtagInfo.NtagInfoBuilder();
		ntagInfoBuilder.setUid(vendor);
		ntagInfoBuilder.setAtqa(product);
		ntagInfoBuilder.setVersion(version);
		ntagInfoBuilder.setVendor(atqa);
		ntagInfoBuilder.setProduct(serial);
		ntagInfoBuilder.setMemorySize(size);
		ntagInfoBuilder.setSerial(tagType);

		return ntagInfoBuilder.build();
	}

	/**
	 * These typed views cast the current technology. Each returns null before setType and throws
	 * ClassCastException if setType chose another technology, which is why callers run
	 * requireTechnologyClass first.
	 */
	public final NdefFormatable getNdefFormatable() {
		return (NdefFormatable) getTechnology();
	}

	public final Ndef getNdef() {
		return (Ndef) getTechnology();
	}

	public final MifareClassic getMifareClassic() {
		return (MifareClassic) getTechnology();
	}

	public final MifareUltralight getMifareUltralight() {
		return (MifareUltralight) getTechnology();
	}

	public final NfcBarcode getNfcBarcode() {
		return (NfcBarcode) getTechnology();
	}

	/**
	 * readEmvCard calls this without any guard, so it gets whatever setType left in technology.
	 */
	public final IsoDep getIsoDep() {
		return (IsoDep) getTechnology();
	}

	public final NfcV getNfcV() {
		return (NfcV) getTechnology();
	}

	// @formatter:off
	@ScriptAllowed
	public NativeArray getAvailableTechnologies() {

		// Translates the platform's fully qualified tech class names into the snake_case names
		// that setType accepts, so a script can pass any returned entry straight back.
		String[]	techList;
		NativeArray	scriptable;

		// A null tech list gives an empty script array rather than null.
		techList	= getTag().getTechList();
		scriptable	= null;

		if (techList == null)
			scriptable = JsConversions.stringArrayToScriptable(new String[0]);
		else {
			List strings = new ArrayList();
			String		technology;

			// Entries keep the order of getTechList. Class names not listed in the switch are
			// dropped.
			for (String item : techList) {
				switch (item) {
					case "android.nfc.tech.NfcBarcode":
						technology = "nfc_barcode";
						break;
					case "android.nfc.tech.NdefFormatable":
						technology = "ndef_formatable";
						break;
					case "android.nfc.tech.Ndef":
						technology = "ndef";
						break;
					case "android.nfc.tech.NfcA":
						technology = "nfc_a";
						break;
					case "android.nfc.tech.NfcB":
						technology = "nfc_b";
						break;
					case "android.nfc.tech.NfcF":
						technology = "nfc_f";
						break;
					case "android.nfc.tech.NfcV":
						technology = "nfc_v";
						break;
					case "android.nfc.tech.MifareUltralight":
						technology = "mifare_ultralight";
						break;
					case "android.nfc.tech.MifareClassic":
						technology = "mifare_classic";
						break;
					case "android.nfc.tech.IsoDep":
						technology = "iso_dep";
						break;
					default:
						technology = null;
						break;
				}

				// The null set by the default case is filtered out here, so unknown technologies
				// never reach the script.
				if (!TextUtils.isEmpty(technology))
					strings.add(technology);
			}

			scriptable = JsConversions.listToScriptable(strings);
		}

		return scriptable;
	}

	// @formatter:off
	@ScriptAllowed
	public NfcTagScriptWrapper authenticateMifareUltralight(Object... args) {
		// Mutual 3DES challenge-response authentication with the tag

		byte[] keyBytes;

		// Requires, in this order, a chosen type, a MifareUltralight technology, an open
		// connection and exactly one argument.
		requireTagType("AuthenticateMifareUltralight");
		requireTechnologyClass("AuthenticateMifareUltralight", MifareUltralight.class);
		requireConnected("AuthenticateMifareUltralight");
		Utils.checkArgsPresent("AuthenticateMifareUltralight", args);
		Utils.checkArgCount("AuthenticateMifareUltralight", args, 1);

		// The key must be 16 bytes, which desEdeCbc extends to its 24-byte DESede form.
		keyBytes	= toPasswordBytes(args[0], 16);

		try {
			byte[] data = new byte[]{};
			// The first exchange must return 9 bytes led by the expected marker byte. The
			// remaining 8 bytes are the tag's encrypted challenge.
			data = getMifareUltralight().transceive(data);
			if (data.length != 9) {
				throw new IOException("AuthenticateMifareUltralight" + "(): Invalid response length received");
			} else if (data[0] != (byte) 0xAF) {
				throw new IOException("AuthenticateMifareUltralight" + "(): Invalid response received");
			}

			// Removes the marker, decrypts the 8-byte challenge and rotates it left by one byte,
			// as the reply format requires.
			data = Arrays.copyOfRange(data, 1, 9);
			data = decryptDes(keyBytes, data);
			data = rotateKeyBytes(data);
			// Generates a fresh random 8-byte challenge on every call, so a recorded exchange
			// cannot simply be replayed.
			byte[] randA = new byte[8];
			SecureRandom secureRandom = new SecureRandom();
			secureRandom.nextBytes(randA);
			ByteArrayOutputStream		baos;
			baos = new ByteArrayOutputStream();
			NfcHelper.writeBytes(baos, randA);
			// Builds randA followed by the rotated tag challenge, 16 bytes or two DES blocks, and
			// encrypts it. With the marker prefix the outgoing frame is 17 bytes.
			NfcHelper.writeBytes(baos, data);
			data = baos.toByteArray();
			baos = new ByteArrayOutputStream();
			NfcHelper.writeBytes(baos, new byte[] { (byte) 0xAF });
			NfcHelper.writeBytes(baos, encryptDes(keyBytes, data));
			data = baos.toByteArray();
			data = getMifareUltralight().transceive(data);
			// The second reply must also be 9 bytes but lead with 0, with 8 encrypted bytes after
			// it.
			if (data.length != 9)
				throw new IOException("AuthenticateMifareUltralight" + "(): Invalid response received");
			else if (data[0] != 0x00)
				throw new IOException("AuthenticateMifareUltralight" + "(): Invalid response received");

			data = Arrays.copyOfRange(data, 1, 9);

			data = decryptDes(keyBytes, data);

			// The tag proves it holds the key by returning randA rotated left by one. For randA
			// {a,b,c,d,e,f,g,h} the decrypted reply must be {b,c,d,e,f,g,h,a}, or
			// SecurityException is thrown.
			if (!Arrays.equals(rotateKeyBytes(randA), data))
				throw new SecurityException("AuthenticateMifareUltralight" + "(): Card authentication failed");


		} catch (Exception e) {
			// Every failure, including the SecurityException above, leaves through
			// Throwables.propagate.
			throw Throwables.propagate(e);
		}

		return this;
	}

	@ScriptAllowed
	public NfcTagScriptWrapper authenticateNtag(Object... args) {
		byte[] keyBytes;
		byte[] pack;

		// Accepts one or two arguments: the 4-byte password and an optional expected reply.
		requireTagType("AuthenticateNtag");
		requireTechnologyClass("AuthenticateNtag", MifareUltralight.class);
		requireConnected("AuthenticateNtag");
		Utils.checkArgsPresent("AuthenticateNtag", args);
		Utils.checkArgRange("AuthenticateNtag", args, 1, 2);

		keyBytes    = toPasswordBytes(args[0], 4);
		pack		= null;
		// The second argument is cast straight to a typed array view, so any other value type
		// throws ClassCastException here.
		if (args.length > 1)
			pack = JsConversions.toByteArray((NativeArrayBufferView) args[1]);

		// An expected reply, when given, must be exactly 2 bytes.
		if (pack != null && pack.length != 2)
			throw new IllegalArgumentException("AuthenticateNtag" + "(): PACK must be 2 bytes long if specified");

		// The password exchange and the reply comparison both happen inside sendNtagPassword.
		sendNtagPassword("AuthenticateNtag", keyBytes, pack);


		return this;
	}

	// @formatter:off
	@ScriptAllowed
	public NfcTagScriptWrapper authenticateSector(Object... args) {
		// Takes one script object with keyType, sector and keyData fields.
		requireTagType("AuthenticateSector");
		requireTechnologyClass("AuthenticateSector", MifareClassic.class);
		requireConnected("AuthenticateSector");
		Utils.checkArgsPresent("AuthenticateSector", args);
		Utils.checkArgCount("AuthenticateSector", args, 1);

		final NativeObject			params;
		String						sKeyType;
		final int					nSector;
		final byte[]				keyBytes;
		final MifareClassic			mifareClassic;

		params		= (NativeObject) args[0];
		// keyType is required and is uppercased, so "a" and "A" are treated alike.
		sKeyType	= ScriptUtils.getStringOr(params, "keyType", "");
		if (TextUtils.isEmpty(sKeyType))
			throw new IllegalArgumentException("AuthenticateSector" + "(): Empty key type");

		sKeyType = sKeyType.toUpperCase(Locale.US);

		// A missing sector falls back to -1, which the check rejects, as it does any other
		// negative value.
		nSector		= ScriptUtils.getIntOr(params, "sector", -1);
		if (nSector < 0)
			throw new IllegalArgumentException("AuthenticateSector(): Invalid sector " + nSector);

		// keyData is optional. When it is absent, the three default keys are tried in turn.
		keyBytes	= ScriptUtils.getBytes(params, "keyData", null);
		mifareClassic = getMifareClassic();
		if (sKeyType.equals("")) {
			// An explicit key that the tag rejects throws at once and does not fall back to the
			// default keys.
			if (keyBytes != null)
				tryKeyA(mifareClassic, nSector, keyBytes, false);
			else {
				// The first default key that authenticates ends the method; if all three fail,
				// SecurityException is thrown.
				for (Object defaultKey : defaultKeys) {
					if (tryKeyA(mifareClassic, nSector, (byte[]) defaultKey, true))
						return this;
				}
				throw new SecurityException("No valid keys found for Mifare Classic tag sector " + nSector);
			}
		} else if (sKeyType.equals("")) {
			if (keyBytes != null)
				tryKeyB(mifareClassic, nSector, keyBytes, false);
			else {
				for (Object defaultKey : defaultKeys) {
					if (tryKeyB(mifareClassic, nSector, (byte[]) defaultKey, true))
						return this;
				}
				throw new SecurityException("No valid keys found for Mifare Classic tag sector " + nSector);
			}
		} else
			throw new IllegalArgumentException("AuthenticateSector(): Unknown key type " + sKeyType);

		return this;
	}

	/**
	 * For Ndef this asks the platform. For MifareUltralight it returns true without talking to the
	 * tag.
	 */
	@ScriptAllowed

	public boolean canMakeReadOnly() {
		final TagTechnology		tag;

		requireTagType("CanMakeReadOnly");
		requireTechnologyClasses("CanMakeReadOnly", Ndef.class, MifareUltralight.class);
		requireConnected("CanMakeReadOnly");

		tag = getTechnology();
		if (tag == null)
			throw new IllegalStateException("CanMakeReadOnly" + "(): Tag cannot be null");
		else if (tag instanceof Ndef)
			return getNdef().canMakeReadOnly();
		else if (tag instanceof MifareUltralight)
			return true;

		throw new ClassCastException("CanMakeReadOnly(): Invalid tag class of type " + tag.getClass().getSimpleName());
	}

	/**
	 * Validates only the argument count, so null or missing-argument errors come from
	 * toPasswordBytes.
	 */
	@ScriptAllowed

	public NfcTagScriptWrapper changeNtagPassword(Object... args) {
		byte[]				keyBytes;
		MifareUltralight	tag;

		requireTagType("ChangeNtagPassword");
		requireTechnologyClass("ChangeNtagPassword", MifareUltralight.class);
		requireConnected("ChangeNtagPassword");
		Utils.checkArgCount("ChangeNtagPassword", args, 1);

		// The new password must convert to exactly 4 bytes.
		keyBytes		= toPasswordBytes(args[0], 4);

		tag	= getMifareUltralight();

		final NtagInfo		ntagInfo;
		int					index;

		// Reads the tag info first so the target page comes from the returned NtagInfo and not
		// from a fixed number.
		ntagInfo	= readNtagInfo("ChangeNtagPassword", tag);
		index		= ntagInfo.getSignatureOffset();
		try {
			// Writes the 4 password bytes as one page at that index. An I/O error is rethrown
			// unchecked.
			tag.writePage(index, keyBytes);
		} catch (IOException e) {
			throw Throwables.propagate(e);
		}

		return this;
	}

	// @formatter:off
	@ScriptAllowed

	public NfcTagScriptWrapper checkNtagSignature() {
		// Succeeds only when the tag answers with exactly 32 bytes; a null reply or any other
		// length throws. The reply bytes are not returned to the script.
		byte[]				data;
		MifareUltralight	mifareUltralight;

		requireTagType("CheckNtagSignature");
		requireTechnologyClass("CheckNtagSignature", MifareUltralight.class);
		requireConnected("CheckNtagSignature");

		mifareUltralight	= getMifareUltralight();
		data				= new byte[]{};

		try {
			data = mifareUltralight.transceive(data);
			if (data == null)
				throw new IOException("CheckNtagSignature" + "(): Empty response returned by tag");
			else if (data.length != 32)
				throw new IOException("CheckNtagSignature" + "(): Invalid response length returned by tag");
		} catch (IOException e) {
			throw Throwables.propagate(e);
		}

		return this;
	}

	// @formatter:off
	@ScriptAllowed
	public NfcTagScriptWrapper close() {
		// Does nothing before setType. After closing, the technology object stays in place, so
		// isConnected then reports the platform's closed state.
		final TagTechnology tag;

		tag = getTechnology();
		if (tag == null)
			return this;

		try {
			tag.close();
		} catch (IOException e) {
			throw Throwables.propagate(e);
		}

		return this;
	}

	// @formatter:off
	@ScriptAllowed
	public NfcTagScriptWrapper connect() {

		// Needs only a chosen technology, of any class, since every TagTechnology has connect.
		TagTechnology mifareClassic;

		requireTagType("Connect");
		requireTechnologyPresent("Connect");

		mifareClassic = getTechnology();
		try {
			mifareClassic.connect();
		} catch (IOException e) {
			throw Throwables.propagate(e);
		}

		return this;
	}

	// @formatter:off
	@ScriptAllowed

	public NfcTagScriptWrapper disableWriteProtection() {
		// Passes its own script name so that error messages from the shared helper name this
		// method.
		setWriteProtection("DisableWriteProtection", false);
		return this;
	}

	// @formatter:off
	@ScriptAllowed

	public NfcTagScriptWrapper enableWriteProtection() {
		// Shares setWriteProtection with disableWriteProtection and setWriteProtectionEnabled and
		// differs only in the flag it passes.
		setWriteProtection("EnableWriteProtection", true);
		return this;
	}

	/**
	 * Overwrites every user page with four zero bytes, starting at the header size and stopping
	 * before the data end offset. For example, a header size of 4 and an end of 8 clears pages 4
	 * to 7.
	 */
	@ScriptAllowed
	public NfcTagScriptWrapper erase() {
		final MifareUltralight	tag;
		final NtagInfo			ntagInfo;
		int						firstPage, endPage;

		requireTagType("Erase");
		requireTechnologyClass("Erase", MifareUltralight.class);
		requireConnected("Erase");

		tag			= getMifareUltralight();
		ntagInfo	= readNtagInfo("Erase", tag);
		firstPage	= ntagInfo.getHeaderSize();
		endPage		= ntagInfo.getDataEndOffset();
		for (int i = firstPage; i < endPage; ++i)
			NfcHelper.writePage("Erase", tag, i, new byte[] { 0, 0, 0, 0 });

		return this;
	}

	// @formatter:off
	@ScriptAllowed
	public NfcTagScriptWrapper format() {

		// Formatting with a null message leaves the tag NDEF-formatted but with no message
		// written.
		final NdefFormatable mifareClassic;

		requireTagType("Format");
		requireTechnologyClass("Format", NdefFormatable.class);
		requireConnected("Format");

		mifareClassic = getNdefFormatable();
		try {
			mifareClassic.format(null);
		} catch (Exception e) {
			throw Throwables.propagate(e);
		}

		return this;
	}

	// @formatter:off
	@ScriptAllowed
	public NativeInt8Array getBarcode() {
		// No connection check here, since the platform's NfcBarcode returns the barcode without a
		// tag transceive.
		requireTagType("GetBarcode");
		requireTechnologyClass("GetBarcode", NfcBarcode.class);

		return JsConversions.bytesToInt8Array(getNfcBarcode().getBarcode());
	}

	// @formatter:off
	@ScriptAllowed
	public String getBase64Id() {

		// NO_WRAP keeps the Base64 text on a single line with no trailing newline.
		return Base64.encodeToString(getTag().getId(), Base64.NO_WRAP);
	}

	@Override
	public String getDefaultMethod() {
		return "";
	}

	// @formatter:off
	@ScriptAllowed
	public String getHexId() {

		// The hex text comes from Utils.bytesToHex over the raw tag ID bytes.
		return Utils.bytesToHex(getTag().getId());
	}

	// @formatter:off
	@ScriptAllowed
	public NativeInt8Array getId() {

		// Returns the ID as an Int8Array, so bytes at or above 0x80 appear negative in script;
		// 0xA0, for example, reads as -96.
		return JsConversions.bytesToInt8Array(getTag().getId());
	}

	/**
	 * Maps the platform type constants to script names. Any other value, including the platform's
	 * unknown type, becomes "unknown".
	 */
	@ScriptAllowed

	public String getMifareUltralightType() {
		String type;

		requireTagType("GetMifareUltralightType");
		requireTechnologyClass("GetMifareUltralightType", MifareUltralight.class);
		requireConnected("GetMifareUltralightType");

		switch (getMifareUltralight().getType()) {
			case MifareUltralight.TYPE_ULTRALIGHT:
				type = "ultralight";
				break;
			case MifareUltralight.TYPE_ULTRALIGHT_C:
				type = "ultralight_c";
				break;
			default:
				type = "unknown";
				break;
		}

		return type;
	}

	/**
	 * The name also prefixes Invoke's error for unknown method names.
	 */
	@Override
	public String getName() {
		return "NfcTagScriptWrapper";
	}

	// @formatter:off
	@ScriptAllowed
	public NdefMessageWrapper getNdefMessage() {
		// Does not require a connection. For Ndef, a closed connection returns the message cached
		// when the tag was discovered, while an open one reads it live.
		final TagTechnology		tag;
		NdefMessageWrapper		ndefMessage;

		requireTagType("GetNdefMessage");
		requireTechnologyClasses("GetNdefMessage", Ndef.class, MifareUltralight.class);

		tag				= getTechnology();
		ndefMessage 	= null;
		if (tag == null)
			throw new IllegalStateException("GetNdefMessage" + "(): Tag cannot be null");
		else if (tag instanceof Ndef) {
			Ndef ndef;

			ndef = getNdef();
			if (!ndef.isConnected()) {
				// The cached message can be null when the tag held none. The wrapper is built
				// around whatever value comes back.
				NdefMessage cachedMessage = ndef.getCachedNdefMessage();
				ndefMessage = new NdefMessageWrapper(cachedMessage);
			} else {
				try {
					NdefMessage currentMessage = ndef.getNdefMessage();
					ndefMessage = new NdefMessageWrapper(currentMessage);
				} catch (Exception e) {
					throw Throwables.propagate(e);
				}
			}
		} else if (tag instanceof MifareUltralight) {
			final MifareUltralight	mifareUltralight;
			final NtagInfo			ntagInfo;
			NdefMessage				ndefMsg;

			mifareUltralight 	= (MifareUltralight) tag;
			// The MifareUltralight path reads tag info first, since NfcHelper needs it to locate
			// the message. Both steps talk to the tag, so they need an open connection.
			ntagInfo			= readNtagInfo("GetNdefMessage", mifareUltralight);
			ndefMsg				= NfcHelper.readNdefMessageFromUltralight(mifareUltralight, ntagInfo);
			ndefMessage			= new NdefMessageWrapper(ndefMsg);
		} else
			throw new ClassCastException("GetNdefMessage(): Invalid tag class of type " + tag.getClass().getSimpleName());

		return ndefMessage;
	}

	/**
	 * Returns the first reply byte as a signed int, so a byte of 0x90 comes back as -112. An empty
	 * reply throws ArrayIndexOutOfBoundsException, which this method does not catch.
	 */
	@ScriptAllowed
	public int getNtagCounter() {
		byte[]				data;
		int					counter;
		MifareUltralight	mifareUltralight;

		requireTagType("GetNtagCounter");
		requireTechnologyClass("GetNtagCounter", MifareUltralight.class);
		requireConnected("GetNtagCounter");

		counter				= 0;
		mifareUltralight	= getMifareUltralight();
		data				= new byte[]{};

		try {
			data = mifareUltralight.transceive(data);
			counter = data[0];
		} catch (IOException e) {
			throw Throwables.propagate(e);
		}

		return counter;
	}

	/**
	 * Copies NtagInfo into a plain script object. The readNtagInfo comment lists which builder
	 * slot feeds which key.
	 */
	@ScriptAllowed
	public NativeObject getNtagVersion() {
		final MifareUltralight	tag;

		requireTagType("GetNtagVersion");
		requireTechnologyClass("GetNtagVersion", MifareUltralight.class);
		requireConnected("GetNtagVersion");

		tag	= getMifareUltralight();

		final NtagInfo		ntagInfo;
		NativeObject		scriptObject;

		ntagInfo		= readNtagInfo("GetNtagVersion", tag);
		scriptObject	= new NativeObject();

		ScriptUtils.putString(scriptObject, "vendor", ntagInfo.getUid());
		ScriptUtils.putString(scriptObject, "productType", ntagInfo.getAtqa());
		ScriptUtils.putString(scriptObject, "productSubType", ntagInfo.getVersion());
		ScriptUtils.putString(scriptObject, "ntagType", ntagInfo.getTagType().toString());
		ScriptUtils.putString(scriptObject, "majorProductVersion", ntagInfo.getVendor());
		ScriptUtils.putString(scriptObject, "minorProductVersion", ntagInfo.getProduct());
		ScriptUtils.putString(scriptObject, "protocolType", ntagInfo.getSerial());
		ScriptUtils.putInt(scriptObject, "storageSize", ntagInfo.getMemorySize());
		ScriptUtils.putInt(scriptObject, "userPageCount", ntagInfo.getUserDataLength());
		ScriptUtils.putInt(scriptObject, "startUserPageIndex", ntagInfo.getHeaderSize());
		ScriptUtils.putInt(scriptObject, "endUserPageIndex", ntagInfo.getDataEndOffset());
		// authPageIndex comes from getReadLength, the same index that the write-protection methods
		// read and write.
		ScriptUtils.putInt(scriptObject, "authPageIndex", ntagInfo.getReadLength());

		return scriptObject;
	}

	/**
	 * Assumes appData is also a ScriptEnvironment; any other implementation throws
	 * ClassCastException.
	 */
	@Override
	public ScriptStack getScope() {
		final ScriptEnvironment scriptContext;
		scriptContext = ((ScriptEnvironment) appData);
		return scriptContext.getStack();
	}

	@Keep
	public Tag getTag() {
		return tag;
	}

	// @formatter:off
	@ScriptAllowed
	public int getWriteProtectedStartPage() {
		// Reads from the page at getReadLength and returns byte 3 of the first page. readPages
		// returns 16 bytes, so index 3 is always inside the first 4-byte page.
		final MifareUltralight	tag;

		requireTagType("GetWriteProtectedStartPage");
		requireTechnologyClass("GetWriteProtectedStartPage", MifareUltralight.class);
		requireConnected("GetWriteProtectedStartPage");

		tag			= getMifareUltralight();

		final NtagInfo ntagInfo;
		int index;

		ntagInfo	= readNtagInfo("GetWriteProtectedStartPage", tag);
		index		= ntagInfo.getReadLength();
		try {
			byte[] data;
			data = tag.readPages(index);
			// Returned as a signed byte widened to int, so 0xFF comes back as -1.
			return data[3];
		} catch (IOException e) {
			throw Throwables.propagate(e);
		}
	}

	// @formatter:off
	@ScriptAllowed

	public NfcTagScriptWrapper ignore(Object... args) {
		// Expects one argument, a timeout in milliseconds. A value that does not convert falls
		// back to 1000.
		Utils.checkArgsPresent("Ignore", args);
		Utils.checkArgCount("Ignore", args, 1);

		final int timeout;

		timeout = ValueConverter.toIntOr(args[0], 1000);
		// NfcAdapter.ignore exists only from API 24 (N). On older devices the call quietly does
		// nothing.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
			return this;

		// Asks the platform to stop reporting this tag for the timeout period, with no removal
		// callback.
		NfcAdapter.getDefaultAdapter(appContext).ignore(tag, timeout, null, null);

		return this;
	}

	/**
	 * Returns false before setType instead of throwing as requireConnected does, so scripts can
	 * probe state freely.
	 */
	@ScriptAllowed
	public boolean isConnected() {

		TagTechnology tag;

		tag = getTechnology();

		return (tag != null) && tag.isConnected();
	}

	/**
	 * Needs no setType or connection, as it only reads the tag's tech list.
	 */
	@ScriptAllowed
	public boolean isTechnologyAvailable(String sTechnology) {

		String[] techList;
		String		technology;
		boolean		result;

		if (TextUtils.isEmpty(sTechnology))
			throw new IllegalArgumentException("Empty technology argument");

		// The script name is normalised by NfcHelper before an exact comparison with the tag's
		// tech class names.
		technology	= NfcHelper.normalizeTechName(sTechnology);
		techList	= getTag().getTechList();
		result		= false;
		if (techList != null && techList.length != 0)
			result = Arrays.asList(techList).contains(technology);

		return result;
	}

	// @formatter:off
	@ScriptAllowed

	public boolean isWritable() {
		// Does not require a connection for Ndef, where the platform flag is read. The
		// MifareUltralight branch reads the tag and so needs an open connection.
		final TagTechnology		tech;

		requireTagType("IsWritable");
		requireTechnologyClasses("IsWritable", Ndef.class, MifareUltralight.class);

		tech				= getTechnology();
		if (tech == null)
			throw new IllegalStateException("IsWritable" + "(): Tag cannot be null");
		else {
			try {
				byte[] data;

				if (tech instanceof Ndef) {
					final Ndef ndef;
					ndef = getNdef();
					return ndef.isWritable();
				} else if (tech instanceof MifareUltralight) {
					final MifareUltralight tech1;
					tech1 = (MifareUltralight) tech;
					// Reads four pages starting at page 2. The tag counts as writable only when
					// bytes 2 and 3 of page 2 are both zero; for example, bytes 0x00 and 0x08 give
					// false.
					data = tech1.readPages(2);
					return data[2] == 0 && data[3] == 0;
				} else
					throw new ClassCastException("IsWritable(): Invalid tag class of type " + tech.getClass().getSimpleName());
			} catch (IOException e) {
				throw Throwables.propagate(e);
			}
		}
	}

	// @formatter:off
	@ScriptAllowed
	public boolean isWriteProtected() {

		// Reads the page at the info's getReadLength index. A byte 3 of anything but 0xFF counts
		// as protected, which matches setWriteProtection writing 0 to enable and 0xFF to disable.
		byte[]				data;
		MifareUltralight	tag;

		requireTagType("IsWriteProtected");
		requireTechnologyClass("IsWriteProtected", MifareUltralight.class);
		requireConnected("IsWriteProtected");

		tag				= getMifareUltralight();

		final NtagInfo		ntagInfo;
		int					index;

		ntagInfo	= readNtagInfo("IsWriteProtected", tag);
		index		= ntagInfo.getReadLength();
		try {
			data = tag.readPages(index);
		} catch (IOException e) {
			throw Throwables.propagate(e);
		}
		return data[3] != (byte) 0xFF;
	}

	/**
	 * For Ndef, a false result from the platform is turned into an IOException. The
	 * MifareUltralight branch writes page 2 directly.
	 */
	@ScriptAllowed

	public NfcTagScriptWrapper makeReadOnly() {

		byte[]					data;

		requireTagType("MakeReadOnly");
		requireTechnologyClasses("MakeReadOnly", Ndef.class, MifareUltralight.class);
		requireConnected("MakeReadOnly");

		try {
			TagTechnology			tag;

			tag	= getTechnology();
			if (tag == null)
				throw new IllegalStateException("MakeReadOnly" + "(): Tag cannot be null");
			else {
				if (tag instanceof Ndef) {
					Ndef ndef;

					ndef = (Ndef) tag;
					if (!ndef.makeReadOnly())
						throw new IOException("MakeReadOnly" + "(): Cannot make tag read only");
				} else if (tag instanceof MifareUltralight) {
					MifareUltralight mifareUltralight;

					mifareUltralight	= (MifareUltralight) tag;
					data				= new byte[] {};
					mifareUltralight.writePage(0x02, data);
				} else
					throw new ClassCastException("MakeReadOnly(): Invalid tag class of type " + tag.getClass().getSimpleName());
			}
		} catch (IOException e) {
			throw Throwables.propagate(e);
		}

		return this;
	}

	/**
	 * Returns quietly on a null or empty response. Otherwise it throws IOException when the whole
	 * response equals an error key, so {0x01,0x10} reports "Block not available" while a longer
	 * reply starting with those bytes matches nothing.
	 */
	public final void checkErrorResponse(byte[] data) throws IOException {
		if (data == null || data.length == 0)
			return;

		// Each entry has to be checked in turn because byte-array keys cannot be found by hashing,
		// as noted for the map.
		for (Map.Entry<byte[], String> entry : ((Map<byte[], String>) errorCodes).entrySet()) {
			final byte[]	key;
			final String	msg;

			key = entry.getKey();
			if (!Arrays.equals(key, data))
				continue;

			msg = entry.getValue();
			// A matching key with an empty message is skipped and the scan continues.
			if (!TextUtils.isEmpty(msg))
				throw new IOException("NFC tag returned error: " + msg);
		}
	}

	// @formatter:off
	@ScriptAllowed

	public NativeInt8Array readBlock(Object... args) {
		// Takes a sector number and reads the first block of that sector, always 16 bytes. The
		// sector normally has to be authenticated first with authenticateSector.
		int   										nSector;
		MifareClassic 								mifareClassic;
		int 										block;

		requireTagType("ReadBlock");
		requireTechnologyClass("ReadBlock", MifareClassic.class);
		requireConnected("ReadBlock");
		Utils.checkArgsPresent("ReadBlock", args);
		Utils.checkArgCount("ReadBlock", args, 1);

		// A value that does not convert becomes -1 and is reported as empty. Any other negative
		// number gets the separate invalid message.
		nSector = ValueConverter.toIntOr(args[0], -1);
		if (nSector == -1)
			throw new IllegalArgumentException("ReadBlock" + "(): Sector index must not be empty");
		else if (nSector < 0)
			throw new IllegalArgumentException("ReadBlock" + "(): Invalid sector");

		mifareClassic		= getMifareClassic();
		// Converts sector to block through the platform: on a 1K card, sector 1 starts at block 4.
		block				= mifareClassic.sectorToBlock(nSector);
		try {
			final byte[] data;

			data = mifareClassic.readBlock(block);

			return JsConversions.bytesToInt8Array(data);
		} catch (IOException e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Builds a read frame of two fixed bytes, the tag UID and a trailing block number of 0. Its
	 * length is the UID length plus 3, so an 8-byte UID gives 11 bytes.
	 */
	@ScriptAllowed
	public Object readNfcV(Object... args) {
		requireTagType("ReadNfcV");
		requireTechnologyClass("ReadNfcV", NfcV.class);
		requireConnected("ReadNfcV");

		final NfcV nfcV = getNfcV();
		final byte[] tagUid = getTag().getId();
		final byte[] writeDataCmd = new byte[tagUid.length + 3];

		writeDataCmd[0] = 0x20;
		writeDataCmd[1] = 0x20;
		System.arraycopy(tagUid, 0, writeDataCmd, 2, tagUid.length);
		writeDataCmd[2 + tagUid.length] = 0x00;

		try {
			byte[] responseData = nfcV.transceive(writeDataCmd);

			// The raw reply is parsed by NfcHelper, and its result is returned as is.
			return NfcHelper.parseNfcVResponse(responseData);
		} catch (IOException e) {
			throw Throwables.propagate(e);
		}
	}

	// @formatter:off
	@ScriptAllowed
	public NativeInt8Array readPages(Object... args) {

		// Reads pages starting at a required start page, with an optional end page.
		final int							nStartPage;
		int									nEndPage;
		MifareUltralight 					mifareUltralight;

		requireTagType("ReadPages");
		requireTechnologyClass("ReadPages", MifareUltralight.class);
		requireConnected("ReadPages");
		Utils.checkArgsPresent("ReadPages", args);
		Utils.checkArgRange("ReadPages", args, 1, 2);

		nStartPage			= ValueConverter.toIntOr(args[0], -1);
		// A missing or unparseable end page becomes -1, which always takes the single-read branch
		// below.
		nEndPage			= args.length > 1 ? ValueConverter.toIntOr(args[1], -1) : -1;
		if (nStartPage == -1)
			throw new IllegalArgumentException("ReadPages" + "(): Page index must not be empty");
		else if (nStartPage < 0)
			throw new IllegalArgumentException("ReadPages" + "(): Invalid page index");

		mifareUltralight	= getMifareUltralight();
		try {
			// Each platform readPages call returns 16 bytes, which is four pages. When the end is
			// within start+4, one read is enough, even if fewer pages were asked for.
			if (nEndPage <= nStartPage + 4) {
				byte[] data;
				data = mifareUltralight.readPages(nStartPage);
				return JsConversions.bytesToInt8Array(data);
			} else {
				// Each read returns four pages
				final ByteArrayOutputStream baos;
				baos = new ByteArrayOutputStream();
				// Reads in steps of four pages until the step start reaches the end, so the result
				// can run past endPage. Start 4 and end 12 read pages 4 and 8 for 32 bytes, while
				// end 13 also reads page 12 for 48 bytes.
				for (int page = nStartPage; page < nEndPage; page += 4) {
					byte[] data;
					data = mifareUltralight.readPages(page);
					baos.write(data, 0, data.length);
				}
				byte[] bytes = baos.toByteArray();
				return JsConversions.bytesToInt8Array(bytes);
			}
		} catch (IOException e) {
			throw Throwables.propagate(e);
		}
	}

	// @formatter:off
	@ScriptAllowed

	public NativeInt8Array readSingleBlock(Object... args) {
		// Arguments are validated before the tag state, so a bad block number is reported even
		// before setType.
		Utils.checkArgCount("ReadSingleBlock", args, 1);

		final int block;
		block = ValueConverter.toIntOr(args[0], -1);

		if (block < 0)
			throw new IllegalArgumentException("ReadSingleBlock" + "(): Block number argument must be greater than zero");

		requireTagType("ReadSingleBlock");
		requireTechnologyClass("ReadSingleBlock", NfcV.class);
		requireConnected("ReadSingleBlock");

		final NfcV nfcV = getNfcV();
		final byte[] tagUid = getTag().getId();
		final byte[] writeDataCmd = new byte[tagUid.length + 3];

		writeDataCmd[0] = 0x20;
		writeDataCmd[1] = 0x20;
		System.arraycopy(tagUid, 0, writeDataCmd, 2, tagUid.length);
		// Only the low 8 bits of the block number fit in the frame, so block 256 addresses block
		// 0.
		writeDataCmd[2 + tagUid.length] = (byte) block;

		try {
			byte[] responseData = nfcV.transceive(writeDataCmd);

			// An exact match against the error table turns the reply into an IOException; any
			// other reply is returned raw.
			checkErrorResponse(responseData);

			return JsConversions.bytesToInt8Array(responseData);
		} catch (IOException e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Needs a chosen and connected technology but not a specific class. The argument must be a
	 * typed array view, or the cast throws ClassCastException.
	 */
	@ScriptAllowed
	public NativeInt8Array send(Object... args) {
		requireTagType("Send");
		requireConnected("Send");
		Utils.checkArgCount("Send", args, 1);

		final byte[]		buffer	= JsConversions.toByteArray((NativeArrayBufferView) args[0]);
		final TagTechnology	tag		= getTechnology();
		final Class<?>		klass	= tag.getClass();
		// Looks up transceive(byte[]) by reflection, because TagTechnology itself does not declare
		// it, so any technology class that has it can be used.
		final Method		method	= Reflect.findMethod(klass, "transceive", byte[].class);
		if (method == null)
			throw new UnsupportedOperationException("Send(): Tag of type " + klass.getName() + " does not implement method transceive(byte[] buffer)");
		else {
			final byte[] response = (byte[]) Reflect.invokeChecked(tag, method, new Object[] { buffer });
			return JsConversions.bytesToInt8Array(response);
		}
	}

	// @formatter:off
	@ScriptAllowed
	public NfcTagScriptWrapper setType(Object... args) {
		// Takes one name from the set that getAvailableTechnologies produces. The switch matches
		// exactly, so "NDEF" falls to the unknown-type error.
		Utils.checkArgsPresent("SetType", args);
		Utils.checkArgCount("SetType", args, 1);

		final Tag			sourceTag;

		// tagType is assigned before the name is checked, so an unknown or unsupported name still
		// leaves it non-empty.
		tagType = StringUtils.toStringOr(args[0], null);

		if (TextUtils.isEmpty(tagType))
			throw new IllegalArgumentException("SetType" + "(): Empty tag type parameter");

		sourceTag = getTag();
		switch (tagType) {
			case "ndef":
				// Each platform get returns null when the tag lacks that technology. That case
				// becomes a NullPointerException with a readable message.
				technology	= Ndef.get(sourceTag);
				if (technology == null )
					throw new NullPointerException("SetType" + "(): This tag is not compatible with the NDEF protocol");
				break;

			case "ndef_formatable":
				technology	= NdefFormatable.get(sourceTag);
				if (technology == null )
					throw new NullPointerException("SetType" + "(): This tag is not compatible with the NDEF formatable protocol");
				break;

			case "nfc_a":
				technology	= NfcA.get(sourceTag);
				if (technology == null )
					throw new NullPointerException("SetType" + "(): This tag is not compatible with the NFC A protocol");
				break;

			case "nfc_b":
				technology	= NfcB.get(sourceTag);
				if (technology == null )
					throw new NullPointerException("SetType" + "(): This tag is not compatible with the NFC B protocol");
				break;

			case "nfc_f":
				technology	= NfcF.get(sourceTag);
				if (technology == null )
					throw new NullPointerException("SetType" + "(): This tag is not compatible with the NFC F protocol");
				break;

			case "nfc_v":
				technology	= NfcV.get(sourceTag);
				if (technology == null )
					throw new NullPointerException("SetType" + "(): This tag is not compatible with the NFC V protocol");
				break;

			case "nfc_barcode":
				technology	= NfcBarcode.get(sourceTag);
				if (technology == null )
					throw new NullPointerException("SetType" + "(): This tag is not compatible with the NFC barcode protocol");
				break;

			case "mifare_classic":
				technology	= MifareClassic.get(sourceTag);
				if (technology == null )
					throw new NullPointerException("SetType" + "(): This tag is not compatible with the MifareClassic protocol");
				break;

			case "mifare_ultralight":
				technology	= MifareUltralight.get(sourceTag);
				if (technology == null )
					throw new NullPointerException("SetType" + "(): This tag is not compatible with the MifareUltralight protocol");
				break;

			case "iso_dep":
				technology	= IsoDep.get(sourceTag);
				if (technology == null )
					throw new NullPointerException("SetType" + "(): This tag is not compatible with the ISO DEP protocol");
				break;

			default:
				throw new IllegalArgumentException("SetType(): Unknown tag type " + tagType);
			}

		return this;
	}

	// @formatter:off
	@ScriptAllowed

	public NfcTagScriptWrapper setWriteProtectionEnabled(Object... args) {
		// Expects one argument that is parsed as a boolean through its string form.
		Utils.checkArgsPresent("SetWriteProtectionEnabled", args);
		Utils.checkArgCount("SetWriteProtectionEnabled", args, 1);

		final boolean enabled;
		// parseBoolean accepts only "true" in any case. A script number such as 1 becomes "1.0"
		// and therefore false.
		enabled = Boolean.parseBoolean(args[0].toString());
		setWriteProtection("SetWriteProtectionEnabled", enabled);

		return this;
	}

	/**
	 * Reports the chosen technology's class name, or the Tag's class name before setType.
	 */
	@Override
	@ScriptAllowed
	public String toString() {
		final TagTechnology tag;

		tag = getTechnology();
		if (tag != null)
			return tag.getClass().getSimpleName();
		else
			return getTag().getClass().getSimpleName();
	}

	// @formatter:off
	@ScriptAllowed
	public NfcTagScriptWrapper writeBlock(Object... args) {
		// Takes one script object with sector and data fields and writes the first block of that
		// sector.
		requireTagType("WriteBlock");
		requireTechnologyClass("WriteBlock", MifareClassic.class);
		requireConnected("WriteBlock");
		Utils.checkArgsPresent("WriteBlock", args);
		Utils.checkArgCount("WriteBlock", args, 1);

		final NativeObject			params;
		final int   				sector;
		final MifareClassic 		mifareClassic;
		final byte[]    			data;
		final int 					block;

		params = (NativeObject) args[0];

		sector = ScriptUtils.getIntOr(params, "sector", -1);
		data = ScriptUtils.getBytes(params, "data", null);
		// The sector checks run before the data checks, so a script missing both sees the sector
		// error.
		if (sector == -1)
			throw new IllegalArgumentException("WriteBlock" + "(): Sector index must not be empty");
		else if (sector < 0)
			throw new IllegalArgumentException("WriteBlock" + "(): Invalid sector");
		else if (data == null)
			throw new IllegalArgumentException("WriteBlock(): Data array for sector " + sector + " is empty");
		else if (data.length != 16)
			throw new IllegalArgumentException("WriteBlock(): Data array for sector " + sector + " must have a length of 16 bytes");

		mifareClassic	= getMifareClassic();
		// Sector 2 maps to block 8 on a 1K card, so only the sector's first block is ever written.
		block			= mifareClassic.sectorToBlock(sector);
		try {
			mifareClassic.writeBlock(block, data);
		} catch (IOException e) {
			throw Throwables.propagate(e);
		}

		return this;
	}

	// @formatter:off
	@ScriptAllowed
	public NfcTagScriptWrapper writeNdefText(Object... args) {
		// Builds the NDEF message before checking tag state, so a message-building failure appears
		// ahead of any setType or connect error.
		Utils.checkArgsPresent("WriteNdefText", args);
		Utils.checkArgCount("WriteNdefText", args, 1);

		final String			stringData;
		final NdefMessage		message;
		final TagTechnology		ndefTech;

		stringData	= StringUtils.asString(args[0]);
		message		= NfcHelper.createNdefTextMessage(stringData);

		requireTagType("WriteNdefText");
		requireTechnologyClasses("WriteNdefText", Ndef.class, NdefFormatable.class, MifareUltralight.class);
		requireConnected("WriteNdefText");

		ndefTech	= getTechnology();
		if (ndefTech == null)
			throw new IllegalStateException("WriteNdefText" + "(): Tag cannot be null");
		else {
			try {
				if (ndefTech instanceof Ndef) {
					final Ndef ndef;
					ndef = (Ndef) ndefTech;
					// An Ndef tag gets the message written in place.
					ndef.writeNdefMessage(message);
					return this;
				} else if (ndefTech instanceof NdefFormatable) {
					final NdefFormatable ndef;
					ndef = (NdefFormatable) ndefTech;
					// An unformatted tag is formatted with the message as its first content.
					ndef.format(message);
					return this;
				}
			} catch (Exception e) {
				throw Throwables.propagate(e);
			}
			// The MifareUltralight path sits outside the try, so exceptions from NfcHelper reach
			// the script without being wrapped here.
			if (ndefTech instanceof MifareUltralight) {
				final MifareUltralight mifareUltralight;
				mifareUltralight = (MifareUltralight) ndefTech;
				NfcHelper.writeNdefToUltralight("WriteNdefText", mifareUltralight, message);
			} else
				throw new ClassCastException("WriteNdefText(): Invalid tag class of type " + ndefTech.getClass().getSimpleName());
		}

		return this;
	}

	// @formatter:off
	@ScriptAllowed
	public NfcTagScriptWrapper writeNdefUri(Object... args) {
		// The first argument is the URI text; the optional second is a prefix, null when absent.
		// Both go to NfcHelper to build the message.
		Utils.checkArgsPresent("WriteNdefUri", args);
		Utils.checkArgRange("WriteNdefUri", args, 1, 2);

		final String         	uri;
		final String         	prefix;
		final NdefMessage    	message;
		final TagTechnology  	ndefTech;

		uri			= StringUtils.toStringOr(args[0], null);
		prefix		= Utils.getArgString(args, 1, null);
		message		= NfcHelper.createNdefUriMessage(prefix, uri);

		requireTagType("WriteNdefUri");
		requireTechnologyClasses("WriteNdefUri", Ndef.class, NdefFormatable.class, MifareUltralight.class);
		requireConnected("WriteNdefUri");

		ndefTech	= getTechnology();
		// Uses the same three-way dispatch as writeNdefText: Ndef writes, NdefFormatable formats,
		// MifareUltralight writes raw.
		if (ndefTech == null)
			throw new IllegalStateException("WriteNdefUri" + "(): Tag cannot be null");
		else {
			try {
				if (ndefTech instanceof Ndef) {
					final Ndef ndef;
					ndef = (Ndef) ndefTech;
					ndef.writeNdefMessage(message);
					return this;
				} else if (ndefTech instanceof NdefFormatable) {
					final NdefFormatable ndef;
					ndef = (NdefFormatable) ndefTech;
					ndef.format(message);

					return this;
				}
			} catch (Exception e) {
				throw Throwables.propagate(e);
			}

			if (ndefTech instanceof MifareUltralight) {
				final MifareUltralight mifareUltralight;
				mifareUltralight = (MifareUltralight) ndefTech;
				NfcHelper.writeNdefToUltralight("WriteNdefUri", mifareUltralight, message);
			} else
				throw new ClassCastException("WriteNdefUri(): Invalid tag class of type " + ndefTech.getClass().getSimpleName());
		}

		return this;
	}

	// @formatter:off
	@ScriptAllowed
	public NfcTagScriptWrapper writePage(Object... args) {
		// Takes one script object with page and data fields.
		requireTagType("WritePage");
		requireTechnologyClass("WritePage", MifareUltralight.class);
		requireConnected("WritePage");
		Utils.checkArgsPresent("WritePage", args);
		Utils.checkArgCount("WritePage", args, 1);

		final NativeObject		paramObj;
		final int				nPage;
		final byte[]			data;
		final MifareUltralight	mifareUltralight ;

		paramObj			= (NativeObject) args[0];
		// A missing page becomes -1 and missing data becomes null. Range and length checks are
		// left to NfcHelper.writePage.
		nPage	            = ScriptUtils.getIntOr(paramObj, "page", -1);
		data                = ScriptUtils.getBytes(paramObj, "data", null);

		mifareUltralight	= getMifareUltralight();
		NfcHelper.writePage("WritePage", mifareUltralight, nPage, data);

		return this;
	}

	// @formatter:off
	@ScriptAllowed
	public NfcTagScriptWrapper writePages(Object... args) {

		// Takes one script object with startPage, endPage and data.
		requireTagType("WritePages");
		requireTechnologyClass("WritePages", MifareUltralight.class);
		requireConnected("WritePages");
		Utils.checkArgsPresent("WritePages", args);
		Utils.checkArgCount("WritePages", args, 1);

		final NativeObject	paramObj    = (NativeObject) args[0];
		final int           startPage   = ScriptUtils.getIntOr(paramObj, "startPage", -1);
		final int           endPage     = ScriptUtils.getIntOr(paramObj, "endPage", -1);
		final byte[]        data        = ScriptUtils.getBytes(paramObj, "data", null);

		final MifareUltralight	mifareUltralight = getMifareUltralight();
		// Missing fields reach NfcHelper.writePages as -1 or null, and it does the range and
		// length validation.
		NfcHelper.writePages("WritePages", mifareUltralight, startPage, endPage, data);

		return this;
	}

	/**
	 * Takes a block number and a 4-byte typed array, and checks both before the tag state.
	 */
	@ScriptAllowed
	public NativeInt8Array writeSingleBlock(Object... args) {
		Utils.checkArgCount("WriteSingleBlock", args, 2);

		final int block;
		block = ValueConverter.toIntOr(args[0], -1);
		final byte[] dataBlock  = JsConversions.toByteArray((NativeArrayBufferView) args[1]);

		if (dataBlock == null)
			throw new IllegalArgumentException("WriteSingleBlock" + "(): Data buffer argument cannot be null");
		else if (dataBlock.length != 4)
			throw new IllegalArgumentException("WriteSingleBlock" + "(): Data buffer argument must have a length of 4 bytes");

		requireTagType("WriteSingleBlock");
		requireTechnologyClass("WriteSingleBlock", NfcV.class);
		requireConnected("WriteSingleBlock");

		final NfcV nfcV = getNfcV();
		final byte[]    tagUid      = getTag().getId();
		// The 15-byte frame holds two fixed bytes, the UID in bytes 2 to 9, the block number in
		// byte 10 and the data in bytes 11 to 14.
		final byte[]    writeDataCmd = new byte[]{
				(byte) 0x20,
				(byte) 0x21,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00, // block number to write
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00
		};

		// Copies exactly 8 UID bytes. A shorter ID throws IndexOutOfBoundsException, and a longer
		// one is cut to its first 8.
		System.arraycopy(tagUid, 0, writeDataCmd, 2, 8);
		// Masking keeps the low byte, so block 300 is sent as 44 and -1 as 255.
		writeDataCmd[10] = (byte) (block & 0xff);
		System.arraycopy(dataBlock, 0, writeDataCmd, 11, 4);

		try {
			byte[] responseData = nfcV.transceive(writeDataCmd);

			checkErrorResponse(responseData);

			return JsConversions.bytesToInt8Array(responseData);
		} catch (IOException e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Runs no guards. The IsoDep cast follows whatever setType chose, and connection handling is
	 * left to EmvCardReader.
	 */
	@ScriptAllowed
	public ScriptEmvCard readEmvCard() {
		final IsoDep isoDep = getIsoDep();
		final EmvCardReader emvCardReader = new EmvCardReader(isoDep);

		return emvCardReader.readCard();
	}

	// @formatter:off
	@ScriptAllowed
	public NativeArray readNdefText(Object... args) {
		// Takes no arguments from the script; anything passed through Invoke is ignored.
		final TagTechnology 	tech;

		requireTagType("ReadNdefText");
		requireTechnologyClasses("ReadNdefText", Ndef.class, NdefFormatable.class, MifareUltralight.class);
		requireConnected("ReadNdefText");

		tech 		= getTechnology();

		if (tech == null)
			throw new IllegalStateException("ReadNdefText" + "(): Tag cannot be null");
		else {
			List			records;

			// Each technology has its own NfcHelper reader, and each returns a list that is
			// converted into a script array.
			if (tech instanceof Ndef) {
				final Ndef ndef;
				ndef = (Ndef) tech;
				records = NfcHelper.readNdefTextsFromNdef(ndef);
				return JsConversions.listToScriptable(records);
			} else if (tech instanceof NdefFormatable) {
				final NdefFormatable ndef;
				ndef = (NdefFormatable) tech;
				records = NfcHelper.readNdefTextsFromFormatable(ndef);
				return JsConversions.listToScriptable(records);
			} else if (tech instanceof MifareUltralight) {
				final MifareUltralight mifareUltralight;
				final NtagInfo	ntagInfo;

				mifareUltralight = (MifareUltralight) tech;
				// The MifareUltralight reader needs the tag info to know where the data pages lie.
				ntagInfo = readNtagInfo("ReadNdefText", mifareUltralight);
				records = NfcHelper.readNdefTextsFromUltralight(mifareUltralight, ntagInfo);
				return JsConversions.listToScriptable(records);
			} else
				throw new ClassCastException("ReadNdefText(): Invalid tag class of type " + tech.getClass().getSimpleName());
		}

	}

	/**
	 * Sends a 5-byte frame made of one command byte and the 4 password bytes.
	 */
	public final void sendNtagPassword(String operation, byte[] keyBytes, byte[] pack) {
		byte[]					data;
		MifareUltralight 		mifareUltralight;

		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			NfcHelper.writeByte(baos, 0x1B);
			NfcHelper.writeBytes(baos, keyBytes);
			data = baos.toByteArray();
			mifareUltralight = getMifareUltralight();
			data = mifareUltralight.transceive(data);
			// Without an expected reply, any non-null answer counts as success.
			if (data == null)
				throw new IOException(operation + "(): Invalid response returned by tag");
			// With an expected reply, the whole answer must equal it byte for byte, so a 2-byte
			// expected value needs a 2-byte answer.
			if (pack != null && !Arrays.equals(data, pack))
				throw new IOException(operation + "(): PACK returned by tag does not match");
		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Does a read-modify-write of one page at the getReadLength index. It keeps that page's first
	 * three bytes and sets byte 3 to 0 to enable protection or 0xFF to disable it.
	 */
	public final void setWriteProtection(String operation, boolean enabled) {
		requireTagType(operation);
		requireTechnologyClass(operation, MifareUltralight.class);
		requireConnected(operation);

		MifareUltralight tag = getMifareUltralight();
		int index;
		byte[] data;

		final NtagInfo ntagInfo = readNtagInfo(operation, tag);
		index = ntagInfo.getReadLength();
		try {
			// readPages returns 16 bytes, and only the first 4, one page, are copied and written
			// back.
			data = tag.readPages(index);
			byte[] data2;
			data2 = new byte[4];
			System.arraycopy(data, 0, data2, 0, 4);
			// For example, page bytes {a,b,c,0xFF} become {a,b,c,0x00} when enabling protection.
			data2[3] = enabled ? (byte) 0 : (byte) 0xFF;
			tag.writePage(index, data2);
		} catch (IOException e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Checks only the stored name, not whether a technology object exists.
	 */
	public final void requireTagType(String Method) {
		if (TextUtils.isEmpty(tagType))
			throw new IllegalStateException(Method + "(): You must invoke setType() first");
	}

	/**
	 * Reads technology directly, so with no technology it throws NullPointerException rather than
	 * this message. Most callers run requireTechnologyClass first for that reason.
	 */
	public final void requireConnected(String Method) {
		if (!getTechnology().isConnected())
			throw new IllegalStateException(Method + "(): You must invoke connect() first");
	}

	/**
	 * Uses isInstance, so an object of a subclass of the requested class also passes.
	 */
	@SuppressWarnings("unchecked")
	public final void requireTechnologyClass(String Method, Class klass) {
		final TagTechnology tag;

		tag = getTechnology();
		if (tag == null)
			throw new IllegalStateException(Method + "(): Tag object is null");

		if (!klass.isInstance(tag))
			throw new IllegalStateException(Method + "(): This method is only compatible with " + klass.getSimpleName() + " tags");
	}

	/**
	 * Passes when the technology is an instance of any listed class. Otherwise the error lists
	 * them joined by commas, for example "Ndef,MifareUltralight".
	 */
	@SuppressWarnings("unchecked")
	public final void requireTechnologyClasses(String Method, Class... classes) {
		final TagTechnology tag;

		tag = getTechnology();
		if (tag == null)
			throw new IllegalStateException(Method + "(): Tag object is null");
		else if (classes != null && classes.length != 0) {
			for (Class klass : classes)
				if (klass.isInstance(tag))
					return;

			StringBuilder msg;

			msg = new StringBuilder();
			for (int i = 0, m = classes.length; i < m; ++i) {
				msg.append(classes[i].getSimpleName());
				if (i != m - 1)
					msg.append(',');
			}

			throw new IllegalStateException(Method + "(): This tag is not compatible with any of the needed technologies: " + msg);
		}
	}

	/**
	 * Used by connect, which works with any technology class.
	 */
	public final void requireTechnologyPresent(String Method) {
		if (getTechnology() == null)
			throw new IllegalStateException(Method + "(): Tag object is null");
	}

	/**
	 * The single read point for the technology field; every guard and typed getter goes through
	 * it.
	 */
	public final TagTechnology getTechnology() {
		return technology;
	}

	/**
	 * Always returns null, since this object provides no property managers.
	 */
	@Override
	public Object GetPropertyManager(String mngtPropertyName, Object[] params) {
		return null;
	}

  
	/**
	 * Case-insensitive lookup into typeInfoData. Names without a descriptor return null.
	 */
	@Override
	public MethodSignature GetTypeInfo(String methodname) {
		final String	_methodname;

		_methodname = methodname.toLowerCase(Locale.US);
		if (typeInfoData.containsKey(_methodname))
			return (MethodSignature) typeInfoData.get(_methodname);
		else
			return null;
	}

	/**
	 * Lowercases with Locale.US so "ReadPages" and "readpages" reach the same method regardless of
	 * the device locale.
	 */
	@Override
	public Object Invoke(String sMethod, CallContext callContext, Object[] arguments) {

		final String		functionName;
		Object				result;

		functionName  = sMethod.toLowerCase(Locale.US);
		// Methods that take no arguments ignore the arguments array. Unknown names throw
		// IllegalArgumentException quoting the name as the script wrote it.
		switch (functionName) {
			case "getavailabletechnologies":
				result = getAvailableTechnologies();
				break;

			case "getmifareultralighttype":
				result = getMifareUltralightType();
				break;

			case "settype":
				result = setType(arguments);
				break;

			case "connect":
				result = connect();
				break;

			case "getid":
				result = getId();
				break;

			case "gethexid":
				result = getHexId();
				break;

			case "getbase64id":
				result = getBase64Id();
				break;

			case "close":
				result = close();
				break;

			case "authenticatesector":
				result = authenticateSector(arguments);
				break;

			case "readblock":
				result = readBlock(arguments);
				break;

			case "writeblock":
				result = writeBlock(arguments);
				break;

			case "readpages":
				result = readPages(arguments);
				break;

			case "writepage":
				result = writePage(arguments);
				break;

			case "writepages":
				result = writePages(arguments);
				break;

			case "authenticatemifareultralight":
				result = authenticateMifareUltralight(arguments);
				break;

			case "authenticatentag":
				result = authenticateNtag(arguments);
				break;

			case "format":
				result = format();
				break;

			case "iswritable":
				result = isWritable();
				break;

			case "getndefmessage":
				result = getNdefMessage();
				break;

			case "writendeftext":
				result = writeNdefText(arguments);
				break;

			case "writendefuri":
				result = writeNdefUri(arguments);
				break;

			case "readndeftext":
				result = readNdefText(arguments);
				break;

			case "isconnected":
				result = isConnected();
				break;

			case "makereadonly":
				result = makeReadOnly();
				break;

			case "readsingleblock":
				result = readSingleBlock(arguments);
				break;

			case "writesingleblock":
				result = writeSingleBlock(arguments);
				break;

			case "getntagversion":
				result = getNtagVersion();
				break;

			case "getntagcounter":
				result = getNtagCounter();
				break;

			case "erase":
				result = erase();
				break;

			case "send":
				result = send(arguments);
				break;

			case "canmakereadonly":
				result = canMakeReadOnly();
				break;

			case "checkntagsignature":
				result = checkNtagSignature();
				break;

			case "changentagpassword":
				result = changeNtagPassword(arguments);
				break;

			case "enablewriteprotection":
				result = enableWriteProtection();
				break;

			case "disablewriteprotection":
				result = disableWriteProtection();
				break;

			case "setwriteprotectionenabled":
				result = setWriteProtectionEnabled(arguments);
				break;

			case "iswriteprotected":
				result = isWriteProtected();
				break;

			case "getbarcode":
				result = getBarcode();
				break;

			case "reademvcard":
				result = readEmvCard();
				break;

			case "ignore":
				result = ignore(arguments);
				break;
			case "getwriteprotectedstartpage":
				result = getWriteProtectedStartPage();
				break;
			default:
				throw new IllegalArgumentException(getName() + ": Function/method/property " + sMethod + " not implemented.");
		}

		return result;
	}
	/**
	 * Rejects direct calls and construction from script; all access goes through Invoke.
	 */
	@Override
	public Object call(org.mozilla.javascript.Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
		throw new UnsupportedOperationException("Cannot instantiate objects of type " +  NfcTagScriptWrapper.class.getSimpleName());
	}
}
// @formatter:on
