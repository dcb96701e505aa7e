/*
 * Block statement that is marked non-breakable as soon as it is built.
 */
package script.vbs;

public final class InternalBlock extends BlockStatement
{
  public InternalBlock(int line)
  {
    super(line);
    setBreakable(false);
  }
}
