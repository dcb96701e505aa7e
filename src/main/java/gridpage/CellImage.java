package gridpage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * The picture of one grid cell: the image named by the cell, the file it resolves to, and the
 * image view that shows it once decoded.
 */
public final class CellImage {
    public final WeakReference<ImageView> target;
    public String ImageName;
    public String ImagePath;
    public Bitmap bitmap;

    public CellImage(ImageView target, String imageName) {
        this.target = new WeakReference<>(target);
        this.ImageName = imageName;
    }

    /**
     * Decodes ImagePath (once) and shows it in the cell, if the cell still exists.
     */
    public void applyImage() {
        final ImageView view = target.get();
        if (view == null || ImagePath == null)
            return;

        if (bitmap == null)
            bitmap = BitmapFactory.decodeFile(ImagePath);

        if (bitmap != null)
            view.setImageBitmap(bitmap);
    }
}
