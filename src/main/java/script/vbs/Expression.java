/*
 * Base for script expression nodes; evaluate takes the environment and a mode number.
 */
package script.vbs;

import app.core.IndexedLabel;
import app.core.ScriptEnvironment;

public abstract class Expression extends IndexedLabel
{
    public Expression(int i)
    {
        super(i);
    }

    public abstract Object evaluate(ScriptEnvironment runtime, int i);
}
