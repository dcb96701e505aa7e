/*
 * Expression node holding a constant that evaluate returns unchanged in every mode. equals
 * compares the held value with the given object itself, not with another ValueResult's value.
 */
package script.vbs;

import app.core.ScriptEnvironment;

public class ValueResult extends Expression {
    public Object value;

    public ValueResult(int i) {
    super(i);
    }

    public ValueResult(Object value1, int i) {
    super(i);
    value = value1;
    }

    @Override
    public Object evaluate(ScriptEnvironment runtime, int i) {
    return value;
    }

    @Override
    public boolean equals(Object obj) {
    if(value == null)
        return obj == null;
    else
        return value.equals(obj);
    }

    public Object getValue()
    {
    return value;
    }
}
