/*
 * Represents one element of an indexed collection as a box that reads and writes through the
 * collection it was built from. Reads pass the stored subscripts to the collection's lookup and
 * writes pass them to its onSelectionChanged. lookup and onSelectionChanged here first overwrite
 * the stored subscripts with the given ones, so one element object can be pointed at another
 * position. Name, dimensions and items come from the underlying collection.
 */
package script.vbs;

import com.pelvera.interfaces.IRuntimeObject;

import java.util.Vector;

import app.core.ColumnModel;
import app.core.MethodSignature;
import app.core.ScriptStack;
import app.core.ValueBox;
import invocation.CallContext;

public final class ArrayElement
    implements ValueBox, IRuntimeObject, ColumnModel
{
    public final ColumnModel array;
    public final int indices[];

    public ArrayElement(ColumnModel columnmodel, int ai[])
    {
        array = columnmodel;
        indices = new int[ai.length];
        // The subscripts are copied so later changes to the caller's array do not move this
        // element; this length is fixed here, and later copies take only that many values.
        System.arraycopy(ai, 0, indices, 0, indices.length);
    }

    @Override
    public Object GetPropertyManager(String s, Object aobj[])
    {
        return null;
    }

    @Override
    public MethodSignature GetTypeInfo(String s)
    {
        return null;
    }

    @Override
    public Object Invoke(String s, CallContext callcontext, Object aobj[])
    {
        return null;
    }

    @Override
    public void setValue(Object obj)
    {
        array.onSelectionChanged(obj, indices);
    }

    @Override
    public Object lookup(int ai[])
    {
        System.arraycopy(ai, 0, indices, 0, indices.length);
        return getValue();
    }

    @Override
    public void onSelectionChanged(Object obj, int ai[])
    {
        System.arraycopy(ai, 0, indices, 0, indices.length);
        setValue(obj);
    }

    @Override
    public boolean isAscending()
    {
        return false;
    }

    @Override
    public int[] getIndexes()
    {
        return array.getIndexes();
    }

    @Override
    public ValueBox createSelection(int ai[])
    {
        return this;
    }

    @Override
    public String getDefaultMethod()
    {
        return "";
    }

    @Override
    public String getName()
    {
        return array.getName();
    }

    @Override
    public ScriptStack getScope()
    {
        return null;
    }

    @Override
    public Object getValue()
    {
        return array.lookup(indices);
    }

    @Override
    public Vector getItems()
    {
        return array.getItems();
    }
}
