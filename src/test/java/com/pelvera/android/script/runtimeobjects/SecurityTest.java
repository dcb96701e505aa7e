package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;

import com.pelvera.android.javascript.objects.ScriptCertificate;
import com.pelvera.android.javascript.objects.XOneKeyStore;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;
import org.mozilla.javascript.NativeArray;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowFingerprintManager;

/** KeyStore (a PKCS#12 file made in the test), fingerprintManager and biometricsManager. */
public class SecurityTest extends RuntimeObjectTestBase {

    @Test
    public void keyStoreOpensAPkcs12FileAndReadsItsCertificate() throws Exception {
        // Android always has the "BC" provider that the object asks for
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X509V3CertificateGenerator cert = new X509V3CertificateGenerator();
        cert.setSerialNumber(BigInteger.ONE);
        cert.setIssuerDN(new X500Principal("CN=Prueba"));
        cert.setSubjectDN(new X500Principal("CN=Prueba"));
        cert.setNotBefore(new Date(System.currentTimeMillis() - 60_000));
        cert.setNotAfter(new Date(System.currentTimeMillis() + 3_600_000));
        cert.setPublicKey(keys.getPublic());
        cert.setSignatureAlgorithm("SHA256WithRSA");
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("firma", keys.getPrivate(), "clave".toCharArray(), new Certificate[] { cert.generate(keys.getPrivate()) });
        File file = new File(dir("keys"), "firma.p12");
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, "clave".toCharArray());
        }

        XOneKeyStore keyStore = create("KeyStore");
        keyStore.open(obj("file", file.getAbsolutePath(), "password", "clave"));
        NativeArray aliases = keyStore.getAliases();
        assertEquals(1, aliases.size());
        assertEquals("firma", aliases.get(0));
        ScriptCertificate certificate = keyStore.getCertificate("firma");
        assertEquals("CN=Prueba", certificate.getSubjectPrincipal());
    }

    @Test
    public void fingerprintManagerReportsTheHardwareAndTheEnrolledFingers() {
        ShadowFingerprintManager system = Shadow.extract(app.getSystemService(FingerprintManager.class));
        XOneFingerprintManager fingerprints = (XOneFingerprintManager) app.findObject("fingerprintManager");
        system.setIsHardwareDetected(false);
        assertFalse(fingerprints.isHardwareAvailable());
        try {
            fingerprints.hasEnrolledFingerprints();
            throw new AssertionError("missing hardware is reported");
        } catch (UnsupportedOperationException expected) {
        }
        system.setIsHardwareDetected(true);
        system.setHasEnrolledFingerprints(true);
        assertTrue(fingerprints.isHardwareAvailable());
        assertTrue(fingerprints.hasEnrolledFingerprints());
    }

    @Test
    public void biometricsManagerFollowsWhetherTheDeviceCanAuthenticate() {
        ShadowBiometricManager system = Shadow.extract(app.getSystemService(BiometricManager.class));
        XOneBiometricsManager biometrics = (XOneBiometricsManager) app.findObject("biometricsManager");
        system.setCanAuthenticate(false);
        assertFalse(biometrics.isHardwareAvailable());
        system.setCanAuthenticate(true);
        assertTrue(biometrics.isHardwareAvailable());
    }
}
