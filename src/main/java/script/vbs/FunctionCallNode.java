/*
 * Method call node with no behavior of its own; the reference-based constructor also copies the
 * reference's index.
 */
package script.vbs;

public final class FunctionCallNode extends MethodCallNode {
   public FunctionCallNode(String name, int subscriptCount, Expression object, int line) {
      super(name, subscriptCount, object, line);
   }

   public FunctionCallNode(SymbolReference name, Expression object) {
      super(name, object);
      this.index = name.getIndex();
   }
}
