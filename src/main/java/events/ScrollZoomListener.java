/*
 * Callbacks taking a ScrollEvent or a ZoomEvent, each returning a boolean.
 */
package events;

public interface ScrollZoomListener {
	boolean onScroll(ScrollEvent event);
	
	boolean onZoom(ZoomEvent event);
}
