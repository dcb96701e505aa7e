/*
 * Lifecycle contract for a location source: start updates, stop them, query the current fix and
 * destroy it.
 */
package app.location;

import android.location.Location;

public interface LocationProvider {

	void destroy();

	Location getLocation();

	boolean startUpdates(LocationCallback myLocationConsumer);

	void stopUpdates();
}
