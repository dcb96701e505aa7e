/*
 * Shows the image stored in one data-object property, with an overlay of camera, delete and
 * optional rotate and attach buttons in the top-end corner. The host calls Refresh: the first call
 * goes through createView into applyProperties, which reads the field settings, sizes the view,
 * builds the image view and buttons and starts a background load; later calls go to updateView,
 * which reapplies visibility, size, image, background and button visibility. Touching the view
 * fades the buttons in and schedules a fade out. The rotate button turns the stored file by 90
 * degrees on one worker thread and posts the new drawable back to the UI thread.
 */
package app.ui;

import androidx.core.content.res.ResourcesCompat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvera.android.framework.DrawableIds;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.runtimeobjects.ImageDrawing;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import app.task2.ViewImageLoadTask;
import app.task3.NamedThreadFactory;
import app.task3.TaskExecutors;

import app.util.StringUtils;

import app.core.AppContext;
import app.core.PropertyNamed;
import app.core.WebViewHost;

import app.anim.AnimationHelper;
import app.error.ImageUtils;
import app.image.ViewLayoutHelper;

import app.page.PageSource;

import androidx.exifinterface.media.ExifInterface;

import lombok.SneakyThrows;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImagePickerView extends FrameLayout implements IXoneView, View.OnTouchListener {
	public ImageView imageView;
	public boolean attachEnabled;
	public ImageButton attachIcon;

	/**
	 * Swaps the extension for one matching the format, e.g. "a.jpeg" with JPEG gives "a.jpg" and
	 * with PNG gives "a.png"; any other format falls back to ".png". A path with no dot makes
	 * lastIndexOf return -1 and substring throw.
	 */
	public final String getOutputPath(String outputPath, Bitmap.CompressFormat compressFormat)
	{
		String fileNamePathNoExt = outputPath.substring(0, outputPath.lastIndexOf("."));
		if (compressFormat == Bitmap.CompressFormat.JPEG)
			return fileNamePathNoExt + ".jpg";
		else if (compressFormat == Bitmap.CompressFormat.PNG)
			return fileNamePathNoExt + ".png";
		else if (isWebpSupported(compressFormat))
			return fileNamePathNoExt + ".webp";
		else
			return fileNamePathNoExt + ".png";
	}

	public ImagePickerView(Context context) {
		super(context);

		initId();
	}

	/**
	 * SneakyThrows lets the FileNotFoundException from FileOutputStream leave without a throws
	 * clause; -1 is the starting angle rotateByExif uses for "no rotation", so it is rejected.
	 */
	@SneakyThrows
	public static void rotateImageFile(File inputFile, File outputFile, int degrees)
	{
		if (degrees == -1)
			throw new IllegalArgumentException("Rotate(): Empty degrees parameter");

		// The format comes from the output file, so the written file can differ in format from the
		// input.
		Bitmap.CompressFormat compressFormat = ImageUtils.compressFormatForFile(outputFile);
		Bitmap inputBitmap = null;
		Bitmap rotated = null;
		FileOutputStream outputStream = null;

		try {
			inputBitmap = BitmapFactory.decodeFile(inputFile.getAbsolutePath());
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);

			rotated = Bitmap.createBitmap(inputBitmap, 0, 0, inputBitmap.getWidth(), inputBitmap.getHeight(), matrix, true);

			outputStream = new FileOutputStream(outputFile);

			// Quality 100 is the highest setting; lossless PNG ignores it. The finally block
			// recycles both bitmaps and closes the stream whether or not compress succeeded.
			rotated.compress(compressFormat, 100, outputStream);
		}
		finally {
			ImageUtils.recycleBitmaps(inputBitmap, rotated);

			Utils.closeQuietly(outputStream);
		}
	}

	/**
	 * Returns true only for the 90, 180 and 270 degree orientations, after writing rotated pixels
	 * to outputFile; flips, transposes, normal, undefined and missing orientations return false
	 * and leave outputFile untouched, and any other value throws.
	 */
	public static boolean rotateByExif(File inputFile, File outputFile) throws IOException
	{
		ExifInterface exifData = new ExifInterface(inputFile.getAbsolutePath());

		int orientation = exifData.getAttributeInt("Orientation", -1);
		boolean bRet = true;
		int degrees = -1;
		switch (orientation) {
			case ExifInterface.ORIENTATION_NORMAL:
				bRet = false;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
			case ExifInterface.ORIENTATION_TRANSVERSE:
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				bRet = false;
				break;
			// -1: orientation attribute missing
			case -1:
			case ExifInterface.ORIENTATION_UNDEFINED:
				bRet = false;
				break;
			default:
				throw new IllegalArgumentException("Unknown EXIF orientation attribute value: " + orientation);
		}

		// Pixels are written first so outputFile exists when the metadata is copied; the
		// orientation is then reset and saved so viewers do not rotate the image a second time.
		if (bRet) {
			rotateImageFile(inputFile, outputFile, degrees);
			ExifInterface ed = ImageDrawing.copyExifMetadata(inputFile, outputFile);

			ed.resetOrientation();
			ed.saveAttributes();
		}

		return bRet;
	}

	public boolean hidden;
	public boolean keepAspectRatio;
	public boolean abortOnError;
	public boolean rotateButtonEnabled;
	public boolean analyzeExifMetadata;
	public boolean embed;

	public ImageButton rotateIcon;
	public ImageButton cameraButton;
	public ImageButton deleteButton;
	public boolean hideNoPicture;

	public ViewGroup container;

	/**
	 * Boolean.parseBoolean gives false for null or anything but "true" in any case. Order matters:
	 * resolveRotateFlag runs before createButtons because its flag is passed into each button, the
	 * flags read above decide which buttons exist, and createImageView must precede loadImage,
	 * applyBackground and applyVisibility, which all use imageView.
	 */
	private void applyProperties()
	{
		hidden = ViewLayoutHelper.isPropertyHidden(dataObject, viewItem, propName);
		keepAspectRatio = StringUtils.parseBoolean(dataObject.FieldPropertyValue(propName, "keep-aspect-ratio"), false);
		abortOnError = StringUtils.parseBoolean(dataObject.FieldPropertyValue(propName, "abort-on-error"), false);
		rotateButtonEnabled = Boolean.parseBoolean(dataObject.FieldPropertyValue(propName, "rotate-button"));
		attachEnabled = Boolean.parseBoolean(dataObject.FieldPropertyValue(propName, "attach-allowed"));
		analyzeExifMetadata = Boolean.parseBoolean(dataObject.FieldPropertyValue(propName, "analyze-exif-metadata"));
		embed = Boolean.parseBoolean(dataObject.FieldPropertyValue(propName, "embed"));
		hideNoPicture = StringUtils.parseBoolean(dataObject.FieldPropertyValue(propName, "hide-no-picture"), false);

		resolveRotateFlag();

		ViewLayoutHelper.applyMargins(this, dataObject, propName, minWidth, minHeight, maxWidth, maxHeight, widthUnit, heightUnit);

		applySize();
		setTag(propName);

		createImageView();

		createButtons();

		loadImage();

		// With no stored value the buttons stay shown so a picture can be taken; with a value they
		// stay hidden until a touch fades them in.
		if (TextUtils.isEmpty(dataObject.GetRawStringField(propName))) {
			container.setVisibility(View.VISIBLE);
		}
		else {
			container.setVisibility(View.GONE);
		}

		setOnTouchListener(this);
		imageView.setOnTouchListener(this);

		applyBackground();

		applyVisibility();

		if (dataObject.getEventCallback ("onclick", propName) != null) {
			setOnClickListener(eventHandler);
		}

		if (dataObject.getEventCallback ("onlongclick", propName) != null) {
			setOnLongClickListener(eventHandler);
		}

		// Set last, so if anything above throws, the next Refresh runs the full creation again.
		created = true;
	}

	/**
	 * Returns right after applyVisibility when hidden, skipping size, image and background work.
	 * updateRotateFlag is whatever Refresh set from hideTitle, possibly turned on by
	 * resolveRotateFlag; when true all buttons are hidden.
	 */
	private void updateView()
	{
		hidden = ViewLayoutHelper.isPropertyHidden(dataObject, viewItem, propName);

		applyVisibility();

		if (hidden) {
			return;
		}

		applySize();

		loadImage();

		applyBackground();

		resolveRotateFlag();

		if (updateRotateFlag){
			hideButtons();
		}
		else{
			showButtons();
		}


	}
	public boolean created;
	public PageSource viewItem;
	public IXoneObject dataObject;
	public WebViewHost eventHandler;

	public int widthUnit;
	public int heightUnit;
	public boolean externalEnabled = true;
	public int maxHeight;
	public int maxWidth;
	public int minHeight;
	public int minWidth;
	public String propName;
	public boolean updateRotateFlag;

	private void initId()
	{
		setId(ViewIds.imagePicker);
	}

	private void applyBackground()
	{
		// A missing or unparsable color gives 0, fully transparent. The image view only takes the
		// color when it has no background yet, so it keeps a background already set, such as the
		// placeholder loadImage installs.
		int bgColor = StringUtils.parseColor(dataObject.FieldPropertyValue(propName, "bgcolor"), 0);
		setBackgroundColor(bgColor);

		if (imageView != null && imageView.getBackground() == null) {
			imageView.setBackgroundColor(bgColor);
		}
	}

	private void applySize()
	{
		// A negative parsed size means unset and becomes WRAP_CONTENT. getLayoutParams must be
		// non-null, so the view needs layout params, for example from being added to a parent,
		// before this runs.
		int width = Utils.parseSizeScaled(getContext(), dataObject.FieldPropertyValue(propName, "width"), xoneApp.getInstance()
			.getScreenWidth(), minWidth, maxWidth);
		int height = Utils.parseSizeScaled(getContext(), dataObject.FieldPropertyValue(propName, "height"), xoneApp.getInstance()
			.getScreenHeight(), minHeight, maxHeight);

		ViewGroup.LayoutParams params = getLayoutParams();

		if (width >= 0) {
			params.width = Utils.scaleByPercent(width, widthUnit);
		}
		else {
			params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		}

		if (height >= 0) {
			params.height = Utils.scaleByPercent(height, heightUnit);
		}
		else {
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}

		setLayoutParams(params);
	}

	private void applyVisibility()
	{
		int visibility = View.VISIBLE;

		if (hidden) {

			// The drawable is dropped when hidden; each call also reports the hidden state and
			// visibility to eventHandler.openItem.
			imageView.setImageDrawable(null);
			visibility = View.GONE;
		}

		setVisibility(visibility);

		Context context = getContext();
		eventHandler.openItem(context, this, dataObject, propName, hidden, visibility);
	}

	/**
	 * Returns null when the resolved path is empty, missing or not a regular file, or when
	 * decoding or writing throws. The output takes the input's name with the extension for its
	 * format: "photo.jpg" is overwritten in place, while "photo.jpeg" is written to a new
	 * "photo.jpg". This runs on the executor thread.
	 */
	public Drawable buildRotatedDrawable(int angle){
		File inputFile, outputFile;
		String fileName = dataObject.GetRawStringField(propName);
		xoneApp app = xoneApp.getInstance();

		String inputPath = Utils.resolveResourcePath(app, app.getAppPath(), app.getAppName(), fileName, false, 1);

		if (TextUtils.isEmpty(inputPath)) {
			return null;
		}

		inputFile = new File(inputPath);

		if (!inputFile.exists()){
			return null;
		}

		if (!inputFile.isFile()) {
			return null;
		}

		Bitmap inputBitmap = null;
		Bitmap rotated = null;
		FileOutputStream outputStream = null;
		Bitmap.CompressFormat compressFormat = ImageUtils.compressFormatForFile(inputFile);
		String finalFileName = getOutputPath(inputPath, compressFormat);
		outputFile = new File(finalFileName);

		try {

			inputBitmap = BitmapFactory.decodeFile(inputPath);

			Matrix matrix = new Matrix();
			matrix.postRotate(angle);

			rotated = Bitmap.createBitmap(inputBitmap, 0, 0, inputBitmap.getWidth(), inputBitmap.getHeight(), matrix, true);

			outputStream = new FileOutputStream(outputFile);
			rotated.compress(compressFormat, 100, outputStream);

		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		finally {

			ImageUtils.recycleBitmaps(inputBitmap, rotated);
			Utils.closeQuietly(outputStream);

		}

		// The field is resolved again; if its path differs from the written file, the property
		// gets the stored name with the new extension, e.g. "photo.jpeg" resolves to a path ending
		// "photo.jpeg", not "photo.jpg", so the property becomes "photo.jpg".
		fileName = dataObject.GetRawStringField(propName);
		String currentPath = Utils.resolveResourcePath(app, app.getAppPath(), app.getAppName(), fileName, false, 1);

		if (currentPath != null) {
			if (currentPath.compareTo(finalFileName) != 0){
				dataObject.SetPropertyValue(propName, getOutputPath(fileName, compressFormat));
			}
		}

		return Drawable.createFromPath(outputFile.getAbsolutePath());
	}

	public final void showButtons(){
		if (cameraButton != null){
			cameraButton.setVisibility(VISIBLE);
		}

		if (deleteButton != null){
			deleteButton.setVisibility(VISIBLE);
		}

		if (rotateIcon != null){
			rotateIcon.setVisibility(VISIBLE);
		}

		if (attachIcon != null){
			attachIcon.setVisibility(VISIBLE);
		}
	}

	@Override public void Refresh(
		Context context,
		AppContext app,
		WebViewHost viewLoader,
		IXoneObject dataObject,
		PageSource viewItem,
		Boolean hideTitle,
		PropertyNamed cssItem,
		int minWidth,
		int minHeight,
		int maxWidth,
		int maxHeight,
		int maxLines,
		List inheritedProperties,
		int widthUnit,
		int heightUnit)
	{
		this.eventHandler = viewLoader;
		this.dataObject = dataObject;
		this.viewItem = viewItem;

		propName = viewItem.getProperty().getName();

		// hideTitle is used as the starting value of the flag that hides the buttons.
		updateRotateFlag = hideTitle;

		this.minWidth = minWidth;
		this.minHeight = minHeight;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.widthUnit = widthUnit;
		this.heightUnit = heightUnit;

		if (!isCreated()) {
			// The three false arguments fill createView's keepAspectRatio, abortOnError and embed
			// parameters, which createView does not read; applyProperties reads those settings
			// from the data object.
			createView(context, app, viewLoader, dataObject, viewItem, false, false, false, hideTitle,
				cssItem,
				minWidth,
				minHeight,
				maxWidth,
				maxHeight,
				maxLines,
				inheritedProperties,
				widthUnit,
				heightUnit);
		}
		else {
			updateView();
		}
	}

	@Override public void createView(
		Context context,
		AppContext appContext,
		WebViewHost loader,
		IXoneObject dataObject,
		PageSource pageSource,
		Boolean keepAspectRatio,
		Boolean abortOnError,
		Boolean embed,
		Boolean updateRotateFlag,
		PropertyNamed cssItem,
		int minWidth,
		int minHeight,
		int maxWidth,
		int maxHeight,
		int maxLines,
		List inheritedProperties,
		int widthUnit,
		int heightUnit)
	{
		// Cleared so that a failure in applyProperties leaves the view marked as not created.
		created = false;

		this.eventHandler = loader;
		this.dataObject = dataObject;
		this.viewItem = pageSource;
		propName = pageSource.getProperty().getName();
		this.updateRotateFlag = updateRotateFlag;
		this.minWidth = minWidth;
		this.minHeight = minHeight;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.widthUnit = widthUnit;
		this.heightUnit = heightUnit;

		applyProperties();
	}

	public final void createButtons()
	{
		// The container is looked up by id and built only when absent, so buttons are made once
		// per view; later changes to rotate-button or attach-allowed add or remove nothing. Camera
		// and delete are always made; rotate and attach only when enabled, and only rotate gets a
		// click listener here.
		container = (ViewGroup)findViewById(ViewIds.buttonContainer);

		if (container == null) {
			container = new LinearLayout(getContext());
			container.setId(ViewIds.buttonContainer);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.TOP | Gravity.END;

			int margins = (int)Utils.dpToPxCtx(getContext(), 5.0f);
			params.setMargins(margins, margins, margins, margins);

			addView(container, params);

			cameraButton = ViewLayoutHelper.createButtonSized(container, getContext(), dataObject, eventHandler, propName, ViewIds.cameraButton,
				DrawableIds.camera, "img-width", "img-height", "img-camera", updateRotateFlag, this.minWidth, this.minHeight,
				this.maxWidth, this.maxHeight, 34);
			deleteButton = ViewLayoutHelper.createButtonSized(container, getContext(), dataObject, eventHandler, propName, ViewIds.clearValueButton,
				DrawableIds.delete, "img-width", "img-height", "img-delete", updateRotateFlag, this.minWidth, this.minHeight,
				this.maxWidth, this.maxHeight, 34);

			if (rotateButtonEnabled) {
				rotateIcon = ViewLayoutHelper.createButtonSized(container, getContext(), dataObject, eventHandler, propName,
					ViewIds.rotateButton, DrawableIds.rotate, "img-width", "img-height", "img-rotate", updateRotateFlag, this.minWidth,
					this.minHeight, this.maxWidth, this.maxHeight, 34);
				rotateIcon.setOnClickListener(v -> {
					onRotateClicked(v);
				});
			}

			if (attachEnabled) {
				attachIcon =
					ViewLayoutHelper.createButtonSized(container, getContext(), dataObject, eventHandler, propName, ViewIds.pictureButton,
						DrawableIds.attach, "img-width", "img-height", "img-att", updateRotateFlag, this.minWidth,
						this.minHeight, this.maxWidth, this.maxHeight, 34);
			}
		}
	}

	public final void createImageView()
	{
		if (imageView == null) {
			imageView = new ImageView(getContext());
			addView(imageView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		}
	}

	public <T extends XoneBaseActivity> T getActivity()
	{
		// Unchecked cast to the caller's chosen type, which fails with ClassCastException where
		// the result is used if the context is another type.
		return (T)getContext();
	}

	@Override public PropertyNamed getCssItem()
	{
		return null;
	}

	@Override public IXoneObject getDataObject()
	{
		return dataObject;
	}

	public ImageView getImageView(){ return imageView; }

	@Override public String getPropName()
	{
		return propName;
	}

	@Override public boolean isCreated()
	{
		return created;
	}

	public void handleError(Exception ex){
		XoneBaseActivity activity = getActivity();
		if (activity != null) {
			activity.logError(ex);
		}
		else{
			ex.printStackTrace();
		}
	}

	public final void hideButtons(){
		if (cameraButton != null){
			cameraButton.setVisibility(GONE);
		}

		if (deleteButton != null){
			deleteButton.setVisibility(GONE);
		}

		if (rotateIcon != null){
			rotateIcon.setVisibility(GONE);
		}

		if (attachIcon != null){
			attachIcon.setVisibility(GONE);
		}
	}

	@Override public boolean onTouch(View v, MotionEvent event)
	{
		// Only a hidden overlay starts the sequence: fade in over 300 ms, then after 2000 ms a
		// 1000 ms fade out, so touches while it is shown schedule nothing more. Returning false
		// lets the touch go on to the click and long-click listeners.
		if (container.getVisibility() == View.GONE) {
			container.setAnimation(AnimationHelper.createAnimation(getContext(), "##ALPHA_IN##", 300));
			container.setVisibility(View.VISIBLE);
			final Animation animation =
				AnimationHelper.createAnimation(container.getContext(), "##ALPHA_OUT##", 1000);
			postDelayed(() -> fadeOutOverlay(animation), 2000);
		}

		return false;
	}

	public final boolean isWebpSupported(Bitmap.CompressFormat compressFormat)
	{
		// From API 30 the lossless and lossy WEBP formats count as WEBP; plain WEBP counts at
		// every level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (compressFormat == Bitmap.CompressFormat.WEBP_LOSSLESS || compressFormat == Bitmap.CompressFormat.WEBP_LOSSY) {
				return true;
			}
		}

		return compressFormat == Bitmap.CompressFormat.WEBP;
	}

	public final void showImage(Drawable picture){
		imageView.setImageDrawable(null);
		// A null picture, as buildRotatedDrawable returns on failure, leaves the view empty.
		imageView.setImageDrawable(picture);
	}

	/**
	 * Made on the first rotate click; one thread means rotations run one at a time in click order,
	 * each turning the current file another 90 degrees.
	 */
	public ExecutorService executor;

	public final Object rotateImageTask() {
		try{
			Drawable picture = buildRotatedDrawable( 90);
			// Decoding and writing happen on the worker thread; only the drawable swap is posted
			// to the UI thread. Exceptions go to handleError and null is returned, so the
			// submitted Callable never fails.
			imageView.post(() -> showImage(picture));
			return null;
		}
		catch (Exception ex){
			handleError(ex);
			return null;
		}
	}



	@Override public void setExternalEnabled(boolean enabled)
	{
		this.externalEnabled = enabled;
	}

	public final void onRotateClicked(View v) {
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("RotateButtonThread"));
		}

		executor.submit(() -> rotateImageTask());
	}

	public final void fadeOutOverlay(Animation animation) {
		container.setAnimation(animation);
		container.setVisibility(View.GONE);
	}

	public final void loadImage() {
		// The placeholder is set as the background before the asynchronous load, so it shows until
		// and behind the loaded image; loads from all views share one background executor.
		Drawable default_img =
			ResourcesCompat.getDrawable(getResources(), DrawableIds.imageBackground, null);
		imageView.setBackground(default_img);
		new ViewImageLoadTask(dataObject, this, viewItem.getProperty().getName(), null, hideNoPicture,
			analyzeExifMetadata, keepAspectRatio, abortOnError, embed, "cache/media").runExecutor(
			TaskExecutors.getBackgroundViewLoaderExecutor());
	}

	public final void resolveRotateFlag() {
		// Becomes true if it already was, if external editing is disabled, or if the property is
		// locked, e.g. Refresh with hideTitle false, externalEnabled true and a locked property
		// gives true. It never turns false here; only Refresh or createView resets it.
		if (!updateRotateFlag){
			updateRotateFlag = !externalEnabled;
		}

		if (!updateRotateFlag) {
			updateRotateFlag = ViewLayoutHelper.isPropertyLocked(dataObject, viewItem, propName);
		}
	}
}
