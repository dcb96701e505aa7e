package barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.BarcodeGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * The script object "BarcodeGenerator": renders a code of the given type (the code type names of
 * the camera control, "qrcode" by default) into a PNG file, with ZXing.
 */
@Keep
@ScriptAllowed
public final class BarcodeGeneratorObject implements BarcodeGenerator {

    private BarcodeFormat format = BarcodeFormat.QR_CODE;
    private int width = 300;
    private int height = 300;
    private Integer margin;
    private String destination;

    public BarcodeGeneratorObject(Context context) {
    }

    public static BarcodeFormat toFormat(String type) {
        switch (type.toLowerCase(Locale.US)) {
            case "qrcode": return BarcodeFormat.QR_CODE;
            case "aztec": return BarcodeFormat.AZTEC;
            case "code128": return BarcodeFormat.CODE_128;
            case "code39": return BarcodeFormat.CODE_39;
            case "code93": return BarcodeFormat.CODE_93;
            case "codabar": return BarcodeFormat.CODABAR;
            case "datamatrix": return BarcodeFormat.DATA_MATRIX;
            case "ean13": return BarcodeFormat.EAN_13;
            case "ean8": return BarcodeFormat.EAN_8;
            case "itf": return BarcodeFormat.ITF;
            case "upca": return BarcodeFormat.UPC_A;
            case "upce": return BarcodeFormat.UPC_E;
            case "pdf417": return BarcodeFormat.PDF_417;
            default: throw new IllegalArgumentException("Unknown barcode type " + type);
        }
    }

    @ScriptAllowed
    @Override
    public void setType(String type) {
        format = toFormat(type);
    }

    @ScriptAllowed
    @Override
    public void setResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @ScriptAllowed
    @Override
    public void setDestinationFile(String path) {
        destination = path;
    }

    @ScriptAllowed
    @Override
    public void setMargin(int margin) {
        this.margin = margin;
    }

    @ScriptAllowed
    @Override
    public void generate(String data) {
        if (TextUtils.isEmpty(destination))
            throw new IllegalStateException("Generate(): Empty destination file");
        final Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        if (margin != null)
            hints.put(EncodeHintType.MARGIN, margin);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        final BitMatrix matrix;
        try {
            matrix = new MultiFormatWriter().encode(data, format, width, height, hints);
        } catch (WriterException e) {
            throw new IllegalArgumentException("Generate(): " + e.getMessage(), e);
        }
        final int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++)
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        }
        final Bitmap bitmap = Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        final File file = new File(destination);
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException("Generate(): Cannot write " + destination, e);
        } finally {
            bitmap.recycle();
        }
    }
}
