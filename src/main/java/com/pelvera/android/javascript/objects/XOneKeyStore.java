package com.pelvera.android.javascript.objects;

import app.javascript.JsConversions;
import app.javascript.ScriptUtils;

import asn1.AsnDecoder;
import asn1.AsnObjectId;
import asn1.AsnValue;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import app.util.RequestHeaders;
import app.util.StringUtils;

import app.error.Throwables;

import app.script.ScriptDescriptor;

import time.NtpClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeObject;

import app.core.StateConstants;
import app.core.ScriptStack;
import app.core.MethodSignature;
import app.core.AppContext;

import invocation.CallContext;

/**
 * Clase que facilita el acceso a un KeyStore.
 */
@ScriptAllowed
public final class XOneKeyStore extends BaseFunction implements IRuntimeObject {
    /**
     * Servidor de sello de tiempo
     */
    private static final String TIMESTAMP_SERVER = "time.google.com";
    /**
     * Objeto de contexto de la aplicación.
     */
    public final Context appContext;
    /**
     * Mapa con información de tipos de las funciones y propiedaes de este
     * objeto.
     */
    public static final Map functionTypeInfo = createTypeInfoData();
    /**
     * KeyStore abierto por la aplicación.
     */
    public KeyStore keyStore;
    /**
     * KeyStore con los certificados de confianza del sistema.
     */
    public KeyStore androidCaStore;
    /**
     * Objeto xoneApp de esta aplicación.
     */
    public final IXoneApp xoneApp;

    /**
     * Crea la instancia del objeto KeyStore.
     *
     * @param context
     *            Objeto de contexto de la aplicación.
     * @param xoneApp
     *            Objeto xoneApp de esta aplicación.
     */
    @ScriptAllowed
    public XOneKeyStore(final Context context, final IXoneApp xoneApp) {
        this.appContext = context.getApplicationContext();
        this.xoneApp = xoneApp;

        XOneJavascript.addFunctions(this);
    }

    /**
     * Añade las propiedades y métodos del objeto nativo XOneKeyStore.
     *
     * @return mapa con las propiedades y métodos añadidos.
     */
    private static Map createTypeInfoData() {
        Map typeInfoData = new Hashtable();

        final ScriptDescriptor open = new ScriptDescriptor("Open",
                StateConstants.firstState);
        open.addParameter("File", 8,
                false);
        typeInfoData.put(open.getName().toLowerCase(), open); // Open
         final ScriptDescriptor getAliases = new ScriptDescriptor("GetAliases",
                 StateConstants.firstState);
         typeInfoData.put(getAliases.getName().toLowerCase(), getAliases); //GetAliases
         final ScriptDescriptor getPrivateKey = new ScriptDescriptor("GetPrivateKey",
                 StateConstants.firstState);
        getPrivateKey.addParameter("Alias", 1,
                false);
        typeInfoData.put(getPrivateKey.getName().toLowerCase(), getPrivateKey); // GetPrivatekey
        final ScriptDescriptor getCertificate = new ScriptDescriptor("GetCertificate",
                StateConstants.firstState);
        getCertificate.addParameter("Alias", 1,
                false);
        typeInfoData.put(getCertificate.getName().toLowerCase(), getCertificate); // GetCertificate
        final ScriptDescriptor getCertificateChain = new ScriptDescriptor(
                "GetCertificateChain", StateConstants.firstState);
        getCertificateChain.addParameter("CertificateAlias",
                1, false);
        typeInfoData.put(getCertificateChain.getName().toLowerCase(),
                getCertificateChain); // GetCertificateChain
        final ScriptDescriptor validateCertificateChain = new ScriptDescriptor(
                "ValidateCertificateChain", StateConstants.firstState);
        validateCertificateChain.addParameter("CertificateAlias",
                1, false);
        typeInfoData.put(validateCertificateChain.getName().toLowerCase(),
                validateCertificateChain); // ValidateCertificateChain
        final ScriptDescriptor isCertificateDateValid = new ScriptDescriptor(
                "IsCertificateDateValid", StateConstants.firstState);
        isCertificateDateValid.addParameter("CertificateAlias",
                1, false);
        typeInfoData.put(isCertificateDateValid.getName().toLowerCase(),
                isCertificateDateValid); // IsCertificateDateValid
        final ScriptDescriptor getNetworkDate = new ScriptDescriptor(
                "GetNetworkDate", StateConstants.firstState);
        typeInfoData.put(getNetworkDate.getName().toLowerCase(),
                getNetworkDate); // GetNetworkDate
        return typeInfoData;
    }

