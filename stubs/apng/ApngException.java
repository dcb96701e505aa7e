// Stand-in for the exception of the APNG decoder library (see ApngDecoder).
package apng;

public class ApngException extends Exception {
    public ApngException(String message) {
        super(message);
    }
}
