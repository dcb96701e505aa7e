/*
 * Statement whose only action is calling popFrame on the environment's stack when it runs.
 */
package script.vbs;

import app.core.ScriptEnvironment;
import app.core.ValueHolder;

public final class ExitSubStatement extends ValueHolder
{
  public ExitSubStatement(int line)
  {
    super(line);
  }

  @Override
  public void bind(ScriptEnvironment contextInfo)
  {
    contextInfo.getStack().popFrame();
  }
}