    /**
     * Devuelve un conjunto con todos los componentes del nombre del sujeto de un certificado.
     *
     * @param certificate
     *            Certificado
     * @return conjunto con todos los componentes del nombre del sujeto
     */
    public final Set getSubjectNames(final X509Certificate certificate) {
        return parseDistinguishedNames(certificate.getSubjectX500Principal());
    }

    /**
     * Devuelve el nombre distintivo del sujeto del certificado.
     *
     * @param certificate Certificado.
     * @return nombre distintivo del sujeto del certificado.
     */
    public final String getSubjectName(final X509Certificate certificate) {
        final String subjectName = certificate.getSubjectX500Principal().getName();
        return TextUtils.isEmpty(subjectName) ? "" : subjectName;
    }

    /**
     * Ordena una lista desordenada de certificados, siendo el último el
     * certificado de más alto nivel (énfasis en que no tiene que ser
     * necesariamente un certificado CA).
     *
     * @param certificates Lista de certificados almacenada en orden arbitrario.
     * @return lista de certificados ordenada.
     */
    public final List orderChainFromRoot(List certificates)
    {
        final int nCertificates = certificates.size();
        final X509Certificate[] orderedCerts = new X509Certificate[nCertificates];
        final X509Certificate rootCertificate = findRootCertificate(certificates);
        if (rootCertificate == null)
            throw new IllegalArgumentException("Cannot find root CA in chain");

        int currentPos = nCertificates - 1;
        // El certificado raíz va al final de la lista
        orderedCerts[currentPos] = rootCertificate;
        X509Certificate currentCertificate = rootCertificate;
        while (currentPos > 0) {
            currentCertificate = findSignerCertificate(currentCertificate, certificates);
            orderedCerts[--currentPos] = currentCertificate;
        }
        final List result = new ArrayList<X509Certificate>();
        Collections.addAll(result, orderedCerts);
        return result;
    }

    /**
     * Convierte una colección de certificados en una lista ordenada.
     * @param certificates colección de certificados.
     * @return lista con certificados.
     */
    public final List toX509List(final Certificate[] certificates) {
        final List x509Certificates = new ArrayList<X509Certificate>();
        for(final Certificate certificate : certificates)
            x509Certificates.add((X509Certificate)certificate);
        return x509Certificates;
    }

    @Override
    public MethodSignature GetTypeInfo(final String strName) {
        final String strNameLow = strName.toLowerCase();

        final Map mapFuncs = functionTypeInfo;

        if (mapFuncs.containsKey(strNameLow))
            return (MethodSignature) mapFuncs.get(strNameLow);
        else
            return null;
    }

    @Override
    public Object Invoke(final String strName, final CallContext dataCtx, final Object[] data) {
        switch (strName.toLowerCase(Locale.US)) {
            case "open":
                return open(data);
            case "getaliases":
                return getAliases(data);
            case "getprivatekey":
                return getPrivateKey(data);
            case "getcertificate":
                return getCertificate(data);
            case "getcertificatechain":
                return getCertificateChain(data);
            case "validatecertificatechain":
                return validateCertificateChain(data);
            case "iscertificatedatevalid":
                return isCertificateDateValid(data);
            case "getnetworkdate":
                return getNetworkTime();
            default:
                throw new IllegalArgumentException(getName() + ": " + "Function/method/property " + strName
                        + " not implemented.");
        }
    }

