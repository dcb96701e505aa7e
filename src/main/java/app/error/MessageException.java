/*
 * Unchecked exception whose message is the given text's toString() value.
 */
package app.error;

public final class MessageException extends RuntimeException
{

    public MessageException(CharSequence charsequence)
    {
        super(charsequence.toString());
    }
}
