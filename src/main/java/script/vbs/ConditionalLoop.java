/*
 * Base for condition-driven loops, holding a condition expression and a body block created on the
 * first addBody at the line after the loop.
 */
package script.vbs;

import app.core.ValueHolder;

public abstract class ConditionalLoop extends ValueHolder
{
  public BlockStatement body;
  public Expression condition;

  public ConditionalLoop(int line)
  {
    super(line);
  }

  public void addBody(ValueHolder expr)
  {
    if (body == null)
      body = new BlockStatement(getIndex() + 1);
    body.addStatement(expr);
  }

  public Expression getCondition()
  {
    return condition;
  }

  public void setCondition(Expression condition)
  {
    this.condition = condition;
  }
}
