/*
 * Declares a boolean check over untyped arguments that may throw NoSuchAlgorithmException.
 */
package app.core;

import java.security.NoSuchAlgorithmException;

public interface SignatureVerifier {
    boolean verify(Object[] args) throws NoSuchAlgorithmException;
}
