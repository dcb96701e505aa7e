/*
 * Reads a GeoJSON line geometry into a list of osmdroid GeoPoints, in the order the coordinates
 * array lists them.
 */
package app.routing.geojson;

import org.osmdroid.util.GeoPoint;

import app.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LineGeometry {
  public final List coordinates;
  public final String type;

  @SneakyThrows
  public LineGeometry(JSONObject json) {
    type = JsonUtils.optStringOr(json, "type", "");
    coordinates = new ArrayList();
    JSONArray coordinatesJson = JsonUtils.optJsonArrayOr(json, "coordinates", null);
    if (coordinatesJson != null) {
      for (int i = 0, length = coordinatesJson.length(); i < length; i++) {
        // Each position must itself be an array of at least two numbers, and any element at index
        // 2, such as altitude, is ignored.
        JSONArray pointJson = coordinatesJson.getJSONArray(i);
        // GeoJSON positions are stored as [longitude, latitude]
        double latitude = pointJson.getDouble(1);
        double longitude = pointJson.getDouble(0);
        // GeoPoint takes latitude first, so the position [-3.70, 40.42] becomes GeoPoint(40.42,
        // -3.70).
        coordinates.add(new GeoPoint(latitude, longitude));
      }
    }
  }

  public List getCoordinates() {
    return coordinates;
  }
}
