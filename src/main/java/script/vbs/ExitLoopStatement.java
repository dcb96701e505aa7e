/*
 * Statement whose only action is calling resume on the environment's stack when it runs.
 */
package script.vbs;

import app.core.ScriptEnvironment;
import app.core.ValueHolder;

public final class ExitLoopStatement extends ValueHolder
{
  public ExitLoopStatement(int line)
  {
    super(line);
  }

  @Override
  public void bind(ScriptEnvironment contextInfo)
  {
    contextInfo.getStack().resume();
  }
}
