/*
 * Hosts a script-controllable drawing surface on a page: it reads its look and behaviour from the
 * properties of one field of a data object, lays itself out, and forwards brush, eraser, text,
 * image, filter, undo and redo calls to a DrawingEngine. createView or Refresh stores the data
 * object, page source and insets, then runs initialize the first time the page is not hidden and
 * reload after that. Both paths call getAttributes and then applyLayout. saveDrawing captures the
 * engine's bitmap, scales it to fileSize when set, writes it to disk, stores the file name back
 * into the field, and shrinks the view as feedback. hasDrawingFlag is shared state: script drawing
 * calls and brush strokes set it, while clearing and saving reset it.
 */
package com.pelvera.android.framework.views;

import app.image.ViewLayoutHelper;
import app.javascript.ScriptUtils;
import app.error.ImageUtils;
import app.error.Throwables;
import app.task3.TaskExecutors;
import app.util.StringUtils;
import app.util.ValueConverter;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.MessageFormat;
import java.util.List;
import java.util.UUID;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

import drawing.BaseDrawingView;
import drawing.DrawingEngine;
import drawing.DrawingType;
import drawing.DrawingViewCallback;
import drawing.ExternalStateListener;
import drawing.FilterEffect;
import drawing.TextItem;

import app.core.AnimatorCallbacks;
import app.core.AppContext;
import app.core.DrawingCanvas;
import app.core.PropertyNamed;
import app.core.WebViewHost;
import app.ui.DrawingAnimatorListener2;

import app.page.PageSource;

@ScriptAllowed
public final class XOneDrawingV2 extends BaseDrawingView implements IXoneView, DrawingCanvas, ExternalStateListener {

    /**
     * Built once in initialize from width and height; applyLayout rewrites its size and margins on
     * every reload and reassigns it to the view.
     */
    public LinearLayout.LayoutParams layoutParams;

    public int width;
    public int height;

    public int strokeWidth;
    public int strokeColor;

    public int bgColor;

    public DrawingEngine drawingEngine;

    public int marginLeft;
    public int marginTop;
    public int marginRight;
    public int marginBottom;

    /**
     * Background image resolved from the "img" property; set to null when the property is empty or
     * the path is not an existing regular file.
     */
    public File imageFile;

    public PageSource pageProperties;
    public IXoneObject dataObject;

    /**
     * False until initialize finishes; Refresh reads it to choose between a full initialize and a
     * lighter reload.
     */
    public boolean created;

    /**
     * True while the view sits at the 0.7 scale set by shrink, so restoreScale animates back to 1
     * only once per shrink.
     */
    public boolean scaled;

    /**
     * Target size for saved images; it comes from file-width and file-height, but applyLayout
     * overwrites it with the background image's real size whenever imageFile is set.
     */
    public ImageUtils.Size2 fileSize;

    public String imageFilter;

    public boolean zoomEnabled;

    public float maxZoom;

    /**
     * Kept only as a flag with a getter and setter; none of the shown code reads it.
     */
    public boolean zooming;

    /**
     * Position captured after layout by getViewPosition; zoomAt uses it as the resting position of
     * the view.
     */
    public float viewX;
    public float viewY;

    /**
     * Marks unsaved content; saveDrawing returns false at once while it is false.
     */
    public boolean hasDrawingFlag;
    public boolean keepAspectRatio;

    public int insetLeft;
    public int insetTop;
    public int insetRight;
    public int insetBottom;

    public boolean readOnly;
    public String propName;

    public XOneDrawingV2(Context context) {
        super(context);
        createDrawingEngine();
    }

    /**
     * Static entry point for animation-end callbacks; it forwards to restoreScale so code outside
     * the view can undo the save feedback.
     */
    public static void handleAnimationEnd(XOneDrawingV2 drawing, Animator animation) {
        drawing.restoreScale(animation);
    }

    /**
     * Starts an overshoot animation back to full size and clears scaled, so a second call does
     * nothing until shrink runs again.
     */
    private void restoreScale(Animator animation) {

        if (!scaled) {
            return;
        }

        ViewPropertyAnimator animator = animate();
        animator.setInterpolator(new OvershootInterpolator());
        animator.scaleX(1.f);
        animator.scaleY(1.f);

        scaled = false;
    }

    /**
     * Feedback after a successful save: it animates down to 70% with deceleration and sets scaled
     * so restoreScale can undo it.
     */
    private void shrink() {

        ViewPropertyAnimator animator = animate();
        animator.setInterpolator(new DecelerateInterpolator());
        animator.scaleX(0.7f);
        animator.scaleY(0.7f);

        scaled = true;
    }

