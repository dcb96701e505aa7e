package framework;

/**
 * Type of XoneApplication.scriptHost (returned by getScriptHost). Nothing calls a member of it.
 */
public interface ScriptHost {
}
