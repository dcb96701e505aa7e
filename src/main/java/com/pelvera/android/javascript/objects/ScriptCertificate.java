/*
 * Wraps a java.security Certificate as a script object that reads X.509 fields, checks validity
 * and writes PEM text or files. The validity check and the field readers go through
 * getX509Certificate, which yields null for a non-X.509 certificate, and then return null, an
 * empty string or nothing instead of throwing. toPem builds PEM text from the encoded bytes, and
 * toPemFile writes that text to a path resolved from the application's name and path.
 */
package com.pelvera.android.javascript.objects;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Keep;

import app.javascript.JsConversions;
import app.util.StringUtils;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;

@ScriptAllowed
public final class ScriptCertificate extends BaseFunction
{
	public final IXoneApp app;

	public final Certificate certificate;

	@Keep
	public ScriptCertificate(IXoneApp app, Certificate certificate)
	{
		this.app = app;

		// app is stored before this check and may be null; only the certificate is required.
		if(certificate == null)
		{
			throw new IllegalArgumentException("certificate == null");
		}

		this.certificate = certificate;

		// Runs only once both fields hold their final values.
		XOneJavascript.addFunctions (this);
	}

	/**
	 * Used by the validity check and the four field readers; a null result makes each of them fall
	 * back instead of throwing.
	 */
	public X509Certificate getX509Certificate()
	{
		final X509Certificate result;

		final Certificate certificate = this.certificate;
		final boolean isX509 = certificate instanceof X509Certificate;

		if(isX509)
		{
			result = (X509Certificate)certificate;
		}
		else
		{
			result = null;
		}

		return result;
	}

	/**
	 * Takes zero or one argument, which must be a Scriptable date or the cast throws. A null converted
	 * date means checking against the current time. A non-X.509 certificate returns without
	 * checking or throwing.
	 */
	@ScriptAllowed
	public void checkValidity(Object...args)
			throws CertificateExpiredException, CertificateNotYetValidException
	{
		Utils.checkArgRange     (CHECK_VALIDITY, args,      0, 1);

		// The argument checks run before the X.509 test, so a wrong argument count or type throws
		// even for a non-X.509 certificate.
		final Scriptable date = (Scriptable)Utils.getArgOr(args, 0, null);
		final Date       jDate = JsConversions.toJavaDate (date);
		final X509Certificate x509 = getX509Certificate();

		if(x509 == null)
		{
			return;
		}

		if(jDate == null)
		{
			x509.checkValidity();
		} else
		{
			x509.checkValidity(jDate);
		}
	}

	@ScriptAllowed
	public Scriptable getNotAfterDate()
	{
		final X509Certificate x509 = getX509Certificate();

		if(x509 == null)
		{
			return null;
		}

		final Date jDate   = x509.getNotAfter();
		return JsConversions.dateToScriptable (jDate);
	}

	@ScriptAllowed
	public Scriptable getNotBeforeDate()
	{
		final X509Certificate x509 = getX509Certificate();

		if(x509 == null)
		{
			return null;
		}

		final Date jDate   = x509.getNotBefore();
		return JsConversions.dateToScriptable (jDate);
	}

	@ScriptAllowed
	public String getSignatureAlgorithm()
	{
		final X509Certificate x509 = getX509Certificate();

		if(x509 == null)
		{
			return "";
		}

		final String result = x509.getSigAlgName();

		// A null or empty algorithm name becomes "", so scripts always get a string.
		if(TextUtils.isEmpty(result))
		{
			return "";
		}

		return result;
	}

	@ScriptAllowed
	public String getSubjectPrincipal()
	{
		final X509Certificate x509 = getX509Certificate();

		if(x509 == null)
		{
			return "";
		}

		final X500Principal principal = x509.getSubjectX500Principal();

		if(principal == null)
		{
			return "";
		}

		// X500Principal.getName returns the distinguished name in RFC 2253 form.
		return principal.getName();
	}

	@ScriptAllowed
	@SuppressLint("NewApi")
	public String toPem()
			throws CertificateEncodingException
	{
		// NO_WRAP gives one unbroken line, which the loop cuts into 64-character lines as PEM
		// expects; 1000 Base64 characters become 15 full lines and a last line of 40. This works
		// for any Certificate type, not only X.509.
		final String base64Data = Base64.encodeToString (certificate.getEncoded (), Base64.NO_WRAP);
		final ArrayList<String> chunks = new ArrayList<> ();
		final int length     = base64Data.length ();
		final int sizeOfTheChunk = 64;

		for(int i = 0; i < length; i += sizeOfTheChunk)
		{
			chunks.add (base64Data.substring (i, Math.min (length, i + sizeOfTheChunk)));
		}

		final StringBuilder result = new StringBuilder ();

		result.append ("-----BEGIN CERTIFICATE-----");

		for(String chunk : chunks)
		{
			result.append ("\n").append (chunk);
		}

		// Lines are joined with \n, and the text ends right after the END marker with no trailing
		// newline.
		result.append ("\n-----END CERTIFICATE-----");

		return result.toString();
	}

	@ScriptAllowed
	public void toPemFile(Object...args)
			throws IOException, CertificateEncodingException
	{
		Utils.checkArgCount     (TO_PEM_FILE, args, 1);

		final String pathFromApp  = StringUtils.toTextOr (args[0], "");

		if(TextUtils.isEmpty(pathFromApp))
		{
			throw new IllegalArgumentException(TO_PEM_FILE + "(): Empty destination file path");
		}

		// The script-supplied path is resolved against the application's name and path; an empty
		// result is rejected below.
		final String outDataPath  = Utils.getPathFromAllDirectoriesByPath (app.getApplicationName (), app.getAppPath (), pathFromApp);

		if(TextUtils.isEmpty(outDataPath))
		{
			throw new IllegalArgumentException(TO_PEM_FILE + "(): Cannot obtain destination file path");
		}

		final File outDataFile = new File(outDataPath);

		// The PEM text is built before the stream opens, so an encoding failure leaves any
		// existing file untouched; once opened, the stream truncates and overwrites the
		// destination.
		final String data = toPem ();
		final FileOutputStream output = new FileOutputStream (outDataFile);

		try
		{
			output.write (data.getBytes (StandardCharsets.UTF_8));
		}
		finally
		{
			Utils.closeQuietly (output);
		}
	}

	/**
	 * Returns the same value as getX509Certificate.
	 */
	@Keep
	public X509Certificate getObject()
	{
		final Certificate certificate = this.certificate;
		final boolean isX509Certificate = certificate instanceof X509Certificate;
		return isX509Certificate ? (X509Certificate) certificate : null;
	}

	@Override
	@ScriptAllowed
	public String toString()
	{
		return this.certificate.toString();
	}

	/**
	 * Method names used in argument-check and error messages.
	 */
	private static final String CHECK_VALIDITY = "CheckValidity";
	private static final String TO_PEM_FILE = "ToPemFile";
}
