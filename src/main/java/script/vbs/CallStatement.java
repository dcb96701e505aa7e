package script.vbs;

import java.util.Vector;

import app.core.ScriptEnvironment;
import app.core.ValueHolder;

/**
 * A procedure-call statement, such as "Foo a, b" or "obj.Method a, b": the name of the procedure,
 * the object it is called on (target, null for a bare name) and the argument expressions. Running
 * it calls the procedure and drops the result.
 */
public class CallStatement extends ValueHolder
{
  public String name;
  public int subscriptCount;
  public Expression target;
  public Vector arguments;

  public CallStatement(String name, int subscriptCount, int line)
  {
    super(line);
    this.name = name;
    this.subscriptCount = subscriptCount;
    this.arguments = new Vector();
  }

  @Override
  public void bind(ScriptEnvironment env)
  {
    // A bare name ("Foo a, b") is called like a function in an expression, which also reaches
    // built-in functions and script functions without type information. A member of an object
    // ("obj.Method a, b") is called as a method of that object.
    if (target == null)
    {
      FunctionCall call = new FunctionCall(name, subscriptCount, getIndex());
      call.setArguments(arguments);
      call.evaluate(env, 0);
    }
    else
    {
      MethodCallNode call = new MethodCallNode(name, subscriptCount, target, getIndex());
      call.setArguments(arguments);
      call.evaluate(env, 0);
    }
  }

  public String getName()
  {
    return name;
  }

  public int getArgumentCount()
  {
    return subscriptCount;
  }

  public Vector getArguments()
  {
    return arguments;
  }

  public void setArguments(Vector arguments)
  {
    // A copy: the parser empties the list it hands over (VbsParser.parseCallOrAssignment).
    this.arguments = new Vector(arguments);
  }
}
