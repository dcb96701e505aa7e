/*
 * Runs a debug evaluation as a script block with a SilentBlock body, then reads the value left in
 * the xpr_debug_result binding, unwrapped from an IndexedValue or ValueResult. The binding is then
 * reset to null so a later evaluation does not pick up this value.
 */
package script.vbs;

import com.pelvera.interfaces.IRuntimeObject;

import app.core.Defaults;
import app.core.IndexedValue;
import app.core.ScriptEnvironment;

public final class DebugEvaluate extends ScriptBlock {
    public Object result;

    public DebugEvaluate(int i) {
        super("###evaluate###", i);
        ((ScriptBlock)this).body = new SilentBlock(i);
    }

    @Override
    public void bind(ScriptEnvironment runtime) {
        super.bind(runtime);
        IRuntimeObject irtobj = runtime.findObject("xpr_debug_result", Defaults.defaultStep);
        if(irtobj instanceof IndexedValue)
            result = ((IndexedValue) irtobj).getValue();
        else
        if(irtobj instanceof ValueResult)
            result = ((ValueResult) irtobj).getValue();
        runtime.getStack().bindObject("xpr_debug_result", null);
    }

    public Object getResult()
    {
        return result;
    }
}
