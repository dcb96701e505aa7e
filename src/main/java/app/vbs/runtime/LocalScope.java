/*
 * Holds the runtime state of one VBS script run. Formal parameters and local objects live in two
 * tables keyed by lower-cased names. The current block and the current frame each have their own
 * stack, and the scope also keeps the script block being run and four boolean flags. resolveObject
 * checks the root object first, then parameters, then locals, so a parameter hides a local of the
 * same name. The ScriptStack step and pause methods only set or clear these flags, which the
 * matching getters read back.
 */
package app.vbs.runtime;

import script.vbs.ScriptBlock;

import com.pelvera.interfaces.IRuntimeObject;

import app.util.StringUtils;

import app.core.ColumnModel;
import app.core.ContentSource;
import app.core.Defaults;
import app.core.ScopeNode;
import app.core.ScriptStack;
import app.core.SourceParseException;
import app.core.ValueHolder;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * Proporciona un entorno de funcionamiento a un script vbs. Llevará el grueso de los
 * elementos runtime del script: variables locales, variables pasadas como parámetros, objetos locales,
 * pila de proceso, etc.
 */
public final class LocalScope implements ScriptStack {

    /**
     * Set by addBreakpoint and returned by getCurrentLocation.
     */
    public ScriptBlock parserData;
    /**
     * Innermost block; the blocks it replaced wait on blockStack.
     */
    public ValueHolder currentBlock;
    public ValueHolder currentFrame;
    public final Hashtable params;
    /**
     * Once any local is bound here, addObject refuses further parameters, so all parameters must
     * be added first.
     */
    public final Hashtable locals;
    public final IRuntimeObject rootObject;
    /**
     * Set true by resume in both constructors, cleared by stepOut, reported by isRunning.
     */
    public boolean recording;
    /**
     * Assigned only by the three-argument constructor (false otherwise); isStepping returns it.
     */
    public boolean topLevel;
    /**
     * Set by popFrame, cleared by stepInto, reported by isPaused.
     */
    public boolean exiting;
    /**
     * Set by stepOver, cleared by pushFrame, reported by isFinished.
     */
    public boolean suspended;
    public final Stack frameStack;
    public final Stack blockStack;
    public final ContentSource messages;

    public LocalScope(IRuntimeObject rootObject, ContentSource messages) {
        this.rootObject = rootObject;
        this.params = new Hashtable();
        this.locals = new Hashtable();
        this.frameStack = new Stack();
        this.blockStack = new Stack();
        this.resume();
        this.messages = messages;
    }

    public LocalScope(IRuntimeObject rootObject, ContentSource messages, boolean topLevel) {
        this.rootObject = rootObject;
        this.topLevel = topLevel;
        this.params = new Hashtable();
        this.locals = new Hashtable();
        this.frameStack = new Stack();
        this.blockStack = new Stack();
        this.resume();
        this.messages = messages;
    }

    @Override
    public IRuntimeObject resolveObject(String name, int index) {
        // The root object matches only for the default index and by a case-insensitive comparison
        // with its own name. Example: with a root named "Doc", resolveObject("DOC", defaultIndex)
        // returns the root, while any other index looks up "doc" in params and then locals. A null
        // name throws NullPointerException.
        if(Defaults.defaultIndex == index && (this.rootObject != null) && (name.compareToIgnoreCase(this.rootObject.getName()) == 0)) {
            return this.rootObject;
        } else {
            // Lower-cased with a fixed locale so lookups match the keys stored by bindObject and
            // addObject whatever the default locale is.
            name = name.toLowerCase(Locale.US);
            if(this.params.containsKey(name)) {
                return (IRuntimeObject)this.params.get(name);
            } else {
                return !this.locals.containsKey(name)? null:(IRuntimeObject)this.locals.get(name);
            }
        }
    }

    @Override
    public void bindObject(String name, IRuntimeObject obj) {
        // An empty name with a non-null object falls back to the object's own name; a name with a
        // null object unbinds it; an empty name with a null object does nothing.
        if(StringUtils.isEmpty(name) && (obj != null)) {
            name = obj.getName();
        }

        if(!StringUtils.isEmpty(name)) {
            if(obj != null) {
                this.locals.put(name.toLowerCase(Locale.US), obj);
            } else {
                this.locals.remove(name.toLowerCase(Locale.US));
            }
        }

    }

