/*
 * Wraps one GeoJSON feature by parsing its geometry into LineGeometry and its properties into
 * EdgeProperties once, at construction.
 */
package app.routing.geojson;

import app.util.JsonUtils;

import org.json.JSONObject;

public final class Feature {
  public final LineGeometry geometry;
  public final EdgeProperties properties;

  public Feature(JSONObject json) {
    geometry = new LineGeometry(JsonUtils.optJsonObject(json, "geometry"));
    // If the lookup yields null, EdgeProperties falls back to default values instead of failing.
    properties = new EdgeProperties(JsonUtils.optJsonObject(json, "properties"));
  }

  public LineGeometry getGeometry() {
    return geometry;
  }

  public EdgeProperties getProperties() {
    return properties;
  }
}
