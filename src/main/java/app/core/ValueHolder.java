/*
 * Abstract indexed label that holds a ScriptSource token and a resolved flag. setToken sets
 * resolved once a non-null token arrives and never clears it. Both fields are public, so direct
 * writes bypass that rule. Subclasses must implement bind.
 */
package app.core;

import script.vbs.ScriptSource;

public abstract class ValueHolder extends IndexedLabel implements ScopeNode {
    public ScriptSource token;
    public boolean resolved;

    public ValueHolder(int index) {
        super(index);
    }
    public boolean isResolved() {
        return resolved;
    }
    public ScriptSource getToken() {
        return token;
    }
    public void setToken(ScriptSource source) {
        token = source;
        if (source != null) {
            resolved = true;
        }
    }
    @Override // app.core.ScopeNode
    public abstract void bind(ScriptEnvironment scriptEnvironment);
}
