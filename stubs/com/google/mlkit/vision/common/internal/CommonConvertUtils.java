// Stand-in for ML Kit vision common (com.google.mlkit:vision-common), which no registry here serves.
// Only the members the project calls.
package com.google.mlkit.vision.common.internal;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

public final class CommonConvertUtils {
    private CommonConvertUtils() {
    }

    /**
     * Maps the rectangle through the matrix in place.
     */
    public static void transformRect(Rect rect, Matrix matrix) {
        RectF rectF = new RectF(rect);
        matrix.mapRect(rectF);
        rect.set((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
    }

    /**
     * Maps each point through the matrix in place.
     */
    public static void transformPointArray(Point[] points, Matrix matrix) {
        float[] xy = new float[points.length * 2];
        for (int i = 0; i < points.length; i++) {
            xy[i * 2] = points[i].x;
            xy[i * 2 + 1] = points[i].y;
        }
        matrix.mapPoints(xy);
        for (int i = 0; i < points.length; i++) {
            points[i].set((int) xy[i * 2], (int) xy[i * 2 + 1]);
        }
    }
}
