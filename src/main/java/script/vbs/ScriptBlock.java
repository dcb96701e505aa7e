/*
 * Named block of statements with parameters and child nodes; executing it runs the body between
 * two log lines. Names come from a class-wide counter when none is given.
 */
package script.vbs;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.core.ScriptEnvironment;
import app.core.ValueHolder;
import app.error.ScriptLogger;
import app.util.StringUtils;

public abstract class ScriptBlock extends ValueHolder {
   public String name;
   public Vector params;
   public Vector subNodes;
   public BlockStatement body;

   /**
    * Shared by all blocks. nextName is synchronized, so two concurrent calls get distinct numbers,
    * e.g. block1 then block2.
    */
   public static int nameCounter;

   public static synchronized String nextName() {
      return "block" + (++nameCounter);
   }

   public ScriptBlock(String name, int line) {
      super(line);
      this.body = new BlockStatement(line);
      this.params = new Vector();
      this.subNodes = new Vector();
      this.name = name;
      // Empty names are replaced by one taken from nextName(), so every block gets a name.
      if (StringUtils.isEmpty(name)) {
         this.name = nextName();
      }

   }

   @Override
   public void bind(ScriptEnvironment env) {
      if (this.name != null) {
         ScriptLogger.logVbScript("Executing script: " + this.name);
      }

      this.body.bind(env);
      if (this.name != null) {
         ScriptLogger.logVbScript("End executing script: " + this.name);
      }

   }

   public void addStatement(ValueHolder statement) {
      this.body.addStatement(statement);
   }

   /**
    * Appends every value of the table to subNodes. Keys serve only the lookup, and the order
    * follows the table's enumeration, not insertion.
    */
   public void addChildren(Hashtable children) {
      Enumeration keys = children.keys();

      while(keys.hasMoreElements()) {
         String key = (String)keys.nextElement();
         this.subNodes.addElement((ValueHolder)children.get(key));
      }

   }

   /**
    * Parameters are stored as IdentifierExpr nodes carrying the name and line.
    */
   public void addParam(String name, int line) {
      this.params.addElement(new IdentifierExpr(name, line));
   }

   public Vector getSubNodes() {
      return this.subNodes;
   }

   public String getScriptName() {
      return this.name;
   }

   public Vector getParams() {
      return this.params;
   }
}
