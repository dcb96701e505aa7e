package chip;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.text.TextUtils;

import apdu.ApduCommand;
import apdu.ReadBinaryCommand;
import apdu.ResponseApdu;
import apdu.SelectCardAccessCommand;
import apdu.SelectDfByNameCommand;
import apdu.SelectFileCommand;
import apdu.SignCommand;
import apdu.VerifyPasswordCommand;

import card.CardChannel;
import card.CardFile;

import com.pelvera.android.dniemanager.provider.DnieCard;

import datagroups.AddressData;
import datagroups.CardInfo;
import datagroups.DataGroup1;
import datagroups.DataGroup11;
import datagroups.DataGroup12;
import datagroups.DataGroup14;
import datagroups.DocumentData;
import datagroups.MrzData;

import dnie.errors.DnieInvalidCanException;
import dnie.errors.DnieInvalidPasswordException;
import dnie.util.ByteUtils;

import exceptions.ApduException;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;

import pace.PaceAuthenticator;
import pace.PaceInfo;
import pace.SecureMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Reads a DNIe over NFC. The constructor connects, reads EF.CardAccess and runs PACE with the
 * CAN; every later command goes through the secure messaging PACE set up. The data groups are
 * files of the LDS application; the certificates (zlib files with an 8-byte header) and the
 * private keys are in the DF CERT_DF of the master file. The reader is also the load parameter of
 * the DnieKeyStore.
 */
public final class DnieChipReader implements DnieCard, CardChannel {

