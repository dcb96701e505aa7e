/*
 * Statement whose execution pops one frame off the environment's stack; the expression passed in
 * is kept in its public field.
 */
package script.vbs;

import app.core.ScriptEnvironment;
import app.core.ValueHolder;

public final class ClearErrorStatement extends ValueHolder {
   public final Expression value;

   @Override
   public void bind(ScriptEnvironment env) {
      env.getStack().popFrame();
   }

   public ClearErrorStatement(Expression value, int line) {
      super(line);
      this.value = value;
   }
}
