/*
 * Builder for BarcodeTemplate that starts from its default instance and ignores the marker passed
 * to the constructor.
 */
package app.barcode.proto;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.M1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.e1_2;

public final class BarcodeTemplateBuilder extends e1_2 implements M1_2 {
    public BarcodeTemplateBuilder(BuilderMarker marker) {
        super(BarcodeTemplate.getDefaultInstance());
    }
}
