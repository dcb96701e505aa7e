/*
 * Defines a message type extending j1_2 that keeps one shared default instance, built and
 * registered in the static block. getDefaultInstance and G both hand out that instance, and G also
 * yields fresh instances or a ValueParser on request.
 */
package app.barcode.proto2;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.M1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.j1_2;

public final class BarcodeResult extends j1_2 implements M1_2 {
   private static final BarcodeResult DEFAULT_INSTANCE;
   private Object cachedData_;
   private int bitField0_ = 0;

   public static BarcodeResult getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   // Answers the protobuf runtime's requests, selected by the ordinal of the requested method
   @Override
   public final Object G(int method, Object arg0, Object arg1) {
      // Subtracting one maps requested ordinal 1 to case 0, and ordinals outside 1 to 6 fall to
      // default and yield null.
      switch (method - 1) {
         case 0:
            return (byte)1;
         case 1:
            return null;
         case 2:
            return j1_2.x(DEFAULT_INSTANCE, "", new Object[]{"", "", EmptyMessage.class, ValueMessage.class, ExtraMessage.class});
         case 3:
            return new BarcodeResult();
         case 4:
            return new ValueParser(null);
         case 5:
            return DEFAULT_INSTANCE;
         default:
            return null;
      }
   }

   static {
      BarcodeResult instance = DEFAULT_INSTANCE = new BarcodeResult();
      j1_2.A(BarcodeResult.class, instance);
   }
}
