/*
 * Immutable record of a scroll on an osmdroid MapView: the source view and scroll x and y, all
 * shown by toString.
 */
package events;

import org.osmdroid.views.MapView;

public final class ScrollEvent {
	public final MapView source;
	public final int scrollX;
	public final int scrollY;
	
	public ScrollEvent(MapView source, int scrollX, int scrollY) {
		this.source = source;
		this.scrollX = scrollX;
		this.scrollY = scrollY;
	}
	
	@Override
	public String toString() {
		return "ScrollEvent [source=" + source + ", x=" + scrollX + ", y=" + scrollY + "]";
	}
}