    private void applyEnabled() {
        // A read-only field disables the view; readOnly may be widened to true by getAttributes
        // when the property is locked.
        setEnabled(!readOnly);
    }

    /**
     * Hidden views use GONE, so they take no layout space.
     */
    private void applyVisibility(boolean invisible) {

        if(invisible) {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);
    }

    private AppContext getApp() {
        // Assumes the application object is an AppContext; any other Application would cause a
        // ClassCastException here.
        return (AppContext) getContext().getApplicationContext();
    }

    private IXoneApp getAppData() {
        return getApp().getXoneApp();
    }

    /**
     * Loads every layout and stroke setting from the field's properties into fields, without
     * touching the view; applyLayout applies them afterwards.
     */
    private void getAttributes() {

        // propName must be set first because every getProperty call below looks up properties
        // under this name.
        propName = pageProperties.getPropertyData().getName();

        AppContext app = getApp();

        String file = getProperty(PROPERTY_IMAGE);
        IXoneApp appData = getAppData();

        bgColor = StringUtils.parseColor(getProperty(PROPERTY_BG_COLOR), Color.TRANSPARENT);

        // An image is used only when the "img" property is non-empty and resolves to an existing
        // regular file; in every other case imageFile and fileSize are reset to null.
        if(!TextUtils.isEmpty(file)) {

            if(appData == null) {
                throw new NullPointerException("appData == null");
            }

            imageFile = Utils.getFileFromPath(appData.getApplicationName(),
                    appData.getAppPath(), file, false, 2);

            if(!imageFile.exists() || !imageFile.isFile()) {
                imageFile = null;
                fileSize = null;
            }
        }
        else {
            imageFile = null;
            fileSize = null;
        }

        // readOnly can only be widened here: a caller that passed true keeps it, and a locked
        // property turns false into true.
        if(!readOnly) {
            readOnly = ViewLayoutHelper.isPropertyLocked(dataObject, pageProperties, propName);
        }

        String topMargin = getProperty(PROPERTY_MARGIN_TOP);
        Context ctx = getContext();

        // These two app values serve as the reference sizes for the width and the height when
        // sizes and margins are parsed with parseSizeScaled.
        int viewWidth = app.getVersionCode();
        int viewHeight = app.getStackSize();

        marginLeft = Utils.parseSizeScaled(ctx, getProperty(PROPERTY_MARGIN_LEFT), viewWidth,
                insetLeft, insetRight);

        marginTop = Utils.parseSizeScaled(ctx, topMargin, viewHeight,
                insetTop, insetBottom);

        marginRight = Utils.parseSizeScaled(ctx, getProperty(PROPERTY_MARGIN_RIGHT), viewWidth,
                insetLeft, insetRight);

        marginBottom = Utils.parseSizeScaled(ctx, getProperty(PROPERTY_MARGIN_BOTTOM), viewHeight,
                insetTop, insetBottom);

        zoomEnabled = StringUtils.parseBoolean(getProperty(PROPERTY_ZOOM_ENABLED), true);
        maxZoom = ValueConverter.toFloatOr(getProperty(PROPERTY_ZOOM_MAX_SCALE), 3.0f);

        keepAspectRatio = StringUtils.parseBoolean(getProperty(PROPERTY_KEEP_ASPECT_RATIO), true);

        // Without a "tmargin" value the top margin computed above is replaced by 2 dp, e.g. 4 px
        // on a screen with density scale 2.
        if(TextUtils.isEmpty(topMargin)) {

            marginTop = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 2, ctx.getResources().getDisplayMetrics());
        }

        width = Utils.parseSizeScaled(ctx, getProperty(PROPERTY_WIDTH), viewWidth,
                insetLeft, insetRight);

        height = Utils.parseSizeScaled(ctx, getProperty(PROPERTY_HEIGHT), viewHeight,
                insetTop, insetBottom);

        int fileWidth = ValueConverter.toIntOr(getProperty(PROPERTY_FILE_WIDTH), -1);
        int fileHeight = ValueConverter.toIntOr(getProperty(PROPERTY_FILE_HEIGHT), -1);

        // Both file-width and file-height must parse as integers, otherwise fileSize keeps its
        // earlier value (null, or what applyLayout later reads from the image).
        if(fileWidth != -1 && fileHeight != -1) {
            fileSize = new ImageUtils.Size2(fileWidth, fileHeight);
        }

        // Color.parseColor throws on null or on unknown text, so a missing or bad "stroke-color"
        // falls back to black.
        try {
            strokeColor = Color.parseColor(getProperty(PROPERTY_STROKE_COLOR));
        }
        catch(Exception ex) {
            strokeColor = Color.BLACK;
        }

