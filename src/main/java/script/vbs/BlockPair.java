/*
 * Pairs an expression with the block statement that goes with it.
 */
package script.vbs;

public final class BlockPair
{
  public Expression first;
  public BlockStatement second;

  public BlockPair(Expression ee, BlockStatement bs)
  {
    first = ee;
    second = bs;
  }
}
