/*
 * Accepts a format code only when FormatMapper.fromValue maps it to a nonzero value;
 * BarcodeResult's field table uses the shared INSTANCE.
 */
package app.barcode.proto;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.n1_2;

public final class FormatVerifier implements n1_2 {
    public static final n1_2 INSTANCE = new FormatVerifier();

    @Override
    public final boolean k(int value) {
        return FormatMapper.fromValue(value) != 0;
    }
}
