package callbacks;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.util.function.Consumer;

/**
 * Fused location callback that hands each result, and optionally each availability change, to
 * the given handlers.
 */
public final class ForwardingLocationCallback extends LocationCallback {
    public final Consumer<LocationResult> resultHandler;
    public final Consumer<LocationAvailability> availabilityHandler;

    public ForwardingLocationCallback(Consumer<LocationResult> resultHandler, Consumer<LocationAvailability> availabilityHandler) {
        this.resultHandler = resultHandler;
        this.availabilityHandler = availabilityHandler;
    }

    @Override
    public void onLocationResult(LocationResult result) {
        if (resultHandler != null) {
            resultHandler.accept(result);
        }
    }

    @Override
    public void onLocationAvailability(LocationAvailability availability) {
        if (availabilityHandler != null) {
            availabilityHandler.accept(availability);
        }
    }
}
