/*
 * Declares each listed variable or array in the environment, rejecting a name already declared in
 * the current stack scope and turning array upper bounds into sizes.
 */
package script.vbs;

import com.pelvera.interfaces.IRuntimeObject;

import java.util.Vector;

import app.core.Defaults;
import app.core.ScriptEnvironment;
import app.core.SourceParseException;
import app.core.ValueHolder;

public final class DimStatement extends ValueHolder
{
  public final Vector declarations;

  public DimStatement(int line)
  {
    super(line);
    declarations = new Vector();
  }

  @Override
  public void bind(ScriptEnvironment env)
  {
    for (int count = 0; count < declarations.size(); count++)
    {
      IdentifierExpr var = (IdentifierExpr) declarations.elementAt(count);
      IRuntimeObject rof = env.findObject(var.getName(), Defaults.defaultStep);
      // Only a match whose scope is the current stack counts as a redeclaration; a name found in
      // another scope is declared again here.
      if (rof != null && rof.getScope().equals(env.getStack()))
      {
        String message = env.expandTemplate("SYS_MSG_VBS_ALREADYDECLARED",
          "VBS Runtime Error. Variable \'{0}\' is already declared.");
        throw new SourceParseException(message.replace("{0}", var.getName())
          , -1, getIndex());
      }

      int[] dimensions = null;

      // Unboxes the upper bounds, so a null Integer would throw here; Dim a(n) holds n + 1
      // elements. Scalars pass a null dimension array.
      if (var instanceof ArrayDeclaration)
      {
        ArrayDeclaration array = (ArrayDeclaration) var;

        int dims = array.getDimensions().length;

        dimensions = new int[dims];

        // Example: Dim a(2, 3) gives dimensions {3, 4}.
        for (int ccnt = 0; ccnt < dims; ccnt++)
          dimensions[ccnt] = array.getDimensions()[ccnt] + 1;
      }

      // Create or retrieve the object
      env.setBreakpoints(var.getName(), dimensions);
    }
  }

  /**
   * Declarations are bound in insertion order, so an error stops at the first redeclared name with
   * earlier names already declared.
   */
  public void addDeclaration(IdentifierExpr expr)
  {
    declarations.addElement(expr);
  }
}
