/*
 * Wraps one card-read result and exposes its fields to the Rhino JavaScript runtime as
 * script-callable getters, each reading from the held result on every call and converting to types
 * scripts can use. Text getters return an empty string when the data group they read is null,
 * while certificate, key and date getters return null, and byte getters return an empty
 * NativeInt8Array. The two image methods resolve a script-supplied path through the app's
 * directory lookup, prepare the target file, and let the data group write itself there.
 * validateCertificates delegates to the held result and returns this, so scripts can chain further
 * calls on the same object.
 */
package com.pelvera.android.nfc.runtimeobjects;

import dnie.DnieCardData;

import datagroups.CardInfo;
import datagroups.DataGroup1;
import datagroups.DataGroup11;
import datagroups.DataGroup12;
import datagroups.DataGroup14;
import datagroups.AddressData;
import datagroups.DocumentData;
import datagroups.MrzData;

import app.javascript.JsConversions;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.javascript.objects.ScriptCertificate;
import com.pelvera.android.javascript.objects.ScriptPrivateKey;
import com.pelvera.android.javascript.objects.ScriptPublicKey;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

import java.io.File;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.typedarrays.NativeInt8Array;

import dnie.util.ByteUtils;

/**
 * Extends BaseFunction so instances can be handed to Rhino scripts, and the constructor passes the
 * object to XOneJavascript.addFunctions so its public methods become callable from script.
 */
@ScriptAllowed
@Keep
@SuppressWarnings({"java:S1128", "unused"})
public final class ScriptDnieReadResult extends BaseFunction {
    // Application context used both for path resolution in getPath and as the first argument of
    // every certificate and key wrapper created here.
    private final IXoneApp appData;
    // Queried afresh by every getter; nothing is cached here, so repeated calls reflect whatever
    // the held result returns at that moment.
    private final DnieCardData dnieReadResult;

    public ScriptDnieReadResult(IXoneApp app, DnieCardData result) {
        appData = app;
        dnieReadResult = result;
        // Runs last so that both fields are already assigned when this object is handed to
        // XOneJavascript.addFunctions.
        XOneJavascript.addFunctions(this);
    }

    // Converts the script argument to a string, falling back to null by the default given, and
    // resolves it against the application name and path; a null or empty resolved path yields
    // null, which both image methods turn into an IllegalArgumentException.
    private File getPath(Object arg) {
        final String baseName = appData.getApplicationName();
        final String basePath = appData.getAppPath();
        final String path = Utils.getPathFromAllDirectoriesByPath(baseName, basePath, ByteUtils.toStringOrDefault(arg, null));
        return TextUtils.isEmpty(path) ? null : new File(path);
    }

    @ScriptAllowed
    public String getAddress() {
        // Reads from the DataGroup11 returned by getFingerprintData; as with the other DataGroup11
        // getters below, a missing group gives an empty string rather than null.
        final DataGroup11 data = dnieReadResult.getFingerprintData();
        return data == null ? "" : data.getAddress();
    }

    @ScriptAllowed
    public ScriptCertificate getAuthenticationCertificate() {
        final X509Certificate cert = dnieReadResult.getAuthCertificate();
        return cert == null ? null : new ScriptCertificate(appData, cert);
    }

    @ScriptAllowed
    public ScriptCertificate[] getAuthenticationCertificateChain() {
        // Each certificate gets its own ScriptCertificate wrapper at the same index; a null chain
        // stays null, while an empty chain gives an empty array.
        final X509Certificate[] chain = dnieReadResult.getAuthCertificateChain();
        if (chain == null) return null;
        final int size = chain.length;
        final ScriptCertificate[] result = new ScriptCertificate[size];
        for (int i = 0; i < size; ++i) {
            result[i] = new ScriptCertificate(appData, chain[i]);
        }
        return result;
    }

    @ScriptAllowed
    public ScriptPrivateKey getAuthenticationPrivateKey() {
        final PrivateKey privateKey = dnieReadResult.getAuthPrivateKey();
        return privateKey == null ? null : new ScriptPrivateKey(appData, privateKey);
    }

