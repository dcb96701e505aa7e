/*
 * Shows a finger-drawing area whose look and size come from a data object's property attributes,
 * and saves what was drawn to an image file named back into that property. The host calls
 * createView or Refresh with the data object and page controller, which go through bindAttributes
 * and then initView (first time) or reload (afterwards); both read attributes with getAttributes
 * and then apply them with applyStyle. Gesture callbacks copy finished strokes into drawnGesture,
 * which saveDrawing renders and clearDrawing discards. The savedToFile flag links the two: after a
 * save, the next stroke start wipes the old strokes off the overlay.
 */
package com.pelvera.android.framework.views;

import app.ui.DrawingAnimatorListener;

import android.animation.Animator;
import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import app.util.ValueConverter;
import app.util.StringUtils;

import app.error.Reflect;
import app.error.Throwables;
import app.error.ImageUtils;

import app.image.ViewLayoutHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.page.PageSource;

import app.core.DrawingCanvas;
import app.core.WebViewHost;
import app.core.AnimatorCallbacks;
import app.core.AppContext;
import app.core.PropertyNamed;

/**
 * Script-callable drawing canvas built on GestureOverlayView. Its own listener callbacks feed
 * strokes into drawnGesture, and its fields hold the parsed attributes between getAttributes and
 * applyStyle.
 */
@ScriptAllowed
public final class XOneDrawing extends GestureOverlayView implements IXoneView, GestureOverlayView.OnGestureListener, GestureOverlayView.OnGesturePerformedListener, DrawingCanvas
{
	public String				propName;
	public PageSource		    controller;
	public IXoneObject			dataObject;
	public LinearLayout.LayoutParams	layoutParams;
	/**
	 * The min/max width and height hold the percentage bounds passed to bindAttributes, and are
	 * later handed to Utils.parseSizeScaled when margins and sizes are computed.
	 */
	public int					minWidth;
	public int 				minHeight;
	public int					maxWidth;
	public int					maxHeight;
	public int					leftMargin;
	public int					topMargin;
	public int					rightMargin;
	public int					bottomMargin;
	public int					layoutWidth;
	public int					layoutHeight;
	/**
	 * Pixel size of the saved image when applyFormatToFile is false; defaults to 640 by 480 when
	 * the attributes are missing or do not parse.
	 */
	public int 				fileWidth;
	public int 				fileHeight;
	public int 				strokeColor;
	public int 				strokeWidth;
	public int 				backgroundColor;
	/**
	 * When true, saveDrawing captures the view as it is rendered, including background and stroke
	 * colour, instead of black strokes on white.
	 */
	public boolean 			applyFormatToFile;
	public File 				backgroundFile;

	public boolean 			disabled;
	/**
	 * False while initView runs and true once it finishes, so Refresh picks initView on the first
	 * pass and reload after that.
	 */
	public boolean 			created;
	/**
	 * Set by a successful save and reset by clearDrawing or the next stroke start; while true, the
	 * strokes on screen belong to a file already written.
	 */
	public boolean 			savedToFile;
	/**
	 * Reflected handle to GestureOverlayView's "init" method, looked up on the first applyStyle
	 * call and reused afterwards.
	 */
	public Method 				initMethod;

	public Gesture 			currentGesture;
    /**
     * Strokes gathered since the last save or clear; null means nothing to save, which is what
     * hasDrawing reports.
     */
    public Gesture drawnGesture;

	public final DecelerateInterpolator decelerator = new DecelerateInterpolator();
	public final OvershootInterpolator overshooter = new OvershootInterpolator();
	
	public XOneDrawing(Context context)
	{
		super(context);
	}

