/*
 * Turns a decoded list, holding an object identifier, a version and a parameter ID, into key size,
 * key-exchange family and cipher flags. Every flag is chosen by matching the full OID string in
 * two switch statements over the same sixteen strings. PaceAuthenticator reads the results through
 * the getters. Construction throws IllegalArgumentException when the list has exactly two entries
 * or when the OID is not one of the listed strings.
 */
package pace;

import android.text.TextUtils;

import app.keys.ObjectIdentifier;

import java.util.List;

public final class PaceInfo {
    public final boolean aesCrypto;
    public final boolean diffieHellman;
    public final boolean diffieHellmanEc;
    public final int keySize;
    public final String oid;
    public final int parameterId;
    public final boolean tripleDes;
    public final int version;

    /**
     * The list is read positionally: index 0 is an ObjectIdentifier and index 1 is an Integer
     * version. Index 2, when present, is the parameter ID, and entries after index 2 are ignored.
     * A one-entry list fails on get(1) before the size check.
     */
    public PaceInfo(List list) {
        ObjectIdentifier objectIdentifier = (ObjectIdentifier) list.get(0);
        this.version = ((Integer) list.get(1)).intValue();
        this.oid = objectIdentifier.toString();
        if (list.size() != 2) {
            this.parameterId = (Integer) list.get(2);
            String oid = this.oid;
            // The last OID arc selects the key length
            switch (oid) {
                case "0.4.0.127.0.7.2.2.4.1.1":
                case "0.4.0.127.0.7.2.2.4.2.1":
                case "0.4.0.127.0.7.2.2.4.3.1":
                case "0.4.0.127.0.7.2.2.4.4.1":
                    this.keySize = 112;
                    break;
                case "0.4.0.127.0.7.2.2.4.1.2":
                case "0.4.0.127.0.7.2.2.4.2.2":
                case "0.4.0.127.0.7.2.2.4.3.2":
                case "0.4.0.127.0.7.2.2.4.4.2":
                    this.keySize = 128;
                    break;
                case "0.4.0.127.0.7.2.2.4.1.3":
                case "0.4.0.127.0.7.2.2.4.2.3":
                case "0.4.0.127.0.7.2.2.4.3.3":
                case "0.4.0.127.0.7.2.2.4.4.3":
                    this.keySize = 192;
                    break;
                case "0.4.0.127.0.7.2.2.4.1.4":
                case "0.4.0.127.0.7.2.2.4.2.4":
                case "0.4.0.127.0.7.2.2.4.3.4":
                case "0.4.0.127.0.7.2.2.4.4.4":
                    this.keySize = 256;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown key size");
            }
            // Arcs .1/.3 use classic Diffie-Hellman, .2/.4 the elliptic curve variant;
            // key suffix .1 means 3DES, every other suffix AES
            switch (oid) {
                case "0.4.0.127.0.7.2.2.4.1.1":
                case "0.4.0.127.0.7.2.2.4.3.1":
                    this.aesCrypto = false;
                    this.tripleDes = true;
                    this.diffieHellman = true;
                    this.diffieHellmanEc = false;
                    return;
                case "0.4.0.127.0.7.2.2.4.1.2":
                case "0.4.0.127.0.7.2.2.4.1.3":
                case "0.4.0.127.0.7.2.2.4.1.4":
                case "0.4.0.127.0.7.2.2.4.3.2":
                case "0.4.0.127.0.7.2.2.4.3.3":
                case "0.4.0.127.0.7.2.2.4.3.4":
                    this.aesCrypto = true;
                    this.tripleDes = false;
                    this.diffieHellman = true;
                    this.diffieHellmanEc = false;
                    return;
                case "0.4.0.127.0.7.2.2.4.2.1":
                case "0.4.0.127.0.7.2.2.4.4.1":
                    this.aesCrypto = false;
                    this.tripleDes = true;
                    this.diffieHellman = false;
                    this.diffieHellmanEc = true;
                    return;
                // Example: 0.4.0.127.0.7.2.2.4.2.3 received 192 bits from the first switch, and
                // here it becomes AES with the elliptic-curve exchange.
                case "0.4.0.127.0.7.2.2.4.2.2":
                case "0.4.0.127.0.7.2.2.4.2.3":
                case "0.4.0.127.0.7.2.2.4.2.4":
                case "0.4.0.127.0.7.2.2.4.4.2":
                case "0.4.0.127.0.7.2.2.4.4.3":
                case "0.4.0.127.0.7.2.2.4.4.4":
                    this.aesCrypto = true;
                    this.tripleDes = false;
                    this.diffieHellman = false;
                    this.diffieHellmanEc = true;
                    return;
                default:
                    throw new IllegalArgumentException("Unknown crypto provider");
            }
        }
        throw new IllegalArgumentException("Empty parameter ID");
    }

    /**
     * Holds one of 112, 128, 192 or 256, the values that PaceAuthenticator.deriveKey accepts.
     */
    public int getKeySize() {
        return this.keySize;
    }

    public int getParameterId() {
        return this.parameterId;
    }

    public String getOid() {
        return this.oid;
    }

    public boolean isAesCrypto() {
        return this.aesCrypto;
    }

    public boolean isDiffieHellman() {
        return this.diffieHellman;
    }

    public boolean isDiffieHellmanEc() {
        return this.diffieHellmanEc;
    }

    public boolean is3DesCrypto() {
        return this.tripleDes;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PaceInfo object." + '\n');
        String oid = this.oid;
        if (oid != null && !TextUtils.isEmpty(oid)) {
            sb.append("OID: " + this.oid);
            sb.append('\n');
        }
        sb.append("Version: " + this.version);
        sb.append("\nParameterId: " + this.parameterId);
        sb.append("\nIs AES crypto: " + this.aesCrypto);
        sb.append("\nIs 3DES crypto: " + this.tripleDes);
        sb.append("\nDiffie-Hellman: " + this.diffieHellman);
        sb.append("\nDiffie-Hellman (EC): " + this.diffieHellmanEc);
        return sb.toString();
    }
}
