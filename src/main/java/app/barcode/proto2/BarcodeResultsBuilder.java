/*
 * Builds BarcodeResults starting from its shared default instance; the marker argument is ignored,
 * and G passes null.
 */
package app.barcode.proto2;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.M1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.e1_2;

public final class BarcodeResultsBuilder extends e1_2 implements M1_2 {
   public BarcodeResultsBuilder(ResultsBuilderMarker marker) {
      super(BarcodeResults.getDefaultInstance());
   }
}
