/*
 * Same check as FormatVerifier but against ModeMapper, used by BarcodeResult's field table for the
 * mode code.
 */
package app.barcode.proto;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.n1_2;

public final class ModeVerifier implements n1_2 {
    public static final n1_2 INSTANCE = new ModeVerifier();

    @Override
    public final boolean k(int value) {
        return ModeMapper.fromValue(value) != 0;
    }
}
