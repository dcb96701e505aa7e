/*
 * Executes a while loop: the condition is evaluated in mode 0, unwrapped from a ValueResult,
 * converted to boolean, and the body block runs while it holds. A missing condition, a null result
 * or a runtime-object result raises SourceParseException. During the loop this statement is
 * registered as the stack's caller location and the registration is cleared on normal exit, on
 * each condition error and when any exception leaves the loop. A pause or finish reported by the
 * stack after a body pass ends the loop early.
 */
package script.vbs;

import com.pelvera.interfaces.IRuntimeObject;

import app.core.ScriptEnvironment;
import app.core.SourceParseException;
import app.core.ValueHolder;
import app.util.ValueConverter;

public final class WhileStatement
    extends ValueHolder
{
    public Expression condition;
    public final BlockStatement body;

    public WhileStatement(int i)
    {
        super(i);
        // The body block gets the index one past the statement's own.
        body = new BlockStatement(i + 1);
    }

    public void addStatement(ValueHolder valueholder)
    {
        body.addStatement(valueholder);
    }

    @Override
    public void bind(ScriptEnvironment runtime)
    {
        if(condition == null)
            throw new SourceParseException(runtime.expandTemplate("SYS_MSG_VBS_MISSINGEVALEXPR", "VBS Runtime Error. Missing evaluation expression."), -1, getIndex());
        // The first evaluation happens before the caller location is set, so errors here leave it
        // untouched.
        Object obj = condition.evaluate(runtime, 0);
        if(obj == null)
            throw new SourceParseException(runtime.expandTemplate("SYS_MSG_VBS_NOCONDITIONRESULT", "VBS Runtime Error. Condition evaluation gave no result."), -1, getIndex());
        if(obj instanceof ValueResult)
            obj = ((ValueResult)obj).getValue();
        if(obj == null)
            throw new SourceParseException(runtime.expandTemplate("SYS_MSG_VBS_NOCONDITIONRESULT", "VBS Runtime Error. Condition evaluation gave no result."), -1, getIndex());
        if(obj instanceof IRuntimeObject)
            throw new SourceParseException(runtime.expandTemplate("SYS_MSG_VBS_CONDITIONNOTOBJECT", "VBS Runtime Error. Condition expression should not evaluate to an object."), -1, getIndex());
        boolean flag = ValueConverter.toBoolean(obj);
        // Registering this loop lets the finish check below compare the stack's caller location
        // with it.
        runtime.getStack().setCallerLocation(this);
        try
        {
            while(flag) 
            {
                body.bind(runtime);
                // A pause leaves at once, without evaluating the condition again.
                if(runtime.getStack().isPaused())
                    break;
                if(runtime.getStack().isFinished())
                {
                    // A frame is pushed before leaving only when the finish belongs to this loop
                    // or no loop is registered.
                    if(runtime.getStack().getCallerLocation() == null
                            || runtime.getStack().getCallerLocation().equals(this))
                        runtime.getStack().pushFrame();
                    break;
                }
                // The condition is checked after each body pass as it was before the loop, but
                // each failure also clears the caller location first.
                obj = condition.evaluate(runtime, 0);
                if(obj == null)
                {
                    runtime.getStack().setCallerLocation(null);
                    throw new SourceParseException(runtime.expandTemplate("SYS_MSG_VBS_NOCONDITIONRESULT", "VBS Runtime Error. Condition evaluation gave no result."), -1, getIndex());
                }
                if(obj instanceof ValueResult)
                    obj = ((ValueResult)obj).getValue();
                if(obj == null)
                {
                    runtime.getStack().setCallerLocation(null);
                    throw new SourceParseException(runtime.expandTemplate("SYS_MSG_VBS_NOCONDITIONRESULT", "VBS Runtime Error. Condition evaluation gave no result."), -1, getIndex());
                }
                if(obj instanceof IRuntimeObject)
                {
                    runtime.getStack().setCallerLocation(null);
                    throw new SourceParseException(runtime.expandTemplate("SYS_MSG_VBS_CONDITIONNOTOBJECT", "VBS Runtime Error. Condition expression should not evaluate to an object."), -1, getIndex());
                }
                flag = ValueConverter.toBoolean(obj);
            }
        }
        catch(Exception exception)
        {
            // Exceptions from the body or the condition clear the registration before being
            // rethrown.
            runtime.getStack().setCallerLocation(null);
            throw exception;
        }
        runtime.getStack().setCallerLocation(null);
    }

    public void setCondition(Expression expression)
    {
        condition = expression;
    }
}
