/*
 * Turns a barcode result from either of two scanner libraries into a text and a lowercase format
 * name, and reads a format name from a scan-result intent. Both constructors fill the final fields
 * at once, and each picks its own mapping for the format.
 */
package app.menu;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.IntentUtils;

import barcode.BarcodeResult;

public final class BarcodeScanResult {

    public final String text;
    public final String format;

    public BarcodeScanResult(@NonNull BarcodeResult barcodeResult) {
        final String displayValue = barcodeResult.getDisplayValue();
        // A missing display value becomes an empty string, which keeps the non-null contract of
        // getText.
        this.text = displayValue == null ? "" : displayValue;
        this.format = bitsToFormatName(barcodeResult);
    }

    /**
     * The zxing result's string form is taken as the text.
     */
    public BarcodeScanResult(@NonNull com.google.zxing.Result barcodeResult) {
        this.text = barcodeResult.toString();
        this.format = enumToFormatName(barcodeResult);
    }

    @NonNull
    public String getText() {
        return text;
    }

    @NonNull
    public String getFormat() {
        return format;
    }

    /**
     * Each case matches one single-bit value. Zero, an unlisted value or a value with several bits
     * set falls to "unknown", so a result that carries combined flags gets no specific name.
     */
    public final String bitsToFormatName(@NonNull BarcodeResult barcodeResult) {
        switch (barcodeResult.getFormat()) {
            case 1:
                return "code128";

            case 2:
                return "code39";

            case 4:
                return "code93";

            case 8:
                return "codabar";

            case 16:
                return "datamatrix";

            case 32:
                return "ean13";

            case 64:
                return "ean8";

            case 128:
                return "itf";

            case 256:
                return "qrcode";

            case 512:
                return "upca";

            case 1024:
                return "upce";

            case 2048:
                return "pdf417";

            case 4096:
                return "aztec";

            default:
                return "unknown";
        }
    }

    /**
     * Unlike the bit mapping, this one also covers MAXICODE, the RSS kinds and the UPC/EAN
     * extension. A constant not listed here reaches the IncompatibleClassChangeError below instead
     * of getting a default name.
     */
    public final String enumToFormatName(@NonNull com.google.zxing.Result barcodeResult) {
        switch (barcodeResult.getBarcodeFormat()) {
            case AZTEC:
                return "aztec";

            case CODABAR:
                return "codabar";

            case CODE_128:
                return "code128";

            case CODE_39:
                return "code39";

            case CODE_93:
                return "code93";

            case DATA_MATRIX:
                return "datamatrix";

            case EAN_13:
                return "ean13";

            case EAN_8:
                return "ean8";

            case ITF:
                return "itf";

            case MAXICODE:
                return "maxicode";

            case PDF_417:
                return "pdf417";

            case QR_CODE:
                return "qrcode";

            case RSS_14:
                return "rss14";

            case RSS_EXPANDED:
                return "rss_expanded";

            case UPC_A:
                return "upca";

            case UPC_E:
                return "upce";

            case UPC_EAN_EXTENSION:
                return "upc_ean_extension";

        }

        throw new IncompatibleClassChangeError();
    }

    @Nullable
    public static String readFormatFromIntent(@NonNull Intent intent) {
        final String format = IntentUtils.getStringExtraOr(intent, "SCAN_RESULT_FORMAT", "");

        switch (format) {
            case "QR_CODE":
                return "qrcode";

            default:
                return format;
        }
    }
}
