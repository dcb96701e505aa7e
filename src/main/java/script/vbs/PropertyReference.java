/*
 * Stands for a named property of an owner runtime object and forwards reads and writes to the
 * owner's Invoke. dispatch stores an argument list that is reused by every later get and set until
 * replaced. Reading calls Invoke with GetProperty and those arguments; writing appends the new
 * value as a last extra argument and calls SetProperty. Collection operations such as lookup,
 * getIndexes or getItems throw SourceParseException with the current line.
 */
package script.vbs;

import com.pelvera.interfaces.IRuntimeObject;

import java.util.Vector;

import app.core.ScriptDispatcher;
import app.core.ScriptEnvironment;
import app.core.SourceParseException;
import app.core.ValueBox;
import invocation.CallContext;

public final class  PropertyReference extends NamedRuntimeObject implements ScriptDispatcher
{
    public final IRuntimeObject owner;
    public Object arguments[];

    public PropertyReference(String s, IRuntimeObject irtobj, ScriptEnvironment runtime)
    {
        super(s, irtobj, runtime);
        owner = irtobj;
    }

    @Override
    public Object GetPropertyManager(String s, Object aobj[])
    {
        return null;
    }

    @Override
    public Object Invoke(String s, CallContext callcontext, Object aobj[])
    {
        // Without an owner there is nothing to forward to, so every get and set fails here.
        if(owner == null)
            throw new SourceParseException("Error de ejecución. La propiedad no tiene un objeto propietario asignado", -1, context.getCurrentLine());
        else
            return owner.Invoke(s, callcontext, aobj);
    }

    @Override
    public void setValue(Object obj)
    {
        // A ValueResult is unwrapped so the owner receives the plain value.
        if(obj != null && (obj instanceof ValueResult))
            obj = ((ValueResult)obj).getValue();
        // Example: with two stored arguments the call gets three values, the arguments followed by
        // the new value; with no stored arguments it gets just the value.
        int length = arguments == null ? 1 : arguments.length + 1;
        Object aobj[] = new Object[length];
        if(arguments != null)
            System.arraycopy(arguments, 0, aobj, 0, arguments.length);
        aobj[length - 1] = obj;
        Invoke(getName(), CallContext.SetProperty, aobj);
    }

    @Override
    public Object lookup(int ai[])
    {
        throw new SourceParseException("Error de ejecución. Evaluación incorrecta de una propiedad.", -1, context.getCurrentLine());
    }

    @Override
    public void onSelectionChanged(Object obj, int ai[])
    {
        throw new SourceParseException("Error de ejecución. Asignación incorrecta a una propiedad.", -1, context.getCurrentLine());
    }

    @Override
    public boolean isAscending()
    {
        return false;
    }

    @Override
    public void dispatch(Object aobj[])
    {
        arguments = aobj;
    }

    @Override
    public int[] getIndexes()
    {
        throw new SourceParseException("Error de ejecución. Llamada ilegal para una propiedad.", -1, context.getCurrentLine());
    }

    @Override
    public ValueBox createSelection(int ai[])
    {
        throw new SourceParseException("Error de ejecución. Llamada ilegal para una propiedad.", -1, context.getCurrentLine());
    }

    @Override
    public String getDefaultMethod()
    {
        // The default method is the property's own name, so callers resolving through
        // getDefaultMethod end up invoking this same property.
        return getName();
    }

    @Override
    public Object getValue()
    {
        return Invoke(getName(), CallContext.GetProperty, arguments);
    }

    @Override
    public Vector getItems()
    {
        throw new SourceParseException("Error de ejecución. Llamada ilegal para una propiedad.", -1, context.getCurrentLine());
    }
}
