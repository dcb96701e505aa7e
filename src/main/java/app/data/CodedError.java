package app.data;

import app.exception.CodedException;

public final class CodedError extends CodedException {
    public CodedError(int code, String message) {
        super(code, message);
    }
}
