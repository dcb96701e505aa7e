/*
 * Renders pages of a PDF file into bitmaps for a RecyclerView list. open replaces any earlier
 * PdfRenderer with one for the given file and refreshes the list. After that, getItemCount reports
 * the page count, and each bind renders its page synchronously and hands the bitmap to a
 * PdfPageHolder. Until open succeeds the adapter reports no items.
 */
package pdf.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.error.Throwables;
import app.task3.TaskExecutors;

import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.IOException;

public final class PdfPageAdapter extends RecyclerView.Adapter {

    public final Context context;
    public PdfRenderer renderer;

    public PdfPageAdapter(Context context) {

        this.context = context;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        bindPage((PdfPageHolder) holder, position);
    }

    /**
     * Prints and swallows close failures so cleanup does not replace the caller's result or
     * exception; null is ignored.
     */
    public final void closeQuietly(final AutoCloseable closeable) {

        if (closeable == null) {

            return;
        }

        try {

            closeable.close();
        }
        catch (Exception e) {

            e.printStackTrace();
        }
    }

    public void bindPage(PdfPageHolder holder, int position) {

        final Bitmap bitmap = renderPage(position);

        holder.showBitmap(bitmap);
    }

    @Override
    public PdfPageHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return PdfPageHolder.create(context);
    }

    /**
     * Scales PDF points (1/72 inch) to device pixels, so a 612x792 page at 320 dpi becomes
     * 2720x3520. The page is closed in finally because PdfRenderer keeps only one page open at a
     * time.
     */
    public final Bitmap renderPage(int pageIndex) {

        final int dpi = context.getResources().getDisplayMetrics().densityDpi;

        final PdfRenderer.Page page = renderer.openPage(pageIndex);

        try {

            int width = page.getWidth();
            int height = page.getHeight();

            int finalWidth = width * dpi / 72;
            int finalHeight = dpi * height / 72;

            final Bitmap bitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);

            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            return bitmap;
        }
        finally {

            closeQuietly(page);
        }
    }

    /**
     * Closes the previous renderer first; if the renderer constructor fails, the descriptor is
     * closed before the error propagates, and an IOException is handed to Throwables.propagate,
     * whose result is thrown.
     */
    public void open(File file) {

        if (renderer != null) {

            closeQuietly(renderer);
            renderer = null;
        }

        final ParcelFileDescriptor pfd;

        try {

            pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            try {

                renderer = new PdfRenderer(pfd);
            }
            catch (IOException | RuntimeException e) {

                closeQuietly(pfd);
                throw e;
            }
        }
        catch (IOException e) {

            throw Throwables.propagate(e);
        }

        // RecyclerView adapters must be notified on the main thread, so calls from other threads
        // hand the notification to TaskExecutors.
        if (Utils.isMainThread()) {

            notifyDataSetChanged();
        }
        else {

            TaskExecutors.submitRunnable(this::notifyDataSetChanged);
        }
    }

    @Override
    public int getItemCount() {

        return renderer == null ? 0 : renderer.getPageCount();
    }
}
