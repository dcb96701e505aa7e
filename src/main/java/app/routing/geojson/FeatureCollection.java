/*
 * Parses a routing GeoJSON FeatureCollection into Feature objects and flattens them into a
 * RouteResult. The constructor reads type and features once. toRoute then walks the features in
 * list order, appending their points and summing their lengths.
 */
package app.routing.geojson;

import org.osmdroid.util.BoundingBox;
import app.routing.RouteResult;
import app.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class FeatureCollection {
  public final List features;
  public final String type;

  public FeatureCollection(JSONObject json) throws JSONException {
    type = JsonUtils.optString(json, "type");
    features = new ArrayList();
    // A missing features key leaves the list empty, while an entry that is not an object makes
    // getJSONObject throw JSONException.
    var featuresJson = JsonUtils.optJsonArrayOr(json, "features", null);
    if (featuresJson != null) {
      for (int i = 0, l = featuresJson.length(); i < l; i++) {
        JSONObject featureJson = featuresJson.getJSONObject(i);
        features.add(new Feature(featureJson));
      }
    }
  }

  public List getFeatures() {
    return features;
  }

  public RouteResult toRoute() {
    var route = new RouteResult();
    for (Object featureObject : getFeatures()) {
      Feature feature = (Feature) featureObject;
      EdgeProperties properties = feature.getProperties();
      List coordinates = feature.getGeometry().getCoordinates();
      // Points are appended as they are, so an endpoint shared by two consecutive features appears
      // twice.
      route.points.addAll(coordinates);
      // For example, edges of length 120.5 and 79.5 add 200.0 to totalLength.
      route.totalLength += properties.getLength();
    }
    route.bounds = BoundingBox.fromGeoPoints(route.points);
    route.code = 0;
    return route;
  }
}
