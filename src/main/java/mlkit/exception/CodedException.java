/*
 * Runtime exception that carries a FileItem as its error code and also serves as a
 * ValidationResult, always reporting success as true and warning as false, whatever it holds.
 */
package mlkit.exception;

import app.file.FileItem;

import app.core.ValidationResult;

public final class CodedException extends RuntimeException implements ValidationResult {

    public final FileItem errorCode;

    public FileItem getErrorCode() {
        return this.errorCode;
    }

    @Override
    public boolean isSuccess() {
        return true;
    }

    @Override
    public boolean isWarning() {
        return false;
    }

    public CodedException(Throwable cause, String message, FileItem errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
