/*
 * Concrete script unit adding nothing to ScriptUnit beyond its constructor.
 */
package script.vbs;

public final class SimpleScriptBlock extends ScriptUnit
{
  public SimpleScriptBlock(String name, int line)
  {
    super(name, line);
  }
}