	/**
	 * Needs this.layoutParams to be non-null, which initView guarantees by creating it before
	 * calling here. A failure while setting colours or invoking the reflected init is only
	 * printed, and the rest of the styling still runs.
	 */
	private void applyStyle() {
		final LinearLayout.LayoutParams layoutParams = this.layoutParams;
		layoutParams.width = layoutWidth;
		layoutParams.height = layoutHeight;
		layoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
		try {
		    setGestureColor(strokeColor);
            setUncertainGestureColor(strokeColor);
            if( initMethod == null ){
                initMethod = Reflect.findMethodByName(GestureOverlayView.class,"init");
            }

            Reflect.invokeMethod(this,initMethod);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.setBackgroundColor(backgroundColor);
		if( backgroundFile != null ){
            this.setBackground(Drawable.createFromPath(backgroundFile.getAbsolutePath()));
        }
		setLayoutParams(layoutParams);
		// Multiple-stroke mode lets one drawing hold several separate pen strokes.
		setGestureStrokeType(GESTURE_STROKE_TYPE_MULTIPLE);
		setEventsInterceptionEnabled(false);
        // A fade offset of 3,600,000 ms keeps finished strokes on screen instead of letting the
        // overlay fade them out.
        setFadeOffset(3600000L);
		setGestureStrokeWidth(this.strokeWidth);
	}

	/**
	 * getAttributes must run before the layout params are built because it fills layoutWidth and
	 * layoutHeight. The hidden state is applied again here so a view created while visible matches
	 * the controller.
	 */
	private void initView(){
	    created = false;
        getAttributes();
        setTag(propName);
        layoutParams = new LinearLayout.LayoutParams(
                layoutWidth,
                layoutHeight
        );

        addOnGestureListener(this);
        addOnGesturePerformedListener(this);
        applyStyle();
        updateEnabled();
        setHidden(controller.isHidden());
        setAnimatorListener(new DrawingAnimatorListener(this));
        created = true;
    }

	/**
	 * A null file or a file without a parent directory is left alone; an existing parent is not
	 * touched. For "a/b/c.png" with missing "a/b", both folders are created, and an IOException is
	 * thrown if mkdirs fails.
	 */
	public static void ensureParentDirs(File file) {
		if( file == null ) return;

		File parent = file.getParentFile();
		if( parent == null ) return;

		if( !parent.exists() ) {
			if( !parent.mkdirs() ) {
				throw Throwables.throwIo("Cannot create missing parent folders for file " + file.getAbsolutePath());
			}
		}
	}

	/**
	 * Reads every styling attribute for this property from the data object, falling back to
	 * defaults: transparent background, black stroke, 10 px stroke width, 640x480 file size.
	 * apply-format-to-file is true only for the text "true" in any case, because
	 * Boolean.parseBoolean rejects everything else, null included.
	 */
	private void getAttributes() {
		String propName = this.controller.getProperty().getName();
		this.propName = propName;
        String img = this.dataObject.FieldPropertyValue(propName, "img");
		try {
			backgroundColor = Color.parseColor(this.dataObject.FieldPropertyValue(propName,"bgcolor"));
		} catch (Exception e) {
			backgroundColor = Color.TRANSPARENT;
		}

		xoneApp app = xoneApp.get();
        IXoneApp appData = xoneApp.getAppData();
        // A background image needs app data to resolve its path; the file is kept only if it
        // exists and is a regular file, otherwise no background drawable is set.
        if (!TextUtils.isEmpty(img)) {
            if (appData == null) {
                throw new NullPointerException("appData == null");
            }
            this.backgroundFile = Utils.getFileFromPath(appData.getApplicationName(), appData.getAppPath(), img, false, 2);
            if (!backgroundFile.exists() || !backgroundFile.isFile()) {
                this.backgroundFile = null;
            }
        }

		// This only ever turns disabled on: a lock found here sets it, and only bindAttributes can
		// set it back to false.
		if(!this.disabled){
		    this.disabled = ViewLayoutHelper.isPropertyLocked(this.dataObject, this.controller, propName);
		}

		Context context = this.getContext();
		String sTopMargin = this.dataObject.FieldPropertyValue(propName,"tmargin");
		this.leftMargin = Utils.parseSizeScaled(this.getContext(),this.dataObject.FieldPropertyValue(propName,"lmargin"),app.getScreenWidth(),this.minWidth, this.maxWidth);
		this.topMargin = Utils.parseSizeScaled(this.getContext(),sTopMargin,app.getScreenHeight(),this.minHeight,this.maxHeight);
		this.rightMargin = Utils.parseSizeScaled(this.getContext(),this.dataObject.FieldPropertyValue(propName,"rmargin"),app.getScreenWidth(),this.minWidth, this.maxWidth);
		this.bottomMargin = Utils.parseSizeScaled(this.getContext(),this.dataObject.FieldPropertyValue(propName,"bmargin"),app.getScreenHeight(), this.minHeight,this.maxHeight);
		// An empty top margin is replaced with 2 dp; on a screen with density 2.0 that gives
		// applyDimension 4.0, so topMargin becomes 4 px.
		if (TextUtils.isEmpty(sTopMargin))
		{
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			this.topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, metrics);
		}

		this.layoutWidth = Utils.parseSizeScaled(this.getContext(), this.dataObject.FieldPropertyValue(propName, "width"), app.getScreenWidth(), this.minWidth, this.maxWidth);
		this.layoutHeight = Utils.parseSizeScaled(this.getContext(), this.dataObject.FieldPropertyValue(propName, "height"), app.getScreenHeight(), this.minHeight, this.maxHeight);
        this.fileWidth = ValueConverter.toIntOr(this.dataObject.FieldPropertyValue(propName, "file-width"), 640);
        this.fileHeight = ValueConverter.toIntOr(this.dataObject.FieldPropertyValue(propName, "file-height"), 480);
		try {
		    this.strokeColor = Color.parseColor(this.dataObject.FieldPropertyValue(propName,"stroke-color"));
		} catch (Exception e) {
			this.strokeColor = Color.BLACK;
		}

 		this.strokeWidth = ValueConverter.toIntOr(this.dataObject.FieldPropertyValue(propName,"stroke-width"), 10);
		this.applyFormatToFile = Boolean.parseBoolean(this.dataObject.FieldPropertyValue(propName,"apply-format-to-file"));
	}

