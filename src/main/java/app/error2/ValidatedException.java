/*
 * A checked exception that refuses an empty message and carries an integer code for callers to
 * branch on.
 */
package app.error2;

import app.util.StringUtils;

public class ValidatedException extends Exception {

    public final int code;

    public ValidatedException(String message, int code) {
        // checkNotEmpty runs before the superclass gets the message, so an empty message fails
        // here and no instance is built.
        super(StringUtils.checkNotEmpty(message, "Provided message must not be empty."));
        this.code = code;
    }

    public ValidatedException(String message, int code, Throwable cause) {
        super(StringUtils.checkNotEmpty(message, "Provided message must not be empty."), cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
