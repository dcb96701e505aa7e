package com.pelvera.android.framework.views.pdf;

import android.content.Context;

import com.pelvera.android.framework.views.pdf2.XOnePdfView2;

/**
 * The PDF viewer of viewmode "pdfview". It shows the document with the PdfRenderer viewer of
 * "pdfview2".
 */
public class XOnePdfView extends XOnePdfView2 {
    public XOnePdfView(Context context) {
        super(context);
    }
}
