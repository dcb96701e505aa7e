/*
 * Block statement built with debugging disabled, so it never consults the debugger.
 */
package script.vbs;

public final class SilentBlock extends BlockStatement
{
  public SilentBlock(int line)
  {
    super(line);
    this.debugEnabled = false;
  }

}
