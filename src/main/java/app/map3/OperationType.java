/*
 * Kinds of map command MapOperationQueue records; flush picks the controller call by this value.
 */
package app.map3;

public enum OperationType {
   ZoomToSpanPoint,
   AnimateToPoint,
   AnimateToGeoPoint,
   SetCenterPoint;

   private OperationType() {
   }

   public static OperationType[] allTypes() {
      return new OperationType[]{ZoomToSpanPoint, AnimateToPoint, AnimateToGeoPoint, SetCenterPoint};
   }
}