        // Stroke width defaults to 10 and the image filter to an empty string, which applyLayout
        // treats as "no filter".
        strokeWidth = ValueConverter.toIntOr(getProperty(PROPERTY_STROKE_WIDTH), 10);
        imageFilter = StringUtils.asStringOrDefault(getProperty(PROPERTY_IMAGE_FILTER), "");
    }

    /**
     * Captures the engine's current image and returns a bitmap of exactly fileSize when that is
     * set. For example, with a capture of 1080x720 and a fileSize of 800x600, a filtered scaled
     * copy is made and the capture is recycled. If the sizes match, or fileSize is null, the
     * capture itself is returned. In both cases the caller owns the result.
     */
    private Bitmap getResultBitmap() {

        Bitmap bitmap = drawingEngine.captureBitmap();
        if (bitmap == null) {
            throw new IllegalStateException("Cannot capture image");
        }

        Bitmap resultBitmap;

        // Scaling happens only when at least one dimension differs, which avoids an extra bitmap
        // allocation in the common case.
        if (fileSize != null && (bitmap.getWidth() != fileSize.getWidth() || bitmap.getHeight() != fileSize.getHeight())) {
            resultBitmap = Bitmap.createScaledBitmap(bitmap, fileSize.getWidth(), fileSize.getHeight(), true);
            ImageUtils.recycleBitmap(bitmap);
        }
        else {
            resultBitmap = bitmap;
        }

        return resultBitmap;
    }

    /**
     * Pushes the values read by getAttributes onto the view, the engine and the background
     * ImageView; it must run after getAttributes and after layoutParams exists.
     */
    private void applyLayout() {

        layoutParams.width = width;
        layoutParams.height = height;
        layoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);

        drawingEngine.setBrushColor(strokeColor);

        setBackgroundColor(bgColor);

        if(imageFile != null) {

            try {
                // Reading the real image size here makes saved drawings match the background
                // image's pixel size, and it replaces any file-width or file-height values.
                fileSize = ImageUtils.readImageSize(imageFile);
            }
            catch (Exception e) {
                throw Throwables.propagate(e);
            }

            ImageView imageView = getSource();

            // With keep-aspect-ratio the image is letterboxed inside the view; without it, the
            // image is stretched to fill the view's exact width and height.
            if(keepAspectRatio) {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            else {

                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                ViewGroup.LayoutParams imagePar = imageView.getLayoutParams();
                imagePar.width = width;
                imagePar.height = height;

                imageView.setLayoutParams(imagePar);
            }

            imageView.setImageURI(Uri.fromFile(imageFile));
        }

        setLayoutParams(layoutParams);

        drawingEngine.setBrushSize(strokeWidth);

        // Maps the lowercase property spelling to a FilterEffect constant; an unknown name leaves
        // filterEffect null, so no filter is applied.
        if(!TextUtils.isEmpty(imageFilter)) {

            FilterEffect filterEffect = null;

            switch (imageFilter) {

                case "auto_fix":
                    filterEffect = FilterEffect.AutoFix;
                    break;

                case "black_and_white":
                    filterEffect = FilterEffect.BlackAndWhite;
                    break;

                case "brightness":
                    filterEffect = FilterEffect.Brightness;
                    break;

                case "cross_proccess":
                    filterEffect = FilterEffect.CrossProccess;
                    break;

                case "documentary":
                    filterEffect = FilterEffect.Documentary;
                    break;

                case "due_tone":
                    filterEffect = FilterEffect.DueTone;
                    break;

                case "fill_light":
                    filterEffect = FilterEffect.FillLight;
                    break;

                case "fish_eye":
                    filterEffect = FilterEffect.FishEye;
                    break;

                case "flip_vertical":
                    filterEffect = FilterEffect.FlipVertical;
                    break;

                case "flip_horizontal":
                    filterEffect = FilterEffect.FlipHorizontal;
                    break;

                case "gray_scale":
                    filterEffect = FilterEffect.GrayScale;
                    break;

                case "grain":
                    filterEffect = FilterEffect.Grain;
                    break;

                case "saturate":
                    filterEffect = FilterEffect.Saturate;
                    break;

                case "negative":
                    filterEffect = FilterEffect.Negative;
                    break;

                case "tint":
                    filterEffect = FilterEffect.Tint;
                    break;

                case "sepia":
                    filterEffect = FilterEffect.Sepia;
                    break;

                case "temperature":
                    filterEffect = FilterEffect.Temperature;
                    break;

                case "lomish":
                    filterEffect = FilterEffect.Lomish;
                    break;

                case "posterize":
                    filterEffect = FilterEffect.Posterize;
                    break;

                case "vignette":
                    filterEffect = FilterEffect.Vignette;
                    break;

                case "rotate":
                    filterEffect = FilterEffect.Rotate;
                    break;

                case "contrast":
                    filterEffect = FilterEffect.Contrast;
                    break;

                case "sharpen":
                    filterEffect = FilterEffect.Sharpen;
                    break;

                case "none":
                    filterEffect = FilterEffect.None;
                    break;
            }

            if(filterEffect != null) {
                // Goes through the script-facing varargs setFilterEffect, which turns the argument
                // back into a string and resolves it with FilterEffect.valueOf before running it
                // through TaskExecutors.runAndWait.
                setFilterEffect(filterEffect);
            }
        }

        // Posted so the position is read after the pending layout pass has placed the view.
        post(this::getViewPosition);
    }

    /**
     * Builds the engine with this view as both its drawing view and its drawing listener, so brush
     * events come back through onViewChangeStarted and the other listener callbacks.
     */
    private void createDrawingEngine() {

        DrawingEngine drawingEngine = new DrawingEngine.Builder()
                .setDrawingView(this)
                .setOnDrawingListener(this)
                .setDefaultEnabled(true)
                .setCallback(new DrawingViewCallback(this))
                .build();

        this.drawingEngine = drawingEngine;
    }

    /**
     * Creates missing parent folders for a save target; a null destination or an existing parent
     * is a no-op, and a failed mkdirs throws an IO error naming the file.
     */
    private static void ensureParentDirs(File destination) {

        if(destination == null) {
            return;
        }

        File imageParent = destination.getParentFile();

        if(imageParent != null && !imageParent.exists()) {

            if(!imageParent.mkdirs()) {
                throw Throwables.throwIo("Cannot create missing parent folders for file " +
                        destination.getAbsolutePath());
            }
        }
    }

    /**
     * Full setup path. created is false while it runs, and the order matters: attributes, then the
     * tag, then layoutParams, then applyLayout, which needs layoutParams.
     */
    private void initialize() {

        created = false;

        getAttributes();

        setTag(propName);

        layoutParams = new LinearLayout.LayoutParams(width, height);

        applyLayout();
        applyEnabled();
        // Both callers reach here only after isPageReady returned false, so in practice this makes
        // the view VISIBLE.
        applyVisibility(isPageReady());

        // Registers the animation listener once; later animate() calls from shrink, restoreScale
        // and zoomAt share the same ViewPropertyAnimator.
        setAnimatorListener(new DrawingAnimatorListener2(this));

        created = true;
    }

    /**
     * Lighter refresh for an already created view: it rereads and reapplies properties without
     * rebuilding layoutParams or the animation listener.
     */
    private void reload() {
        getAttributes();

        applyLayout();
        applyEnabled();
    }

    /**
     * Reads a property of the current field from the data object; a checked exception from the
     * data layer is rethrown unchecked through Throwables.propagate.
     */
    private String getProperty(String name) {

        try {
            return dataObject.FieldPropertyValue(propName, name);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    private void setAnimatorListener(AnimatorCallbacks listener) {
        animate().setListener(listener);
    }

    /**
     * Writes the field's value, for example the saved image name or null after clearing, with
     * checked exceptions rethrown unchecked.
     */
    private void setPropertyValue(Object value) {

        try {
            dataObject.SetPropertyValue(propName, value);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Returns pageProperties.isHidden(), so true means the page is hidden and the view should not
     * be built or shown.
     */
    private boolean isPageReady() {

        try {
            return pageProperties.isHidden();
        } catch (RuntimeException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Writes the bitmap at quality 100 and closes the stream in every case; PNG ignores the
     * quality value. A path that cannot be opened is rethrown unchecked.
     */
    public final void saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, File imagePath) {

        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(imagePath);
            bitmap.compress(format, 100, stream);
        } catch (FileNotFoundException e) {
            throw Throwables.propagate(e);
        } finally {
            Utils.closeQuietly(stream);
        }

    }

    private void getViewPosition() {

        this.viewX = getX();
        this.viewY = getY();
    }

    @Override
    public void onTextChanged(View view, String text, int colorCode) {

    }

    /**
     * Stores the context it needs from the container, then builds the view right away unless the
     * page is hidden; a hidden view stays uncreated until Refresh sees it visible.
     */
    @Override
    public void createView(Context context, AppContext appContext, WebViewHost webViewHost,
                           IXoneObject dataObject, PageSource pageProperties,
                           Boolean isGroup, Boolean isFrame, Boolean isRefreshing, Boolean readOnly,
                           PropertyNamed propertyNamed, int insetLeft, int insetTop,
                           int insetRight, int insetBottom, int containerIndex, List list, int actualStackSize, int containerFlags) {

        this.dataObject = dataObject;
        this.pageProperties = pageProperties;
        this.readOnly = readOnly;

        this.insetLeft = insetLeft;
        this.insetTop = insetTop;
        this.insetRight = insetRight;
        this.insetBottom = insetBottom;

        if(isPageReady()) {
            return;
        }

        initialize();
    }

    @Override
    public PropertyNamed getCssItem() {
        return null;
    }

    @Override
    public String getPropName() {
        return propName;
    }

    @Override
    public IXoneObject getDataObject() {
        return dataObject;
    }

    @Override
    public boolean isCreated() {
        return created;
    }

    /**
     * Called again with possibly new data and insets. The view's visibility is updated first, and
     * the rest of the work is skipped while hidden. Otherwise it creates the view on its first
     * visible refresh and reloads it on later ones.
     */
    @Override
    public void Refresh(Context context, AppContext appContext, WebViewHost webViewHost,
                        IXoneObject dataObject, PageSource pageProperties, Boolean readOnly,
                        PropertyNamed propertyNamed, int insetLeft, int insetTop, int insetRight,
                        int insetBottom, int containerIndex, List list, int actualStackSize, int containerFlags) {

        this.dataObject = dataObject;
        this.pageProperties = pageProperties;
        this.readOnly = readOnly;

        this.insetLeft = insetLeft;
        this.insetTop = insetTop;
        this.insetRight = insetRight;
        this.insetBottom = insetBottom;

        boolean invisible = isPageReady();

        applyVisibility(invisible);

        if(invisible) {
            return;
        }

        if(!created) {
            initialize();
        }
        else {
            reload();
        }
    }

    /**
     * Script call AddImage(path): it resolves the path against the app, checks that the file
     * exists and decodes it before drawing. A missing or undecodable file throws
     * IllegalArgumentException and leaves hasDrawingFlag unchanged.
     */
    @ScriptAllowed
    @Override
    public DrawingCanvas addImage(Object... args) {

        Utils.checkArgCount("AddImage", args, 1);

        String filePath = StringUtils.asStringOrDefault(args[0], "");

        AppContext appContext = getApp();

        File imageFile = Utils.getFileFromPathFlagged(
                appContext.getVersionName(), appContext.getLanguage(), filePath, false);

        if (!imageFile.exists()) {
            throw new IllegalArgumentException(
                    MessageFormat.format("AddImage(): File {0} does not exist", imageFile.getAbsolutePath()));
        }

        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());

        if(bitmap == null) {
            throw new IllegalArgumentException(
                    MessageFormat.format("AddImage(): Cannot decode file {0}", imageFile.getAbsolutePath()));
        }

        // Decoding happens on the calling thread; only the engine call goes through
        // TaskExecutors.runAndWait, which blocks until it completes.
        TaskExecutors.runAndWait(() -> drawBitmap(bitmap));

        hasDrawingFlag = true;

        return this;
    }

    /**
     * Script call AddLine({color, width}): missing keys default to black and 15. A first argument
     * that is not a NativeObject fails the cast.
     */
    @ScriptAllowed
    @Override
    public DrawingCanvas addLine(Object... args) {

        Utils.checkArgsPresent("AddLine", args);
        Utils.checkArgCount("AddLine", args, 1);

        NativeObject scriptObject = (NativeObject) args[0];
        int color = ScriptUtils.getColor(scriptObject, "color", Color.BLACK);
        int size = ScriptUtils.getIntOr(scriptObject, "width", 15);

        TaskExecutors.runAndWait(() -> drawLine(color, size));

        hasDrawingFlag = true;

        return this;
    }

    /**
     * Script call AddText(arg): a script object supplies text and styling, while any other value
     * is used as plain text with all styling left null.
     */
    @ScriptAllowed
    @Override
    public DrawingCanvas addText(Object... args) {

        Utils.checkArgCount("AddText", args, 1);

        Typeface typeface = null;
        String text = "";
        Integer backgroundColorAsString = null;
        Integer textColorAsString = null;
        Float textSize = null;
        Integer gravity = null;
        Drawable drawableBackground = null;
        boolean canEdit = false;

        Object firstArg = args[0];

        if(firstArg instanceof Scriptable) {

            NativeObject scriptObject = (NativeObject) args[0];
            text = ScriptUtils.getStringOr(scriptObject, "text", "");
            backgroundColorAsString = ScriptUtils.getColor(scriptObject, "backgroundColor", Color.TRANSPARENT);
            textColorAsString = ScriptUtils.getColor(scriptObject, "textColor", Color.BLACK);
            textSize = ScriptUtils.getFloatObject(scriptObject, "textSize", null);

            // textSize is given in sp and converted to pixels; for example 16 sp becomes 32 px at
            // a density scale of 2 with the default font scale.
            if(textSize != null) {

                textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,
                        getResources().getDisplayMetrics());
            }

            String fontAsset = ScriptUtils.getStringOr(scriptObject, "font", "");

            AppContext appContext = getApp();
            String appName = appContext.getVersionName();
            String appDir = appContext.getLanguage();

            if(!TextUtils.isEmpty(fontAsset)) {

                typeface = Typeface.createFromFile(Utils.getFileFromPath(appName, appDir, fontAsset, false,
                        3));
            }

            String textGravity = ScriptUtils.getStringOr(scriptObject, "gravity", null);

            // Only center, left, right and bottom are accepted; any other gravity string throws,
            // and an absent gravity stays null.
            if(textGravity != null) {

                switch (textGravity) {

                    case "center":
                        gravity = Gravity.CENTER;
                        break;

                    case "left":
                        gravity = Gravity.LEFT;
                        break;

                    case "right":
                        gravity = Gravity.RIGHT;
                        break;

                    case "bottom":
                        gravity = Gravity.BOTTOM;
                        break;

                    default:
                        throw new IllegalArgumentException("Unknown gravity value " + textGravity);
                }
            }

            String backgroundImage = ScriptUtils.getStringOr(scriptObject, "background", "");

            // A background image that does not exist is skipped without an error, unlike AddImage.
            if(!TextUtils.isEmpty(backgroundImage)) {

                File backgroundFile = Utils.getFileFromPath(appName, appDir, backgroundImage, false,
                        2);

                if(backgroundFile.exists()) {

                    drawableBackground = appContext.loadStyledDrawable(backgroundFile.getAbsolutePath(),
                            -1, -1, -1, true);
                }
            }

            canEdit = ScriptUtils.getBoolean(scriptObject, "editable", false);
        }
        else {
            text = StringUtils.asStringOrDefault(firstArg, "");
        }

        TextItem textItem = new TextItem()
                .setText(text)
                .setBackgroundColor(backgroundColorAsString)
                .setTextColor(textColorAsString)
                .setTextSize(textSize)
                .setTypeface(typeface)
                .setGravity(gravity)
                .setBackground(drawableBackground)
                .setEditable(canEdit);

        TaskExecutors.runAndWait(() -> drawText(textItem));

        hasDrawingFlag = true;

        return this;
    }

    /**
     * Resets the unsaved flag, clears all engine content and empties the field's value; it always
     * returns true.
     */
    @ScriptAllowed
    @Override
    public boolean clearDrawing() {

        hasDrawingFlag = false;

        TaskExecutors.runAndWait(drawingEngine::clearAll);

        setPropertyValue(null);

        return true;
    }

    /**
     * Applies the filter directly on the engine; callers from scripts reach it through
     * setFilterEffect, which runs it through TaskExecutors.runAndWait.
     */
    public final void setFilter(FilterEffect filterEffect) {
        drawingEngine.setFilterEffect(filterEffect);
    }

    @ScriptAllowed
    @Override
    public DrawingCanvas enableBrush() {
        drawingEngine.setBrushDrawingMode(true);
        return this;
    }

    @ScriptAllowed
    @Override
    public DrawingCanvas enableEraser() {
        drawingEngine.brushEraser();
        return this;
    }

    @ScriptAllowed
    @Override
    public float getBrushSize() {
        return drawingEngine.getBrushSize();
    }

    @ScriptAllowed
    @Override
    public float getEraserSize() {
        return drawingEngine.getEraserSize();
    }

    @ScriptAllowed
    @Override
    public int getOpacity() {
        return drawingEngine.getOpacity();
    }

    @ScriptAllowed
    @Override
    public boolean hasDrawing() {
        return hasDrawingFlag;
    }

    /**
     * The engine's redo result is returned through TaskExecutors.callAndWait, which blocks the
     * calling thread until it is available.
     */
    @ScriptAllowed
    @Override
    public boolean redo() {
        return (Boolean) TaskExecutors.callAndWait(drawingEngine::redo);
    }

    /**
     * Script call SaveDrawing([name]). It returns false when nothing new has been drawn, or when
     * the file is missing, not a regular file or empty after writing. On success it clears the
     * flag, stores the name into the field and shrinks the view.
     */
    @ScriptAllowed
    @Override
    public boolean saveDrawing(Object... args) {

        if(!hasDrawingFlag) {
            return false;
        }

        String imageName = StringUtils.asStringOrDefault(Utils.getArgOrNull(args, 0, null), null);

        // A null or empty name gets a random name such as drawing_<uuid>.png, so repeated unnamed
        // saves do not overwrite each other.
        if(TextUtils.isEmpty(imageName)) {
            imageName = "drawing_" + UUID.randomUUID().toString() + ".png";
        }

        AppContext appContext = getApp();

        File destination = Utils.getFileFromPath(appContext.getVersionName(), appContext.getLanguage(), imageName, false,
                1);

        ensureParentDirs(destination);

        Bitmap.CompressFormat compressFormat;

        // The format follows the extension without regard to case: .png gives PNG, .jpg, .jpe and
        // .jpeg give JPEG, .webp gives WEBP, and anything else falls back to PNG.
        String pathLowercase = destination.getAbsolutePath().toLowerCase();

        if (pathLowercase.endsWith(".png")) {
            compressFormat = Bitmap.CompressFormat.PNG;
        }
        else if (pathLowercase.endsWith(".jpg") || pathLowercase.endsWith(".jpe") || pathLowercase.endsWith(".jpeg")) {
            compressFormat = Bitmap.CompressFormat.JPEG;
        }
        else if (pathLowercase.endsWith(".webp")) {
            compressFormat = Bitmap.CompressFormat.WEBP;
        }
        else {
            compressFormat = Bitmap.CompressFormat.PNG;
        }

        Bitmap resultBitmap = getResultBitmap();

        // The result bitmap is recycled even when writing throws, since it was created only for
        // this save.
        try {
            saveBitmap(resultBitmap, compressFormat, destination);
        }
        finally {
            ImageUtils.recycleBitmap(resultBitmap);
        }

        if(!destination.exists()) {
            return false;
        }

        if(!destination.isFile()) {
            return false;
        }

        if(destination.length() == 0) {
            return false;
        }

        hasDrawingFlag = false;

        // The stored value is the name as passed in or generated, not the resolved absolute path.
        setPropertyValue(imageName);

        post(this::shrink);

        return true;
    }

    /**
     * Script call SetBrushColor(color): an empty argument or text that Color.parseColor rejects
     * (for example, not #RRGGBB, #AARRGGBB or a known color name) throws IllegalArgumentException.
     */
    @ScriptAllowed
    @Override
    public DrawingCanvas setBrushColor(Object... args) {

        Utils.checkArgCount("SetBrushColor", args, 1);

        String colorString = StringUtils.asString(args[0]);

        if(TextUtils.isEmpty(colorString)) {
            throw new IllegalArgumentException(MessageFormat.format("{0}(): Empty brush color", "SetBrushColor"));
        }

        int colorId;

        try {
            colorId = Color.parseColor(colorString);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("SetBrushColor(): Invalid color: " + colorString);
        }

        drawingEngine.setBrushColor(colorId);

        return this;
    }

    @ScriptAllowed
    @Override
    public DrawingCanvas setBrushSize(Object... args) {

        Utils.checkArgCount("SetBrushSize", args, 1);

        // Non-numeric input converts to 0 and is therefore rejected by the check below along with
        // negative sizes.
        float brushSize = ValueConverter.toFloatOr(args[0], 0.f);

        if(brushSize <= 0) {
            throw new IllegalArgumentException(MessageFormat.format("{0}(): Brush size must be greater than 0", "SetBrushSize"));
        }

        drawingEngine.setBrushSize(brushSize);

        return this;
    }

    @ScriptAllowed
    @Override
    public DrawingCanvas setEraserSize(Object... args) {

        Utils.checkArgCount("SetEraserSize", args, 1);

        // As with the brush size, non-numeric input becomes 0 and is rejected.
        float eraserSize = ValueConverter.toFloatOr(args[0], 0.f);

        if(eraserSize <= 0) {
            throw new IllegalArgumentException(MessageFormat.format("{0}(): Eraser size must be greater than zero", "SetEraserSize"));
        }

        drawingEngine.setEraserSize(eraserSize);

        return this;
    }

    /**
     * Script call SetFilterEffect(name): the name must match a FilterEffect constant exactly, e.g.
     * "Sepia" rather than the property spelling "sepia", or valueOf throws.
     */
    @ScriptAllowed
    public DrawingCanvas setFilterEffect(Object... args) {

        Utils.checkArgCount("SetFilterEffect", args, 1);

        String filterString = StringUtils.asStringOrDefault(args[0], "None");

        if(TextUtils.isEmpty(filterString)) {
            throw  new IllegalArgumentException(MessageFormat.format("{0}(): Empty filter effect argument", "SetFilterEffect"));
        }

        FilterEffect filterEffect = FilterEffect.valueOf(filterString);

        TaskExecutors.runAndWait(() -> setFilter(filterEffect));

        return this;
    }

    @ScriptAllowed
    @Override
    public DrawingCanvas setOpacity(Object... args) {

        Utils.checkArgCount("SetOpacity", args, 1);

        // The accepted range is 0 to 100 inclusive; non-numeric input converts to 0 and is
        // accepted as fully transparent.
        int opacityArgument = ValueConverter.toIntOr(args[0], 0);

        if (opacityArgument < 0 || opacityArgument > 100) {
            throw new IllegalArgumentException(MessageFormat.format("{0}(): Opacity argument must be from 0 to 100", "SetOpacity"));
        }

        drawingEngine.setOpacity(opacityArgument);

        return this;
    }

    /**
     * Script call SetTool("brush" or "eraser"): an empty value throws, while any other non-empty
     * value leaves the current tool unchanged.
     */
    @ScriptAllowed
    @Override
    public DrawingCanvas setTool(Object... args) {

        Utils.checkArgCount("SetTool", args, 1);

        String tool = StringUtils.asStringOrDefault(args[0], "");

        if (TextUtils.isEmpty(tool)) {
            throw new IllegalArgumentException(MessageFormat.format("{0}(): Tool argument must not be empty", "SetTool"));
        }

        switch (tool) {

            case "brush":
                drawingEngine.setBrushDrawingMode(true);
                break;

            case "eraser":
                drawingEngine.brushEraser();
                break;
        }

        return this;
    }

    @ScriptAllowed
    @Override
    public boolean undo() {
        // Blocks until the engine's undo result is available, mirroring redo.
        return (Boolean) TaskExecutors.callAndWait(drawingEngine::undo);
    }

    @Override
    public void onViewAdded(DrawingType drawingType, int i) {

    }

    @Override
    public void onViewChangeEnded(DrawingType drawingType) {

    }

    /**
     * Only freehand brush strokes mark the drawing as unsaved; the other change types are ignored.
     */
    @Override
    public void onViewChangeStarted(DrawingType drawingType) {

        if (drawingType == DrawingType.BrushDrawing) {
            hasDrawingFlag = true;
        }
    }

    @Override
    public void onViewRemoved(DrawingType drawingType, int i) {

    }

    @Override
    public void setExternalEnabled(boolean state) {

    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public boolean isZooming() {
        return zooming;
    }

    public void setIsZooming(boolean zooming) {
        this.zooming = zooming;
    }

    /**
     * Animates scaling and moves the view so the touched point heads toward the centre. For
     * example, with a size of 400x300 and a resting position of (10, 20), the centre is (210,
     * 170); a touch at (250, 200) moves the view to (-40, -30). A null event returns the view to
     * its resting position.
     */
    public void zoomAt(float scale, MotionEvent ev) {

        float cellX = ((float) getWidth() / 2) + viewX;
        float cellY = ((float) getHeight() / 2) + viewY;

        float transX = ev == null ? viewX : -1 * (ev.getX() - cellX);
        float transY = ev == null ? viewY : -1 * (ev.getY() - cellY);

        ViewPropertyAnimator viewPropertyAnimator = animate();
        viewPropertyAnimator
            .scaleX(scale)
            .scaleY(scale)
            .x(transX)
            .y(transY);
    }

    /**
     * Engine-facing helpers used inside TaskExecutors calls by addImage, addLine and addText.
     */
    public final void drawBitmap(Bitmap bitmap) {
        drawingEngine.addImage(bitmap);
    }

    public final void drawLine(int color, int size) {
        drawingEngine.addLine(color, size);
    }

    public final void drawText(TextItem textItem) {
        drawingEngine.addText(textItem);
    }

    /**
     * Property keys read through getProperty for the field named by propName.
     */
    private static final String PROPERTY_BG_COLOR = "bgcolor";
    private static final String PROPERTY_IMAGE = "img";
    private static final String PROPERTY_MARGIN_LEFT = "lmargin";
    private static final String PROPERTY_MARGIN_TOP = "tmargin";
    private static final String PROPERTY_MARGIN_RIGHT = "rmargin";
    private static final String PROPERTY_MARGIN_BOTTOM = "bmargin";
    private static final String PROPERTY_KEEP_ASPECT_RATIO = "keep-aspect-ratio";
    private static final String PROPERTY_WIDTH = "width";
    private static final String PROPERTY_HEIGHT = "height";
    private static final String PROPERTY_STROKE_COLOR = "stroke-color";
    private static final String PROPERTY_STROKE_WIDTH = "stroke-width";
    private static final String PROPERTY_IMAGE_FILTER = "image-filter";
    private static final String PROPERTY_ZOOM_ENABLED = "zoom-enable";
    private static final String PROPERTY_ZOOM_MAX_SCALE = "zoom-max-scale";
    private static final String PROPERTY_FILE_WIDTH = "file-width";
    private static final String PROPERTY_FILE_HEIGHT = "file-height";
}
