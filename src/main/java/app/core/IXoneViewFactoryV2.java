package app.core;

/**
 * Marks a plugin class that builds views from the second plugin interface.
 */
public interface IXoneViewFactoryV2 {
}
