/*
 * Evaluates a named symbol, with optional subscripts or call arguments, against the script
 * environment. The symbol is found by name; an array-like ColumnModel is indexed directly,
 * otherwise the member to call is resolved by following type info, held values and default
 * methods, and the result comes from Invoke or GetPropertyManager. Mode 0 asks for a value and
 * mode 1 for an assignable selection. The evaluating flag is set on entry to evaluate and reset
 * before its error exits and final return.
 */
package script.vbs;

import com.pelvera.interfaces.IRuntimeObject;

import java.util.Vector;

import app.core.ColumnModel;
import app.core.Defaults;
import app.core.IndexedValue;
import app.core.MethodSignature;
import app.core.ScriptEnvironment;
import app.core.SourceParseException;
import app.core.StateConstants;
import app.core.ValueBox;
import invocation.CallContext;
import app.util.StringUtils;
import app.util.ValueConverter;

public class SymbolReference extends Expression
{
    /**
     * Number of subscripts or arguments expected; the symbol is only looked up when the argument
     * count equals it.
     */
    public int subscriptCount;
    public String name;
    public Vector subscripts;
    public Vector arguments;
    public boolean evaluating;

    public SymbolReference(String s, int i, int j)
    {
        super(j);
        name = s;
        subscriptCount = i;
        evaluating = false;
        subscripts = new Vector();
        arguments = new Vector();
    }

    public void addSubscript(Expression expression)
    {
        subscripts.addElement(expression);
    }

    public SymbolAccess copy()
    {
        return new SymbolAccess(new SymbolReference(getName(), getSubscriptCount(), getIndex()));
    }

