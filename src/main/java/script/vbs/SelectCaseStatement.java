/*
 * Runs one branch of a select by evaluating the selector once and trying the cases in order. The
 * first case whose value equals the selector runs; when none matches, the block set through
 * setBody runs if it is not null.
 */
package script.vbs;

import com.pelvera.interfaces.IRuntimeObject;

import java.util.Vector;

import app.core.IndexedValue;
import app.core.ScriptEnvironment;
import app.core.ValueHolder;
import app.util.CalendarUtils;

public final class SelectCaseStatement extends ValueHolder {
   public Expression selector;
   public BlockStatement body;
   public final Vector cases = new Vector();

   @Override
   public void bind(ScriptEnvironment env) {
      BlockStatement block = this.body;
      Object t = this.selector.evaluate(env, 0);
      if (t instanceof ValueResult) {
         t = ((ValueResult)t).getValue();
      }

      // Selector and case values are unwrapped the same way, ValueResult first and then an
      // IndexedValue runtime object, so the comparison sees plain values.
      if (t instanceof IRuntimeObject && t instanceof IndexedValue) {
         t = ((IndexedValue)t).getValue();
      }

      int i = 0;

      // Cases after the first match are never evaluated. With selector 2 and cases 1, 2, 3, the
      // expressions 1 and 2 are evaluated and the block of 2 runs.
      while(true) {
         if (i < this.cases.size()) {
            BlockPair pair = (BlockPair)this.cases.elementAt(i);
            Object p = pair.first.evaluate(env, 0);
            if (p instanceof ValueResult) {
               p = ((ValueResult)p).getValue();
            }

            if (p instanceof IRuntimeObject && p instanceof IndexedValue) {
               p = ((IndexedValue)p).getValue();
            }

            // Compared as the "=" operator does, so a Long result matches an Integer literal.
            if (!CalendarUtils.valuesEqual(p, t)) {
               ++i;
               continue;
            }

            block = pair.second;
         }

         if (block != null) {
            block.bind(env);
         }

         return;
      }
   }

   public void addCase(Expression name, BlockStatement body) {
      this.cases.addElement(new BlockPair(name, body));
   }

   public void setSelector(Expression selector) {
      this.selector = selector;
   }

   public void setBody(BlockStatement body) {
      this.body = body;
   }

   public SelectCaseStatement(int value) {
      super(value);
   }
}
