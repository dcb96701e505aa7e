package exceptions;

/**
 * Geocoding found no location for the address of a map marker.
 */
public class AddressNotFoundException extends RuntimeException {
	public AddressNotFoundException(String address) {
		super("Address not found: " + address);
	}
}
