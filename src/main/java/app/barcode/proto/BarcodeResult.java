/*
 * Holds one barcode scan result: format and mode codes, text, raw bytes, a list of BarcodeItem
 * entries, a score and several nested messages. It uses the same G dispatch and class-load default
 * instance as BarcodeInfo. Nested getters never return null, falling back to each type's default
 * instance. The has methods read presence bits from bitField0_. Item writes go through setItemAt,
 * which BarcodeResultBuilder.setItem calls on the builder's held result.
 */
package app.barcode.proto;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.I0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.M1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.j1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.p1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.q1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.s0_2;

import java.util.List;

public final class BarcodeResult extends j1_2 implements M1_2 {
    private static final BarcodeResult DEFAULT_INSTANCE;
    private int bitField0_;
    private int formatCode;
    private Region region;
    private int modeCode;
    private Position position;
    private Size2 size;
    private s0_2 extras;
    private Features features;
    private BarcodeInfo info;
    private ErrorInfo error;
    private ScanSettings2 settings;
    private ImageInfo imageInfo;
    private Coordinate coordinate;
    private BarcodeTemplate template;
    private double score;
    private byte memoizedIsInitialized = 2;
    private I0_2 rawData = I0_2.m;
    private String text = "";
    private q1_2 items = j1_2.u();
    private p1_2 indices = j1_2.t();
    private String label = "";
    private q1_2 tags = j1_2.u();
    private boolean enabled = true;
    /**
     * Reads rawData, so it relies on rawData's initializer running first. Java runs field
     * initializers in declaration order, so moving this line above rawData would leave defaultData
     * null.
     */
    private I0_2 defaultData = rawData;

    static {
        BarcodeResult result = new BarcodeResult();
        DEFAULT_INSTANCE = result;
        j1_2.A(BarcodeResult.class, result);
    }

    public static BarcodeResult getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static void setItemAt(BarcodeResult result, int index, BarcodeItem item) {
        // Throws NullPointerException for a null item before the list is touched.
        item.getClass();
        q1_2 items = result.items;
        // When items.a() is false, the list is first replaced by j1_2.v(items), and the write goes
        // to that replacement rather than to the original object.
        if (!items.a()) {
            result.items = j1_2.v(items);
        }
        result.items.set(index, item);
    }

    @Override
    public final Object G(int method, Object arg, Object extra) {
        // Dispatch on method - 1. Method 1 returns memoizedIsInitialized, 3 the field table, 4 a
        // new BarcodeResult, 5 a new builder and 6 the default. Any other value, such as 2, stores
        // 0 or 1 depending on whether arg is null, and returns null.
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
                    return new BarcodeResultBuilder(null);
                }
                return new BarcodeResult();
            }
            // The table includes FormatVerifier and ModeVerifier, which accept an int only when
            // the matching mapper returns nonzero, and lists BarcodeItem.class twice.
            Object[] rawInfo = {"", "", FormatVerifier.INSTANCE, "", "", "", ModeVerifier.INSTANCE, "", "", "", "", "", "",
                    "", BarcodeItem.class, "", "", BarcodeItem.class, "", "", "", "", "", "", "", "",
                    ""};
            return j1_2.x(DEFAULT_INSTANCE,
                    "",
                    rawInfo);
        }
        return memoizedIsInitialized;
    }

    public final int getMode() {
        int mode = ModeMapper.fromValue(modeCode);
        return mode == 0 ? 1 : mode;
    }

    public final int getItemCount() {
        return items.size();
    }

    public final s0_2 getExtras() {
        s0_2 extras = this.extras;
        // An unset extras field yields s0_2.I() instead of null.
        return extras == null ? s0_2.I() : extras;
    }

    public final ImageInfo getImageInfo() {
        ImageInfo imageInfo = this.imageInfo;
        return imageInfo == null ? ImageInfo.getDefaultInstance() : imageInfo;
    }

    public final Position getPosition() {
        Position position = this.position;
        return position == null ? Position.getDefaultInstance() : position;
    }

    public final Coordinate getCoordinate() {
        Coordinate coordinate = this.coordinate;
        return coordinate == null ? Coordinate.getDefaultInstance() : coordinate;
    }

    public final Size2 getSize() {
        Size2 size = this.size;
        return size == null ? Size2.getDefaultInstance() : size;
    }

    public final ScanSettings2 getSettings() {
        ScanSettings2 settings = this.settings;
        return settings == null ? ScanSettings2.getDefaultInstance() : settings;
    }

    public final Features getFeatures() {
        Features features = this.features;
        return features == null ? Features.getDefaultInstance() : features;
    }

    public final ErrorInfo getError() {
        ErrorInfo error = this.error;
        return error == null ? ErrorInfo.getDefaultInstance() : error;
    }

    public final BarcodeInfo getInfo() {
        BarcodeInfo info = this.info;
        return info == null ? BarcodeInfo.getDefault() : info;
    }

    public final I0_2 getRawData() {
        return rawData;
    }

    public final String getText() {
        return text;
    }

    public final List getItems() {
        return items;
    }

    /**
     * Presence bits are extras 0x20, region 0x40, position 0x80, size 0x100, error 0x200, settings
     * 0x400, features 0x800, info 0x1000 and template 0x2000. For example, bitField0_ = 0x1020
     * makes only hasInfo and hasExtras true.
     */
    public final boolean hasInfo() {
        return (bitField0_ & 0x1000) != 0;
    }

    public final boolean hasExtras() {
        return (bitField0_ & 0x20) != 0;
    }

    public final boolean hasTemplate() {
        return (bitField0_ & 0x2000) != 0;
    }

    public final boolean hasRegion() {
        return (bitField0_ & 0x40) != 0;
    }

    public final boolean hasFeatures() {
        return (bitField0_ & 0x800) != 0;
    }

    public final boolean hasPosition() {
        return (bitField0_ & 0x80) != 0;
    }

    public final boolean hasSize() {
        return (bitField0_ & 0x100) != 0;
    }

    public final boolean hasSettings() {
        return (bitField0_ & 0x400) != 0;
    }

    public final boolean hasError() {
        return (bitField0_ & 0x200) != 0;
    }

    public final int getFormat() {
        int format = FormatMapper.fromValue(formatCode);
        // As with getMode, a zero from FormatMapper is reported as 1, so callers get 1 even for a
        // code that FormatVerifier would reject.
        return format == 0 ? 1 : format;
    }
}
