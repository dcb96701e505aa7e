package app.data;

import java.util.Stack;
import java.util.Vector;

import com.pelvera.interfaces.IRuntimeObject;

import app.core.ContentSource;
import app.core.DebugListener;
import app.core.RuntimeObjectFactory;
import app.core.ScriptEnvironment;
import app.core.ScriptLocale;
import app.core.ScriptStack;
import app.vbs.runtime.LocalScope;
import app.vbs.runtime.VbsFunction;
import script.vbs.ScriptBlock;
import script.vbs.ScriptSource;
import xone.runtime.core.XoneApplication;

/**
 * The VBScript run context of one thread: the compiled block, the include blocks (units) and the
 * stack of scopes. The bottom scope is the global one; each function call opens a scope above it,
 * whose root object is the function, and clear() closes it again. Names that the scope of a
 * function does not hold are looked up in the global scope through getEnvironment().
 */
public final class Validator {

    public final XoneApplication app;
    public final ContentSource messages;
    public final Stack scopes;
    public final Vector units;
    public final ScriptEnvironment environment;
    public ScriptBlock block;
    public int line;

    public Validator(XoneApplication app) {
        this.app = app;
        this.messages = app.getMessageHolder();
        this.scopes = new Stack();
        this.units = new Vector();
        this.scopes.push(new LocalScope(app, this.messages, true));
        this.environment = new GlobalEnvironment();
        this.line = -1;
    }

    /**
     * Compiles the source into the current block. Returns false when nothing was built.
     */
    public boolean compile(String sourceName, String sourceCode) {
        ScriptSource source = new ScriptSource(sourceName, this.messages);
        source.appendText(sourceCode);
        this.block = source.build();
        return this.block != null;
    }

    public ScriptBlock getBlock() {
        return this.block;
    }

    public void setBlock(ScriptBlock block) {
        this.block = block;
    }

    /**
     * The block being run; its sub-nodes hold the functions of the script.
     */
    public ScriptBlock getRootBlock() {
        return this.block;
    }

    public ScriptBlock getMainBlock() {
        return this.block;
    }

    /**
     * Include blocks, searched for functions after the running block.
     */
    public void addBlock(ScriptBlock block) {
        this.units.addElement(block);
    }

    public Vector getUnits() {
        return this.units;
    }

    /**
     * A function opens a new scope with the function as its root object. Any other object (a
     * declared variable) is bound by its name in the current scope.
     */
    public void addObject(IRuntimeObject object) {
        if (object instanceof VbsFunction) {
            this.scopes.push(new LocalScope(object, this.messages));
        } else {
            getStack().bindObject(object.getName(), object);
        }
    }

    /**
     * Closes the scope of the function that returns. The global scope stays.
     */
    public void clear() {
        if (this.scopes.size() > 1) {
            this.scopes.pop();
        }
    }

    /**
     * Drops every scope and block. The context cannot run scripts afterwards.
     */
    public void release() {
        this.scopes.clear();
        this.units.clear();
        this.block = null;
    }

    /**
     * The current scope: that of the running function, or the global one. Null after release().
     */
    public ScriptStack getStack() {
        if (this.scopes.isEmpty()) {
            return null;
        }
        return (ScriptStack) this.scopes.peek();
    }

    public ScriptStack getCallStack() {
        return getStack();
    }

    /**
     * The global scope of the script.
     */
    public ScriptStack getScope() {
        if (this.scopes.isEmpty()) {
            return null;
        }
        return (ScriptStack) this.scopes.firstElement();
    }

    /**
     * Number of function calls in progress: 0 at the top level of the script.
     */
    public int getLevel() {
        return Math.max(0, this.scopes.size() - 1);
    }

    public ScriptEnvironment getEnvironment() {
        return this.environment;
    }

    public void setLineNumber(int line) {
        this.line = line;
    }

    public int getLine() {
        return this.line;
    }

    /**
     * The application's environment seen from inside a function: names resolve in the global
     * scope; everything else is the application's.
     */
    public final class GlobalEnvironment implements ScriptEnvironment {

        @Override
        public IRuntimeObject findObject(String name, int index) {
            ScriptStack global = getScope();
            return global == null ? null : global.resolveObject(name, index);
        }

        @Override
        public ScriptStack getStack() {
            return getScope();
        }

        @Override
        public void reset() {
            app.reset();
        }

        @Override
        public void setVariable(int index, String value) {
            app.setVariable(index, value);
        }

        @Override
        public void setLineNumber(int number) {
            Validator.this.setLineNumber(number);
        }

        @Override
        public int getCurrentLine() {
            return Validator.this.getLine();
        }

        @Override
        public void pushObject(IRuntimeObject obj) {
            app.pushObject(obj);
        }

        @Override
        public ScriptLocale getLocale() {
            return app.getLocale();
        }

        @Override
        public RuntimeObjectFactory getSession() {
            return app.getSession();
        }

        @Override
        public DebugListener getDebugger() {
            return app.getDebugger();
        }

        @Override
        public String expandTemplate(String value, String tag) {
            return app.expandTemplate(value, tag);
        }

        @Override
        public void setBreakpoints(String path, int[] lines) {
            app.setBreakpoints(path, lines);
        }
    }
}
