package app.core;

/**
 * Type returned by XoneApplication.getScriptExecutor. Nothing calls a member of it.
 */
public interface ScriptExecutor {
}
