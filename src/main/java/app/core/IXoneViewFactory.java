package app.core;

/**
 * Marks a plugin class that builds views from the first plugin interface.
 */
public interface IXoneViewFactory {
}
