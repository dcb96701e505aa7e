package app.core;

/**
 * Outcome of a framework reset requested by a push command.
 */
public final class ResetResult {
}
