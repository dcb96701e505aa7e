package app.routing;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * Vertex of the osm2po graph found nearest to a point, parsed from the server's JSON answer.
 * The id is read at the top level or, for a GeoJSON feature, from its properties.
 */
public final class NearestVertex {
  public final String json;
  public final Object id;

  @SneakyThrows
  public NearestVertex(String json) {
    this.json = json;
    JSONObject obj = new JSONObject(json);
    if (obj.has("id")) {
      id = obj.get("id");
    } else {
      JSONObject properties = obj.optJSONObject("properties");
      id = properties == null ? null : properties.opt("id");
    }
    if (id == null) {
      throw new IllegalStateException("No vertex id in server response: " + json);
    }
  }

  public Object getId() {
    return id;
  }
}
