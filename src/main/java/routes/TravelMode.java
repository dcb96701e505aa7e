package routes;

/**
 * Travel modes of a route request, by their Directions API names.
 */
public enum TravelMode {
    Driving("driving"),
    Walking("walking"),
    Bicycling("bicycling"),
    Transit("transit");

    public final String value;

    TravelMode(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