    /**
     * Devuelve un certificado en formato texto con delimitadores PEM.
     *
     * @param certificate
     *            Certificado.
     * @return Certificado en formato texto con delimitadores PEM.
     */
    public final String toPem(final Certificate certificate) {
        try {
            final List pemLines = new ArrayList<String>();
            final byte[] certificateData = certificate.getEncoded();
            final String base64Data = new String(Base64.encode(certificateData, Base64.NO_WRAP));
            final int textLength = base64Data.length();
            final int columns = 64;
            int end;
            for (int begin = 0; begin < textLength; begin = end) {
                end = begin + columns;
                pemLines.add(base64Data.substring(begin, Math.min(end, textLength)));
            }
            final StringBuilder pemCertificateText = new StringBuilder();
            pemCertificateText.append("-----BEGIN CERTIFICATE-----\n");
            for (final Object line : pemLines) {
                pemCertificateText.append(line);
                pemCertificateText.append("\n");
            }
            pemCertificateText.append("-----END CERTIFICATE-----");
            return pemCertificateText.toString();
        } catch (final CertificateEncodingException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Escribe un certificado un el archivo proporcionado.
     *
     * @param certificate
     *            Certificado.
     * @param file
     *            Archivo donde se debe escribir el certificado.
     */
    public final void writeCertificate(
            final Certificate certificate,
            final File file)
    {
        final String pemCertificate = toPem(certificate);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(pemCertificate.getBytes(StandardCharsets.UTF_8));
        } catch (final IOException e) {
            throw Throwables.propagate(e);
        } finally {
            Utils.closeQuietly(fos);
        }
    }

    /**
     * Obtiene el certificado de la AC que ha firmado un certificado, desde la
     * cache o descargándolo.
     *
     * @param certificate Certificado.
     * @return Certificado del emisor, o null si no se puede obtener.
     */
    public final X509Certificate fetchIssuerCertificate(final X509Certificate certificate)
    {
        final byte[] aiaCrtUrlData = certificate.getExtensionValue("1.3.6.1.5.5.7.1.1");
        final String aiaCrtUrl;
        if (aiaCrtUrlData == null)
            aiaCrtUrl = null;
        else {
            final byte[] openSslData = (byte[]) AsnDecoder.decode(aiaCrtUrlData);
            if (openSslData == null)
                aiaCrtUrl = null;
            else {
                final List asnData = (List) AsnDecoder.decode(openSslData);
                String crtUrl = null;
                for (final Object dataElement : asnData) {
                    final List asnElement = (List) dataElement;
                    if (asnElement.size() != 2)
                        continue;

                    final AsnObjectId objectId = (AsnObjectId) asnElement.get(0);
                    final AsnValue value = (AsnValue) asnElement.get(1);

                    if (objectId.getId().equals("1.3.6.1.5.5.7.48.2")) {
                        crtUrl = new String((byte[]) value.getValue());
                        break;
                    }
                }
                aiaCrtUrl = crtUrl;
            }
        }

        if (TextUtils.isEmpty(aiaCrtUrl))
            return null;

        final String subjectName = certificate.getIssuerX500Principal().getName();
        final StringBuilder sb = new StringBuilder();
        for (final char subjectChar : subjectName.toCharArray())
            if (subjectChar == '.' || Character.isJavaIdentifierPart(subjectChar))
                sb.append(subjectChar);
        final String certificateFileName = sb.append(".crt").toString();
        final File cacheDirectory;
        final File cacheFilePath;

        cacheDirectory = new File(appContext.getCacheDir(), "certificates");
        if (!cacheDirectory.exists() && !cacheDirectory.mkdirs())
            throw Throwables.throwIo("Cannot create certificate cache directory");

        cacheFilePath = new File(cacheDirectory, certificateFileName);
        if (cacheFilePath.exists()) {
            FileInputStream certificateStream = null;
            try {
                certificateStream = new FileInputStream(cacheFilePath);
                final CertificateFactory factory = CertificateFactory.getInstance("X.509");
                return (X509Certificate) factory.generateCertificate(certificateStream);
            } catch (IOException| CertificateException e) {
                throw Throwables.propagate(e);
            } finally {
                Utils.closeQuietly(certificateStream);
            }
        }

        HttpURLConnection connection = null;
        InputStream is = null;
        ByteArrayInputStream bais = null;
        try {
            final URL issuerCertUrl = new URL(aiaCrtUrl);
            connection = (HttpURLConnection) issuerCertUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Cache-Control", "no-cache");
            RequestHeaders.setDefaultUserAgent(appContext, connection);
            connection.connect();
            final int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK)
                return null;

            is = connection.getInputStream();
            final int bufferSize = 8192;
            final byte[] buffer = new byte[bufferSize];
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            for (;;) {
                final int bytesRead = is.read(buffer);
                if (-1 == bytesRead)
                    break;
                baos.write(buffer, 0, bytesRead);
            }

            final byte[] responseData = baos.toByteArray();
            bais = new ByteArrayInputStream(responseData);
            final CertificateFactory factory = CertificateFactory.getInstance("X.509");
            final X509Certificate issuerCertificate = (X509Certificate)
                    factory.generateCertificate(bais);
            writeCertificate(issuerCertificate, cacheFilePath);
            return issuerCertificate;
        } catch (final CertificateException|IOException e) {
            throw Throwables.propagate(e);
        } finally {
            Utils.closeAll(is, bais);
            try {
                if (connection != null)
                    connection.disconnect();
            } catch (final Exception ignored) {
                // Nothing can be done here
            }
        }
    }

    /**
     * Método de inicialización del objeto.
     *
     * @param args
     *            Argumentos del constructor.
     * @return Objeto creado.
     */
    @Override
    public Object call(
            final org.mozilla.javascript.Context context,
            final org.mozilla.javascript.Scriptable scope,
            final org.mozilla.javascript.Scriptable thisObj,
            final Object[] args)
    {
        return new XOneKeyStore(appContext, xoneApp);
    }

