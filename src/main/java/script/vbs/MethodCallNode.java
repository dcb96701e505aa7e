/*
 * Evaluates a call or property read on a runtime object. The target is the value of an object
 * expression or, when there is none, the object found under the node's own name. The member name
 * is checked against the object's type information, falling back to its default method, and the
 * argument count is validated before arguments are evaluated left to right. The member is then
 * invoked as a method or read as a property, and the inherited evaluating flag stays set for the
 * whole evaluation and is cleared on every exit, normal or thrown.
 */
package script.vbs;

import com.pelvera.interfaces.IRuntimeObject;

import java.util.Vector;

import app.core.Defaults;
import app.core.MethodSignature;
import app.core.ScriptDispatcher;
import app.core.ScriptEnvironment;
import app.core.SourceParseException;
import app.core.StateConstants;
import invocation.CallContext;
import app.util.StringUtils;

public class MethodCallNode extends SymbolReference {
   /**
    * Expression giving the object the member belongs to; null means the object is looked up by the
    * node's name instead.
    */
   public Expression object;
   public boolean flag;

   public Expression getObject() {
      return this.object;
   }

   public void setObject(Expression object) {
      this.object = object;
   }

   /**
    * The copy keeps name, argument count and index but gets a null object, so it resolves its
    * target by name when evaluated.
    */
   @Override
   public SymbolAccess copy() {
      MethodCallNode node = new MethodCallNode(this.name, this.subscriptCount, (Expression)null, this.index);
      return new SymbolAccess(node);
   }

   public void setFlag(boolean flag) {
      this.flag = flag;
   }

