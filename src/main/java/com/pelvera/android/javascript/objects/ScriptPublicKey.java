/*
 * Wraps a java.security.PublicKey for scripts, exposing its algorithm, format and encoded bytes,
 * optional destruction, and export as PEM text or a PEM file. A null key is refused at
 * construction, so the other methods use the key field directly. toPemFile resolves the
 * destination through the app context and writes the toPem text as UTF-8. toString summarises the
 * key type, algorithm and format.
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
import java.security.PublicKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Objects;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.typedarrays.NativeInt8Array;

@ScriptAllowed
public final class ScriptPublicKey extends BaseFunction {

	/** Application context */
	public final IXoneApp app;
	/** Wrapped public key */
	public final PublicKey key;

	/**
	 * Rejects a null key before storing it; the object is passed to XOneJavascript.addFunctions
	 * only once both fields are set.
	 */
	@Keep
	public ScriptPublicKey(final IXoneApp app, final PublicKey key) {
		this.app = app;
		if (key == null) {
			throw new IllegalArgumentException("publicKey == null");
		}
		this.key = key;
		XOneJavascript.addFunctions(this);
	}
	/**
	 * PublicKey does not itself extend Destroyable, so destruction happens only for key classes
	 * that implement it; for any other key this does nothing.
	 */
	@ScriptAllowed
	public void destroy() throws DestroyFailedException {
		if (key instanceof Destroyable) {
			((Destroyable) key).destroy();
		}
	}
	@ScriptAllowed
	public String getAlgorithm() {
		// Null is mapped to an empty string so scripts always get a string.
		final var algorithm = key.getAlgorithm();
		return Objects.isNull(algorithm)
				? ""
				: algorithm;
	}
	@ScriptAllowed
	public NativeInt8Array getEncoded() {
		// When the key gives no encoding, null is passed back to the script instead of an
		// Int8Array.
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
	 * Not exposed to scripts; Java callers use it to reach the wrapped key.
	 */
	@Keep
	public PublicKey getObject() {
		return key;
	}

	@ScriptAllowed
	public boolean isDestroyed() {
		// Keys that do not implement Destroyable always report false.
		if (key instanceof Destroyable) {
			return ((Destroyable) key).isDestroyed();
		}
		return false;
	}

	@ScriptAllowed
	@SuppressLint("NewApi")
	public String toPem() {
		// NO_WRAP gives a single line; the loop splits it into 64-character rows, so 294 Base64
		// characters become four rows of 64 and one of 38.
		final var key64 = Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP);

		final var lines = new ArrayList<String>();
		final var lineWidth = 64;
		for (int i = 0, len = key64.length(); i < len; i += lineWidth) {
			lines.add(key64.substring(i, Math.min(i + lineWidth, len)));
		}

		final var stringBuilder = new StringBuilder();
		stringBuilder.append("-----BEGIN ");
		// Only a key reporting the format "PKCS#1" gets an "RSA " or "EC " label; every other
		// format produces the plain "PUBLIC KEY" marker.
		if (TextUtils.equals(key.getFormat(), "PKCS#1")) {
			if (key instanceof RSAKey) {
				stringBuilder.append("RSA ");
			} else if (key instanceof ECKey) {
				stringBuilder.append("EC ");
			}
		}
		stringBuilder.append("PUBLIC KEY-----");

		for (String line : lines) {
			stringBuilder.append("\n");
			stringBuilder.append(line);
		}

		stringBuilder.append("\n-----END ");
		// Uses the same test as the header so the BEGIN and END labels agree.
		if (TextUtils.equals(key.getFormat(), "PKCS#1")) {
			if (key instanceof RSAKey) {
				stringBuilder.append("RSA ");
			} else if (key instanceof ECKey) {
				stringBuilder.append("EC ");
			}
		}

		return stringBuilder
				.append("PUBLIC KEY-----")
				.toString();
	}

	@ScriptAllowed
	public void toPemFile(final Object... arguments) throws IOException {
		// Takes the destination path as its single argument; an empty string after conversion is
		// rejected.
		Utils.checkArgCount("ToPemFile", arguments, 1);
		final var destinationPath = StringUtils.toStringOr(arguments[0], "");
		if (TextUtils.isEmpty(destinationPath)) {
			throw new IllegalArgumentException("ToPemFile" + "(): Empty destination file path");
		}

		// The path is resolved against the application name and path, and an empty result is
		// treated as an unusable destination.
		final var pathFromExecution = Utils.getPathFromAllDirectoriesByPath(app.getApplicationName(), app.getAppPath(), destinationPath);
		if (TextUtils.isEmpty(pathFromExecution)) {
			throw new IllegalArgumentException("ToPemFile" + "(): Cannot obtain destination file path");
		}

		final var destinationFile = new File(pathFromExecution);
		// The PEM text is built before the stream opens, so a failure here leaves no new or
		// truncated file.
		final var keyPem = toPem();

		// Opening the stream overwrites existing content; the finally block closes it even when
		// the write fails.
		final var fileOutputStream = new FileOutputStream(destinationFile);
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
		// Any exception while building the description is printed and turned into a fixed message,
		// so the method does not throw.
		try {
			final var stringBuilder = new StringBuilder();
			stringBuilder.append("Script public key object");
			if (Objects.isNull(key)) {
				return stringBuilder
						.append("\nWrapped public key is empty")
						.toString();
			}

			final var keyType = key.getClass().getSimpleName();
			final var algorithm = key.getAlgorithm();
			final var format = key.getFormat();

			stringBuilder
					.append("\nType: ").append(keyType);
			// Empty algorithm or format values are left out of the description rather than printed
			// as blank fields.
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
			return "Error while executing toString on ScriptPublicKey object";
		}
	}
}
