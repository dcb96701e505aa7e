package script.vbs;

import com.pelvera.interfaces.IRuntimeObject;

import app.core.ScriptEnvironment;
import app.core.SourceParseException;
import app.core.ValueHolder;
import app.util.ValueConverter;

/**
 * If ... Then ... [Else ...] End If. Each branch block is created when its first statement is
 * added, so a branch without statements stays null.
 */
public final class IfStatement extends ValueHolder
{
  public Expression condition;
  public BlockStatement thenBlock;
  public BlockStatement elseBlock;

  public IfStatement(int line)
  {
    super(line);
  }

  @Override
  public void bind(ScriptEnvironment env)
  {
    Object value = condition.evaluate(env, 0);

    if (value instanceof ValueResult)
      value = ((ValueResult) value).getValue();

    if (value instanceof IRuntimeObject)
    {
      String message = env.expandTemplate("SYS_MSG_VBS_CONDITIONNOTOBJECT",
        "VBS Runtime Error. Condition expression should not evaluate to an object.");
      throw new SourceParseException(message, -1, getIndex());
    }

    // A null condition counts as false, as Empty does in VBScript.
    BlockStatement branch = (value != null && ValueConverter.toBoolean(value)) ? thenBlock : elseBlock;

    if (branch != null)
      branch.bind(env);
  }

  public void setCondition(Expression condition)
  {
    this.condition = condition;
  }

  public void addThen(ValueHolder statement)
  {
    if (thenBlock == null)
      thenBlock = new BlockStatement(getIndex() + 1);
    thenBlock.addStatement(statement);
  }

  public void addElse(ValueHolder statement)
  {
    if (elseBlock == null)
      elseBlock = new BlockStatement(getIndex() + 1);
    elseBlock.addStatement(statement);
  }

  public BlockStatement getThen()
  {
    return thenBlock;
  }

  public BlockStatement getElse()
  {
    return elseBlock;
  }
}
