package ui.accessibility;

/**
 * Marker base type.
 */
public abstract class BaseMarker {
}
