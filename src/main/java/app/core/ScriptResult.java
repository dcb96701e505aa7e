/*
 * Declares no members, so it serves only as a result type.
 */
package app.core;

public interface ScriptResult {

}
