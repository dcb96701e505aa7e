package drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws on a BaseDrawingView: brush and eraser strokes, added images, lines and text, undo and
 * redo of all of them, image effects and capture of the result.
 */
public final class DrawingEngine {

    private final BaseDrawingView view;
    private final ExternalStateListener listener;

    // Brush strokes (BrushView.Stroke) and added item views, oldest first.
    private final List<Object> undoStack = new ArrayList<>();
    private final List<Object> redoStack = new ArrayList<>();

    boolean brushEnabled;
    private boolean eraser;
    private int brushColor = Color.BLACK;
    private float brushSize = 25f;
    private float eraserSize = 50f;
    private int opacity = 100;

    // The image as loaded, and what the last pixel effect made of it.
    private Bitmap originalImage;
    private Bitmap filteredImage;

    private DrawingEngine(Builder builder) {
        this.view = builder.drawingView;
        this.listener = builder.listener;
        this.brushEnabled = builder.defaultEnabled;
        view.brushView.engine = this;
        view.callback = builder.callback;
    }

    Paint newPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        if (eraser) {
            paint.setStrokeWidth(eraserSize);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            paint.setStrokeWidth(brushSize);
            paint.setColor(brushColor);
            paint.setAlpha(Color.alpha(brushColor) * opacity / 100);
        }
        return paint;
    }

    void strokeStarted() {
        if (listener != null) {
            listener.onViewChangeStarted(DrawingType.BrushDrawing);
        }
    }

    void strokeEnded(BrushView.Stroke stroke) {
        undoStack.add(stroke);
        redoStack.clear();
        if (listener != null) {
            listener.onViewChangeEnded(DrawingType.BrushDrawing);
            listener.onViewAdded(DrawingType.BrushDrawing, undoStack.size());
        }
    }

    /** True draws with the brush, false stops drawing; either way the eraser is put away. */
    public void setBrushDrawingMode(boolean enabled) {
        brushEnabled = enabled;
        eraser = false;
    }

    public void brushEraser() {
        brushEnabled = true;
        eraser = true;
    }

    public void setBrushColor(int color) {
        brushColor = color;
    }

    public void setBrushSize(float size) {
        brushSize = size;
    }

    public float getBrushSize() {
        return brushSize;
    }

    public void setEraserSize(float size) {
        eraserSize = size;
    }

    public float getEraserSize() {
        return eraserSize;
    }

    /** Brush opacity in percent, 0 to 100. */
    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public int getOpacity() {
        return opacity;
    }

    public void addImage(Bitmap bitmap) {
        ImageView imageView = new ImageView(view.getContext());
        imageView.setImageBitmap(bitmap);
        addItem(imageView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, DrawingType.Image);
    }

    /** Adds a horizontal line across the whole width, size pixels thick. */
    public void addLine(int color, int size) {
        View line = new View(view.getContext());
        line.setBackgroundColor(color);
        addItem(line, ViewGroup.LayoutParams.MATCH_PARENT, size, DrawingType.Line);
    }

    public void addText(TextItem textItem) {
        final TextView textView = new TextView(view.getContext());
        textItem.applyTo(textView);
        if (textItem.editable) {
            textView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onTextChanged(v, textView.getText().toString(), textView.getCurrentTextColor());
                }
            });
        }
        addItem(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, DrawingType.Text);
    }

    private void addItem(View item, int width, int height, DrawingType type) {
        item.setTag(type);
        view.addItem(item, width, height);
        undoStack.add(item);
        redoStack.clear();
        if (listener != null) {
            listener.onViewAdded(type, undoStack.size());
        }
    }

    /** Takes back the last stroke or item; false when there is nothing to undo. */
    public boolean undo() {
        if (undoStack.isEmpty()) {
            return false;
        }
        Object item = undoStack.remove(undoStack.size() - 1);
        redoStack.add(item);
        DrawingType type;
        if (item instanceof View) {
            view.removeView((View) item);
            type = (DrawingType) ((View) item).getTag();
        } else {
            view.brushView.strokes.remove(item);
            view.brushView.invalidate();
            type = DrawingType.BrushDrawing;
        }
        if (listener != null) {
            listener.onViewRemoved(type, undoStack.size());
        }
        return true;
    }

    /** Puts back the last undone stroke or item; false when there is nothing to redo. */
    public boolean redo() {
        if (redoStack.isEmpty()) {
            return false;
        }
        Object item = redoStack.remove(redoStack.size() - 1);
        undoStack.add(item);
        DrawingType type;
        if (item instanceof View) {
            view.restoreItem((View) item);
            type = (DrawingType) ((View) item).getTag();
        } else {
            view.brushView.strokes.add((BrushView.Stroke) item);
            view.brushView.invalidate();
            type = DrawingType.BrushDrawing;
        }
        if (listener != null) {
            listener.onViewAdded(type, undoStack.size());
        }
        return true;
    }

    /** Removes every stroke and item; the image and its effect stay. */
    public void clearAll() {
        for (Object item : undoStack) {
            if (item instanceof View) {
                view.removeView((View) item);
            }
        }
        for (Object item : redoStack) {
            if (item instanceof View) {
                view.removeView((View) item);
            }
        }
        undoStack.clear();
        redoStack.clear();
        view.brushView.strokes.clear();
        view.brushView.invalidate();
    }

    /**
     * Applies the effect to the image, in place of the previous one. None restores the image as
     * loaded.
     */
    public void setFilterEffect(FilterEffect effect) {
        ImageView source = view.getSource();

        // An image set since the last effect becomes the new original.
        Drawable drawable = source.getDrawable();
        Bitmap shown = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        if (shown != filteredImage) {
            originalImage = shown;
            filteredImage = null;
        }

        source.setColorFilter(effect.colorMatrix == null ? null : new ColorMatrixColorFilter(effect.colorMatrix));
        source.setScaleX(effect == FilterEffect.FlipHorizontal ? -1f : 1f);
        source.setScaleY(effect == FilterEffect.FlipVertical ? -1f : 1f);
        source.setRotation(effect == FilterEffect.Rotate ? 90f : 0f);

        if (originalImage == null) {
            return;
        }
        if (effect.changesPixels()) {
            filteredImage = effect.process(originalImage);
            source.setImageBitmap(filteredImage);
        } else if (filteredImage != null) {
            filteredImage = null;
            source.setImageBitmap(originalImage);
        }
    }

    /** The view as drawn now, or null before it has a size. */
    public Bitmap captureBitmap() {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static final class Builder {
        private BaseDrawingView drawingView;
        private ExternalStateListener listener;
        private boolean defaultEnabled;
        private DrawingViewCallback callback;

        public Builder setDrawingView(BaseDrawingView drawingView) {
            this.drawingView = drawingView;
            return this;
        }

        public Builder setOnDrawingListener(ExternalStateListener listener) {
            this.listener = listener;
            return this;
        }

        /** Whether the brush draws from the start. */
        public Builder setDefaultEnabled(boolean defaultEnabled) {
            this.defaultEnabled = defaultEnabled;
            return this;
        }

        public Builder setCallback(DrawingViewCallback callback) {
            this.callback = callback;
            return this;
        }

        public DrawingEngine build() {
            if (drawingView == null) {
                throw new IllegalStateException("drawingView == null");
            }
            return new DrawingEngine(this);
        }
    }
}
