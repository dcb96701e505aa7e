/*
 * Wraps a detected barcode. At construction it maps the barcode's bounding box and corner points
 * through an optional matrix. It passes the display value and value type straight through from the
 * source, and normalises the format first.
 */
package barcode;

import com.google.android.gms.common.internal.Preconditions;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.common.internal.CommonConvertUtils;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;


public class BarcodeResult
{
    public final BarcodeSource barcode;
    public final Rect boundingBox;
    public final Point[] cornerPoints;
    
    public BarcodeResult(final BarcodeSource source, final Matrix matrix) {
        this.barcode = Preconditions.checkNotNull(source);
        final Rect rect = source.getBoundingBox();
        // The transform call's result is not assigned, so the stored rect is the object the source
        // returned; a null matrix or a null rect skips the transform.
        if (rect != null && matrix != null) {
            CommonConvertUtils.transformRect(rect, matrix);
        }
        this.boundingBox = rect;
        final Point[] points = source.getCornerPoints();
        if (points != null && matrix != null) {
            CommonConvertUtils.transformPointArray(points, matrix);
        }
        this.cornerPoints = points;
    }
    
    public Point[] getCornerPoints() {
        return this.cornerPoints;
    }
    
    public int getFormat() {
        final int format = this.barcode.getFormat();
        // Zero and anything above 4096 become -1; for example, 256 is returned as is, while 5000
        // gives -1.
        if (format > 4096) {
            return -1;
        }
        if (format == 0) {
            return -1;
        }
        return format;
    }
    
    public String getDisplayValue() {
        return this.barcode.getDisplayValue();
    }
    
    public int getValueType() {
        return this.barcode.getValueType();
    }
}
