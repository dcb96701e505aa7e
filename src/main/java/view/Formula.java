package view;

import app.core.ChainProcessor;
import app.core.StringFilter;
import app.util.CalendarUtils;

import java.util.Collections;

import xone.runtime.core.XoneDataObject;

/**
 * A formula of the collection bound to one data object. Its name is the formula text, which the
 * object evaluates against its own fields. A formula is dirty until its first refresh; a later
 * refresh that gives a different value leaves it pending until flush() tells the object's
 * observers.
 */
public final class Formula {
    public final ChainProcessor expression;
    public final XoneDataObject owner;
    public Object value;
    public boolean dirty = true;
    public boolean pending;

    public Formula(ChainProcessor expression, XoneDataObject owner) {
        this.expression = expression;
        this.owner = owner;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isPending() {
        return pending;
    }

    /**
     * Works the value out again. The first value is not a change.
     */
    public void refresh() {
        Object newValue = owner.getFormulaProperty(expression.getName());
        if (!dirty && !CalendarUtils.valuesEqual(value, newValue)) {
            pending = true;
        }
        value = newValue;
        dirty = false;
    }

    /**
     * Reports the formula as a changed property of its object, when the object has observers.
     */
    public void flush() {
        pending = false;
        if (owner.getLinkContext() != null) {
            owner.notifyChanged(Collections.singleton(expression.getName()));
        }
    }

    /**
     * Matches the names of the fields the formula reads.
     */
    public StringFilter getFilter() {
        return new StringFilter() {
            @Override
            public boolean accepts(String name) {
                return expression.hasKey(name);
            }

            @Override
            public boolean matches(String name) {
                return expression.hasKey(name);
            }
        };
    }
}
