/*
 * Script variable that holds either a single value or a multi-dimensional array built from nested
 * Vectors. A non-null dimensions array marks the array form, and setValue picks the form from what
 * is assigned. Array elements are reached through ArrayElement boxes from createSelection, which
 * read with lookup and write with onSelectionChanged; both walk to the innermost vector with
 * resolveElements. Invoke returns the value field whatever the name and arguments, and every name
 * maps to one ScriptDescriptor built on first use.
 */
package script.vbs;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import app.core.ColumnModel;
import app.core.MethodSignature;
import app.core.ScriptEnvironment;
import app.core.SourceParseException;
import app.core.StateConstants;
import app.core.ValueBox;
import invocation.CallContext;
import app.script.ScriptDescriptor;

public final class Variable extends NamedRuntimeObject implements ColumnModel
{
    /**
     * Element count per dimension, outermost first; null while the variable holds a single value.
     */
    public int dimensions[];
    public Object value;
    /**
     * Outermost level of the array; inner levels are Vectors and the last level holds the
     * elements. resolveElements creates it and missing inner levels on first access.
     */
    public Vector elements;
    public ScriptDescriptor typeInfo;

    public Variable(String s, int ai[], ScriptEnvironment runtime)
    {
        super(s, null, runtime);
        // A null dimension array leaves the variable in single-value form.
        if(ai != null)
            System.arraycopy(ai, 0, dimensions = new int[ai.length], 0, ai.length);
    }

    @Override
    public Object GetPropertyManager(String s, Object aobj[])
    {
        throw new SourceParseException(context.expandTemplate("SYS_MSG_VBS_VARNOPROPERTIES", "VBS Runtime Error. Variables have no properties."), -1, context.getCurrentLine());
    }

    @Override
    public MethodSignature GetTypeInfo(String s)
    {
        // The same descriptor is returned for every name and carries secondState, so
        // SymbolReference treats any member of a variable as having that state.
        if(typeInfo != null)
            return typeInfo;
        else
            return typeInfo = new ScriptDescriptor(getName(), StateConstants.secondState);
    }

    @Override
    public Object Invoke(String s, CallContext callcontext, Object aobj[])
    {
        return value;
    }

    @Override
    public void setValue(Object obj)
    {
        // An array-like ColumnModel lends its dimensions and items; a ColumnModel that is not
        // array-like falls through and is stored as a single value.
        if(obj instanceof ColumnModel)
        {
            ColumnModel columnmodel = (ColumnModel)obj;
            if(columnmodel.isAscending())
            {
                dimensions = columnmodel.getIndexes();
                elements = columnmodel.getItems();
                return;
            }
        } 
        else
        if(obj instanceof List)
        {
            // A List becomes a one-dimensional array of its size, its elements copied into a new
            // Vector; the value field is left as it was.
            dimensions = new int[1];
            dimensions[0] = ((List)obj).size();
            elements = new Vector();
            elements.addAll((List)obj);
            return;
        } 
        else
        if(obj instanceof Calendar)
        {
            dimensions = null;
            // Calendar is cloned so later changes to the assigned Calendar object do not alter the
            // variable.
            value = ((Calendar)obj).clone();
            return;
        }
        // Any other value, including null, switches the variable to single-value form.
        dimensions = null;
        value = obj;
    }

    @Override
    public boolean isAscending()
    {
        return dimensions != null;
    }

    @Override
    public int[] getIndexes()
    {
        return dimensions;
    }

    @Override
    public String getDefaultMethod()
    {
        return "";
    }

    @Override
    public ValueBox createSelection(int ai[])
    {
        if(!isAscending())
            throw new SourceParseException(context.expandTemplate("SYS_MSG_VBS_VARNOTARRAY_01", "VBS Runtime Error. Symbol '{0}' is not an array.").replace("{0}", name), -1, context.getCurrentLine());
        else
            return new ArrayElement(this, ai);
    }

    @Override
    public Object lookup(int ai[])
    {
        // The number of subscripts must equal the number of dimensions. Each subscript is accepted
        // from 0 up to its dimension value, exclusive: a dimension holds that many elements.
        if(ai.length != dimensions.length)
            throw new SourceParseException(context.expandTemplate("SYS_MSG_VBS_SUBSCRIPTRANGE", "VBS Runtime Error. Subscript out of range for '{0}'").replace("{0}", name), -1, context.getCurrentLine());
        // Reads also create missing inner levels, because resolveElements is shared with writes.
        Vector vector = resolveElements(ai);
        // Example: with dimensions {3, 4}, subscripts {2, 3} reach the third inner vector and
        // return its fourth element, while {2, 4} fails this check.
        int i = ai[ai.length - 1];
        if(i < 0 || i >= dimensions[dimensions.length - 1])
            throw new SourceParseException(context.expandTemplate("SYS_MSG_VBS_SUBSCRIPTRANGE", "VBS Runtime Error. Subscript out of range for '{0}'").replace("{0}", name), -1, context.getCurrentLine());
        else
            return vector.elementAt(i);
    }

    @Override
    public void onSelectionChanged(Object obj, int ai[])
    {
        // Applies the same checks as lookup. Missing intermediate levels are created before
        // the value is stored.
        if(ai.length != dimensions.length)
            throw new SourceParseException(context.expandTemplate("SYS_MSG_VBS_SUBSCRIPTRANGE", "VBS Runtime Error. Subscript out of range for '{0}'").replace("{0}", name), -1, context.getCurrentLine());
        Vector vector = resolveElements(ai);
        int i = ai[ai.length - 1];
        if(i < 0 || i >= dimensions[dimensions.length - 1])
            throw new SourceParseException(context.expandTemplate("SYS_MSG_VBS_SUBSCRIPTRANGE", "VBS Runtime Error. Subscript out of range for '{0}'").replace("{0}", name), -1, context.getCurrentLine());
        else
            vector.set(i, obj);
    }

    @Override
    public Object getValue()
    {
        // An array returns the variable itself so callers can index it further; a single value
        // returns that value.
        if(dimensions == null)
            return value;
        else
            return this;
    }

    @Override
    public Vector getItems()
    {
        return elements;
    }

    // Walks the nested vectors for all but the last subscript, creating missing levels
    public final Vector resolveElements(int ai[])
    {
        if(elements == null)
        {
            // setSize fills with nulls, so elementAt and set work at any index below the dimension
            // before anything is stored.
            elements = new Vector(dimensions[0]);
            elements.setSize(dimensions[0]);
        }
        Vector vector = elements;
        for(int i = 0; i < ai.length - 1; i++)
        {
            int j = ai[i];
            // Each outer subscript is checked against its own dimension; the last one is checked
            // by the caller.
            if(j < 0 || j >= dimensions[i])
                throw new SourceParseException(context.expandTemplate("SYS_MSG_VBS_SUBSCRIPTRANGE", "VBS Runtime Error. Subscript out of range for '{0}'").replace("{0}", name), -1, context.getCurrentLine());
            Vector nextLevel = (Vector)vector.elementAt(j);
            if(nextLevel == null)
            {
                // Each missing level is sized to the dimension of the subscripts it holds.
                nextLevel = new Vector(dimensions[i + 1]);
                nextLevel.setSize(dimensions[i + 1]);
                vector.set(j, nextLevel);
            }
            vector = nextLevel;
        }

        return vector;
    }
}
