/*
 * Call statement that also holds a target expression, given at construction and replaceable
 * through its setter.
 */
package script.vbs;

public class ReferenceNode extends CallStatement {

   public Expression getTarget() {
      return this.target;
   }

   public void setTarget(Expression target) {
      this.target = target;
   }

   public ReferenceNode(String name, int flags, Expression target, int line) {
      super(name, flags, line);
      this.target = target;
   }
}
