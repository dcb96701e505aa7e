/*
 * Expression naming a variable or object, evaluated by looking the name up in the script
 * environment.
 */
package script.vbs;

import app.core.Defaults;
import app.core.IndexedValue;
import app.core.ScriptEnvironment;

public class IdentifierExpr extends Expression {
   public String name;

   public IdentifierExpr(int kind, String name, int line) {
      super(line);
      this.name = name;
   }

   public String getName() {
      return this.name;
   }

   @Override
   public Object evaluate(ScriptEnvironment env, int line) {
      Object obj = env.findObject(this.getName(), Defaults.defaultStep);
      if (obj == null) {
         return null;
      } else {
         if (obj instanceof IndexedValue) {
            obj = ((IndexedValue)obj).getValue();
            if (obj instanceof ValueResult) {
               obj = ((ValueResult)obj).getValue();
            }
         }

         return obj;
      }
   }

   public IdentifierExpr(String name, int lineNumber) {
      super(lineNumber);
      this.name = name;
   }
}
