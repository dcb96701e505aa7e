package dnie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import app.nfc.NfcTagTest;
import com.pelvera.android.nfc.runtimeobjects.ScriptDnieReadResult;
import com.pelvera.android.nfc.runtimeobjects.XoneNFCRuntime;
import com.pelvera.android.script.runtimeobjects.RuntimeObjectTestBase;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
import org.junit.Before;
import org.junit.Test;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import app.standin.DnieCardStandIn;
import app.standin.NfcTagStandIn;

/**
 * The Spanish eID card read from a script through "XOneNFC".EnableDnieReader: PACE with the CAN,
 * secure messaging, EF.COM and the data groups, and, with the PIN, the signature certificate and a
 * signature made by the card's private key.
 */
@Config(shadows = {NfcTagTest.RealTagTechnology.class, NfcTagTest.RealIsoDep.class})
public class DnieReadTest extends RuntimeObjectTestBase {

    static final String CAN = "123456";
    static final String PIN = "Secreto1";
    static final String MRZ = "IDESPBAA000589599999999D<<<<<<8001014F3001011ESP<<<<<<<<<<<1ESPANOLA<ESPANOLA<<CARMEN<<<<<";

    NfcTagTest.Host host;
    KeyPair signKey;
    X509Certificate signCert;
    DnieCardStandIn card;

    @Before
    public void setUpCard() throws Exception {
        // each test is a new start of the program: no manager from an earlier one
        DnieManager.instance = null;
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        host = Robolectric.buildActivity(NfcTagTest.Host.class).setup().get();
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        KeyPair ca = rsa.generateKeyPair();
        signKey = rsa.generateKeyPair();
        X509Certificate caCert = certificate("AC DNIE 004", ca.getPublic(), ca.getPrivate());
        signCert = certificate("ESPANOLA ESPANOLA CARMEN (FIRMA)", signKey.getPublic(), ca.getPrivate());
        card = new DnieCardStandIn(CAN, PIN)
                .ldsFile(0x011E, tlv(0x60, cat(tlv(0x5F01, "0107".getBytes()), tlv(0x5F36, "040000".getBytes()), tlv(0x5C, new byte[] {0x61, 0x6D}))))
                .ldsFile(0x0101, tlv(0x61, tlv(0x5F1F, MRZ.getBytes(StandardCharsets.US_ASCII))))
                .ldsFile(0x010D, tlv(0x6D, cat(tlv(0x0C, "BAA000589".getBytes(StandardCharsets.UTF_8)), tlv(0x0C, "JUAN / MARIA".getBytes(StandardCharsets.UTF_8)))))
                .certificate(true, 0x6181, signCert.getEncoded())
                .certificate(false, 0x6020, caCert.getEncoded())
                .privateKey(2, signKey.getPrivate());
    }

    static X509Certificate certificate(String cn, PublicKey key, PrivateKey issuerKey) throws Exception {
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        AlgorithmIdentifier alg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        tbs.setSerialNumber(new ASN1Integer(BigInteger.valueOf(System.nanoTime())));
        tbs.setSignature(alg);
        tbs.setIssuer(new X500Name("CN=AC DNIE 004"));
        tbs.setSubject(new X500Name("CN=" + cn));
        tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 86_400_000L)));
        tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 365L * 86_400_000L)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
        TBSCertificate body = tbs.generateTBSCertificate();
        Signature s = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        s.initSign(issuerKey);
        s.update(body.getEncoded("DER"));
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(body);
        v.add(alg);
        v.add(new DERBitString(s.sign()));
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(new DERSequence(v).getEncoded("DER")));
    }

    static byte[] tlv(int tag, byte[] value) {
        byte[] t = tag > 0xFF ? new byte[] {(byte) (tag >> 8), (byte) tag} : new byte[] {(byte) tag};
        byte[] l = value.length < 0x80 ? new byte[] {(byte) value.length} : new byte[] {(byte) 0x81, (byte) value.length};
        return cat(t, l, value);
    }

    static byte[] cat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] p : parts)
            out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /** A script callback that hands all its arguments to the test. */
    static BaseFunction collectAll(LinkedBlockingQueue<Object[]> into) {
        return new BaseFunction() {
            @Override
            public Object call(Context c, Scriptable s, Scriptable thisObj, Object[] args) {
                into.add(args);
                return null;
            }
        };
    }

    LinkedBlockingQueue<Object[]> read = new LinkedBlockingQueue<>();
    LinkedBlockingQueue<Object[]> errors = new LinkedBlockingQueue<>();

    void presentCard(String can, boolean certificates) {
        XoneNFCRuntime nfc = create("XOneNFC");
        app.setCurrentActivity(host);
        nfc.enableDnieReader(obj("canNumber", can, "onDnieRead", collectAll(read), "onDnieReadError", collectAll(errors),
                "readEfcom", true, "readProfileData", true, "readSignatureCertificate", certificates, "pin", PIN));
        NfcTagStandIn chip = new NfcTagStandIn(new byte[] {1, 2, 3, 4}).isoDep(card);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(chip.tag());
    }

    @Test
    public void scriptReadsTheCardsDataGroupsOverPace() throws Exception {
        presentCard(CAN, false);
        Object[] result = read.poll(10, TimeUnit.SECONDS);
        assertNotNull("error: " + java.util.Arrays.toString(errors.poll()), result);
        ScriptDnieReadResult dnie = (ScriptDnieReadResult) result[0];
        assertEquals("0107", dnie.getLdsVersion());
        assertEquals("99999999D", dnie.getDniNumber());
        assertEquals("800101", dnie.getDateOfBirthAsString());
        assertEquals("ESPANOLA ESPANOLA", dnie.getSurname());
        assertEquals("CARMEN", dnie.getName());
        assertEquals("BAA000589", dnie.getDniSupportNumber());
    }

    @Test
    public void wrongCanIsReportedAsInvalidCan() throws Exception {
        presentCard("654321", false);
        Object[] error = errors.poll(10, TimeUnit.SECONDS);
        assertNotNull(error);
        assertEquals(1001, ((Number) error[1]).intValue());
    }

    @Test
    public void cardSignsWithItsPrivateKeyAfterThePin() throws Exception {
        presentCard(CAN, true);
        Object[] result = read.poll(10, TimeUnit.SECONDS);
        assertNotNull("error: " + java.util.Arrays.toString(errors.poll()), result);
        ScriptDnieReadResult dnie = (ScriptDnieReadResult) result[0];
        assertEquals(signCert, dnie.getSignatureCertificate().getObject());

        byte[] document = "Contrato 42".getBytes(StandardCharsets.UTF_8);
        Signature onCard = Signature.getInstance("SHA256withRSA", "DnieProvider");
        onCard.initSign(dnie.getSignaturePrivateKey().getObject());
        onCard.update(document);
        byte[] signature = onCard.sign();

        Signature check = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        check.initVerify(signCert.getPublicKey());
        check.update(document);
        assertTrue(check.verify(signature));
    }
}
