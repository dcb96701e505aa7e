/*
 * Top-level script block with no behavior beyond ScriptBlock.
 */
package script.vbs;

public final class ScriptProgram extends ScriptBlock {
   public ScriptProgram(String name, int line) {
      super(name, line);
   }
}
