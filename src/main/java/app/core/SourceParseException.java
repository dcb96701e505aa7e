/*
 * Unchecked exception that carries the line and column where parsing failed, with an optional
 * underlying cause.
 */
package app.core;

public final class SourceParseException extends RuntimeException {
  public final int column;
  public final int line;

  public SourceParseException(CharSequence message, int line, int column) {
    // Because toString is called on the CharSequence, a null message or origin text throws
    // NullPointerException while the exception is being built.
    super(message.toString());
    this.line = line;
    this.column = column;
  }

  public SourceParseException(Throwable reason, CharSequence originText, int line, int column) {
    super(originText.toString(), reason);
    this.line = line;
    this.column = column;
  }

  /**
   * Only line has a getter; column is read through its public final field.
   */
  public int getLine() {
    return line;
  }
}
