/*
 * Wraps a reflected Java field together with methods. As a function its default value is itself;
 * for any other hint it reads field o from object p and converts the value through the context's
 * wrap factory.
 */
package org.mozilla.javascript;

import java.lang.reflect.Field;

public final class C_2 extends t0_2
{
    public C_2(Scriptable scope, a0_2[] methods, Field field)
    {
        super(methods);
        this.o = field;
        setParentScope(scope);
        setPrototype(Q0_2.getFunctionPrototype(scope));
    }

    @Override
    public Object getDefaultValue(Class hint)
    {
        Object result;

        if (hint == ScriptRuntime.FunctionClass) {
            result = this;
        } else {
            Object rval;
            Class<?> type;
            try {
                // p stays null unless it is set after construction. Field.get ignores it for
                // static fields but throws NullPointerException for instance fields.
                rval = o.get(p);
                type = o.getType();
            } catch (IllegalAccessException accEx) {
                throw Context.reportRuntimeError1("msg.java.internal.private",
                                                  o.getName());
            }
            Context cx = Context.getContext();
            result = cx.getWrapFactory().c(cx, this, rval, type);
            // A Scriptable result is asked for its own default value with the same hint.
            if (result instanceof Scriptable) {
                result = ((Scriptable)result).getDefaultValue(hint);
            }
        }
        return(result);
    }

    public Field o;
    public Object p;
}
