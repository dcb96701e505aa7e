/*
 * Holds a barcode's name, description, enabled flag and numeric format code. One shared default
 * instance is built at class load and passed to j1_2.A. G is the single entry point: it returns
 * the stored byte, the field table, a new instance, a new builder or the default instance.
 */
package app.barcode.proto;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.M1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.j1_2;

public final class BarcodeInfo extends j1_2 implements M1_2 {
    private static final BarcodeInfo DEFAULT_INSTANCE;
    private int bitField0_;
    private int formatCode;
    private boolean enabled;
    /**
     * Starts at 2. G with method 1 returns it. G with any method other than 1 and 3 to 6
     * overwrites it with 0 for a null arg, or 1 otherwise.
     */
    private byte memoizedIsInitialized = 2;
    private String name = "";
    private String description = "";

    static {
        BarcodeInfo info = new BarcodeInfo();
        DEFAULT_INSTANCE = info;
        j1_2.A(BarcodeInfo.class, info);
    }

    public static BarcodeInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static BarcodeInfo getDefault() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object G(int method, Object arg, Object extra) {
        int switchIndex = method - 1;
        if (switchIndex != 0) {
            int one = 1;
            if (switchIndex != 2) {
                if (switchIndex != 3) {
                    if (switchIndex != 4) {
                        if (switchIndex != 5) {
                            memoizedIsInitialized = arg == null ? (byte) 0 : (byte) one;
                            return null;
                        }
                        return DEFAULT_INSTANCE;
                    }
                    return new BarcodeInfoBuilder(null);
                }
                return new BarcodeInfo();
            }
            Object[] rawInfo = {"", "", "", FieldType.INSTANCE, "", ""};
            return j1_2.x(DEFAULT_INSTANCE,
                    "",
                    rawInfo);
        }
        return memoizedIsInitialized;
    }

    public final String getDescription() {
        return description;
    }

    public final String getName() {
        return name;
    }

    public final int getScanMode() {
        int mode = NumberMapper.fromValue(formatCode);
        // A zero from the mapper is reported as 1, so the result is never 0.
        return mode == 0 ? 1 : mode;
    }
}