   @Override
   public Object evaluate(ScriptEnvironment env, int indentLevel) {
      this.evaluating = true;

      Object result;
      try {
         Object evaluated;
         IRuntimeObject methodObj;
         if (this.object != null) {
            evaluated = this.object.evaluate(env, 0);
            // A missing object is reported both by storing the message through setVariable(-1,
            // ...) and by throwing, with the environment's current line rather than this node's
            // index.
            if (evaluated == null) {
               String msg = env.expandTemplate("SYS_MSG_VBS_UNKNOWNMETHOD", "VBS Runtime Error. Object expected.");
               env.setVariable(-1, msg);
               throw new SourceParseException(msg, -1, env.getCurrentLine());
            }

            // A runtime object that is also a ScriptDispatcher stands in for its value, which must
            // itself be a runtime object to be called.
            if (evaluated instanceof IRuntimeObject && evaluated instanceof ScriptDispatcher) {
               evaluated = ((ScriptDispatcher)evaluated).getValue();
            }

            if (!(evaluated instanceof IRuntimeObject)) {
               this.evaluating = false;
               throw new SourceParseException("VBS Runtime Error. Object expected.", -1, this.getIndex());
            }

            methodObj = (IRuntimeObject)evaluated;
         } else {
            methodObj = env.findObject(this.name, Defaults.defaultStep);
         }

         String methodName = this.name;
         MethodSignature signature;
         // An empty name or the marker name ##xoneMethodDefault## selects the object's default
         // method; any other name must have type information on the object.
         if (!StringUtils.isEmpty(methodName) && !methodName.equals("##xoneMethodDefault##")) {
            signature = methodObj.GetTypeInfo(methodName);
            if (signature == null) {
               String msg = env.expandTemplate("SYS_MSG_VBS_UNKNOWNSYMBOL", "VBS Runtime Error. Unknown symbol '{0}'").replace("{0}", methodName);
               this.evaluating = false;
               throw new SourceParseException(msg, -1, this.getIndex());
            }
         } else {
            methodName = methodObj.getDefaultMethod();
            if (StringUtils.isEmpty(methodName)) {
               this.evaluating = false;
               throw new SourceParseException(env.expandTemplate("SYS_MSG_VBS_CANNOTEVALUATEEXPR", "VBS Runtime Error. Expression cannot be evaluated."), -1, this.getIndex());
            }

            signature = methodObj.GetTypeInfo(methodName);
            if (signature == null) {
               String msg = env.expandTemplate("SYS_MSG_VBS_UNKNOWNSYMBOL", "VBS Runtime Error. Unknown symbol '{0}'").replace("{0}", methodName);
               this.evaluating = false;
               throw new SourceParseException(msg, -1, this.getIndex());
            }
         }

         Object[] parsedArguments = null;
         // When the signature rejects the argument count, a parameterless member is read as a
         // property and the call moves to the result's default method with the same arguments. For
         // example, with two arguments and a parameterless member returning an object, that
         // object's default method must accept two; every step of this path throws on failure.
         if (!signature.isOptional(this.subscriptCount)) {
            if (signature.getParameterCount() == 0) {
               // a parameterless property returning an object: call its default method instead
               evaluated = methodObj.Invoke(methodName, CallContext.GetProperty, (Object[])null);
               if (evaluated == null) {
                  this.evaluating = false;
                  String msg = env.expandTemplate("SYS_MSG_VBS_NOTHINGLVALUE", "VBS Runtime Error. The method {0}.{1} returned NOTHING. It cannot be used as lvalue.");
                  msg = msg.replace("{0}", methodObj.getName());
                  msg = msg.replace("{1}", methodName);
                  throw new SourceParseException(msg, -1, this.getIndex());
               }

               if (!(evaluated instanceof IRuntimeObject)) {
                  this.evaluating = false;
                  throw new SourceParseException(env.expandTemplate("SYS_MSG_VBS_CANNOTEVALUATEEXPR", "VBS Runtime Error. Expression cannot be evaluated."), -1, this.getIndex());
               }

               methodObj = (IRuntimeObject)evaluated;
               methodName = methodObj.getDefaultMethod();
               if (StringUtils.isEmpty(methodName)) {
                  this.evaluating = false;
                  String msg = env.expandTemplate("SYS_MSG_VBS_CANNOTEVALUATEFUNC", "VBS Runtime Error. Call to function '{0}' cannot be evaluated.");
                  msg = msg.replace("{0}", this.getName());
                  throw new SourceParseException(msg, -1, this.getIndex());
               }

               signature = methodObj.GetTypeInfo(methodName);
               if (signature == null) {
                  this.evaluating = false;
                  String msg = env.expandTemplate("SYS_MSG_VBS_CANNOTEVALUATEFUNC_01", "VBS Runtime Error. Call to function '{0}' cannot be evaluated because it has no type information.");
                  msg = msg.replace("{0}", methodName);
                  throw new SourceParseException(msg, -1, this.getIndex());
               }

               // The default method reached this way must itself accept the argument count; the
               // message reports its declared parameter count as the expected value.
               if (!signature.isOptional(this.subscriptCount)) {
                  this.evaluating = false;
                  String msg = env.expandTemplate("SYS_MSG_VBS_BADPARAMCOUNT_01", "VBS Runtime Error. Incorrect number of parameters for {0}.{1}. Expected: {2}");
                  msg = msg.replace("{0}", this.getName());
                  msg = msg.replace("{1}", methodName);
                  msg = msg.replace("{2}", StringUtils.toText(signature.getParameters().size()));
                  throw new SourceParseException(msg, -1, this.getIndex());
               }
            } else {
               // Here the member takes parameters but not this many, so passing any arguments at
               // all is a count error.
               if (this.subscriptCount > 0) {
                  String msg = env.expandTemplate("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'");
                  msg = msg.replace("{0}", this.getName());
                  this.evaluating = false;
                  throw new SourceParseException(msg, -1, this.getIndex());
               }

               // With no arguments, a member other than the default method fails with code -179001
               // and an empty message instead of the usual -1 error; the default method itself
               // gets the count error.
               if (methodName.compareToIgnoreCase(methodObj.getDefaultMethod()) != 0) {
                  this.evaluating = false;
                  throw new SourceParseException("", -179001, this.getIndex());
               }

               this.evaluating = false;
               String msg = env.expandTemplate("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'");
               msg = msg.replace("{0}", this.getName());
               throw new SourceParseException(msg, -1, this.getIndex());
            }
         }

         // Arguments are evaluated in order. The arguments vector is used only when its size
         // equals the count, otherwise subscripts supplies them, and with no arguments
         // parsedArguments stays null.
         if (this.subscriptCount > 0) {
            parsedArguments = new Object[this.subscriptCount];

            for(int i = 0; i < this.subscriptCount; ++i) {
               if (this.arguments.size() != this.subscriptCount) {
                  evaluated = ((Expression)this.subscripts.elementAt(i)).evaluate(env, 0);
               } else {
                  evaluated = ((Expression)this.arguments.elementAt(i)).evaluate(env, 0);
               }

               if (evaluated instanceof IRuntimeObject && evaluated instanceof ScriptDispatcher) {
                  evaluated = ((ScriptDispatcher)evaluated).getValue();
               }

               parsedArguments[i] = evaluated;
            }
         }

         // Signatures of type StateConstants.firstState are invoked as methods; every other type
         // is read through GetPropertyManager with the evaluated arguments.
         if (signature.getType() == StateConstants.firstState) {
            evaluated = methodObj.Invoke(methodName, CallContext.Method, parsedArguments);
         } else {
            evaluated = methodObj.GetPropertyManager(methodName, parsedArguments);
         }

         result = evaluated;
      } catch (Exception e) {
         this.evaluating = false;
         throw e;
      }

      this.evaluating = false;
      return result;
   }

   /**
    * Replaces the contents of subscripts in place with the given expressions; the passed vector
    * itself is not kept.
    */
   public void setArguments(Vector arguments) {
      this.subscripts.removeAllElements();

      for(int i = 0; i < arguments.size(); ++i) {
         this.subscripts.addElement((Expression)arguments.elementAt(i));
      }

   }

   public MethodCallNode(SymbolReference name, Expression object) {
      super(name.getName(), name.getSubscriptCount(), name.getIndex());
      this.setArguments(name.getSubscripts());
      this.object = object;
      this.flag = false;
   }

   public MethodCallNode(String value, int i, Expression entry, int pos) {
      super(value, i, pos);
      this.object = entry;
      this.flag = false;
   }
}
