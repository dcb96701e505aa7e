/*
 * Declares an outcome with success and warning flags and a message.
 */
package app.core;

public interface ValidationResult {
    public boolean isSuccess();
    public boolean isWarning();
    public String getMessage();
}
