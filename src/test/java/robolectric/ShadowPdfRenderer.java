package robolectric;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test environment fix, not program code: Robolectric 4.18.1 has no PdfRenderer shadow and the native
 * PDFium does not run on the host. This one reads the document from the file descriptor, counts its
 * page objects ("/Type /Page") with their MediaBox sizes (612x792 points without one) and renders
 * blank white pages. As on Android, one page may be open at a time. Register it with
 * {@code @Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})}.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

    @RealObject
    private PdfRenderer realObject;
    private ParcelFileDescriptor input;
    /** Width and height in points of each page. */
    private final List<int[]> pages = new ArrayList<>();
    private PdfRenderer.Page openPage;
    private boolean closed;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        if (input == null)
            throw new NullPointerException("File descriptor cannot be null!");
        this.input = input;
        final String text = read(input);
        if (!text.startsWith("%PDF-"))
            throw new IOException("file not in PDF format or corrupted");
        final Matcher page = PAGE.matcher(text);
        while (page.find()) {
            final int end = text.indexOf("endobj", page.end());
            final Matcher box = MEDIA_BOX.matcher(text.substring(page.end(), end < 0 ? text.length() : end));
            pages.add(box.find()
                    ? new int[] {(int) (Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1))),
                            (int) (Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2)))}
                    : new int[] {612, 792});
        }
    }

    /** Reads the whole file from its start, leaving the descriptor open for close(). */
    private static String read(ParcelFileDescriptor input) throws IOException {
        final FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final ByteBuffer buffer = ByteBuffer.allocate(8192);
        long position = 0;
        int count;
        while ((count = channel.read(buffer, position)) > 0) {
            out.write(buffer.array(), 0, count);
            position += count;
            buffer.clear();
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    @Implementation
    protected int getPageCount() {
        throwIfClosed();
        return pages.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        throwIfClosed();
        if (openPage != null)
            throw new IllegalStateException("Current page not closed");
        if (index < 0 || index >= pages.size())
            throw new IllegalArgumentException("Invalid page index");
        openPage = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realObject), ClassParameter.from(int.class, index));
        return openPage;
    }

    @Implementation
    protected void close() {
        throwIfClosed();
        if (openPage != null)
            openPage.close();
        closed = true;
        try {
            input.close();
        } catch (IOException e) {
            // Android's PdfRenderer closes its input quietly too
        }
    }

    @Implementation
    protected void finalize() {
    }

    private void throwIfClosed() {
        if (closed)
            throw new IllegalStateException("Already closed");
    }

    /** A page of the document above. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer document;
        private int index;
        private boolean closed;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.document = org.robolectric.shadow.api.Shadow.extract(renderer);
            this.index = index;
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return document.pages.get(index)[0];
        }

        @Implementation
        protected int getHeight() {
            return document.pages.get(index)[1];
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            throwIfClosed();
            if (destination.getConfig() != Bitmap.Config.ARGB_8888)
                throw new IllegalArgumentException("Unsupported pixel format");
            destination.eraseColor(Color.WHITE);
        }

        @Implementation
        protected void close() {
            throwIfClosed();
            closed = true;
            document.openPage = null;
        }

        @Implementation
        protected void finalize() {
        }

        private void throwIfClosed() {
            if (closed)
                throw new IllegalStateException("Already closed");
        }
    }
}
