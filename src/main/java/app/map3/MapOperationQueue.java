/*
 * Collects map commands as MapOperation records and later replays them against one MapController,
 * in the order they were added. Each add method builds a record of one OperationType. flush walks
 * the list, calls the controller method that matches each type, and then empties the list, so each
 * record is applied at most once.
 */
package app.map3;

import android.graphics.Point;

import java.util.Iterator;
import java.util.LinkedList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;

public final class MapOperationQueue {
   public final MapController mapController;
   public final LinkedList operations = new LinkedList();

   public MapOperationQueue(MapController mapController) {
      this.mapController = mapController;
   }

   public void addAnimateToPoint(int x, int y) {
      operations.add(new MapOperation(OperationType.AnimateToPoint, new Point(x, y), null));
   }

   public void addAnimateToGeoPoint(GeoPoint geoPoint, Double zoom, Long duration, Float speed, Boolean animated) {
      operations.add(new MapOperation(OperationType.AnimateToGeoPoint, null, geoPoint, zoom, duration, speed, animated));
   }

   /**
    * An operation whose needed point or geoPoint is null is skipped. The list must not be changed
    * while this loop runs, because the LinkedList iterator would then throw
    * ConcurrentModificationException.
    */
   public void flush() {
      Iterator iterator = operations.iterator();

      while(iterator.hasNext()) {
         MapOperation operation = (MapOperation)iterator.next();
         OperationType type = operation.getType();
         GeoPoint geoPoint = operation.getGeoPoint();
         Point point = operation.getPoint();
         switch(type) {
         case SetCenterPoint:
            if (geoPoint != null) {
               mapController.setCenter(geoPoint);
            }
            break;
         case AnimateToPoint:
            if (point != null) {
               mapController.animateTo(point.x, point.y);
            }
            break;
         case AnimateToGeoPoint:
            if (geoPoint != null) {
               mapController.animateTo(geoPoint, operation.getZoom(), operation.getDuration(), operation.getSpeed(), operation.getAnimated());
            }
            break;
         case ZoomToSpanPoint:
            if (point != null) {
               mapController.zoomToSpan(point.x, point.y);
            }
         }
      }

      operations.clear();
   }

   public void addSetCenterPoint(GeoPoint geoPoint) {
      operations.add(new MapOperation(OperationType.SetCenterPoint, null, geoPoint));
   }

   /**
    * Spans in degrees are scaled by one million and truncated toward zero into the Point, so 0.25
    * and 1.5 become 250000 and 1500000; spans above about 2147.48 clamp at Integer.MAX_VALUE.
    */
   public void addZoomToSpanPoint(double latSpan, double lonSpan) {
      operations.add(new MapOperation(OperationType.ZoomToSpanPoint, new Point((int)(latSpan * 1000000.0D), (int)(lonSpan * 1000000.0D)), null));
   }
}
