/*
 * Builds EmptyMessage starting from its shared default instance; the marker argument is ignored,
 * and G passes null.
 */
package app.barcode.proto2;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.M1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.e1_2;

public final class EmptyMessageBuilder extends e1_2 implements M1_2 {
   public EmptyMessageBuilder(EmptyBuilderMarker marker) {
      super(EmptyMessage.getDefaultInstance());
   }
}
