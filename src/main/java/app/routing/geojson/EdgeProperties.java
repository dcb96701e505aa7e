/*
 * Turns the properties object of one routing GeoJSON feature into immutable edge attributes: ids,
 * name, flags, length, travel time, end nodes and direction markers. A null object yields zeros
 * and empty strings. Otherwise each key lookup passes those same defaults to JsonUtils.
 */
package app.routing.geojson;

import app.util.JsonUtils;

import org.json.JSONObject;

public final class EdgeProperties {
  public final int featureId;
  public final int position;
  public final String name;
  public final String flags;
  public final String noTurns;
  public final double length;
  public final double travelTime;
  public final int sourceNode;
  public final int targetNode;
  public final int oneWay;
  public final int reverse;
  public final int wrongWay;

  public EdgeProperties(JSONObject properties) {
    // Each branch assigns every final field exactly once, as Java requires, so a new field must be
    // set in both branches.
    if (properties == null) {
      this.featureId = 0;
      this.position = 0;
      this.name = "";
      this.flags = "";
      this.noTurns = "";
      this.length = 0.0D;
      this.travelTime = 0.0D;
      this.sourceNode = 0;
      this.targetNode = 0;
      this.oneWay = 0;
      this.reverse = 0;
      this.wrongWay = 0;
    } else {
      // JSON keys differ from field names: id, pos, time, source, target, noturns and oneway feed
      // featureId, position, travelTime, sourceNode, targetNode, noTurns and oneWay.
      featureId = JsonUtils.optInt(properties, "id", 0);
      position = JsonUtils.optInt(properties, "pos", 0);
      name = JsonUtils.optStringOr(properties, "name", "");
      flags = JsonUtils.optStringOr(properties, "flags", "");
      noTurns = JsonUtils.optStringOr(properties, "noturns", "");
      length = JsonUtils.optDouble(properties, "length", 0.0D);
      travelTime = JsonUtils.optDouble(properties, "time", 0.0D);
      sourceNode = JsonUtils.optInt(properties, "source", 0);
      targetNode = JsonUtils.optInt(properties, "target", 0);
      oneWay = JsonUtils.optInt(properties, "oneway", 0);
      reverse = JsonUtils.optInt(properties, "reverse", 0);
      wrongWay = JsonUtils.optInt(properties, "wrongway", 0);
    }
  }

  /**
   * FeatureCollection.toRoute adds this value for every feature to build the route's total length.
   */
  public double getLength() {
    return length;
  }
}
