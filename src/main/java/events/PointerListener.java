/*
 * Callbacks for pointer press and release at an osmdroid GeoPoint, each returning a boolean.
 */
package events;

import org.osmdroid.util.GeoPoint;

public interface PointerListener {
	boolean onPointerDown(GeoPoint point);
	
	boolean onPointerUp(GeoPoint point);
}
