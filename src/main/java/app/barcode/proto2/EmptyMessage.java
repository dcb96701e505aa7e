/*
 * Defines a message type with no fields of its own, since j1_2.x receives a null object array. G
 * otherwise returns the shared default instance, a new instance or an EmptyMessageBuilder.
 */
package app.barcode.proto2;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.M1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.j1_2;

public final class EmptyMessage extends j1_2 implements M1_2 {
   private static final EmptyMessage DEFAULT_INSTANCE;

   public static EmptyMessage getDefaultInstance() {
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
            return j1_2.x(DEFAULT_INSTANCE, "", null);
         case 3:
            return new EmptyMessage();
         case 4:
            return new EmptyMessageBuilder(null);
         case 5:
            return DEFAULT_INSTANCE;
         default:
            return null;
      }
   }

   static {
      // The instance is created and passed to j1_2.A once during class initialization, and every
      // getDefaultInstance call returns this same object.
      EmptyMessage instance = DEFAULT_INSTANCE = new EmptyMessage();
      j1_2.A(EmptyMessage.class, instance);
   }
}
