package coordinates;

import android.location.Location;
import android.text.TextUtils;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Converts a coordinate between two reference systems with proj4j. A system is named by its code
 * ("EPSG:25830") or given as a proj.4 definition ("+proj=utm +zone=30 ..."); an empty target
 * means geographic WGS84 (EPSG:4326). The result's longitude is the converted x and its latitude
 * the converted y.
 */
public final class CoordinateConverter {

    private static final CRSFactory crsFactory = new CRSFactory();
    private static final CoordinateTransformFactory transformFactory = new CoordinateTransformFactory();

    private CoordinateConverter() {
    }

    public static Location convert(String source, String target, double x, double y) {
        if (TextUtils.isEmpty(source))
            throw new IllegalArgumentException("Empty source coordinate system");

        final CoordinateReferenceSystem sourceCrs = createCrs(source);
        final CoordinateReferenceSystem targetCrs = createCrs(TextUtils.isEmpty(target) ? "EPSG:4326" : target);
        final CoordinateTransform transform = transformFactory.createTransform(sourceCrs, targetCrs);

        final ProjCoordinate result = new ProjCoordinate();
        transform.transform(new ProjCoordinate(x, y), result);

        final Location location = new Location("CoordinateConverter");
        location.setLongitude(result.x);
        location.setLatitude(result.y);
        return location;
    }

    private static CoordinateReferenceSystem createCrs(String system) {
        final String value = system.trim();
        if (value.startsWith("+"))
            return crsFactory.createFromParameters(null, value);
        return crsFactory.createFromName(value);
    }
}
