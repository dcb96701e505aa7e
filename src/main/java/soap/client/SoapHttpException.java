/*
 * Checked exception whose message describes a failed HTTP call to the SOAP service: the status
 * code, its text from HttpStatusText, and the connection's error body on a new line when that body
 * is non-empty.
 */
package soap.client;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import app.error.HttpStatusText;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

public final class SoapHttpException extends Exception {
	public SoapHttpException(int statusCode, HttpURLConnection urlConnection) {
		super(buildMessage(statusCode, urlConnection));
	}

	public static String buildMessage(int statusCode,
			HttpURLConnection urlConnection) {
		String responseError = readErrorBody(urlConnection);

		StringBuilder builder = new StringBuilder();
		builder.append("Error connecting to SOAP service. Http status code: ");
		builder.append(statusCode);
		builder.append(' ');
		builder.append(HttpStatusText.describe(statusCode));

		if (!TextUtils.isEmpty(responseError)) {
			builder.append('\n');
			builder.append(responseError);
		}

		return builder.toString();
	}

	public static String readErrorBody(HttpURLConnection urlConnection) {
		if (urlConnection == null)
			return null;

		InputStream bis = null;

		try {
			// getErrorStream returns null when the server sent no error body; the read below then
			// throws, and the error is caught, so the message carries no body.
			bis = urlConnection.getErrorStream();

			byte[] chunk = new byte[8192];
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(0);
			int dataSize = 0;

			while ((dataSize = bis.read(chunk)) != (-1))
				buffer.write(chunk, 0, dataSize);

			// The bytes are decoded with the platform default charset.
			return buffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Utils.closeQuietly(bis);
		}

		return null;
	}

}
