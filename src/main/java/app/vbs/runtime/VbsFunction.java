/*
 * Represents a user-defined VBS function whose call runs its script body in the surrounding
 * environment. Invoke checks the called name and pushes the function onto the context. It then
 * adds each argument as a parameter on the context's stack, makes the body the current location,
 * calls bind on it, and reads the result variable named after the function. While the body runs,
 * assignable is true, and only then can assignments to the function's name reach that variable
 * through setValue and getResultSlot. getValue calls the function with no arguments, and
 * subscripted access is rejected.
 */
package app.vbs.runtime;

import invocation.CallContext;

import script.vbs.IdentifierExpr;
import script.vbs.NamedRuntimeObject;
import script.vbs.ScriptBlock;
import script.vbs.ScriptUnit;
import script.vbs.Variable;

import com.pelvera.interfaces.IRuntimeObject;

import app.core.ColumnModel;
import app.core.Defaults;
import app.core.DebugListener;
import app.core.IndexedValue;
import app.core.ScopeNode;
import app.core.ScriptEnvironment;
import app.core.Selectable;
import app.core.SourceParseException;
import app.core.ValueHolder;

public final class VbsFunction extends NamedRuntimeObject implements Selectable, IndexedValue {

    public final ScriptUnit functionBody;
    public boolean assignable;

    public VbsFunction(String name, ValueHolder statement, ScriptEnvironment context) {
        super(name, (IRuntimeObject)null, context);
        // The statement must be a ScriptUnit, or construction throws ClassCastException.
        this.functionBody = (ScriptUnit)statement;
        this.functionBody.getBlock().setEnabled(false);
    }

    @Override
    public Object Invoke(String property, CallContext callContext, Object[] params) {
        // Names are compared case-sensitively with equals, so a call must use the exact name.
        // Otherwise {0} in the error message is replaced with the expected name.
        if(!property.equals(this.getName())) {
            throw new SourceParseException(this.context.expandTemplate("SYS_MSG_VBS_INVALIDNAME", "VBS Runtime Error. Invalid function name. Expected: \'{0}\'").replace("{0}", this.getName()), -1, this.context.getCurrentLine());
        } else {
            this.context.pushObject(this);
            boolean bRestoreLocation = false;
            boolean bReset = false;
            // Saved so the flag returns to its previous value after the call, including a
            // recursive call where it is already true.
            boolean bWasAssignable = this.assignable;

            try {
                if(this.functionBody != null) {
                    // On a LocalScope stack this sets the block that getCurrentLocation returns.
                    this.context.getStack().addBreakpoint(this.functionBody);
                }

                DebugListener debugger = this.context.getDebugger();
                if(debugger != null && this.context.getDebugger().getPropagateBreak()) {
                    this.context.getDebugger().ScopeChanged();
                    this.context.getDebugger().Break(true);
                }

                // From here on a failure also resets the context, as the normal path does.
                bReset = true;
                if(params != null) {
                    for(int e = 0; e < params.length; ++e) {
                        if(this.functionBody == null) {
                            throw new NullPointerException("m_parserData == null");
                        }
                        // Arguments are matched to declared parameters by position. More arguments
                        // than declared parameters make elementAt fail, and fewer leave the
                        // remaining parameters unbound.
                        IdentifierExpr ex = (IdentifierExpr)((ScriptBlock)this.functionBody).getParams().elementAt(e);
                        Variable v = new Variable(ex.getName(), (int[])null, this.context);
                        v.setValue(params[e]);
                        // On a LocalScope, addObject throws if any local has already been bound in
                        // that scope.
                        this.context.getStack().addObject(v);
                    }
                }

                this.context.getStack().setCurrentLocation(this.functionBody);

                // The location is only popped again on failure while the body runs.
                bRestoreLocation = true;
                this.assignable = true;
                if(this.functionBody == null) {
                    throw new NullPointerException("m_parserData == null");
                }
                this.functionBody.bind(this.context);
                // Restored as soon as the body returns, so assignment to the function's name is
                // refused again outside the body.
                this.assignable = bWasAssignable;
                // Null brings back the location that was current before the body was set.
                this.context.getStack().setCurrentLocation((ScopeNode)null);
                bRestoreLocation = false;

                // The result is read under the same prefix-plus-name key that getResultSlot
                // writes. An ascending ColumnModel, or any value that is not an IndexedValue, is
                // returned as is; other IndexedValues are unwrapped through getValue.
                Object returnValue = this.context.findObject("XONEFUNC." + this.getName() + ".RESULT", Defaults.defaultStep);
                if(returnValue != null && (!(returnValue instanceof ColumnModel) || !((ColumnModel)returnValue).isAscending()) && returnValue instanceof IndexedValue) {
                    returnValue = ((IndexedValue)returnValue).getValue();
                }

                this.context.reset();
                if(this.context.getDebugger() != null && this.context.getDebugger().getPropagateBreak()) {
                    this.context.getDebugger().ScopeChanged();
                    this.context.getDebugger().Break(true);
                }

                return returnValue;
            } catch(Exception error) {
                this.assignable = bWasAssignable;
                if(bRestoreLocation) {
                    this.context.getStack().setCurrentLocation((ScopeNode)null);
                }

                if(bReset) {
                    this.context.reset();
                }

                throw error;
            }
        }
    }

    @Override
    public Object GetPropertyManager(String name, Object[] params) {
        return null;
    }

    @Override
    public void setValue(Object obj) {
        // Assigning to the function's name stores into its result variable; outside the running
        // body getResultSlot throws instead.
        Selectable fld = this.getResultSlot();
        if(fld != null) {
            fld.setValue(obj);
        }

    }

    @Override
    public void onSelectionChanged(Object obj, int[] indices) {
        // A function has no elements, so subscripted assignment to its name is rejected.
        throw new SourceParseException("Error de ejecución. Asignación incorrecta a una función.", -1, this.context.getCurrentLine());
    }

    @Override
    public Object lookup(int[] indices) {
        throw new SourceParseException("Error de ejecución. Una función no tiene elementos.", -1, this.context.getCurrentLine());
    }

    @Override
    public String getDefaultMethod() {
        return this.getName();
    }

    @Override
    public Object getValue() {
        // Reading the value runs the function as a method call with no arguments.
        return this.Invoke(this.getName(), CallContext.Method, (Object[])null);
    }

    public final Selectable getResultSlot() {
        if(!this.assignable) {
            throw new SourceParseException("No se puede asignar valor a un nombre de función si no es dentro de la propia función.", -1, this.context.getCurrentLine());
        } else {
            // The same name that Invoke reads the return value from.
            String sName = "XONEFUNC." + this.getName() + ".RESULT";
            this.context.setBreakpoints(sName, null);
            IRuntimeObject fld = this.context.findObject(sName, Defaults.defaultIndex);
            if(fld == null) {
                this.context.setBreakpoints(sName, null);
            }

            fld = this.context.findObject(sName, Defaults.defaultIndex);
            if(fld == null) {
                throw new SourceParseException("Error asignando el resultado de la función \'" + this.getName() + "\'", -1, this.context.getCurrentLine());
            } else {
                // The found object must implement Selectable, or this cast throws
                // ClassCastException.
                return (Selectable)fld;
            }
        }
    }
}
