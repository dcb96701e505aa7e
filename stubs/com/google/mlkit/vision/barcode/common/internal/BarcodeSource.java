// Stand-in for ML Kit barcode scanning (com.google.mlkit:barcode-scanning), which no registry here
// serves. Only the members the project calls. The project's barcode.BarcodeResult is ML Kit's Barcode
// built over one of these sources.
package com.google.mlkit.vision.barcode.common.internal;

import android.graphics.Point;
import android.graphics.Rect;

public interface BarcodeSource {
    Rect getBoundingBox();

    Point[] getCornerPoints();

    int getFormat();

    String getRawValue();

    String getDisplayValue();

    int getValueType();
}
