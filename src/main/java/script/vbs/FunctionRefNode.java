/*
 * Reference node that adds nothing to ReferenceNode beyond its own type.
 */
package script.vbs;

public final class FunctionRefNode extends ReferenceNode {
   public FunctionRefNode(String value, int flags, Expression entry, int line) {
      super(value, flags, entry, line);
   }
}