    @ScriptAllowed
    public ScriptPublicKey getAuthenticationPublicKey() {
        final PublicKey publicKey = dnieReadResult.getAuthPublicKey();
        return publicKey == null ? null : new ScriptPublicKey(appData, publicKey);
    }

    @ScriptAllowed
    public String getBirthPlace() {
        final DataGroup11 data = dnieReadResult.getFingerprintData();
        return data == null ? "" : data.getBirthPlace();
    }

    @ScriptAllowed
    public String getCustodyInfo() {
        final DataGroup11 data = dnieReadResult.getFingerprintData();
        return data == null ? "" : data.getCustodyInfo();
    }

    @ScriptAllowed
    public String getDataGroup12() {
        // Returns the whole group's toString text rather than individual fields, or an empty
        // string when the group is missing.
        final DataGroup12 data = dnieReadResult.getSignatureData();
        return data == null ? "" : data.toString();
    }

    @ScriptAllowed
    public String getDataGroup14() {
        final DataGroup14 data = dnieReadResult.getFaceData();
        return data == null ? "" : data.toString();
    }

    @ScriptAllowed
    public Scriptable getDateOfBirth() {
        final DataGroup1 data = dnieReadResult.getPhotoData();
        // Converts the Date through JsConversions; unlike the string variant below, a missing
        // DataGroup1 gives null instead of an empty string.
        return data == null ? null: JsConversions.dateToScriptable(data.getDateOfBirth());
    }

    @ScriptAllowed
    public String getDateOfBirthAsString() {
        final DataGroup1 data = dnieReadResult.getPhotoData();
        return data == null ? "" : data.getDateOfBirthAsString();
    }

    @ScriptAllowed
    public Scriptable getDateOfExpiry() {
        final DataGroup1 data = dnieReadResult.getPhotoData();
        return data == null ? null: JsConversions.dateToScriptable(data.getDateOfExpiry());
    }

    @ScriptAllowed
    public String getDateOfExpiryAsString() {
        final DataGroup1 data = dnieReadResult.getPhotoData();
        return data == null ? "" : data.getDateOfExpiryAsString();
    }

    @ScriptAllowed
    public String getDniNumber() {
        // Prefers the number from DataGroup11 and falls back to DataGroup1 only when the first is
        // null or empty; for example, DataGroup11 giving "" and DataGroup1 giving "ABC123" returns
        // "ABC123".
        final DataGroup11 data1 = dnieReadResult.getFingerprintData();
        final String result1 = data1 == null ? null : data1.getDniNumber();
        if (!TextUtils.isEmpty(result1)) return result1;
        final DataGroup1 data2 = dnieReadResult.getPhotoData();
        final String result2 = data2 == null ? null : data2.getDniNumber();
        // Null or empty from both sources gives an empty string, so this getter never returns
        // null.
        return TextUtils.isEmpty(result2) ? "" : result2;
    }

    @ScriptAllowed
    public String getDniSupportNumber() {
        final CardInfo data = dnieReadResult.getCardInfo();
        return data == null ? "" : data.getDniSupportNumber();
    }

    @ScriptAllowed
    public String getDocumentType() {
        final DataGroup1 data = dnieReadResult.getPhotoData();
        return data == null ? "" : data.getDocumentType();
    }

    @ScriptAllowed
    public NativeInt8Array getEfcomBytes() {
        final DocumentData data = dnieReadResult.getDocumentData();
        // A missing DocumentData and a null conversion result both yield a new empty array, so
        // scripts always receive an array.
        if (data == null) return new NativeInt8Array();
        final NativeInt8Array result = JsConversions.bytesToInt8Array(data.getBytes());
        return result == null ? new NativeInt8Array(): result;
    }

    @ScriptAllowed
    public String getIcaoName() {
        final DataGroup11 data = dnieReadResult.getFingerprintData();
        return data == null ? "" : data.getIcaoName();
    }

    @ScriptAllowed
    public String getIssuer() {
        final DataGroup1 data = dnieReadResult.getPhotoData();
        return data == null ? "" : data.getIssuer();
    }

