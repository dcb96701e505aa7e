package barcode;

import A6.b_2;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;

import u3.t;

public class BarcodeResult
{
    public final x6.a_2 barcode;
    public final Rect boundingBox;
    public final Point[] cornerPoints;
    
    /**
     * Box and corner points go through b_2 only when both they and matrix are non-null; either
     * field may stay null.
     */
    public BarcodeResult(final x6.a_2 source, final Matrix matrix) {
        this.barcode = (x6.a_2)t.l(source);
        final Rect rect = source.a();
        if (rect != null && matrix != null) {
            b_2.c(rect, matrix);
        }
        this.boundingBox = rect;
        final Point[] points = source.d();
        if (points != null && matrix != null) {
            b_2.b(points, matrix);
        }
        this.cornerPoints = points;
    }
    
    public Point[] getCornerPoints() {
        return this.cornerPoints;
    }
    
    /**
     * Zero and anything above 4096 both become -1; negative values are returned unchanged.
     */
    public int getFormat() {
        final int format = this.barcode.getFormat();
        if (format > 4096) {
            return -1;
        }
        if (format == 0) {
            return -1;
        }
        return format;
    }
    
    public String getDisplayValue() {
        return this.barcode.b();
    }
    
    public int getValueType() {
        return this.barcode.c();
    }
}
