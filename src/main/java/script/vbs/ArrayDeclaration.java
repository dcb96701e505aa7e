/*
 * Holds an array name and its declared upper bounds, copied from the parser's vector into an
 * Integer array that getDimensions returns directly.
 */
package script.vbs;

import java.util.Vector;

public final class ArrayDeclaration extends IdentifierExpr
{
  public Integer [] dimensions;

  public ArrayDeclaration(String name, Vector dims, int line)
  {
    super(dims.size(), name, line);
    dimensions = new Integer[dims.size()];
    dims.copyInto(dimensions);
  }

  public Integer [] getDimensions()
  {
    return dimensions;
  }
}