    /**
     * Devuelve el certificado de una lista de certificados que ha sido firmado por otro certificado.
     * @param certificate certificado firmante.
     * @param certificates lista de certificados donde buscar.
     * @return el certificado de la lista firmado por el certificado pasado como argumento.
     * @throws IllegalArgumentException si no se encuentra.
     */
    public final X509Certificate findSignerCertificate(
            final X509Certificate certificate,
            final List certificates)
    {
        final Set subjectNames = getSubjectNames(certificate);
        for (final X509Certificate trustedCert : (List<X509Certificate>) certificates)
            if (!certificate.equals(trustedCert) && subjectNames.containsAll(getIssuerNames(trustedCert)))
                return trustedCert;
        throw new IllegalArgumentException("Cannot find the certificate signed by: " + getSubjectName(certificate));
    }

    /**
     * Devuelve el certificado al principio de la cadena de certificación.
     *
     * @param certificates Lista de certificados que componen la cadena.
     * @return certificado al principio de la cadena de certificación
     */
    public final X509Certificate findRootCertificate(final List certificates)
    {
        for (final X509Certificate candidateRootCert : (List<X509Certificate>) certificates) {
            final X509Certificate issuer = findIssuerInList(candidateRootCert, certificates);
            if (issuer == null || issuer.equals(candidateRootCert))
                return candidateRootCert;
        }
        return null;
    }

