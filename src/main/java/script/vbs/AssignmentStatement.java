/*
 * Executes a script assignment: it resolves the target expression to a runtime object, evaluates
 * the value expression, and stores the value when the target is Selectable. A plain identifier is
 * looked up in the environment; when absent, setBreakpoints is called with its name before a
 * second lookup. Other targets are evaluated in mode 1 and must yield a runtime object. Missing or
 * unsuitable targets raise SourceParseException with a localized message and this statement's
 * index.
 */
package script.vbs;

import com.pelvera.interfaces.IRuntimeObject;

import app.core.Defaults;
import app.core.ScriptEnvironment;
import app.core.Selectable;
import app.core.SourceParseException;
import app.core.ValueHolder;
import app.util.StringUtils;

public class AssignmentStatement extends ValueHolder
{
    public Expression target;
    public Expression value;

    public AssignmentStatement(int i)
    {
        super(i);
    }

    @Override
    public void bind(ScriptEnvironment runtime)
    {
        IRuntimeObject irtobj1 = resolveTarget(runtime);
        if(irtobj1 == null)
            throw new SourceParseException(runtime.expandTemplate("SYS_MSG_VBS_NOTLVALUE", "VBS Runtime Error. Expression is not an lvalue."), -1, getIndex());
        // The target is resolved before the value, so an identifier created in resolveTarget
        // already exists while the value expression is evaluated in mode 0.
        Object obj = value.evaluate(runtime, 0);
        if(irtobj1 instanceof Selectable)
        {
            ((Selectable)irtobj1).setValue(obj);
        } else
        {
            // A target that is not Selectable must at least report a default method name; an empty
            // name is reported as not assignable.
            String s = irtobj1.getDefaultMethod();
            if(StringUtils.isEmpty(s))
                throw new SourceParseException(runtime.expandTemplate("SYS_MSG_VBS_NOTASSIGNABLE", "VBS Runtime Error. Expression is not assignable."), -1, getIndex());
        }
    }

    public IRuntimeObject resolveTarget(ScriptEnvironment runtime)
    {
        IRuntimeObject irtobj = null;
        if(target == null)
            throw new SourceParseException(runtime.expandTemplate("SYS_MSG_VBS_MISSINGLVALUE", "VBS Runtime Error. Missing lvalue in expression."), -1, getIndex());
        if(target instanceof IdentifierExpr)
        {
            IdentifierExpr identifierexpr = (IdentifierExpr)target;
            String s = identifierexpr.getName();
            irtobj = runtime.findObject(s, Defaults.defaultIndex);
            if(irtobj == null)
            {
                // After a first failed lookup, setBreakpoints is called with the name and null and
                // the lookup is retried; a second miss is reported as a variable that cannot be
                // created.
                runtime.setBreakpoints(s, null);
                irtobj = runtime.findObject(s, Defaults.defaultIndex);
                if(irtobj == null)
                    throw new SourceParseException(runtime.expandTemplate("SYS_MSG_VBS_CANNOTCREATEVAR", "VBS Runtime Error. Cannot create variable '{0}'.").replace("{0}", identifierexpr.getName()), -1, getIndex());
            }
        } else
        {
            // Mode 1 is the mode in which SymbolReference.evaluate returns a selection box for an
            // array element instead of the element's value.
            Object obj = target.evaluate(runtime, 1);
            if(obj == null)
                return null;
            if(!(obj instanceof IRuntimeObject))
                throw new SourceParseException(runtime.expandTemplate("SYS_MSG_VBS_NOTLVALUE", "VBS Runtime Error. Expression is not an lvalue."), -1, getIndex());
            return (IRuntimeObject)obj;
        }
        return irtobj;
    }

    public void setTarget(Expression expression)
    {
        target = expression;
    }

    public void setValue(Expression expression)
    {
        value = expression;
    }

    public Expression getTarget()
    {
        return target;
    }

    public Expression getValueExpression()
    {
        return value;
    }
}
