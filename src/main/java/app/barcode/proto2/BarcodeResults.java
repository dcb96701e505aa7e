/*
 * Defines a message type with two q1_2 list fields and one shared default instance built in the
 * static block. By request ordinal, G returns that instance, a new instance or a
 * BarcodeResultsBuilder.
 */
package app.barcode.proto2;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.M1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.j1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.q1_2;

public final class BarcodeResults extends j1_2 implements M1_2 {
   private static final BarcodeResults DEFAULT_INSTANCE;
   private q1_2 primaryResults_;
   private q1_2 secondaryResults_;

   public static BarcodeResults getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   // Answers the protobuf runtime's requests, selected by the ordinal of the requested method
   @Override
   public final Object G(int method, Object arg0, Object arg1) {
      switch (method - 1) {
         case 0:
            return (byte)1;
         case 1:
            return null;
         case 2:
            return j1_2.x(DEFAULT_INSTANCE, "", new Object[]{"", BarcodeResult.class, "", BarcodeResult.class});
         case 3:
            return new BarcodeResults();
         case 4:
            return new BarcodeResultsBuilder(null);
         case 5:
            return DEFAULT_INSTANCE;
         default:
            return null;
      }
   }

   static {
      // The instance is stored in DEFAULT_INSTANCE before j1_2.A runs, so getDefaultInstance
      // returns it once class initialization is done.
      BarcodeResults instance = DEFAULT_INSTANCE = new BarcodeResults();
      j1_2.A(BarcodeResults.class, instance);
   }

   /**
    * Both lists start from j1_2.u rather than null, so every new instance, the default included,
    * has two non-null list fields.
    */
   public BarcodeResults() {
      q1_2 list = j1_2.u();
      this.primaryResults_ = list;
      list = j1_2.u();
      this.secondaryResults_ = list;
   }
}
