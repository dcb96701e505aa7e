/*
 * Wraps a java.security.PrivateKey so scripts can read its algorithm, format and encoded bytes,
 * destroy it, and export it as PEM text or a PEM file. The constructor refuses a null key, so the
 * other methods read the key field directly. toPemFile resolves a path given by the script through
 * the app context, builds the text with toPem and writes it as UTF-8. toString gives a short
 * multi-line description.
 */
package com.pelvera.android.javascript.objects;

import app.javascript.JsConversions;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

import app.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Objects;

import javax.security.auth.DestroyFailedException;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.typedarrays.NativeInt8Array;

@ScriptAllowed
public final class ScriptPrivateKey extends BaseFunction {

	/** Application context */
	public final IXoneApp app;
	/** Wrapped private key */
	public final PrivateKey key;

	/**
	 * Throws IllegalArgumentException on a null key before storing it; the object passes itself to
	 * XOneJavascript.addFunctions only after both fields are set.
	 */
	@Keep
	public ScriptPrivateKey(final IXoneApp app, final PrivateKey key) {
		this.app = app;
		if (key == null) {
			throw new IllegalArgumentException("privateKey == null");
		}
		this.key = key;
		XOneJavascript.addFunctions(this);
	}

	@ScriptAllowed
	public void destroy() throws DestroyFailedException {
		if (Objects.nonNull(key)) {
			key.destroy();
		}
	}

	@ScriptAllowed
	public String getAlgorithm() {
		// A null algorithm is reported as an empty string, so scripts always receive a string.
		final var algorithm = key.getAlgorithm();
		return Objects.isNull(algorithm)
				? ""
				: algorithm;
	}
	@ScriptAllowed
	public NativeInt8Array getEncoded() {
		// A key that gives no encoding returns null here; that null is passed through rather than
		// converted into an Int8Array.
		final var encoded = key.getEncoded();
		return Objects.isNull(encoded)
				? null
				: JsConversions.bytesToInt8Array(encoded);
	}
	@ScriptAllowed
	public String getFormat() {
		final var format = key.getFormat();
		return Objects.isNull(format)
				? "" : format;
	}
	/**
	 * Not exposed to scripts; gives Java callers the wrapped key itself.
	 */
	@Keep
	public PrivateKey getObject() {
		return key;
	}

	@ScriptAllowed
	public boolean isDestroyed() {
		if (Objects.nonNull(key)) {
			return key.isDestroyed();
		}
		return false;
	}

	@ScriptAllowed
	@SuppressLint("NewApi")
	public String toPem() {
		// Unlike getEncoded, a missing encoding is an error here because there is nothing to place
		// between the PEM markers.
		final var encodedKey = key.getEncoded();
		if (Objects.isNull(encodedKey)) {
			throw new UnsupportedOperationException("Key is not exportable");
		}
		// NO_WRAP yields one unbroken Base64 string, and the loop below splits it into
		// 64-character lines; a 100-character string becomes lines of 64 and 36.
		final var key64 = Base64.encodeToString(encodedKey, Base64.NO_WRAP);

		final var lines = new ArrayList<String>();
		final var lineWidth = 64;
		for (int i = 0, len = key64.length(); i < len; i += lineWidth) {
			lines.add(key64.substring(i, Math.min(i + lineWidth, len)));
		}

		final var stringBuilder = new StringBuilder();
		stringBuilder.append("-----BEGIN ");
		// The RSA or EC label is added only when the key reports the format "PKCS#1"; any other
		// format gets the bare "PRIVATE KEY" marker.
		if (TextUtils.equals(key.getFormat(), "PKCS#1")) {
			if (key instanceof RSAKey) {
				stringBuilder.append("RSA ");
			} else if (key instanceof ECKey) {
				stringBuilder.append("EC ");
			}
		}
		stringBuilder.append("PRIVATE KEY-----");

		for (String line : lines) {
			stringBuilder.append("\n");
			stringBuilder.append(line);
		}

		stringBuilder.append("\n-----END ");
		// Repeats the header's choice so the BEGIN and END labels match.
		if (TextUtils.equals(key.getFormat(), "PKCS#1")) {
			if (key instanceof RSAKey) {
				stringBuilder.append("RSA ");
			} else if (key instanceof ECKey) {
				stringBuilder.append("EC ");
			}
		}

		return stringBuilder
				.append("PRIVATE KEY-----")
				.toString();
	}

	@ScriptAllowed
	public void toPemFile(final Object... arguments) throws IOException {
		// The destination path is the only argument; a value that converts to an empty string is
		// rejected.
		Utils.checkArgCount("ToPemFile", arguments, 1);
		final var destinationPath = StringUtils.toStringOr(arguments[0], "");
		if (TextUtils.isEmpty(destinationPath)) {
			throw new IllegalArgumentException("ToPemFile" + "(): Empty destination file path");
		}

		// The script path is resolved against the application name and path; an empty result means
		// no usable location and is rejected.
		final var pathFromExecution = Utils.getPathFromAllDirectoriesByPath(app.getApplicationName(), app.getAppPath(), destinationPath);
		if (TextUtils.isEmpty(pathFromExecution)) {
			throw new IllegalArgumentException("ToPemFile" + "(): Cannot obtain destination file path");
		}

		final var destinationFile = new File(pathFromExecution);
        // The PEM text is built before the file is opened, so a key without an encoding fails
        // without creating or truncating the destination.
        final var keyPem = toPem();

        // The stream replaces any existing content of the file and is closed in the finally block
        // whether or not the write succeeds.
        var fileOutputStream = new FileOutputStream(destinationFile);
        try {
			final var bytes = keyPem.getBytes(StandardCharsets.UTF_8);
			final int count = bytes.length;
			fileOutputStream.write(bytes, 0, count);
		} finally {
        	Utils.closeQuietly(fileOutputStream);
		}
	}

	@Override
	@ScriptAllowed
	public String toString() {
		// Any exception while describing the key is printed and replaced by a fixed message, so
		// this method does not throw.
		try {
			final var stringBuilder = new StringBuilder();
			stringBuilder.append("Script private key object");
			if (Objects.isNull(key)) {
				return stringBuilder
						.append("\nWrapped private key is empty")
						.toString();
			}

			final var keyType = key.getClass().getSimpleName();
			final var algorithm = key.getAlgorithm();
			final var format = key.getFormat();

			stringBuilder
					.append("\nType: ").append(keyType);
			// Empty algorithm or format lines are left out; a key with algorithm "RSA" and format
			// "PKCS#8" yields "Script private key object", then "Type: " with the class name, then
			// "Algorithm: RSA" and "Format: PKCS#8", one per line.
			if (!TextUtils.isEmpty(algorithm)) {
				stringBuilder
						.append("\nAlgorithm: ").append(algorithm);
			}
			if (!TextUtils.isEmpty(format)) {
				stringBuilder
						.append("\nFormat: ").append(format);
			}

			return stringBuilder.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "Error while executing toString on ScriptPrivateKey object";
		}
	}

}
