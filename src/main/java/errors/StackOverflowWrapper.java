/*
 * Unchecked exception whose cause is a StackOverflowError.
 */
package errors;

public final class StackOverflowWrapper extends RuntimeException {
	public StackOverflowWrapper(StackOverflowError cause) {
		super(cause);
	}
}
