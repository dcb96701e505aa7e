// Stand-in for ML Kit barcode scanning (com.google.mlkit:barcode-scanning), which no registry here
// serves. Only the members the project calls. The frame is decoded by ZXing; each code found is
// returned as ML Kit's Barcode, which is the project's barcode.BarcodeResult.
package com.google.mlkit.vision.barcode;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import barcode.BarcodeResult;

public final class BarcodeScanner implements Closeable {
    /**
     * ML Kit format bits in bit order: 1 CODE_128 ... 4096 AZTEC.
     */
    private static final BarcodeFormat[] FORMATS = {
            BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
            BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
            BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417,
            BarcodeFormat.AZTEC
    };

    private final BarcodeScannerOptions options;
    private boolean closed;

    BarcodeScanner(BarcodeScannerOptions options) {
        this.options = options;
    }

    public Task<List<BarcodeResult>> process(InputImage image) {
        if (closed)
            return Tasks.forException(new IllegalStateException("Scanner is closed"));
        final MultiFormatReader reader = new MultiFormatReader();
        final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        final List<BarcodeFormat> formats = new ArrayList<>();
        final int bits = options == null ? 0 : options.getBarcodeFormats();
        for (int i = 0; i < FORMATS.length; i++) {
            if (bits == 0 || (bits & (1 << i)) != 0)
                formats.add(FORMATS[i]);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
        final List<BarcodeResult> barcodes = new ArrayList<>();
        try {
            final PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.getLuminance(),
                    image.getWidth(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
            final Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            barcodes.add(new BarcodeResult(new ZxingSource(result), null));
        } catch (NotFoundException e) {
            // no code in this frame
        }
        return Tasks.forResult(barcodes);
    }

    @Override
    public void close() {
        closed = true;
    }

    static int toMlKitFormat(BarcodeFormat format) {
        for (int i = 0; i < FORMATS.length; i++) {
            if (FORMATS[i] == format)
                return 1 << i;
        }
        return -1;
    }

    /**
     * One ZXing result seen through ML Kit's source interface.
     */
    static final class ZxingSource implements BarcodeSource {
        private final Result result;

        ZxingSource(Result result) {
            this.result = result;
        }

        @Override
        public Rect getBoundingBox() {
            final Point[] points = getCornerPoints();
            if (points == null || points.length == 0)
                return null;
            final Rect rect = new Rect(points[0].x, points[0].y, points[0].x, points[0].y);
            for (Point point : points)
                rect.union(point.x, point.y);
            return rect;
        }

        @Override
        public Point[] getCornerPoints() {
            final ResultPoint[] points = result.getResultPoints();
            if (points == null)
                return null;
            final Point[] out = new Point[points.length];
            for (int i = 0; i < points.length; i++)
                out[i] = new Point((int) points[i].getX(), (int) points[i].getY());
            return out;
        }

        @Override
        public int getFormat() {
            return toMlKitFormat(result.getBarcodeFormat());
        }

        @Override
        public String getRawValue() {
            return result.getText();
        }

        @Override
        public String getDisplayValue() {
            return result.getText();
        }

        /**
         * ML Kit value types: 8 URL, 7 plain text.
         */
        @Override
        public int getValueType() {
            final String text = result.getText();
            return text != null && (text.startsWith("http://") || text.startsWith("https://")) ? 8 : 7;
        }
    }
}