	/**
	 * Rereads all attributes and applies them to the view, which already exists, without adding
	 * the gesture listeners again.
	 */
	private void reload()
	{
		getAttributes();
		applyStyle();
		updateEnabled();
	}

	private void updateEnabled() {
		this.setEnabled(!this.disabled);
	}

	/**
	 * The listener sits on this view's ViewPropertyAnimator, so it receives the callbacks of the
	 * scale animations that shrinkScale and restoreScale start.
	 */
	private void setAnimatorListener(AnimatorCallbacks animatorListener) {
		this.animate().setListener(animatorListener);
	}

	@Override
	public boolean isCreated() {
		return this.created;
	}

	@Override
	public void setExternalEnabled(boolean enabled) {
	}

	/**
	 * A hidden controller makes the view GONE and returns before anything is rebound. Otherwise
	 * the new arguments are bound and the view is either built for the first time or reloaded.
	 */
	@Override
	public void Refresh(Context context, AppContext appData, WebViewHost browser, IXoneObject dataObject, PageSource controller, Boolean disabled, PropertyNamed cssProperty,
		int minWidthPercentage, int minHeighPercentage, int maxWidthPercentage, int maxHeightPercentage,
		int totalItemsInContainer, List itemsList, int currentIndex,
		int marginLeft)
	{
		this.setHidden(controller.isHidden());
		if(controller.isHidden()){
			return;
		}
		bindAttributes(dataObject, controller, disabled, minWidthPercentage, minHeighPercentage, maxWidthPercentage, maxHeightPercentage);
		if( !isCreated() ){
            initView();
        }else{
			this.reload();
		}
	}

