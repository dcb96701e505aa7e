/*
 * Immutable record of one deferred map command: its OperationType plus the optional screen point,
 * geographic point and animation settings that MapOperationQueue.flush reads when replaying it.
 * Any member left unset is null, and flush decides for each type which members it uses.
 */
package app.map3;

import android.graphics.Point;

import org.osmdroid.util.GeoPoint;

public final class MapOperation {
   public final OperationType type;
   public final Point point;
   public final GeoPoint geoPoint;
   public final Long duration;
   public final Double zoom;
   public final Float speed;
   public final Boolean animated;

   /**
    * Leaves zoom, duration, speed and animated null; used for the kinds whose replay reads only
    * the point or geoPoint.
    */
   public MapOperation(OperationType type, Point point, GeoPoint geoPoint) {
      this(type, point, geoPoint, null, null, null, null);
   }

   public Boolean getAnimated() {
      return animated;
   }

   public GeoPoint getGeoPoint() {
      return geoPoint;
   }

   public Float getSpeed() {
      return speed;
   }

   public Point getPoint() {
      return point;
   }

   public OperationType getType() {
      return type;
   }

   public Long getDuration() {
      return duration;
   }

   public Double getZoom() {
      return zoom;
   }

   public MapOperation(OperationType type, Point point, GeoPoint geoPoint, Double zoom, Long duration, Float speed, Boolean animated) {
      this.type = type;
      this.point = point;
      this.geoPoint = geoPoint;
      this.duration = duration;
      this.zoom = zoom;
      this.speed = speed;
      this.animated = animated;
   }
}
