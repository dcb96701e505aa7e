package script.vbs;

import app.core.ScriptEnvironment;
import app.core.ValueHolder;

/**
 * Exit For, Exit Do and Exit While. Only marks the loop exit on the stack; the innermost loop
 * clears the mark and stops, and the blocks in between return before their next instruction.
 */
public final class ExitStatement extends ValueHolder
{
  public ExitStatement(int line)
  {
    super(line);
  }

  @Override
  public void bind(ScriptEnvironment env)
  {
    env.getStack().stepOver();
  }
}