    @Override
    public ScopeNode getCurrentLocation() {
        return this.parserData;
    }

    @Override
    public void popFrame() {
        this.exiting = true;
    }

    @Override
    public void pushFrame() {
        this.suspended = false;
    }

    @Override
    public ScopeNode getLastLocation() {
        return this.currentBlock;
    }

    @Override
    public boolean isPaused() {
        return this.exiting;
    }

    @Override
    public void addObject(IRuntimeObject obj) {
        if(!this.locals.isEmpty()) {
            throw new SourceParseException(this.messages.readText("SYS_MSG_VBS_PARAMERROR", "VBS Runtime Error. Formal parameter addition needs to be done before any other operation. This scope has already been used to add local elements."), -1, 0);
        } else {
            // A later parameter with the same lower-cased name replaces the earlier one.
            String sName = obj.getName().toLowerCase(Locale.US);
            this.params.put(sName, obj);
        }
    }

    @Override
    public void removeObject(IRuntimeObject obj) {
        if(!StringUtils.isEmpty(obj.getName())) {
            String sName = obj.getName().toLowerCase(Locale.US);
            this.locals.put(sName, obj);
        }

    }

    @Override
    public void setCurrentLocation(ScopeNode data) {
        // A non-null block becomes current and the previous one is saved on blockStack; null pops
        // the saved block back, or clears the current block when the stack is empty. Example:
        // set(A), set(B), set(null) leaves A current. A node that is not a ValueHolder throws
        // ClassCastException.
        if(data != null) {
            if(this.currentBlock != null) {
                this.blockStack.push(this.currentBlock);
            }

            this.currentBlock = (ValueHolder)data;
        } else if(this.blockStack.size() > 0) {
            this.currentBlock = (ValueHolder)this.blockStack.pop();
        } else {
            this.currentBlock = null;
        }

    }

    @Override
    public void stepInto() {
        this.exiting = false;
    }

    @Override
    public void stepOver() {
        this.suspended = true;
    }

    @Override
    public void stepOut() {
        this.recording = false;
    }

    @Override
    public void resume() {
        this.recording = true;
    }

    @Override
    public void addBreakpoint(ScopeNode data) {
        // Any ScopeNode that is not a ScriptBlock throws ClassCastException here.
        this.parserData = (ScriptBlock)data;
    }

    @Override
    public boolean isRunning() {
        return this.recording;
    }

    @Override
    public boolean isStepping() {
        return this.topLevel;
    }

    @Override
    public List getWatches() {
        // Collects the names of locals and then of parameters whose object is a ColumnModel. A
        // name bound in both tables appears twice, and the order within each table follows
        // Hashtable enumeration, which is unspecified.
        ArrayList aWatches = new ArrayList();

        Enumeration keys;
        String sKey;
        // The update clause only clears sKey; the loop body advances the enumeration.
        for(keys = this.locals.keys(); keys.hasMoreElements(); sKey = null) {
            sKey = (String)keys.nextElement();
            if(this.locals.get(sKey) instanceof ColumnModel) {
                aWatches.add(sKey);
            }
        }

        if(this.params != null) {
            for(keys = this.params.keys(); keys.hasMoreElements(); sKey = null) {
                sKey = (String)keys.nextElement();
                if(this.params.get(sKey) instanceof ColumnModel) {
                    aWatches.add(sKey);
                }
            }
        }

        return aWatches;
    }

    @Override
    public boolean isFinished() {
        return this.suspended;
    }

    @Override
    public void setCallerLocation(ScopeNode data) {
        // Same push and pop rule as setCurrentLocation, applied to currentFrame and frameStack.
        if(data != null) {
            if(this.currentFrame != null) {
                this.frameStack.push(this.currentFrame);
            }

            this.currentFrame = (ValueHolder)data;
        } else if(this.frameStack.size() > 0) {
            this.currentFrame = (ValueHolder)this.frameStack.pop();
        } else {
            this.currentFrame = null;
        }

    }

    @Override
    public ValueHolder getCallerLocation() {
        return this.currentFrame;
    }
}