    @Override
    public Object evaluate(ScriptEnvironment runtime, int i)
    {
        Object obj = null;
        String s = name;
        evaluating = true;
        // When all expected subscripts are present but the arguments do not match, the subscripts
        // replace the arguments. Example: subscriptCount 2, subscripts a and b, no arguments:
        // arguments becomes a, b.
        if(subscriptCount > 0 && subscripts.size() == subscriptCount && arguments.size() != subscriptCount)
        {
            arguments.clear();
            for(int j = 0; j < subscripts.size(); j++)
            {
                Expression subscript = (Expression)subscripts.elementAt(j);
                arguments.add(subscript);
            }

        }
        // If the count still differs, nothing is looked up and null is returned.
        if(arguments.size() == subscriptCount)
        {
            IRuntimeObject irtobj = runtime.findObject(name, Defaults.defaultStep);
            if(irtobj == null)
            {
                evaluating = false;
                throw new SourceParseException(runtime.expandTemplate("SYS_MSG_VBS_UNKNOWNSYMBOL", "VBS Runtime Error. Unknown symbol '{0}'").replace("{0}", s), -1, getIndex());
            }
            // Direct indexing applies only to a ColumnModel reporting isAscending, and then its
            // dimension count must equal subscriptCount; any other symbol goes on to member
            // resolution below.
            if((irtobj instanceof ColumnModel) && ((ColumnModel)irtobj).isAscending())
                if(((ColumnModel)irtobj).getIndexes().length != subscriptCount)
                {
                    evaluating = false;
                    throw new SourceParseException(runtime.expandTemplate("SYS_MSG_VBS_INDEXNUMBER", "VBS Runtime Error. Invalid number of subscripts for symbol '{0}'").replace("{0}", s), -1, getIndex());
                }
                else
                {
                    int ai[] = new int[subscriptCount];
                    for(int k = 0; k < arguments.size(); k++)
                    {
                        Expression expression = (Expression)arguments.elementAt(k);
                        // Subscripts are evaluated in the caller's mode; a held value is
                        // unwrapped, and one holding null makes the whole reference evaluate to
                        // null.
                        Object subscriptValue = expression.evaluate(runtime, i);
                        if((subscriptValue instanceof IRuntimeObject) && (subscriptValue instanceof IndexedValue))
                        {
                            subscriptValue = ((IndexedValue)subscriptValue).getValue();
                            if(subscriptValue == null)
                            {
                                evaluating = false;
                                return null;
                            }
                        }
                        ai[k] = ValueConverter.toInt(subscriptValue);
                    }

                    // Mode 1 returns the selection box so it can be assigned, mode 0 its current
                    // value; any other mode falls through to member resolution.
                    ValueBox valuebox = ((ColumnModel)irtobj).createSelection(ai);
                    if(i == 1)
                        return valuebox;
                    if(i == 0)
                        return valuebox.getValue();
                }
            // previous keeps the last name tried so a default method that names itself can be
            // undone below.
            IRuntimeObject current = irtobj;
            String previous = s;
            int l = 0;
            // Resolve the member to use, following default methods and held values
            do
            {
                MethodSignature signature = current.GetTypeInfo(s);
                if(signature != null)
                {
                    // l remembers whether the matched signature has the second state; outside mode
                    // 0 it decides whether GetPropertyManager is called.
                    l = signature.getType() == StateConstants.secondState ? 1 : 0;
                    // When the signature reports the subscript count as optional, the current
                    // object's default method becomes the member, and it is invoked on that object
                    // rather than on the symbol first found.
                    if(signature.isOptional(subscriptCount))
                    {
                        s = current.getDefaultMethod();
                        irtobj = current;
                        obj = null;
                        break;
                    } else
                    if(current instanceof IndexedValue)
                    {
                        // An IndexedValue yields its held value: null ends evaluation with null, a
                        // runtime object continues the loop on its default method, and a plain
                        // value leaves the loop and is returned as it is.
                        obj = ((IndexedValue)current).getValue();
                        if(obj == null)
                        {
                            evaluating = false;
                            return null;
                        }
                        if(obj instanceof IRuntimeObject)
                        {
                            current = (IRuntimeObject)obj;
                            s = current.getDefaultMethod();
                            if(StringUtils.isEmpty(s))
                            {
                                String message = runtime.expandTemplate("SYS_MSG_VBS_CANNOTEVALUATE", "VBS Runtime Error. Cannot evaluate symbol '{0}'").replace("{0}", name);
                                evaluating = false;
                                throw new SourceParseException(message, -1, getIndex());
                            }
                        } else
                        {
                            break;
                        }
                    } else
                    {
                        evaluating = false;
                        String message = runtime.expandTemplate("SYS_MSG_VBS_CANNOTEVALUATE", "VBS Runtime Error. Cannot evaluate symbol '{0}'").replace("{0}", s);
                        throw new SourceParseException(message, -1, getIndex());
                    }
                    continue;
                }
                // Without type info for s, resolution moves to the default method; an empty one
                // stops with s unchanged. Example: name x, default method Item without type info
                // whose default is again Item: s goes x, then Item, then the equality check
                // restores x.
                String defaultMethod = current.getDefaultMethod();
                if(StringUtils.isEmpty(defaultMethod))
                {
                    obj = null;
                    break;
                }
                if(s.equals(defaultMethod))
                {
                    obj = null;
                    s = previous;
                    break;
                }
                previous = s;
                s = defaultMethod;
            } while(true);
            // A plain value found while unwrapping is returned without invoking anything.
            if(obj != null)
            {
                evaluating = false;
                return obj;
            }
            // aobj stays null when there are no arguments, so the owner receives null rather than
            // an empty array.
            Object aobj[] = null;
            if(!arguments.isEmpty())
            {
                aobj = new Object[arguments.size()];
                for(int argIndex = 0; argIndex < arguments.size(); argIndex++)
                {
                    Expression argument = (Expression)arguments.elementAt(argIndex);
                    // Arguments are evaluated and unwrapped like subscripts; a held null makes the
                    // reference evaluate to null.
                    Object argumentValue = argument.evaluate(runtime, i);
                    if((argumentValue instanceof IRuntimeObject) && (argumentValue instanceof IndexedValue))
                    {
                        argumentValue = ((IndexedValue)argumentValue).getValue();
                        if(argumentValue == null)
                        {
                            evaluating = false;
                            return null;
                        }
                    }
                    aobj[argIndex] = argumentValue;
                }

            }
            // Mode 0 reads the member with GetProperty; other modes call GetPropertyManager only
            // when the last matched signature had the second state, otherwise obj stays null.
            if(i == 0)
                obj = irtobj.Invoke(s, CallContext.GetProperty, aobj);
            else
            if(l != 0)
                obj = irtobj.GetPropertyManager(s, aobj);
            // In mode 0 a returned held value is unwrapped, except an array-like ColumnModel,
            // which is returned whole; a held null gives null.
            if(obj != null && (obj instanceof IRuntimeObject) && i == 0 && (obj instanceof IndexedValue))
            {
                IndexedValue indexedvalue = (IndexedValue)obj;
                if(obj instanceof ColumnModel)
                {
                    if(!((ColumnModel)obj).isAscending())
                    {
                        obj = indexedvalue.getValue();
                        if(obj == null)
                        {
                            evaluating = false;
                            return null;
                        }
                    }
                } else
                {
                    obj = indexedvalue.getValue();
                    if(obj == null)
                    {
                        evaluating = false;
                        return null;
                    }
                }
            }
        }
        evaluating = false;
        return obj;
    }

    public Vector getArguments()
    {
        return arguments;
    }

    public Vector getSubscripts()
    {
        return subscripts;
    }

    public int getSubscriptCount()
    {
        return subscriptCount;
    }

    /**
     * Inserts at the front, so each inserted argument comes before those already present.
     */
    public void insertArgument(Object obj)
    {
        arguments.insertElementAt(obj, 0);
    }

    public boolean isEvaluating()
    {
        return evaluating;
    }

    public void setName(String s)
    {
        name = s;
    }

    public String getName()
    {
        return name;
    }
}