    public static final byte[] LDS_AID = {(byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};
    public static final CardFile MASTER_FILE = new CardFile("MF", 0x3F00);
    public static final CardFile CERT_DF = new CardFile("PKCS15", 0x5015);
    public static final CardFile EF_COM = new CardFile("EF.COM", 0x011E);
    public static final int CHUNK = 0xDF;

    public final IsoDep isoDep;
    public final SecureMessaging secureMessaging;
    public DocumentData documentData;
    public String password;
    public boolean passwordVerified;

    public DnieChipReader(Tag tag, String can, int timeout) {
        if (TextUtils.isEmpty(can))
            throw new DnieInvalidCanException("Empty CAN");
        isoDep = IsoDep.get(tag);
        if (isoDep == null)
            throw new ApduException("The tag is not an ISO-DEP card");
        try {
            if (timeout > 0)
                isoDep.setTimeout(timeout);
            isoDep.connect();
        } catch (IOException e) {
            throw ByteUtils.wrapException(e);
        }
        try {
            final PaceInfo paceInfo = readPaceInfo();
            try {
                secureMessaging = new PaceAuthenticator(this, paceInfo, can).establish();
            } catch (DnieInvalidCanException e) {
                throw e;
            } catch (ApduException | NullPointerException e) {
                throw new DnieInvalidCanException("PACE authentication failed, check the CAN: " + e.getMessage());
            }
            check(transmitSecure(new SelectDfByNameCommand(LDS_AID)), "Cannot select the LDS application");
        } catch (RuntimeException e) {
            try {
                isoDep.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
    }

    // ---- plain and secure channels

    public byte[] transceive(byte[] command) {
        try {
            return isoDep.transceive(command);
        } catch (IOException e) {
            throw ByteUtils.wrapException(e);
        }
    }

    @Override
    public ResponseApdu transmit(ApduCommand command) {
        return new ResponseApdu(transceive(command.toBytes()));
    }

    /**
     * A bare status word (the card left secure messaging) is returned as it is.
     */
    public ResponseApdu transmitSecure(ApduCommand command) {
        final byte[] response = transceive(secureMessaging.protectCommand(command));
        if (response.length == 2)
            return new ResponseApdu(response);
        return secureMessaging.unprotectResponse(new ResponseApdu(response));
    }

    public static ResponseApdu check(ResponseApdu response, String message) {
        if (response.getStatusWord() != 0x9000)
            throw new ApduException(ByteUtils.formatErrorWithStatus(message, response));
        return response;
    }

    public byte[] getKsEnc() {
        return secureMessaging.encKey;
    }

    public byte[] getKsMac() {
        return secureMessaging.macKey;
    }

    public byte[] getSsc() {
        return secureMessaging.ssc;
    }

    // ---- files

    /**
     * READ BINARY in chunks until the file ends (a short answer, or 6282 / 6B00).
     */
    public byte[] readSelected(boolean secure) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offset = 0;
        while (offset <= 0x7FFF) {
            final ApduCommand read = new ReadBinaryCommand(offset, CHUNK);
            final ResponseApdu response = secure ? transmitSecure(read) : transmit(read);
            final int sw = response.getStatusWord();
            final byte[] data = response.getBodyWithoutSw();
            if (sw != 0x9000 && sw != 0x6282) {
                if (offset > 0 && (sw == 0x6B00 || sw == 0x6A86))
                    break;
                throw new ApduException(ByteUtils.formatErrorWithStatus("Error reading file", response));
            }
            out.write(data, 0, data.length);
            offset += data.length;
            if (data.length < CHUNK || sw == 0x6282)
                break;
        }
        return out.toByteArray();
    }

    /**
     * Null when the card reports the file missing.
     */
    public byte[] readFile(CardFile... path) {
        for (CardFile file : path) {
            final SelectFileCommand select = new SelectFileCommand(file);
            final ResponseApdu response = transmitSecure(select);
            if (response.getStatusWord() != 0x9000) {
                if (select.parseResponse(response) != null)
                    return null;
                throw new ApduException(ByteUtils.formatErrorWithStatus("Error selecting " + file, response));
            }
        }
        return readSelected(true);
    }

    /**
     * EF.CardAccess, read before PACE: the first PACE entry of its SecurityInfos.
     */
    public PaceInfo readPaceInfo() {
        final ResponseApdu selected = transmit(new SelectCardAccessCommand());
        if (selected.getStatusWord() != 0x9000)
            throw new SelectCardAccessCommand().parseResponse(selected);
        final Object infos = ByteUtils.parseAsn1(readSelected(false));
        if (infos instanceof List) {
            for (Object info : (List) infos) {
                if (info instanceof List && ((List) info).size() == 3 && ((List) info).get(0).toString().startsWith("0.4.0.127.0.7.2.2.4."))
                    return new PaceInfo((List) info);
            }
        }
        throw new ApduException("No PACE information found in EF.CardAccess");
    }

    public DocumentData readDocumentData() {
        if (documentData == null) {
            final byte[] data = readFile(EF_COM);
            if (data == null)
                throw new ApduException("EF.COM not found");
            documentData = new DocumentData(data);
        }
        return documentData;
    }

    public boolean hasDataGroup(DataGroup dataGroup) {
        return readDocumentData().hasTag(dataGroup.tag);
    }

    public byte[] readDataGroup(DataGroup dataGroup) {
        final byte[] data = readFile(new CardFile(dataGroup.name(), dataGroup.fileId));
        if (data == null)
            throw new ApduException(dataGroup.name() + " not found");
        return data;
    }

    public DataGroup1 readDataGroup1() {
        return new DataGroup1(readDataGroup(DataGroup.DataGroup1));
    }

    public MrzData readDataGroup2() {
        return new MrzData(readDataGroup(DataGroup.DataGroup2));
    }

    public AddressData readDataGroup7() {
        return new AddressData(readDataGroup(DataGroup.DataGroup7));
    }

    public DataGroup11 readDataGroup11() {
        return new DataGroup11(readDataGroup(DataGroup.DataGroup11));
    }

    public DataGroup12 readDataGroup12() {
        return new DataGroup12(readDataGroup(DataGroup.DataGroup12));
    }

    public CardInfo readDataGroup13() {
        return new CardInfo(readDataGroup(DataGroup.DataGroup13));
    }

    public DataGroup14 readDataGroup14() {
        return new DataGroup14(readDataGroup(DataGroup.DataGroup14));
    }

    // ---- PIN, certificates and signatures

    public void setPassword(String password) {
        this.password = password;
        this.passwordVerified = false;
    }

    /**
     * VERIFY with the PIN once; 63Cx is a wrong PIN with x tries left, 6983 a blocked one.
     */
    public void verifyPassword() {
        if (passwordVerified)
            return;
        if (TextUtils.isEmpty(password))
            throw new DnieInvalidPasswordException("Empty password");
        final ResponseApdu response = transmitSecure(new VerifyPasswordCommand(password));
        final int sw = response.getStatusWord();
        if ((sw & 0xFFF0) == 0x63C0)
            throw new DnieInvalidPasswordException("Wrong password, " + (sw & 0x0F) + " tries left");
        if (sw == 0x6983)
            throw new DnieInvalidPasswordException("Password blocked");
        check(response, "Password verification failed");
        passwordVerified = true;
    }

    public static CardFile certificateFile(String name) {
        switch (name) {
            case "CertAutenticacion":
                return new CardFile(name, 0x6081);
            case "CertFirmaDigital":
                return new CardFile(name, 0x6181);
            case "CertCAIntermediaDGP":
                return new CardFile(name, 0x6020);
            default:
                throw new IllegalArgumentException("Unknown certificate " + name);
        }
    }

    public static int keyReference(String keyName) {
        switch (keyName) {
            case "KprivAutenticacion":
                return 1;
            case "KprivFirmaDigital":
                return 2;
            default:
                throw new IllegalArgumentException("Unknown private key " + keyName);
        }
    }

    @Override
    public X509Certificate readCertificate(String name) {
        verifyPassword();
        final CardFile file = certificateFile(name);
        final byte[] data = "CertCAIntermediaDGP".equals(name) ? readFile(MASTER_FILE, file) : readFile(MASTER_FILE, CERT_DF, file);
        if (data == null)
            return null;
        return ByteUtils.parseX509Certificate(ByteUtils.inflateData(data));
    }

    /**
     * RSA algorithms sign a DigestInfo (NONEwithRSA: the data as given); ECDSA signs the hash.
     */
    @Override
    public byte[] sign(byte[] data, String algorithm, String keyName) {
        verifyPassword();
        final byte[] toSign;
        try {
            final String hash = algorithm.substring(0, algorithm.indexOf("with"));
            if ("NONE".equals(hash)) {
                toSign = data;
            } else {
                final byte[] digest = MessageDigest.getInstance(hash.replace("SHA", "SHA-")).digest(data);
                toSign = algorithm.endsWith("RSA") ? new DigestInfo(new AlgorithmIdentifier(digestOid(hash), DERNull.INSTANCE), digest).getEncoded("DER") : digest;
            }
        } catch (Exception e) {
            throw ByteUtils.wrapException(e);
        }
        transmitSecure(new SelectFileCommand(MASTER_FILE));
        check(transmitSecure(new SelectFileCommand(CERT_DF)), "Cannot select the key directory");
        check(transmitSecure(SignCommand.selectKey(keyReference(keyName))), "Cannot select the private key");
        return check(transmitSecure(new SignCommand(toSign)), "Signature failed").getBodyWithoutSw();
    }

    public static org.bouncycastle.asn1.ASN1ObjectIdentifier digestOid(String hash) {
        switch (hash) {
            case "SHA1":
                return X509ObjectIdentifiers.id_SHA1;
            case "SHA256":
                return NISTObjectIdentifiers.id_sha256;
            case "SHA384":
                return NISTObjectIdentifiers.id_sha384;
            case "SHA512":
                return NISTObjectIdentifiers.id_sha512;
            default:
                throw new IllegalArgumentException("Unknown hash " + hash);
        }
    }

    @Override
    public KeyStore.ProtectionParameter getProtectionParameter() {
        return null;
    }
}
