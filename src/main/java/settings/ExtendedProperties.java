package settings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The page attributes of the calendar control: days per row and the header masks of the month
 * and week pages.
 */
public final class ExtendedProperties implements Iterable<ExtendedProperty> {
    public final List<ExtendedProperty> properties = new ArrayList<>();

    public static ExtendedProperties load() {
        final ExtendedProperties extended = new ExtendedProperties();
        extended.properties.add(new ExtendedProperty("month-days", "7"));
        extended.properties.add(new ExtendedProperty("month-show-header-mask", "1"));
        extended.properties.add(new ExtendedProperty("week-show-header-mask", "3"));
        return extended;
    }

    @Override
    public Iterator<ExtendedProperty> iterator() {
        return properties.iterator();
    }
}
