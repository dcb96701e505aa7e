/*
 * Holds one PDF page cell: a ContentFramePage that wraps a ZoomableImageView, built by create and
 * given a rendered page through showBitmap.
 */
package pdf.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.views.ContentFramePage;

public final class PdfPageHolder extends RecyclerView.ViewHolder {

    public final ZoomableImageView image;

    public
    PdfPageHolder(View itemView, ZoomableImageView image) {

        super(itemView);

        this.image = image;
    }

    /**
     * Both the frame and the image match their parent, so each page fills its container; the frame
     * becomes the item view, and the image is kept for later bitmap updates.
     */
    public static
    PdfPageHolder create(Context context) {

        ContentFramePage page = ContentFramePage.createFrame(context, false);
        ZoomableImageView image = new ZoomableImageView(context);

        page.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        image.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        page.addView(image);

        return new PdfPageHolder(page, image);
    }

    public void showBitmap(Bitmap bitmap) {

        image.setImageBitmap(bitmap);
    }
}
