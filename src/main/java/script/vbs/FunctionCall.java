/*
 * Call node whose setArguments replaces the inherited subscripts list with the given vector's
 * elements, each cast to Expression, in order.
 */
package script.vbs;

import java.util.Vector;

public final class FunctionCall extends SymbolReference
{
  public FunctionCall(String functionName, int subscriptCount, int line)
  {
    super(functionName, subscriptCount, line);
  }

  public void setArguments(Vector arguments)
  {
    subscripts.removeAllElements();

    for (int count = 0; count < arguments.size(); count++)
    {
      Expression arg = (Expression) arguments.elementAt(count);
      subscripts.addElement(arg);
    }
  }
}
