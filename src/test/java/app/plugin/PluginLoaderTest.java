package app.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.pelvera.interfaces.IXoneApp;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.security.PluginSecurityException;

/**
 * Plug-ins as controls and script objects load them: a plug-in installed as its own APK is only
 * loaded when its signer is one the app trusts; a plug-in built into the app loads from the app.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginLoaderTest {

    /** A plug-in class built into the app. */
    public static class BuiltInPlugin {
        public BuiltInPlugin(Context context, IXoneApp app) {
        }
    }

    static byte[] selfSignedCertificate() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(1024);
        KeyPair key = rsa.generateKeyPair();
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        AlgorithmIdentifier alg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        tbs.setSerialNumber(new ASN1Integer(BigInteger.ONE));
        tbs.setSignature(alg);
        tbs.setIssuer(new X500Name("CN=Somebody Else"));
        tbs.setSubject(new X500Name("CN=Somebody Else"));
        tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 86_400_000L)));
        tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 86_400_000L)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getPublic().getEncoded()));
        TBSCertificate body = tbs.generateTBSCertificate();
        java.security.Signature s = java.security.Signature.getInstance("SHA256withRSA", "SunRsaSign");
        s.initSign(key.getPrivate());
        s.update(body.getEncoded("DER"));
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(body);
        v.add(alg);
        v.add(new DERBitString(s.sign()));
        byte[] der = new DERSequence(v).getEncoded("DER");
        CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        return der;
    }

    @Test(expected = PluginSecurityException.class)
    public void pluginApkSignedByAnUnknownSignerIsRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = "com.example.scanplugin";
        plugin.versionName = "1.0";
        plugin.signatures = new Signature[] {new Signature(selfSignedCertificate())};
        shadowOf(context.getPackageManager()).installPackage(plugin);

        new PluginLoader(context, "com.example.scanplugin", "com.example.scanplugin.ScanView");
    }

    @Test
    public void pluginBuiltIntoTheAppLoadsFromTheApp() {
        Context context = RuntimeEnvironment.getApplication();
        PluginLoader loader = new PluginLoader(context, "builtin", BuiltInPlugin.class.getName());
        assertTrue(loader.loaded);
        assertFalse(loader.isExternal());
        assertEquals(BuiltInPlugin.class, loader.getPluginClass());
    }
}
