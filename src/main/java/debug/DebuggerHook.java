package debug;

/**
 * A debugger attached to the JavaScript engine. The Rhino engine has none.
 */
public interface DebuggerHook {
}
