/*
 * Holds a name and a list of TemplateEntry values, with a default instance passed to j1_2.A at
 * class load. G answers calls for the field table, new instances, builders and the default
 * instance.
 */
package app.barcode.proto;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.M1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.j1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.q1_2;

public final class BarcodeTemplate extends j1_2 implements M1_2 {
    private static final BarcodeTemplate DEFAULT_INSTANCE;
    private int bitField0_;
    private String name = "";
    private q1_2 entries = j1_2.u();

    static {
        BarcodeTemplate template = new BarcodeTemplate();
        DEFAULT_INSTANCE = template;
        j1_2.A(BarcodeTemplate.class, template);
    }

    public static BarcodeTemplate getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object G(int method, Object arg, Object extra) {
        // There is no stored byte here, unlike BarcodeInfo. Method 1 always answers 1, and any
        // method other than 1 and 3 to 6 returns null without changing any state.
        int switchIndex = method - 1;
        if (switchIndex != 0) {
            if (switchIndex != 2) {
                if (switchIndex != 3) {
                    if (switchIndex != 4) {
                        if (switchIndex != 5) {
                            return null;
                        }
                        return DEFAULT_INSTANCE;
                    }
                    return new BarcodeTemplateBuilder(null);
                }
                return new BarcodeTemplate();
            }
            Object[] rawInfo = {"", "", "", TemplateEntry.class};
            return j1_2.x(DEFAULT_INSTANCE, "", rawInfo);
        }
        return (byte) 1;
    }
}
