/*
 * Thin wrapper that forwards evaluation and argument insertion to a SymbolReference; addOperand
 * sets the object only when the reference is a MethodCallNode and otherwise does nothing.
 */
package script.vbs;

import app.core.ScriptEnvironment;

public final class SymbolAccess
{
    public final SymbolReference symbol;

    public SymbolAccess(SymbolReference symbolreference)
    {
        symbol = symbolreference;
    }

    public void insertArg(Object obj)
    {
        symbol.insertArgument(obj);
    }

    public Object evaluate(ScriptEnvironment runtime, int i)
    {
        return symbol.evaluate(runtime, i);
    }

    public void addOperand(Expression expression)
    {
        if(symbol instanceof MethodCallNode)
            ((MethodCallNode)symbol).setObject(expression);
    }
}
