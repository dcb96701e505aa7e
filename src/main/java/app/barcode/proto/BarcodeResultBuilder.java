/*
 * Builder for BarcodeResult, started from its default instance, with the marker argument ignored;
 * setItem replaces the list entry at index through BarcodeResult.setItemAt and returns this for
 * chaining.
 */
package app.barcode.proto;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.M1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.e1_2;

public final class BarcodeResultBuilder extends e1_2 implements M1_2 {
    public BarcodeResultBuilder(BuilderMarker marker) {
        super(BarcodeResult.getDefaultInstance());
    }

    public final BarcodeResultBuilder setItem(int index, BarcodeItem item) {
        p();
        BarcodeResult.setItemAt((BarcodeResult) this.m, index, item);
        return this;
    }
}