	/**
	 * The disabled argument overwrites the stored flag, so a view unlocked by the host becomes
	 * enabled again unless getAttributes finds the property locked.
	 */
	public final void  bindAttributes(IXoneObject dataObject, PageSource controller, boolean disabled, int minWidthPercentage, int minHeighPercentage, int maxWidthPercentage, int maxHeightPercentage) {
		this.dataObject = dataObject;
		this.controller = controller;
		this.disabled = disabled;
		this.minWidth = minWidthPercentage;
		this.minHeight = minHeighPercentage;
		this.maxWidth = maxWidthPercentage;
		this.maxHeight = maxHeightPercentage;
	}

	public final void setHidden(boolean hidden)
	{
		if (hidden)
		{
			this.setVisibility(View.GONE);
		}
		else
		{
			this.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * When the controller is hidden nothing is bound and created stays false, so a later visible
	 * Refresh builds the view through initView.
	 */
	@Override
	public void createView(Context context, AppContext appData, WebViewHost browser, IXoneObject dataObject, PageSource controller, Boolean showLabel, Boolean isVisible, Boolean isEditable, Boolean isDisabled, PropertyNamed cssProperty, int minPerWidth, int minPerHeight, int maxPerWidth, int maxPerHeight, int totalRows, List containerList, int rowNumber, int currentCol){
		if( controller.isHidden() ){
		    return;
        }

        bindAttributes(dataObject, controller, isDisabled, minPerWidth, minPerHeight, maxPerWidth, maxPerHeight);
        initView();
	}

	@Override
	@ScriptAllowed
	public DrawingCanvas addImage(Object... args) {
		throw new UnsupportedOperationException("AddImage" + "(): Not implemented on v1");
	}

	@Override
	@ScriptAllowed
	public DrawingCanvas enableBrush() {
		throw new UnsupportedOperationException("EnableBrush" + "(): Not implemented on v1");
	}

	@Override
	@ScriptAllowed
	public DrawingCanvas enableEraser() {
		throw new UnsupportedOperationException("EnableEraser" + "(): Not implemented on v1");
	}

	@Override
	@ScriptAllowed
	public DrawingCanvas addLine(Object... args) {
        throw new UnsupportedOperationException("AddLine" + "(): Not implemented on v1");
	}

	@Override
	@ScriptAllowed
	public DrawingCanvas addText(Object... args) {
        throw new UnsupportedOperationException("AddText" + "(): Not implemented on v1");
	}

	@Override
	@ScriptAllowed
	public boolean clearDrawing() {
        this.drawnGesture = null;
        this.post(XOneDrawing.this::clearStrokes);
        this.dataObject.SetPropertyValue(propName,null);
        this.savedToFile = false;
        return true;
	}

	/**
	 * clear(true) fades strokes out over the fade offset, so the offset is cut to 100 ms for the
	 * clear and then set back to one hour, so later strokes stay on screen.
	 */
	public final void clearStrokes() {
		// Let clear method fade out the stroke
		setFadeOffset(100L);
		clear(true);
		// But make sure we do not leave it like that after clearing
		setFadeOffset(3600000L);
	}

	@Override
	@ScriptAllowed
	public float getBrushSize() {
        throw new UnsupportedOperationException("GetBrushSize" + "(): Not implemented on v1");
	}

	@Override
	public PropertyNamed getCssItem() {
		return null;
	}

	@Override
	public IXoneObject getDataObject() {
		return dataObject;
	}

	@Override
	@ScriptAllowed
	public float getEraserSize() {
        throw new UnsupportedOperationException("GetEraserSize" + "(): Not implemented on v1");
	}

	@Override
	@ScriptAllowed
	public int getOpacity() {
        throw new UnsupportedOperationException("GetOpacity" + "(): Not implemented on v1");
	}

	public OvershootInterpolator getOvershooter() {
		return overshooter;
	}

	@Override
	public String getPropName() {
		return propName;
	}

	/**
	 * Set by shrinkScale and reset by restoreScale, so restoreScale animates only when the view is
	 * actually shrunk.
	 */
	public boolean scaledDown = false;
	/**
	 * Animates both scales back to 1.0 with an overshoot, so the view briefly grows past full size
	 * before settling.
	 */
	public final void restoreScale(Animator animation) {

		if (scaledDown == false) return;

		ViewPropertyAnimator anim = animate();

		anim.setInterpolator(getOvershooter());
		anim.scaleX(1.0f);
		anim.scaleY(1.0f);

		scaledDown = false;
	}
	/**
	 * Animates the view down to 70% of its size with deceleration. saveDrawing posts this after a
	 * successful save as a visual sign that the drawing was stored.
	 */
	public final void shrinkScale() {

        ViewPropertyAnimator anim = animate();

        anim.setInterpolator(decelerator);
        anim.scaleX(0.7f);
        anim.scaleY(0.7f);

        scaledDown = true;
    }

	/**
	 * Static entry point for animation callbacks that forwards to restoreScale on the given view.
	 */
	public static void onExpandAnimationEnd(XOneDrawing view, Animator animation) {
		view.restoreScale(animation);
	}

	@Override
	@ScriptAllowed
	public boolean hasDrawing() {
		return this.drawnGesture != null;
	}

	@Override
	@ScriptAllowed
	public boolean redo() {
        throw new UnsupportedOperationException("Redo" + "(): Not implemented on v1");
	}

	@Override
    @ScriptAllowed
	@SuppressWarnings({"PMD.NPathComplexity", "PMD.CloseResource"})
	public boolean saveDrawing(Object... args) {
		if( this.drawnGesture == null ){
			return false;
		}

		String fileName = StringUtils.toStringOr(Utils.getArgOrNull(args, 0, null), null);
		if( TextUtils.isEmpty(fileName) ) {
			fileName = "drawing_" + UUID.randomUUID().toString() + ".png";
		}

		FileOutputStream fos = null;
		Bitmap gestureBitmap = null;
		Bitmap resultBitmap = null;

		try {
			// The drawing cache holds the view exactly as shown, at view size. It is copied before
			// the cache setting is put back, because turning the cache off releases the cached
			// bitmap.
			if( this.applyFormatToFile ) {
                //NOTE: this will include the format as it's applied to the rendered view
                Bitmap viewCache;

                boolean wasDrawingCacheEnabled = this.isDrawingCacheEnabled();
                this.setDrawingCacheQuality(XOneDrawing.DRAWING_CACHE_QUALITY_HIGH);
                this.setDrawingCacheEnabled(true);
                viewCache = this.getDrawingCache();
                //duplicated as when setting drawing cache to false released mem
                resultBitmap = Bitmap.createBitmap(viewCache);
                this.setDrawingCacheEnabled(wasDrawingCacheEnabled);
                ImageUtils.recycleBitmap(viewCache);
            } else {
                //NOTE: gesture is black no matter finger color or background color
                gestureBitmap = this.drawnGesture.toBitmap(this.fileWidth, this.fileHeight, 8, Color.BLACK);
                resultBitmap = Bitmap.createBitmap(this.fileWidth, this.fileHeight, gestureBitmap.getConfig());
                Canvas resultCanvas = new Canvas(resultBitmap);
                resultCanvas.drawColor(Color.WHITE);
                resultCanvas.drawBitmap(gestureBitmap, 0, 0, null);
            }

			IXoneApp appData = xoneApp.getAppData();
			if( appData == null ){
                throw new NullPointerException("appData == null");
            }

            // The name is resolved against the application's path, so fileName may be relative;
            // the property later stores the name, not the resolved path.
            File fileToSave = Utils.getFileFromPath(appData.getApplicationName(), appData.getAppPath(), fileName, false, 1);

			ensureParentDirs(fileToSave);
			fos = new FileOutputStream(fileToSave);

			// The format comes from the lowercased path suffix: "Sign.JPEG" gives JPEG, ".webp"
			// gives WEBP, and anything else, such as ".gif", is written as PNG data under that
			// name.
			final String ext = fileToSave.getAbsolutePath().toLowerCase();
			final Bitmap.CompressFormat format;
			if( ext.endsWith(".jpg") || ext.endsWith(".jpe") || ext.endsWith(".jpeg") ) {
				format = Bitmap.CompressFormat.JPEG;
			} else if( ext.endsWith(".png") ) {
				format = Bitmap.CompressFormat.PNG;
			} else if( ext.endsWith(".webp") ) {
				format = Bitmap.CompressFormat.WEBP;
			} else {
				format = Bitmap.CompressFormat.PNG;
			}

            // Quality 100 gives the best JPEG and WEBP output; PNG is lossless and ignores this
            // value.
            resultBitmap.compress(format, 100, fos);
			ImageUtils.recycleBitmaps(gestureBitmap, resultBitmap);

			Utils.closeQuietly(fos);

			// An empty or missing file counts as a failed save: false is returned and the drawing
			// stays in drawnGesture, so it can be saved again.
			if( !fileToSave.exists() || !fileToSave.isFile() || fileToSave.length() == 0 ) {
				return false;
			}

            // On success, the stroke data is dropped, the property gets the file name, and
            // savedToFile makes the next stroke start clear the overlay, so the strokes still on
            // screen are kept only until then.
            this.drawnGesture = null;
            this.dataObject.SetPropertyValue(this.propName, fileName);
            this.savedToFile = true;

            this.post(XOneDrawing.this::shrinkScale);
            return true;
		} catch (Exception e) {
			ImageUtils.recycleBitmaps(gestureBitmap, resultBitmap);
			Utils.closeQuietly(fos);
			throw Throwables.propagate(e);
		}
	}

	@Override
	@ScriptAllowed
	public DrawingCanvas setBrushColor(Object... args) {
        throw new UnsupportedOperationException("SetBrushColor" + "(): Not implemented on v1");
	}

	@Override
	@ScriptAllowed
	public DrawingCanvas setBrushSize(Object... args) {
		throw new UnsupportedOperationException("SetBrushSize" + "(): Not implemented on v1");
	}

	@Override
	@ScriptAllowed
	public DrawingCanvas setEraserSize(Object... args) {
        throw new UnsupportedOperationException("SetEraserSize" + "(): Not implemented on v1");
	}

	@Override
	@ScriptAllowed
	public DrawingCanvas setOpacity(Object... args) {
        throw new UnsupportedOperationException("SetOpacity" + "(): Not implemented on v1");
	}

	@Override
	@ScriptAllowed
	public DrawingCanvas setTool(Object... args) {
        throw new UnsupportedOperationException("SetTool" + "(): Not implemented on v1");
	}

	@Override
	@ScriptAllowed
	public boolean undo() {
		throw new UnsupportedOperationException("Undo" + "(): Not implemented on v1");
	}

    @Override public void onGesture(GestureOverlayView overlay, MotionEvent event) {}

    @Override
	public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {}

    @Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {}

	/**
	 * When the strokes on screen were already saved, they are removed at once, without fading, so
	 * the new drawing starts on an empty canvas.
	 */
	@Override
	public void onGestureStarted(GestureOverlayView overlay, MotionEvent event)
	{
		currentGesture = null;

		if( this.savedToFile ) {
			this.clear(false); //TODO: Shouldn't we remove the actual file?
			this.savedToFile = false;
		}
	}

	@Override
    public void onGestureEnded(GestureOverlayView overlay, MotionEvent event){
		currentGesture = overlay.getGesture();
		if (this.drawnGesture == null){
			this.drawnGesture = new Gesture();
		}
		for (final GestureStroke stroke : currentGesture.getStrokes()){
            this.drawnGesture.addStroke(stroke);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			this.requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			this.requestDisallowInterceptTouchEvent(false);
			break;
		}

		return super.onTouchEvent(event);
	}
}
