/*
 * Stores a call's name and argument count so createCall can build fresh FunctionCall nodes with
 * them.
 */
package script.vbs;

public final class CallTemplate extends CallStatement
{
  public CallTemplate(String name, int numOps, int lineNo)
  {
    super(name, numOps, lineNo);
  }

  public FunctionCall createCall()
  {
    return new FunctionCall(name, subscriptCount, index);
  }
}
