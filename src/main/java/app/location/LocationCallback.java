/*
 * Callback contract through which a location source delivers each new fix, along with the source
 * that produced it.
 */
package app.location;

import android.location.Location;

public interface LocationCallback {
	public void onLocationChanged(Location location, LocationProvider source);

}