    /**
     * Obtiene todos los alias que existen en el almacén de llaves.
     *
     * @param args
     *            Parámetros (todos opcionales).
     * @return lista de alias.
     */
    @ScriptAllowed
    public NativeArray getAliases(final Object ... args) {
        final List aliases = new ArrayList<String>();
        try {
            final Enumeration aliasList = keyStore.aliases();
            while (aliasList.hasMoreElements())
                aliases.add(aliasList.nextElement());
            final int nAliases = aliases.size();
            final String[] aliasArray = new String[nAliases];
            for (int i = 0; i < nAliases; ++i)
                aliasArray[i] = (String) aliases.get(i);
            return JsConversions.stringArrayToScriptable(aliasArray);
        } catch (final KeyStoreException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Obtiene el certificado asociado a un alias.
     *
     * @param args
     *            Parámetros.
     * @return certificado asociado al alias especificado.
     */
    @ScriptAllowed
    public ScriptCertificate getCertificate(final Object ... args) {
        final String funcName = "GetCertificate";
        Utils.checkArgsPresent(funcName, args);
        Utils.checkArgCount(funcName, args, 1);
        String alias = StringUtils.toStr(args[0]);
        if (TextUtils.isEmpty(alias))
            throw new IllegalArgumentException(funcName + "(): Empty certificate alias");
        try {
            if (alias.equals("##FIRST_CERTIFICATE##"))
                alias = getFirstAlias(keyStore);
            if (!this.keyStore.containsAlias(alias))
                throw new CertificateException(funcName + "(): Certificate not found on keystore");
            return new ScriptCertificate(xoneApp, keyStore.getCertificate(alias));
        } catch (final CertificateException|KeyStoreException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Obtiene la cadena de certificados asociada al alias proporcionado.
     * Recibe como parametro el alias.
     *
     * @return array con los certificados de la cadena
     */
    @ScriptAllowed
    public NativeArray getCertificateChain(final Object ... args) {
        final String funcName = "GetCertificateChain";
        Utils.checkArgsPresent(funcName, args);
        Utils.checkArgCount(funcName, args, 1);
        String alias = StringUtils.toStr(args[0]);
        if (TextUtils.isEmpty(alias))
            throw new IllegalArgumentException(funcName + "(): Empty certificate alias");

        try {
            if (alias.equals("##FIRST_CERTIFICATE##"))
                alias = getFirstAlias(keyStore);
            if (!this.keyStore.containsAlias(alias))
                throw new CertificateException(funcName + "(): Certificate not found on keystore");
            final Certificate[] certificateChain = keyStore.getCertificateChain(alias);
            final ScriptCertificate[] scriptCertificates = new ScriptCertificate[certificateChain.length];
            for(int i=0; i<certificateChain.length; i++)
                scriptCertificates[i] = new ScriptCertificate(xoneApp, certificateChain[i]);
            return (NativeArray) JsConversions.toScriptable(scriptCertificates);
        } catch (final CertificateException|KeyStoreException e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    /**
     * Devuelve un objeto File a partir del nombre proporcionado, utilizando varias localizaciones por defecto:
     * <ul>
     * <li>La ruta tal cual</li>
     * <li>Directorio de certificados dentro del paquete de la aplicación</li>
     * <li>Directorio files dentro del paquete de la aplicación</li>
     * </ul>
     *
     * @param fileName nombre del archivo.
     * @return objeto File correspondiente al nombre del archivo proporcionado.
     */
    public final File getFile(final String fileName) {
        final AppContext xoneAppContext = (AppContext) appContext;
        final IXoneApp xoneApp = xoneAppContext.getXoneApp();

        final File path = new File(fileName);
        if (path.exists())
            return path;

        final File pathCert = new File(xoneApp.getAppPath(), "certificates/" + fileName);
        if (pathCert.exists())
            return pathCert;

        final File pathFile = new File(xoneApp.getAppPath(), "files/" + fileName);
        if (pathFile.exists())
            return pathFile;

        return Utils.getFileFromPath(xoneApp.getApplicationName(), xoneApp.getAppPath(), fileName, false,
                1);
    }

    /**
     * Obtiene la clave asociada a un alias.
     * Recibe como parametro el nombre de la clave
     * y opcionalmente la clave para acceder a ella.
     *
     * @return Objeto Function correspondiente a la clave solicitada
     */
    @ScriptAllowed
    public Function getKey(final Object ... args) {
        final String funcName = "GetKey";
        Utils.checkArgsPresent(funcName, args);
        Utils.checkArgRange(funcName, args, 1, 2);
        final String alias = StringUtils.toStr(args[0]);
        if (TextUtils.isEmpty(alias))
            throw new IllegalArgumentException(funcName + "(): Empty key alias");

        char[] password = null;
        if (args.length > 1) {
            final String passwordStr = StringUtils.toStringOr(args[1], null);
            if (!TextUtils.isEmpty(passwordStr))
                password = passwordStr.toCharArray();
        }

        try {
            if (!keyStore.containsAlias(alias))
                throw new KeyException(funcName + "(): Key not found on keystore");

            final Key key = keyStore.getKey(alias, password);
            if (key == null)
                return null;

            if (key instanceof PrivateKey)
                return new ScriptPrivateKey(xoneApp, (PrivateKey) key);
            if (key instanceof PublicKey)
                return new ScriptPublicKey(xoneApp, (PublicKey) key);
            throw new UnsupportedOperationException("GetKey(): Unknown key of type " + key.getClass().getSimpleName());
        } catch (final KeyException | KeyStoreException | UnrecoverableKeyException |
                NoSuchAlgorithmException e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    public String getName() {
        return "KeyStore";
    }

    /**
     * Devuelve la fecha actual obtenida del servidor de sello de tiempo designado.
     *
     * @return Fecha actual obtenida del servidor de sello de tiempo designado.
     */
    @ScriptAllowed
    public Scriptable getNetworkDate() {
        return JsConversions.dateToScriptable(getNetworkTime());
    }

    /**
     * Obtiene la clave privada asociada a un alias.
     *
     * @param args Parámetros.
     * @return un objeto ScriptPrivateKey asociado al alias.
     */
    @ScriptAllowed
    public ScriptPrivateKey getPrivateKey(final Object ... args) {
        final String funcName = "GetPrivateKey";
        Utils.checkArgsPresent(funcName, args);
        Utils.checkArgRange(funcName, args, 1, 2);
        String alias = StringUtils.toStr(args[0]);

        char[] keyPassword = null;
        if (args.length > 1)
            keyPassword = StringUtils.toStr(args[1]).toCharArray();

        if (TextUtils.isEmpty(alias))
            throw new IllegalArgumentException(funcName + "(): Empty private key alias");

        try {
            if (alias.equals("##FIRST_CERTIFICATE##"))
                alias = getFirstAlias(keyStore);

            if (!this.keyStore.containsAlias(alias))
                throw new CertificateException(funcName + "(): Private key not found on keystore");

            final Key key = keyStore.getKey(alias, keyPassword);
            if (key == null)
                throw new IllegalArgumentException("GetPrivateKey(): Key " + alias + " not found on keystore");
            if (!(key instanceof PrivateKey))
                throw new IllegalArgumentException("GetPrivateKey(): Key " + alias + " is not a private key");
            return new ScriptPrivateKey(xoneApp, (PrivateKey) key);
        } catch (final CertificateException | KeyStoreException | UnrecoverableKeyException |
                NoSuchAlgorithmException e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    public ScriptStack getScope() {
        return null;
    }

    /**
     * Obtiene el certificado emisor de otro proporcionado en una lista de certificados.
     *
     * @param certificate certificado cuyo emisor se busca.
     * @param certificates lista de certificados donde buscar.
     * @return el certificado de la lista de certificados que ha firmado el proporcionado.
     */
    public final X509Certificate findIssuerInList(
            final X509Certificate certificate,
            final List certificates)
    {
        final Set issuerNames = getIssuerNames(certificate);
        for (final X509Certificate potentialIssuer : (List<X509Certificate>) certificates )
            if (getSubjectNames(potentialIssuer).containsAll(issuerNames) && !potentialIssuer.equals(certificate))
                return potentialIssuer;
        return null;
    }

    /**
     * Valida la fecha de un certificado proporcionado como el alias de un certificado del keystore. Obtiene la fecha del
     * servidor de tiempo de Google si puede ejecutarse y es válida.
     *
     * @param args Parámetros.
     * @return true si la fecha del certificado es válida.
     */
    @ScriptAllowed
    public boolean isCertificateDateValid(final Object ... args) {
        final String funcName = "isCertificateDateValid";
        Utils.checkArgsPresent(funcName, args);
        Utils.checkArgCount(funcName, args, 1);
        final NativeObject scriptOptions = (NativeObject) args[0];
        String alias = ScriptUtils.getStringOr(scriptOptions, "certificateAlias", "");
        boolean mandatoryOnlineCheck = ScriptUtils.getBoolean(scriptOptions, "mandatoryOnlineCheck", false);
        if (TextUtils.isEmpty(alias))
            throw new IllegalArgumentException(funcName + "(): Empty certificate alias");
        final NtpClient ntpClient = queryTimeServer();
        if (mandatoryOnlineCheck && ntpClient == null)
            return false;
        try {
            if (alias.equals("##FIRST_CERTIFICATE##"))
                alias = getFirstAlias(keyStore);

            final X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
            final Date notBefore = certificate.getNotBefore();
            final Date notAfter = certificate.getNotAfter();
            final Date time = (ntpClient != null)? ntpClient.getDate(): new Date();
            if (time.after(notAfter))
                return false;
            else if (time.before(notBefore))
                return false;
            else
                return true;
        } catch (final KeyStoreException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Completa una lista de certificados añadiendo sus emisores, descargándolos si no están en la lista.
     *
     * @param certificates Lista de certificados sin importar el orden.
     * @return Lista de certificados completada.
     */
    public final List<X509Certificate> completeChain(
        final List<X509Certificate> certificates)
    {
        Set<X509Certificate> completeList = new HashSet<>();
        boolean addedCert = false;
        for (final X509Certificate certificate : certificates) {
            completeList.add(certificate);
            final X509Certificate signer = findIssuerInList(certificate, certificates);
            if (signer != null)
                completeList.add(signer);
            else {
                final X509Certificate issuerCert = fetchIssuerCertificate(certificate);
                if (issuerCert != null && completeList.add(issuerCert)) {
                    addedCert = true;
                }
            }
        }
        final List<X509Certificate> result = new ArrayList(completeList);
        if (addedCert)
            return completeChain(result);
        else
            return result;
    }

    /**
     * Obtiene la cadena de un alias
     *
     * @param alias alias del certificado obtenido por getCertificate
     * @return cadena de certificados correspondiente al alias proporcionado
     */
    public final Certificate[] getCertificateChainByAlias(final String alias) {
        try {
            if (!this.keyStore.containsAlias(alias))
                throw new CertificateException("Certificate " + alias + " not found on keystore");
            return keyStore.getCertificateChain(alias);
        } catch (final CertificateException | KeyStoreException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Devuelve el certificado que se corresponde a un alias dado
     *
     * @param alias alias del certificado
     * @return certificado en formato X509Certificate
     */
    public final X509Certificate getCertificateByAlias(final String alias) {
        try {
            if (!this.keyStore.containsAlias(alias))
                throw new CertificateException("Certificate " + alias + " not found on keystore");
            return (X509Certificate) keyStore.getCertificate(alias);
        } catch (final CertificateException | KeyStoreException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Devuelve el alias del primer certificado de un almacén
     * @param keyStore almacén.
     * @return el alias del primer certificado del almacén.
     */
    public final String getFirstAlias(final KeyStore keyStore) {
        try {
            final Enumeration<String> aliases = keyStore.aliases();
            return aliases.nextElement();
        } catch (final KeyStoreException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Abre un KeyStore.
     *
     * @param args Opciones para abrir el KeyStore (en el primer argumento).
     * @return Instancia del mismo objeto.
     */
    @ScriptAllowed
    public XOneKeyStore open(final Object ... args) {
        final String funcName = "Open";
        Utils.checkArgsPresent(funcName, args);
        Utils.checkArgCount(funcName, args, 1);
        final NativeObject scriptOptions = (NativeObject) args[0];
        final String file = ScriptUtils.getStringOr(scriptOptions, "file", "");
        final String type = ScriptUtils.getStringOr(scriptOptions, "type", "PKCS12");
        final String password = ScriptUtils.getStringOr(scriptOptions, "password", "");
        if (TextUtils.isEmpty(file))
            throw new IllegalArgumentException(funcName + "(): Empty keystore path");
        final String providedPassword = (password != null) ? password : "";
        final File keyStoreFile = getFile(file);
        try {
            keyStore = KeyStore.getInstance(type, "BC");
            final FileInputStream fis = new FileInputStream(keyStoreFile);
            try {
                keyStore.load(fis, providedPassword.toCharArray());
            } finally {
                Utils.closeQuietly(fis);
            }
            return this;
        } catch (final Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Devuelve un conjunto con todos los componentes del nombre del emisor del certificado.
     *
     * @param certificate Certificado.
     * @return conjunto con todos los componentes del nombre del emisor del certificado.
     */
    public final Set getIssuerNames(final X509Certificate certificate) {
        return parseDistinguishedNames(certificate.getIssuerX500Principal());
    }

    /**
     * Obtiene la hora desde el servidor de tiempo designado.
     */
    public final Date getNetworkTime() {
        final NtpClient networkTime = queryTimeServer();
        return networkTime == null ? null : networkTime.getDate();
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "XOne KeyStore object.";
    }

    /**
     * Consulta el servidor de tiempo de Google para obtener la fecha y la
     * hora actuales.
     *
     * @return el resultado de la consulta, o null si falla.
     */
    public final NtpClient queryTimeServer() {
        try {
            return NtpClient.builder()
                    .host(TIMESTAMP_SERVER)
                    .query();
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Verifica la cadena de certificados del alias dado. Los certificados
     * pueden ser descargados para completar la cadena de padres del
     * certificado (si la conexión está habilitada). Si no se indica un
     * certificado raíz, se consideran válidos los certificados firmados por
     * un certificado que se encuentre en el almacén AndroidCAStore del sistema.
     *
     * @param args Alias del certificado dentro del KeyStore, el
     *             certificado, un array con todos los certificados
     *             pertenecientes a la cadena o un objeto con el certificado
     *             y el certificado raíz.
     * @return array con los certificados proporcionados o los de la cadena del alias.
     */
    @ScriptAllowed
    public ScriptCertificate[] validateCertificateChain(final Object ... args)
    {
        final String funcName = "ValidateCertificateChain";
        Utils.checkArgsPresent(funcName, args);
        Utils.checkArgCount(funcName, args, 1);
        Certificate[] certificates;
        final Object arg = args[0];
        final X509Certificate finalCert;
        final X509Certificate rootCert;
        if (arg == null)
            throw new IllegalArgumentException(funcName + "(): Empty argument");
        else if (arg instanceof CharSequence) {
            String alias = StringUtils.toStr(arg);
            if (TextUtils.isEmpty(alias))
                throw new IllegalArgumentException(funcName + "(): Empty certificate alias");
            if (alias.equals("##FIRST_CERTIFICATE##"))
                alias = getFirstAlias(keyStore);
            finalCert = getCertificateByAlias(alias);
            certificates = getCertificateChainByAlias(alias);
            rootCert = null;
        } else if (arg instanceof ScriptCertificate) {
            finalCert = ((ScriptCertificate)arg).getX509Certificate();
            certificates = new Certificate[] {finalCert};
            rootCert = null;
        } else if (arg instanceof NativeArray) {
            final NativeArray scriptCertificateArray = (NativeArray) arg;
            final int nCertificates = scriptCertificateArray.size();
            if (nCertificates == 0)
                throw new IllegalArgumentException(funcName + "(): Empty certificate array");
            certificates = new Certificate[nCertificates];
            finalCert = ((ScriptCertificate) ScriptableObject.getProperty(
                    scriptCertificateArray, 0)).getX509Certificate();
            for(int i = 0; i < nCertificates; ++i)
                certificates[i] = ((ScriptCertificate) ScriptableObject.getProperty(
                    scriptCertificateArray, i)).getX509Certificate();
            rootCert = null;
        } else if (arg instanceof NativeObject) {
            final NativeObject scriptObject = (NativeObject) arg;
            final Object certificateObject =
                    ScriptUtils.getRaw(scriptObject, "certificate");
            final Object rootCertificateObject =
                    ScriptUtils.getRaw(scriptObject, "rootCertificate");
            if (certificateObject instanceof ScriptCertificate)
                finalCert = ((ScriptCertificate)certificateObject).getX509Certificate();
            else if (certificateObject instanceof CharSequence)
                finalCert = getCertificateByAlias(String.valueOf(certificateObject));
            else
                throw new IllegalArgumentException(
                        "ValidateCertificateChain(): Unknown argument of type " +
                        certificateObject.getClass().getSimpleName());
            if (rootCertificateObject instanceof ScriptCertificate)
                rootCert = ((ScriptCertificate) rootCertificateObject).getX509Certificate();
            else if (rootCertificateObject instanceof CharSequence)
                rootCert = getCertificateByAlias(String.valueOf(rootCertificateObject));
            else
                throw new IllegalArgumentException(
                        "ValidateCertificateChain(): Unknown argument of type " +
                        rootCertificateObject.getClass().getSimpleName());
            certificates = new Certificate[] {finalCert};
        } else
            throw new IllegalArgumentException(
                    "ValidateCertificateChain(): Unknown argument of type " + arg.getClass().getSimpleName());

        if (finalCert == null)
            throw new IllegalArgumentException("Certificate not found");
        if (certificates == null)
            certificates = new Certificate[] { finalCert };
        final URI ocspResponderUri = getOcspResponderUri(finalCert);
        if(ocspResponderUri == null)
            throw new SecurityException("OCSP URI cannot be null");

        and: {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) // Use this implementation of validating the chain if SDK version >= N
                break and;
            throw new UnsupportedOperationException(
                    "Method not implemented on Android versions below Nougat");
        }

        final List caCerts = toX509List(certificates);
        try {
            final List trustedCaCerts = orderChainFromRoot(completeChain(caCerts));
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            final CertPathValidator cpv = CertPathValidator.getInstance("PKIX");
            final PKIXRevocationChecker cpRevocationChecker =
                    (PKIXRevocationChecker) cpv.getRevocationChecker();
            cpRevocationChecker.setOcspResponder(ocspResponderUri);

            final PKIXParameters trustAnchors;
            if (rootCert != null) {
                final Set<TrustAnchor> trustAnchor = new HashSet<>();
                trustAnchor.add(new TrustAnchor(rootCert, null));
                trustAnchors = new PKIXParameters(trustAnchor);
            } else {
                final X509Certificate rootCertificate = findRootCertificate(trustedCaCerts);
                if(rootCertificate != null)
                    trustedCaCerts.remove(rootCertificate);


                if (androidCaStore == null) {
                    androidCaStore = KeyStore.getInstance("AndroidCAStore");
                    androidCaStore.load(null, null);
                }
                trustAnchors = new PKIXParameters(androidCaStore);
            }

            trustAnchors.setRevocationEnabled(false);
            trustAnchors.addCertPathChecker(cpRevocationChecker);
            final CertPath cPath = cf.generateCertPath(trustedCaCerts);
            final CertPathValidatorResult result = cpv.validate(cPath, trustAnchors);
            if (result == null)
                throw new SecurityException("Error validating certificates");
        } catch (final KeyStoreException | CertificateException | NoSuchAlgorithmException |
                InvalidAlgorithmParameterException | CertPathValidatorException | IOException e) {
            throw Throwables.propagate(e);
        }
        final ScriptCertificate[] scriptCertificates = new ScriptCertificate[certificates.length];
        for(int i=0; i<certificates.length; i++)
            scriptCertificates[i] = new ScriptCertificate(xoneApp, certificates[i]);
        return scriptCertificates;
    }


    /**
     * Obtiene la URL del servidor OCSP que responde correctamente para el
     * certificado X509 que se pasa como parámetro.
     *
     * @param certificate Certificado donde buscar.
     */
    public final URI getOcspResponderUri(final X509Certificate certificate)
    {
        final byte[] aiaCrtUrlData = certificate.getExtensionValue("1.3.6.1.5.5.7.1.1");
        if(aiaCrtUrlData == null)
            return null;

        final byte[] openSslData = (byte[]) AsnDecoder.decode(aiaCrtUrlData);
        if(openSslData == null)
            return null;

        final List asnData = (List) AsnDecoder.decode(openSslData);
        for(final Object o : asnData) {
            final List asnElement = (List) o;
            if (asnElement.size() != 2)
                continue;

            final AsnObjectId objectId = (AsnObjectId) asnElement.get(0);
            final AsnValue value = (AsnValue) asnElement.get(1);

            if (objectId.getId().equals("1.3.6.1.5.5.7.48.1")) {
                final String ocspResponderUrl = new String((byte[]) value.getValue());
                return URI.create(ocspResponderUrl);
            }
        }

        return null;
    }

    /**
     * Separa un nombre distintivo (x.500) en sus componentes, separados por coma.
     *
     * @param principal Nombre distintivo X.500.
     * @return conjunto de componentes.
     */
    public final Set parseDistinguishedNames(final X500Principal principal) {
        final String distinguishedName = principal.getName();
        if (TextUtils.isEmpty(distinguishedName))
            return new HashSet<>();
        final String[] tokens = distinguishedName.split(",");
        final Set distinguishedNames = new HashSet<String>();
        for (final String token : tokens) {
            if (TextUtils.isEmpty(token))
                continue;
            final String trimmedToken = token.trim();
            if (TextUtils.isEmpty(trimmedToken))
                continue;
            distinguishedNames.add(trimmedToken);
        }
        return distinguishedNames;
    }

    @Override
    public Object GetPropertyManager(String strName, Object[] params) {
        return null;
    }
}
