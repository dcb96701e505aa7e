package app.core;

/**
 * A node of a running script that the stack can hold as its current location, loop or block.
 */
public interface ScopeNode {
    void bind(ScriptEnvironment scriptEnvironment);
}
