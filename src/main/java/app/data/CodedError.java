/*
 * Final exception that passes its numeric code and message unchanged to CodedException.
 */
package app.data;

import errors.CodedException;

public final class CodedError extends CodedException {
    public CodedError(int code, String message) {
        super(code, message);
    }
}