    @ScriptAllowed
    public String getLdsVersion() {
        // Returns the document id unchanged, without the empty-string substitution the other text
        // getters apply.
        return dnieReadResult.getDocumentId();
    }

    @ScriptAllowed
    public String getLocality() {
        final DataGroup11 data = dnieReadResult.getFingerprintData();
        return data == null ? "" : data.getLocality();
    }

    @ScriptAllowed
    public String getMrz() {
        final DataGroup1 data = dnieReadResult.getPhotoData();
        return data == null ? "" : data.getMrz();
    }

    @ScriptAllowed
    public String getName() {
        final DataGroup1 data = dnieReadResult.getPhotoData();
        return data == null ? "" : data.getName();
    }

    @ScriptAllowed
    public String getNationality() {
        final DataGroup1 data = dnieReadResult.getPhotoData();
        return data == null ? "" : data.getNationality();
    }

    @ScriptAllowed
    public String getOptionalData() {
        final DataGroup1 data = dnieReadResult.getPhotoData();
        return data == null ? "" : data.getOptionalData();
    }

    @ScriptAllowed
    public String getOtherInfo() {
        final DataGroup11 data = dnieReadResult.getFingerprintData();
        return data == null ? "" : data.getOtherInfo();
    }

    @ScriptAllowed
    public String getParentsNames() {
        final CardInfo data = dnieReadResult.getCardInfo();
        return data == null ? "" : data.getParentsNames();
    }

    @ScriptAllowed
    public String getPhone() {
        final DataGroup11 data = dnieReadResult.getFingerprintData();
        return data == null ? "" : data.getPhone();
    }

    @ScriptAllowed
    public String getProfession() {
        final DataGroup11 data = dnieReadResult.getFingerprintData();
        return data == null ? "" : data.getProfession();
    }

    @ScriptAllowed
    public String getProvince() {
        final DataGroup11 data = dnieReadResult.getFingerprintData();
        return data == null ? "" : data.getProvince();
    }

    @ScriptAllowed
    public String getSex() {
        final DataGroup1 data = dnieReadResult.getPhotoData();
        return data == null ? "" : data.getSex();
    }

    @ScriptAllowed
    public ScriptCertificate getSignatureCertificate() {
        final X509Certificate cert = dnieReadResult.getSignatureCertificate();
        return cert == null ? null : new ScriptCertificate(appData, cert);
    }

    @ScriptAllowed
    public ScriptCertificate[] getSignatureCertificateChain() {
        final X509Certificate[] chain = dnieReadResult.getSignatureCertificateChain();
        // Same per-index wrapping as the authentication chain; null stays null and an empty chain
        // gives an empty array.
        if (chain == null) return null;
        final int size = chain.length;
        final ScriptCertificate[] result = new ScriptCertificate[size];
        for (int i = 0; i < size; ++i) {
            result[i] = new ScriptCertificate(appData, chain[i]);
        }
        return result;
    }

    @ScriptAllowed
    public String getSignatureImage(Object... args) {
        // The method name prefixes every error message thrown below, so script authors can tell
        // which call failed.
        final String method = "GetSignatureImage";
        // Argument checks run before args[0] is read; the first argument is the destination path
        // and any further arguments are not used.
        ByteUtils.checkParamsPresent(method, args);
        ByteUtils.checkArgMin(method, args, 1);
        final File destImage = getPath(args[0]);
        // A path that resolves to nothing is an argument error, and it is checked before the data
        // group so a bad path fails even when there is no data to write.
        if (destImage == null) throw new IllegalArgumentException(method + "(): Target image path not set");
        final AddressData data = dnieReadResult.getAddressData();
        // No AddressData means no file is written and null is returned, leaving any existing file
        // at the path untouched.
        if (data == null) return null;
        final File parentSignatureFolder = destImage.getParentFile();
        // Missing parent folders are created first; a failed mkdirs becomes an error built by
        // ByteUtils.wrapIoError and nothing is written.
        if (parentSignatureFolder != null && !parentSignatureFolder.exists()) {
            if (!parentSignatureFolder.mkdirs()) {
                throw ByteUtils.wrapIoError(method + "(): Cannot create parent folder " + parentSignatureFolder.getAbsolutePath());
            }
        }
        // An existing file is deleted before writing so saveToFile starts from an absent file; a
        // failed delete aborts before any write.
        if (destImage.exists()) {
            if (!destImage.delete()) {
                throw ByteUtils.wrapIoError(method + "(): Cannot delete file " + destImage.getAbsolutePath());
            }
        }
        data.saveToFile(destImage);
        // The absolute path lets the script find the written file whichever directory form the
        // argument used.
        return destImage.getAbsolutePath();
    }

