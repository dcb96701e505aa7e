/*
 * Computes an MD5 hex digest of a script's content, read either from a file or from a string's
 * bytes, and derives a file name of the form js_<hash> from it. Both constructors go through
 * computeMd5, which drains the stream through a DigestInputStream and closes it afterwards.
 */
package app.javascript;

import com.pelvera.android.utils.Utils;

import app.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.error.Throwables;

public final class ScriptDigest {
	public final String hash;

	public ScriptDigest(File scriptFile) {
		super();

		try {
			hash = computeMd5(new FileInputStream(scriptFile));
		}
		catch(FileNotFoundException e) {
			// A missing file is rethrown through Throwables.propagate, so the constructor declares
			// no checked exception.
			throw Throwables.propagate(e);
		}
	}

	public ScriptDigest(String scriptContent) {
		super();

		hash = computeMd5(new ByteArrayInputStream(StringUtils.toBytes(scriptContent)));
	}

	public static String computeMd5(InputStream content) {
		DigestInputStream inputStream = null;

		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");

			inputStream = new DigestInputStream(content, digest);

			byte[] buffer = new byte[8 * 1024]; /* 8Kb */

			// The loop only drains the stream. DigestInputStream feeds every byte it reads into
			// the digest, so the buffer contents are discarded.
			while(true) {
				int read = inputStream.read(buffer);

				if (read < 0) {
					break;
				}
			}

			final byte[] md5checksum = inputStream.getMessageDigest().digest();

			return Utils.bytesToHex(md5checksum);
		}
		catch(NoSuchAlgorithmException | IOException e) {
			throw Throwables.propagate(e);
		}
		finally {
			// The wrapper and the source stream are both closed, on failure as well. The wrapper
			// is still null if the MD5 lookup threw.
			Utils.closeAll(inputStream, content);
		}
	}

	public String getScriptFileName() {
		// The same content always yields the same name, so the name can serve as a cache key for
		// that content.
		return "js_" + hash;
	}
}
