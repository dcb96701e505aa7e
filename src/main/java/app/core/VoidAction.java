/*
 * An action with no arguments and no result; BackPressCallback runs one on each back press.
 */
package app.core;

public interface VoidAction {

    void execute();
}