    @ScriptAllowed
    public ScriptPrivateKey getSignaturePrivateKey() {
        final PrivateKey privateKey = dnieReadResult.getSignaturePrivateKey();
        return privateKey == null ? null : new ScriptPrivateKey(appData, privateKey);
    }

    @ScriptAllowed
    public ScriptPublicKey getSignaturePublicKey() {
        final PublicKey publicKey = dnieReadResult.getSignaturePublicKey();
        return publicKey == null ? null : new ScriptPublicKey(appData, publicKey);
    }

    @ScriptAllowed
    public String getStreet() {
        final DataGroup11 data = dnieReadResult.getFingerprintData();
        return data == null ? "" : data.getStreet();
    }

    @ScriptAllowed
    public String getSummary() {
        final DataGroup11 data = dnieReadResult.getFingerprintData();
        return data == null ? "" : data.getSummary();
    }

    @ScriptAllowed
    public String getSurname() {
        final DataGroup1 data = dnieReadResult.getPhotoData();
        return data == null ? "" : data.getSurname();
    }

    @ScriptAllowed
    public NativeInt8Array getTagList() {
        // Converts the document hash bytes; a null conversion result becomes a new empty array.
        final NativeInt8Array result = JsConversions.bytesToInt8Array(dnieReadResult.getDocumentHash());
        return result == null ? new NativeInt8Array(): result;
    }

    @ScriptAllowed
    public String getTitle() {
        final DataGroup11 data = dnieReadResult.getFingerprintData();
        return data == null ? "" : data.getTitle();
    }

    @ScriptAllowed
    public String getUnicodeVersion() {
        // Returns the document label as is, with no empty-string fallback.
        return dnieReadResult.getDocumentLabel();
    }

    @ScriptAllowed
    public String getUserImage(Object... args) {
        final String method = "GetUserImage";
        ByteUtils.checkParamsPresent(method, args);
        ByteUtils.checkArgMin(method, args, 1);
        // Same order of checks and file preparation as getSignatureImage, but the image comes from
        // MrzData and a missing MrzData returns null.
        final File destImage = getPath(args[0]);
        if (destImage == null) throw new IllegalArgumentException(method + "(): Target image path not set");
        final MrzData data = dnieReadResult.getMrzData();
        if (data == null) return null;
        final File parentSignatureFolder = destImage.getParentFile();
        if (parentSignatureFolder != null && !parentSignatureFolder.exists()) {
            if (!parentSignatureFolder.mkdirs()) {
                throw ByteUtils.wrapIoError(method + "(): Cannot create parent folder " + parentSignatureFolder.getAbsolutePath());
            }
        }
        if (destImage.exists()) {
            if (!destImage.delete()) {
                throw ByteUtils.wrapIoError(method + "(): Cannot delete file " + destImage.getAbsolutePath());
            }
        }
        data.saveToFile(destImage);
        return destImage.getAbsolutePath();
    }

    @SuppressWarnings({"ConstantConditions", "RedundantSuppression"})
    @ScriptAllowed
    public ScriptDnieReadResult validateCertificates() {
        // Below API level 24 (Nougat) the call throws UnsupportedOperationException before
        // touching the card data.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) throw new UnsupportedOperationException("Method not implemented on Android versions below Nougat");
        // Delegates validation to the held result; any exception it throws propagates to the
        // script, and on success this object is returned for chaining.
        dnieReadResult.validateCertificates();
        return this;
    }
}
