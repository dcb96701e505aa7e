package app.core;

/**
 * State of a script thread as the debugger sees it; IXoneApp.getDebugContext returns it and
 * app.data.ViewState implements it.
 */
public interface Stateful {
}
