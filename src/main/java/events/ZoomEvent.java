/*
 * Immutable record of a zoom on an osmdroid MapView, holding the source view and zoom level, both
 * shown by toString.
 */
package events;

import org.osmdroid.views.MapView;

public final class ZoomEvent {
	public final MapView source;
	public final double zoomLevel;
	
	public ZoomEvent(MapView source, double zoomLevel) {
		this.source = source;
		this.zoomLevel = zoomLevel;
	}
	
	public double getZoomLevel() {
		return zoomLevel;
	}
	
	@Override
	public String toString() {
		return "ZoomEvent [source=" + source + ", zoomLevel=" + zoomLevel + "]";
	}
}
