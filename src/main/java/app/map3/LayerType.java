/*
 * Lists the map layer kinds. allValues builds a new array on each call holding all thirteen
 * constants in declaration order.
 */
package app.map3;

public enum LayerType {

    MapEvents,
    Wms,

    Marker,
    Area,
    Line,
    Route,
    Location,
    Rotation,

    Compass,
    Scale,
    Minimap,
    
    Kml,
    GeoJson;

    public static LayerType[] allValues() {
        return new LayerType[]{
            MapEvents,
            Wms,
            Marker,
            Area,
            Line,
            Route,
            Location,
            Rotation,
            Compass,
            Scale,
            Minimap,
            Kml,
            GeoJson};
    }

}
