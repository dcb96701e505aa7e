/*
 * Executes an assignment by resolving and checking the target first. It then evaluates and unwraps
 * the right-hand expression, and stores the value only when the target is Selectable.
 */
package script.vbs;

import com.pelvera.interfaces.IRuntimeObject;

import app.core.IndexedValue;
import app.core.ScriptDispatcher;
import app.core.ScriptEnvironment;
import app.core.Selectable;
import app.core.SourceParseException;
import app.util.StringUtils;

public final class AssignStatement extends AssignmentStatement {
   @Override
   public void bind(ScriptEnvironment env) {
      IRuntimeObject target = this.resolveTarget(env);
      Selectable selectable;
      if (target == null) {
         throw new SourceParseException(env.expandTemplate("SYS_MSG_VBS_NOTLVALUE", "VBS Runtime Error. Expression is not an lvalue."), -1, this.getIndex());
      }

      // A Selectable target is also cast to IndexedValue and read, so such a target must implement
      // both or a ClassCastException ends the assignment.
      if (target instanceof Selectable) {
         selectable = (Selectable)target;
         ((IndexedValue)target).getValue();
      } else {
         // A target that is not Selectable must at least have a default method; it is left as it is.
         if (StringUtils.isEmpty(target.getDefaultMethod())) {
            throw new SourceParseException(env.expandTemplate("SYS_MSG_VBS_NOTASSIGNABLE", "VBS Runtime Error. Expression is not assignable."), -1, this.getIndex());
         }

         selectable = null;
      }

      // The right side runs only after the target passed its checks, so a bad target reports its
      // error without evaluating the expression. Wrappers are then peeled in order: ValueResult
      // first, then a runtime object that is a ScriptDispatcher.
      Object newValue = this.value.evaluate(env, 0);
      if (newValue instanceof ValueResult) {
         newValue = ((ValueResult)newValue).getValue();
      }

      if (newValue instanceof IRuntimeObject && newValue instanceof ScriptDispatcher) {
         newValue = ((ScriptDispatcher)newValue).getValue();
      }

      if (selectable != null) {
         selectable.setValue(newValue);
      }
   }

   public AssignStatement(AssignmentStatement assignment, int line) {
      super(line);
      this.target = assignment.getTarget();
      this.value = assignment.getValueExpression();
   }
}
