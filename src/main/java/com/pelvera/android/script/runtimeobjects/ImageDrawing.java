/*
 * Exposes an image-drawing object to the scripting runtime: scripts build an in-memory ARGB
 * canvas, paint colours, images and text onto it, and write it to a PNG, JPEG or WEBP file. Calls
 * arrive either through Invoke, which maps a case-insensitive method name to a handler, or
 * directly on the methods marked as script-allowed. Nearly all drawing methods share one bitmap,
 * its canvas and a lazily built text paint, so create() must run first. save() recycles and drops
 * the bitmap, so more drawing needs another create(). Rotation, EXIF copying and image info work
 * file to file and never touch that shared bitmap.
 */
package com.pelvera.android.script.runtimeobjects;


import app.javascript.ScriptUtils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import app.util.ValueConverter;
import app.util.StringUtils;

import app.error.Reflect;
import app.error.Throwables;
import app.error.ImageUtils;

import app.config.ImageCopyRequest;

import app.script.ScriptDescriptor;

import app.core.AppContext;
import app.core.MethodSignature;
import app.core.ScriptStack;
import app.core.StateConstants;

import androidx.exifinterface.media.ExifInterface;

import invocation.CallContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeObject;

@Keep
@ScriptAllowed
public final class ImageDrawing extends BaseFunction implements IRuntimeObject
{
	/**
	 * Descriptors keyed by lower-cased method name, built once per class load; every name handled
	 * by Invoke has an entry here.
	 */
	private static final Map<String, MethodSignature> mapTypeInfo = createTypeInfoData();

	/**
	 * Drawing target set by create(). setGrayscale() replaces it, and flushBitmapToFile() recycles
	 * it and sets it to null, after which isBitmapCreated() rejects further drawing.
	 */
	private Bitmap bitmap;
	/**
	 * Canvas bound to the current bitmap; it must be rebuilt whenever the bitmap is replaced. It
	 * stays set after save() even though the bitmap is gone.
	 */
	private Canvas canvas;

	/**
	 * Shared by every text call, so size, colour, style and alignment set by one call carry over
	 * to later ones. Created on first use with getDefaultTextPaint().
	 */
	private Paint textPaint;
	/**
	 * Current face; setFontStyle derives a styled variant from it, and setFont replaces it with
	 * one loaded from a file.
	 */
	private Typeface textTypeface;

	/**
	 * Held as the application context so this object, which a script may keep for a long time,
	 * does not hold an activity.
	 */
	private final Context context;

	/**
	 * Canvas size from create(). setGrayscale uses it for the new bitmap and setBackground uses it
	 * as the scaling target; zero means create() has not succeeded.
	 */
	private int nWidth;
	private int nHeight;

	/**
	 * Last font file loaded by setFont; read only by toString.
	 */
	private File fFont;

	/**
	 * Tag names read from the source and written to the destination when EXIF data is copied; a
	 * tag absent from this list is not carried over.
	 */
	public static final List<String> ALL_EXIF_TAGS = getExifTagsList();

	/**
	 * Registers the new instance through XOneJavascript.addFunctions so the script engine can
	 * reach it.
	 */
	public ImageDrawing(Context context)
	{
		this.context = context.getApplicationContext();
		XOneJavascript.addFunctions(this);
	}

	/**
	 * Copies every tag in ALL_EXIF_TAGS that has a non-empty value from src to dst, then rewrites
	 * dst's metadata. Both files must already exist; an IOException is rethrown through
	 * Throwables.propagate.
	 */
	public static ExifInterface copyExifMetadata(File src, File dst)
	{
		try {
			// All values are gathered from the source before the destination is opened, so src and
			// dst may name the same file.
			Map<String, String> tags = new HashMap<>();

			ExifInterface exifSrc = new ExifInterface(src);
			for (String key: ALL_EXIF_TAGS) {
				String value = exifSrc.getAttribute(key);
				// Tags missing or empty in the source are skipped, so the destination keeps
				// whatever value it already had for them.
				if (TextUtils.isEmpty(value))
					continue;

				tags.put(key, value);
			}

			ExifInterface exifDst = new ExifInterface(dst);
			for (String key: tags.keySet())
				exifDst.setAttribute(key, tags.get(key));

			// Nothing is written to disk until this call; setAttribute alone only changes the
			// in-memory copy.
			exifDst.saveAttributes();
			return exifDst;
		} catch (IOException ex) {
			throw Throwables.propagate(ex);
		}
	}

	/**
	 * Same copy as copyExifMetadata, but the size tags are overwritten with the new dimensions.
	 * For example, a 4000x3000 source resized to 1000x750 gets PixelXDimension and ImageWidth set
	 * to "1000" and PixelYDimension and ImageLength set to "750".
	 */
	public static ExifInterface copyExifMetadataWithNewSizeTags(File src, File dst, int newWidth, int newHeight)
	{
		try {
			Map<String, String> tags = new HashMap<>();

			ExifInterface exifSrc = new ExifInterface(src);
			for (String key: ALL_EXIF_TAGS) {
				String value = exifSrc.getAttribute(key);
				if (TextUtils.isEmpty(value))
					continue;

				// Orientation is never copied here, so the destination keeps its own Orientation
				// tag, if it has one.
				if (key.compareTo("Orientation") == 0)
					continue;

				// A size tag is replaced only when the source has a non-empty value for it; the
				// new size is not added to a source that has no size tags.
				if (key.compareTo("PixelXDimension") == 0 || key.compareTo("ImageWidth") == 0)
					tags.put(key, String.valueOf(newWidth));
				else if (key.compareTo("PixelYDimension") == 0 || key.compareTo("ImageLength") == 0)
					tags.put(key, String.valueOf(newHeight));
				else
					tags.put(key, value);
			}

			ExifInterface exifDst = new ExifInterface(dst);
			for (String key: tags.keySet())
				exifDst.setAttribute(key, tags.get(key));

			exifDst.saveAttributes();
			return exifDst;
		} catch (IOException ex) {
			throw Throwables.propagate(ex);
		}
	}

	@Override
	public MethodSignature GetTypeInfo(String method)
	{
		// Lower-casing with Locale.US matches the lower-case keys built in createTypeInfoData; an
		// unknown name returns null.
		return mapTypeInfo.get(method.toLowerCase(Locale.US));
	}

	@Override
	public Object Invoke(String method, CallContext callContext, Object[] args)
	{
		// The case labels below are constant concatenations, so "setfon"+"tsize" matches
		// "setfontsize". Together with lower-casing, this makes script method names
		// case-insensitive.
		final String methodName = method.toLowerCase(Locale.US);
		switch (methodName) {
			case "setfon"+"tsize":
				return setFontSize(args);
			case "setfont"+"color":
				return setFontColor(args);
			case "setfo"+"ntstyle":
				return setFontStyle(args);
			case "setb"+"ackgroundcolor":
				return setBackgroundColor(args);
			case "setgray"+"scale":
				return setGrayscale(args);
			case "create":
				return create(args);
			case "copyex"+"ifmetadata":
				return copyExifMetadata(args);
			case "rotate":
				return rotate(args);
			case "save"	:
				return save(args);
			case "cens"+"orfaces"	:
				return censorFaces(args);
			case "addimagesetx"+"y":
				return addImageSetXY(args);
			case "addtextsetx"+"y"	:
				return addTextSetXY(args);
			case "getimageinf"+"o":
				return getImageInfo(args);
			case "setb"+"ackground":
				return setBackground(args);
			case "setfon"+"t":
				return setFont(args);
		}
		// Reached for any name without a case above, including names that do have a type-info
		// entry but no case.
		throw new IllegalArgumentException("Function/method/property " + method + " not implemented");
	}

	@Override
	public Object GetPropertyManager(String property, Object[] args)
	{
		return null;
	}

	@Override
	public ScriptStack getScope()
	{
		return null;
	}

	@Override
	public String getName()
	{
		return "ImageDrawing";
	}

	@Override
	public String getDefaultMethod()
	{
		return "";
	}

	@Override
	public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		// Calling the object from script as a constructor returns a fresh instance with its own
		// bitmap and text state, sharing only the application context.
		return new ImageDrawing(context);
	}

	@ScriptAllowed
	public int censorFaces(Object... args)
	{
		final String scriptName = "CensorFaces";
		Utils.checkArgsPresent(scriptName, args);
		Utils.checkArgCount(scriptName, args, 1);

		NativeObject jsObject = (NativeObject)args[0];
		String source = ScriptUtils.getStringOr(jsObject, "sourcePath", "");
		String target = ScriptUtils.getStringOr(jsObject, "targetPath", "");
		boolean accuracy = ScriptUtils.getBoolean(jsObject, "highAccuracy", false);
		AppContext app = getApp();
		String version = app.getVersionName();
		String language = app.getLanguage();

		source = Utils.resolvePath(version, language, source, false, 1);
		target = Utils.resolvePath(version, language, target, false, 1);

		// The emptiness check runs on the resolved path, so an unresolvable name is rejected here
		// as well as a blank one.
		if (TextUtils.isEmpty(source))
			throw new IllegalArgumentException(scriptName + "(): Empty source path");

		if (TextUtils.isEmpty(target))
			throw new IllegalArgumentException(scriptName + "(): Empty target path");

		ImageCopyRequest.ImageCopyRequestBuilder builder =
				new ImageCopyRequest.ImageCopyRequestBuilder();

		builder.
				setSource(source).
				setTarget(target).
				setEnabled(accuracy).
				build();

		Reflect.invokeStatic("com.pelvera.android.ml.vision.XOneMlVisionManager", "getInstance");
		throw new IllegalStateException(scriptName + "(): ML vision module not present");
	}

	@ScriptAllowed
	public ImageDrawing create(Object...o)
	{
		final String scriptObject = "Create";
		Utils.checkArgsPresent(scriptObject, o);
		Utils.checkArgCount(scriptObject, o, 2);

		// The size fields are stored before validation, so a rejected call leaves nWidth or
		// nHeight at 0. Negative sizes pass these checks but make Bitmap.createBitmap throw.
		nWidth = ValueConverter.toIntOr(o[0], 0);
		nHeight = ValueConverter.toIntOr(o[1], 0);

		if (nWidth == 0)
			throw new IllegalArgumentException(scriptObject + "(): Width not set");

		if (nHeight == 0)
			throw new IllegalArgumentException(scriptObject + "(): Height not set");

		bitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		return this;
	}

	@ScriptAllowed
	public ImageDrawing setGrayscale(Object...o)
	{
		Bitmap originalBitmap = bitmap;

		Bitmap bmpGrayscale = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmpGrayscale);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		if (bitmap == null)
			throw new IllegalStateException("Bitmap is not ready. Call create() first");
		c.drawBitmap(bitmap, 0, 0, paint);

		// The old bitmap is recycled only after it has been drawn into the grayscale copy;
		// recycling first would make drawBitmap fail.
		Utils.recycleBitmap(originalBitmap);

		bitmap = bmpGrayscale;
		canvas = new Canvas(bmpGrayscale);
		return this;
	}

	@ScriptAllowed
	public ImageInfo getImageInfo(Object...o)
	{
		final String scriptObject = "GetImageInfo";
		Utils.checkArgsPresent(scriptObject, o);
		Utils.checkArgCount(scriptObject, o, 1);

		String img = StringUtils.toText(o[0]);
		AppContext app = getApp();

		File src = Utils.getFileFromPathFlagged(app.getVersionName(), app.getLanguage(), img, false);
		return new ImageInfo(src);
	}

	@ScriptAllowed
	public ImageDrawing rotate(final Object...o)
	{
		final String scriptObject = "Rotate";
		Utils.checkArgsPresent(scriptObject, o);
		Utils.checkArgRange(scriptObject, o, 1, 4);
		AppContext app = getApp();

		String srcPath;
		String dstPath;

		int degrees;
		int targetQuality;

		String version = app.getVersionName();
		String language = app.getLanguage();

		if (o[0] instanceof NativeObject)
		{
			//Script object
			final NativeObject jsObject = (NativeObject)o[0];

			srcPath = ScriptUtils.getStringOr(jsObject, "source", "");
			dstPath = ScriptUtils.getStringOr(jsObject, "target", "");

			// getInt with no default is used for degrees, so the object form needs that key,
			// unlike the other keys, which have fallbacks.
			degrees = ScriptUtils.getInt(jsObject, "degrees");
			targetQuality = ScriptUtils.getIntOr(jsObject, "targetQuality", 100);
		}
		else
		{
			if (o.length < 3)
				throw new IllegalArgumentException(scriptObject + "(): Incorrect parameter count");

			srcPath = StringUtils.toTextOr(o[0], null);
			dstPath = StringUtils.toTextOr(o[1], null);

			// -1 doubles as the marker for a missing or unparsable value, so a rotation of exactly
			// -1 degrees is rejected.
			degrees = ValueConverter.toIntOr(o[2], -1);
			//Rotate(srcPath, dstPath, degrees, targetQuality)
			targetQuality = (o.length >= 4) ?
					ValueConverter.toIntOr(o[3], 100) :
					100;
		}

		File src = Utils.getFileFromPathFlagged(version, language, srcPath, false);
		File dst = Utils.getFileFromPath(version, language, dstPath, false, 1);

		if (degrees == -1)
			throw new IllegalArgumentException(scriptObject + "(): Empty degrees parameter");

		if (targetQuality <= 0 || targetQuality > 100)
			throw new IllegalArgumentException(scriptObject + "(): Target quality parameter must be a value between 1 and 100");

		Bitmap originalBitmap = null;
		Bitmap rotatedBitmap = null;

		// The output format comes from the source file's extension, not the destination's. For
		// example, rotating "a.jpg" into "b.png" writes JPEG data to b.png.
		Bitmap.CompressFormat targetFormat = getTargetImageExtension(src);
		FileOutputStream os = null;

		try
		{
			originalBitmap = BitmapFactory.decodeFile(src.getAbsolutePath());
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);

			// With filtering on, Android enlarges the output to the rotated bounding box. A
			// 400x300 image turned 90 degrees becomes 300x400; at 45 degrees it grows to hold the
			// corners.
			rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(),
					matrix, true);

			os = new FileOutputStream(dst);
			rotatedBitmap.compress(targetFormat, targetQuality, os);
		}
		catch (FileNotFoundException e)
		{
			throw Throwables.propagate(e);
		}
		finally
		{
			// Runs on success and on failure, so both decoded bitmaps are released and the stream
			// is closed even when compress or decode throws.
			ImageUtils.recycleBitmaps(originalBitmap, rotatedBitmap);
			Utils.closeQuietly(os);
		}

		return this;
	}

	@TargetApi(14)
	private static Bitmap.CompressFormat getTargetImageExtension(File file)
	{
		String imageName = file.getName();

		int idex = imageName.lastIndexOf(".");

		if (idex == -1)
			return Bitmap.CompressFormat.PNG;

		String extension = imageName.substring(idex).trim();

		if (TextUtils.isEmpty(extension))
			return Bitmap.CompressFormat.PNG;

		extension = extension.toLowerCase(Locale.US);

		if (extension.endsWith(".jpg") || extension.endsWith(".jpeg"))
			return Bitmap.CompressFormat.JPEG;

		if (extension.endsWith(".png"))
			return Bitmap.CompressFormat.PNG;

		if (extension.endsWith(".webp"))
			return Bitmap.CompressFormat.WEBP;

		return Bitmap.CompressFormat.PNG;
	}

	@ScriptAllowed
	public String save(Object...o)
	{
		final AppContext app = getApp();
		final String version = app.getVersionName();
		final String language = app.getLanguage();
		File dst = null;
		int quality = 100;
		// A null argument array is allowed here, unlike most methods, because it selects the
		// random default name.
		if (o != null)
		{
			Utils.checkArgRange("Save", o, 1, 2);
			Object oTarget = o[0];

			if (oTarget instanceof NativeObject)
			{
				final NativeObject jsObject = (NativeObject)oTarget;
				final String newPath = ScriptUtils.getStringOr(jsObject, "target", "");

				if (!TextUtils.isEmpty(newPath))
					dst = Utils.getFileFromPath(version, language, newPath, false, 1);

				quality = ScriptUtils.getIntOr(jsObject, "targetQuality", 100);
			}
			else
			{
				dst = Utils.getFileFromPath(version, language, StringUtils.toText(oTarget), false, 1);

				if (o.length >= 2)
					quality = ValueConverter.toIntOr(o[1], 100);
			}
		}
		// Save accepts 0..100, while rotate requires 1..100.
		if (quality < 0 || quality > 100)
			throw new IllegalArgumentException("Save(): Quality parameter must be between 0 and 100");

		isBitmapCreated("Save");

		if (dst == null)
			dst = Utils.getFileFromPath(version, language, "dr_" + UUID.randomUUID().toString() + ".png", false, 1);

		// Missing parent folders are created first, since FileOutputStream cannot create
		// directories.
		File dstFolder = dst.getParentFile();
		if (dstFolder != null)
			if (!dstFolder.exists())
				if (!dstFolder.mkdirs())
					throw Throwables.throwIo("Cannot create parent directory: " + dstFolder.getAbsolutePath());

		String target = dst.getName().toLowerCase(Locale.US);

		// Unlike getTargetImageExtension, an unrecognised extension is an error here rather than a
		// PNG fallback. The check uses only the lower-cased file name.
		if (target.endsWith(".png"))
			flushBitmapToFile(dst, Bitmap.CompressFormat.PNG, quality);
		else if (target.endsWith(".jpg") || target.endsWith(".jpe") || target.endsWith(".jpeg"))
			flushBitmapToFile(dst, Bitmap.CompressFormat.JPEG, quality);
		else if (target.endsWith(".webp"))
			flushBitmapToFile(dst, Bitmap.CompressFormat.WEBP, quality);
		else
			throw new IllegalArgumentException("Save(): Unknown target format");

		// The bitmap has been recycled and cleared by flushBitmapToFile at this point, so a second
		// save() without create() fails.
		return dst.getAbsolutePath();
	}

	@ScriptAllowed
	public ImageDrawing addImageSetXY(final Object...o)
	{
		final String scriptObject = "AddImageSetXY";
		Utils.checkArgsPresent(scriptObject, o);
		Utils.checkArgRange(scriptObject, o, 3, 5);

		String imagePath = StringUtils.toText(o[0]);
		isBitmapCreated(scriptObject);
		AppContext app = getApp();

		File src = Utils.getFileFromPathFlagged(app.getVersionName(), app.getLanguage(), imagePath, false);
		int xPos = ValueConverter.toIntOr(o[1], -1);
		int yPos = ValueConverter.toIntOr(o[2], -1);

		int width = -1;
		int height = -1;

		if (o.length > 3)
		{
			width = ValueConverter.toIntOr(o[3], -1);
			if (o.length > 4)
				height = ValueConverter.toIntOr(o[4], -1);
		}

		// The file is checked after resolution but before the coordinates, so a missing file is
		// reported even when the coordinates are also invalid.
		if (!src.exists() || !src.isFile())
			throw Throwables.throwFileNotFound(scriptObject + "(): Error, file does not exist");

		// -1 is the marker for a missing or unparsable coordinate, so nothing can be placed at
		// exactly x or y = -1.
		if (xPos == -1)
			throw new IllegalArgumentException(scriptObject + "(): Error, xPos == -1");

		if (yPos == -1)
			throw new IllegalArgumentException(scriptObject + "(): Error, yPos == -1");

		if (textPaint == null)
			textPaint = getDefaultTextPaint();

		Canvas curCanvas = getCanvas();
		Bitmap bitmapImage = decodeBitmap(src, width, height);
		// The decoded image is recycled after drawing even if drawBitmap throws; the canvas keeps
		// its own copy of the pixels.
		try {
			curCanvas.drawBitmap(bitmapImage, xPos, yPos, null);
		} finally {
			Utils.recycleBitmap(bitmapImage);
		}
		return this;
	}


	/* Drawing */
	@ScriptAllowed
	public ImageDrawing addTextSetXY(Object... o)
	{
		final String scriptObject = "AddTextSetXY";
		Utils.checkArgsPresent(scriptObject, o);
		Utils.checkArgRange(scriptObject, o, 3, 5);

		isBitmapCreated(scriptObject);

		String sText = StringUtils.toText(o[0]);
		int xPos = ValueConverter.toIntOr(o[1], -1);
		int yPos = ValueConverter.toIntOr(o[2], -1);
		float fRot = 0f;
		if (o.length > 3)
			fRot = ValueConverter.toFloatOr(o[3], 0f);

		String sAlign = null;
		if (o.length > 4)
		{
			sAlign = StringUtils.toTextOr(o[4], null);
		}

		if (TextUtils.isEmpty(sText))
			throw new IllegalArgumentException("AddTextSetXY(): Error, sText is empty");

		if (xPos == -1)
			throw new IllegalArgumentException("AddTextSetXY(): Error, xPos == -1");

		if (yPos == -1)
			throw new IllegalArgumentException("AddTextSetXY(): Error, yPos == -1");

		if (textPaint == null)
			textPaint = getDefaultTextPaint();

		if (!TextUtils.isEmpty(sAlign))
		{
			Paint.Align align;
			switch (sAlign)
			{
				case "left":
					align = Paint.Align.LEFT;
					break;

				case "center":
					align = Paint.Align.CENTER;
					break;

				case "right":
					align = Paint.Align.RIGHT;
					break;

				default:
					throw new IllegalArgumentException("AddTextSetXY(): Unknown align parameter " + sAlign);
			}

			textPaint.setTextAlign(align);
		}

		Rect boundsTxt = new Rect();
		// Bounds are measured relative to the baseline at the origin, so top is negative (above
		// the baseline) and bottom is positive.
		textPaint.getTextBounds(sText, 0, sText.length(), boundsTxt);

		Canvas curCanvas = getCanvas();

		if (fRot != 0)
		{
			// Keep the rotation local to this text
			int saveCount = curCanvas.save();
			curCanvas.translate((float)xPos, (float)yPos);
			curCanvas.translate(-xPos, -yPos);
			// The pivot is the centre of the text's bounds moved to (x, y), so the text spins
			// about its own centre. In this branch the baseline is at yPos, not the top edge.
			curCanvas.rotate(fRot, boundsTxt.exactCenterX() + xPos, boundsTxt.exactCenterY() + yPos);
			curCanvas.drawText(sText, xPos, yPos, textPaint);
			// Restoring to the saved count undoes the rotation so later drawing is not rotated.
			curCanvas.restoreToCount(saveCount);
		}
		else
			curCanvas.drawText(sText, xPos, yPos + boundsTxt.height() - boundsTxt.bottom, textPaint);

		return this;
	}

	@ScriptAllowed
	public ImageDrawing setFontSize(Object... o)
	{
		final String scriptObject = "SetFontSize";
		Utils.checkArgsPresent(scriptObject, o);
		Utils.checkArgCount(scriptObject, o, 1);

		isBitmapCreated(scriptObject);
		Object oFontSize = o[0];

		float fontSize = getFontSize(oFontSize);
		// getFontSize returns -1 only for null, or when the input itself is -1; both are rejected.
		if (fontSize == -1.0f)
			throw new IllegalArgumentException("Error " + scriptObject + "(): Invalid font size");

		if (textPaint == null)
			textPaint = getDefaultTextPaint();

		textPaint.setTextSize(fontSize);
		return this;
	}

	@ScriptAllowed
	public ImageDrawing setBackground(Object... o)
	{
		final String scriptObject = "SetBackground";
		Utils.checkArgsPresent(scriptObject, o);
		Utils.checkArgCount(scriptObject, o, 1);

		if (nWidth == 0)
			throw new IllegalArgumentException(scriptObject + "(): Width not set");

		if (nHeight == 0)
			throw new IllegalArgumentException(scriptObject + "(): Height not set");

		isBitmapCreated(scriptObject);
		AppContext app = getApp();
		String imagePath = StringUtils.toText(o[0]);
		File src = Utils.getFileFromPathFlagged(app.getVersionName(), app.getLanguage(), imagePath, true);

		if (!src.exists() || !src.isFile())
			throw Throwables.throwFileNotFound("Error SetBackground(): File does not exist");

		Canvas curCanvas = getCanvas();

		Bitmap originalBitmap = BitmapFactory.decodeFile(src.getAbsolutePath());
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, nWidth, nHeight, false);

		curCanvas.drawBitmap(scaledBitmap, 0, 0, null);

		// Both bitmaps are released right after drawing because the canvas already holds the
		// pixels.
		if (!scaledBitmap.isRecycled())
			scaledBitmap.recycle();

		if (!originalBitmap.isRecycled())
			originalBitmap.recycle();

		return this;
	}

	@ScriptAllowed
	public ImageDrawing setFontColor(Object... o)
	{
		final String scriptObject = "SetFontColor";
		Utils.checkArgsPresent(scriptObject, o);
		Utils.checkArgCount(scriptObject, o, 1);

		isBitmapCreated(scriptObject);
		String sColor = o[0].toString();
		int color = StringUtils.parseColorOr(sColor, Color.BLACK);
		if (textPaint == null)
			textPaint = getDefaultTextPaint();
		textPaint.setColor(color);
		return this;
	}

	@ScriptAllowed
	public ImageDrawing setBackgroundColor(Object... o)
	{
		final String scriptObject = "SetBackgroundColor";
		Utils.checkArgsPresent(scriptObject, o);
		Utils.checkArgCount(scriptObject, o, 1);

		isBitmapCreated(scriptObject);
		String sColor = StringUtils.toText(o[0]);
		int backgroundColor = Color.parseColor(sColor);
		Canvas curCanvas = getCanvas();
		curCanvas.drawColor(backgroundColor);
		return this;
	}

	@ScriptAllowed
	public ImageDrawing setFontStyle(Object... o)
	{
		final String scriptObject = "SetFontStyle";
		Utils.checkArgsPresent(scriptObject, o);
		Utils.checkArgCount(scriptObject, o, 1);

		isBitmapCreated(scriptObject);
		String style = StringUtils.toText(o[0]);
		if (TextUtils.isEmpty(style))
			throw new IllegalArgumentException("Error " + scriptObject + "(): Invalid font style");

		int iStyle = -1;
		if (style.compareToIgnoreCase("normal") == 0)
			iStyle = Typeface.NORMAL;
		else if (style.compareToIgnoreCase("bold") == 0)
			iStyle = Typeface.BOLD;
		else if (style.compareToIgnoreCase("italic") == 0)
			iStyle = Typeface.ITALIC;
		else if (style.compareToIgnoreCase("bolditalic") == 0)
			iStyle = Typeface.BOLD_ITALIC;

		if (iStyle == -1)
			throw new IllegalArgumentException("Error " + scriptObject + "(): Invalid font style");

		if (textTypeface == null)
			textTypeface = getDefaultTextTypeface();

		if (textPaint == null)
			textPaint = getDefaultTextPaint();

		// The style is derived from the current typeface, so a font loaded by setFont keeps its
		// family. Without one, the base is sans serif.
		textTypeface = Typeface.create(textTypeface, iStyle);
		textPaint.setTypeface(textTypeface);
		return this;
	}

	@ScriptAllowed
	public ImageDrawing copyExifMetadata(Object... o)
	{
		final String scriptObject = "CopyExifMetadata";
		Utils.checkArgsPresent(scriptObject, o);
		Utils.checkArgCount(scriptObject, o, 2);

		String source = StringUtils.toText(o[0]);
		String target = StringUtils.toText(o[1]);

		final AppContext app = getApp();
		final String version = app.getVersionName();
		final String language = app.getLanguage();

		source = Utils.resolvePath(version, language, source, false, 1);
		target = Utils.resolvePath(version, language, target, false, 1);

		if (TextUtils.isEmpty(source))
			throw new IllegalArgumentException(scriptObject + "(): Source file not specified");

		if (TextUtils.isEmpty(target))
			throw new IllegalArgumentException(scriptObject + "(): Destination file not specified");

		File src = new File(source);
		File dst = new File(target);

		if (!src.exists() || !src.isFile())
			throw Throwables.throwFileNotFound(scriptObject + "(): Source file does not exist");

		// The destination must already exist because ExifInterface rewrites metadata in an
		// existing image; it does not create one.
		if (!dst.exists() || !dst.isFile())
			throw Throwables.throwFileNotFound(scriptObject + "(): Destination file does not exist");

		copyExifMetadata(src, dst);

		return this;
	}


	@ScriptAllowed
	public ImageDrawing setFont(final Object... o)
	{
		final String scriptObject = "SetFont";
		Utils.checkArgsPresent(scriptObject, o);
		Utils.checkArgCount(scriptObject, o, 1);

		isBitmapCreated(scriptObject);
		final String fontName = StringUtils.toText(o[0]);
		final AppContext app = getApp();

		String sFont = Utils.resolvePath(app.getVersionName(), app.getLanguage(), fontName, false, 3);
		if (TextUtils.isEmpty(sFont))
			throw new IllegalArgumentException(scriptObject + "(): Cannot find target path");
		fFont = new File(sFont);

		if (!fFont.exists() || !fFont.isFile())
			throw Throwables.throwFileNotFound("Error SetFont(): File does not exist");

		if (textPaint == null)
			textPaint = getDefaultTextPaint();

		textTypeface = Typeface.createFromFile(fFont);
		textPaint.setTypeface(textTypeface);

		return this;
	}

	/**
	 * Builds the per-method descriptors returned by GetTypeInfo. Keys are lower-cased so lookups
	 * match Invoke's case-insensitive names.
	 */
	private static Map<String, MethodSignature> createTypeInfoData()
	{
		Map<String, MethodSignature> mapItems = new Hashtable<>();

		ScriptDescriptor script;

		script = new ScriptDescriptor("Create", StateConstants.firstState);
		script.addParameter("width", 2, false);
		script.addParameter("height", 2, false);
		mapItems.put(script.getName().toLowerCase(Locale.US), script);

		script = new ScriptDescriptor("SetBackground", StateConstants.firstState);
		script.addParameter("backgroundimage", 1, false);
		mapItems.put(script.getName().toLowerCase(Locale.US), script);

		script = new ScriptDescriptor("SetBackgroundColor", StateConstants.firstState);
		script.addParameter("backgroundcolor", 1, false);
		mapItems.put(script.getName().toLowerCase(Locale.US), script);

		script = new ScriptDescriptor("SetFont", StateConstants.firstState);
		script.addParameter("font", 1, false);
		mapItems.put(script.getName().toLowerCase(Locale.US), script);

		script = new ScriptDescriptor("SetFontSize", StateConstants.firstState);
		script.addParameter("size", 2, false);
		mapItems.put(script.getName().toLowerCase(Locale.US), script);

		script = new ScriptDescriptor("SetFontColor", StateConstants.firstState);
		script.addParameter("color", 2, false);
		mapItems.put(script.getName().toLowerCase(Locale.US), script);

		script = new ScriptDescriptor("SetFontStyle", StateConstants.firstState);
		script.addParameter("style", 1, false);
		mapItems.put(script.getName().toLowerCase(Locale.US), script);

		script = new ScriptDescriptor("SetGrayscale", StateConstants.firstState);
		mapItems.put(script.getName().toLowerCase(Locale.US), script);

		script = new ScriptDescriptor("AddTextSetXY", StateConstants.firstState);
		script.addParameter("text", 1, false);
		script.addParameter("xpos", 2, false);
		script.addParameter("ypos", 2, false);
		mapItems.put(script.getName().toLowerCase(Locale.US), script);

		script = new ScriptDescriptor("AddImageSetXY", StateConstants.firstState);
		script.addParameter("path", 1, false);
		script.addParameter("xpos", 2, false);
		script.addParameter("ypos", 2, false);
		mapItems.put(script.getName().toLowerCase(Locale.US), script);

		script = new ScriptDescriptor("GetImageInfo", StateConstants.firstState);
		script.addParameter("path", 1, false);
		mapItems.put(script.getName().toLowerCase(Locale.US), script);

		script = new ScriptDescriptor("Save", StateConstants.firstState);
		script.addParameter("destinationfile", 1, true);
		mapItems.put(script.getName().toLowerCase(Locale.US), script);

		script = new ScriptDescriptor("Rotate", StateConstants.firstState);
		script.addParameter("sourcefile", 1, false);
		script.addParameter("destinationfile", 1, false);
		script.addParameter("degrees", 2, false);
		mapItems.put(script.getName().toLowerCase(Locale.US), script);

		script = new ScriptDescriptor("CopyExifMetadata", StateConstants.firstState);
		script.addParameter("sourcefile", 1, false);
		script.addParameter("destinationfile", 1, false);
		mapItems.put(script.getName().toLowerCase(Locale.US), script);

		script = new ScriptDescriptor("CensorFaces", StateConstants.firstState);
		script.addParameter("sourcefile", 1, false);
		script.addParameter("destinationfile", 1, false);
		mapItems.put(script.getName().toLowerCase(Locale.US), script);

		return mapItems;
	}

	@Override
	@ScriptAllowed
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		buf.append("ImageDrawing script object.");
		buf.append("\nResolution: ").append(nWidth).append("x").append(nHeight);
		if (bitmap != null)
		{
			if (bitmap.isRecycled())
				buf.append("\nBitmap is recycled");
			else
				buf.append("\nBitmap resolution: ").append(bitmap.getWidth()).append("x").append(bitmap.getHeight());
		}
		else
			buf.append("\nBitmap is empty");

		buf.append("\nFont: ");
		if (fFont != null)
		{
			buf.append(fFont.getName());
			if (!fFont.isFile())
				buf.append(" (file does not exist)");
		}
		else
			buf.append("Default (Sans Serif)");

		return buf.toString();
	}

	/**
	 * Decodes an image for drawing. With both sizes -1 it decodes at full size. Otherwise a
	 * bounds-only pass fills any missing side from the real size, and ImageUtils.loadCachedBitmap
	 * is asked for the result. For example, 200 x -1 on an 800x600 file requests 200x600.
	 */
	private static Bitmap decodeBitmap(File file, int reqWidth, int reqHeight)
	{
		Bitmap result;

		if (reqWidth == -1 && reqHeight == -1)
		{
			result = BitmapFactory.decodeFile(file.getAbsolutePath());
		}
		else
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth
			// and outHeight.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), options);

			int width = (reqWidth == -1) ? options.outWidth : reqWidth;
			int height = (reqHeight == -1) ? options.outHeight : reqHeight;

			result = ImageUtils.loadCachedBitmap(file, width, height, false);
		}

		// Both decode paths can yield null for unreadable files; this turns that into an error
		// that names the file.
		if (result == null)
			throw new NullPointerException("Cannot decode image " + file.getAbsolutePath());

		return result;
	}

	/**
	 * Converts a script value to a text size in pixels. Numbers and plain numeric strings are used
	 * as they are. Otherwise the last two characters must be a unit: for example, "12sp" becomes
	 * 12 scaled by the display's font scale, and "10px" stays 10.
	 */
	private float getFontSize(Object val)
	{
		if (val == null)
			return -1;

		if (val instanceof Number)
			return ((Number) val).floatValue();

		String s_val = val.toString();
		try
		{
			return Float.parseFloat(s_val);
		}
		catch (Exception ex)
		{
			// Strings of two characters or fewer cannot hold both a number and a two-letter unit,
			// so they fail here. Longer strings go on to the unit check.
			if (s_val.length() <= 2)
				throw new IllegalArgumentException("Unknown text size value " + s_val);
		}

		String sUnits = s_val.substring(s_val.length() - 2);
		// A non-numeric prefix such as "abpt" makes Float.parseFloat throw NumberFormatException
		// here, before the unit is checked.
		final float justValue = getValueOnly(s_val, sUnits);

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		float fSize;
		switch (sUnits)
		{
			case "pt":
				fSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, justValue, metrics);
				break;
			case "dp":
				fSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, justValue, metrics);
				break;
			case "sp":
				fSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, justValue, metrics);
				break;
			case "px":
				fSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, justValue, metrics);
				break;
			default:
				throw new IllegalArgumentException("Unknown text size unit " + sUnits);
		}

		return fSize;
	}

	/**
	 * Drops the unit suffix and parses the rest, so "12.5sp" gives 12.5.
	 */
	private static float getValueOnly(String text, String units)
	{
		return Float.parseFloat(text.substring(0, text.length() - units.length()));
	}

	/**
	 * Compresses the shared bitmap into the file, then always closes the stream and recycles and
	 * clears the bitmap. This ends the drawing session whether or not the write succeeded.
	 */
	private void flushBitmapToFile(File file, Bitmap.CompressFormat format, int quality)
	{
		if (bitmap == null)
			throw new IllegalStateException("Bitmap is not ready. Call create() first");

		FileOutputStream outStream = null;

		try
		{
			outStream = new FileOutputStream(file);
			bitmap.compress(format, quality, outStream);
		}
		catch (FileNotFoundException e)
		{
			throw Throwables.propagate(e);
		}
		finally
		{
			Utils.closeQuietly(outStream);
			Utils.recycleBitmap(bitmap);
			bitmap = null;
		}
	}

	/**
	 * Guard for drawing calls: it rejects an instance whose bitmap was never created, was cleared
	 * by save(), or was recycled.
	 */
	private void isBitmapCreated(String caller)
	{
		if (bitmap == null || canvas == null)
			throw new IllegalStateException(caller + "(): Error, bitmap is not created");

		if (bitmap.isRecycled())
			throw new IllegalStateException(caller + "(): Error, bitmap is recycled");
	}

	private AppContext getApp()
	{
		// Assumes the app's Application class is an AppContext; otherwise this cast throws
		// ClassCastException.
		return (AppContext)context.getApplicationContext();
	}

	private Canvas getCanvas()
	{
		if (canvas == null)
			throw new IllegalStateException("Canvas is not ready. Call create() first");

		return canvas;
	}

	/**
	 * Paint text size is in raw pixels, so the default 18 does not scale with screen density;
	 * setFontSize with a dp or sp unit does.
	 */
	private static Paint getDefaultTextPaint()
	{
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(18);
		return paint;
	}

	private static Typeface getDefaultTextTypeface()
	{
		return Typeface.SANS_SERIF;
	}

	/**
	 * Returns a new mutable list on each call; the only caller is the ALL_EXIF_TAGS initializer.
	 */
	private static List<String> getExifTagsList()
	{
		return new ArrayList<>(Arrays.asList(new String[] {
				"Artist", "BitsPerSample", "Compression", "Copyright",
				"DateTime", "ImageDescription", "JPEGInterchangeFormat",
				"JPEGInterchangeFormatLength", "Make", "Model", "Orientation",
				"PhotometricInterpretation", "PlanarConfiguration", "PrimaryChromaticities",
				"ReferenceBlackWhite", "ResolutionUnit", "RowsPerStrip", "SamplesPerPixel",
				"Software", "StripByteCounts", "StripOffsets", "TransferFunction",
				"WhitePoint", "XResolution", "YCbCrCoefficients", "YCbCrPositioning",
				"YCbCrSubSampling", "YResolution",
				//exif tags
				"ApertureValue", "BrightnessValue", "CFAPattern",
				"ColorSpace", "ComponentsConfiguration", "CompressedBitsPerPixel",
				"Contrast", "CustomRendered", "DateTimeDigitized",
				"DateTimeOriginal", "DeviceSettingDescription", "DigitalZoomRatio",
				"ExifVersion", "ExposureBiasValue", "ExposureIndex",
				"ExposureMode", "ExposureProgram", "ExposureTime",
				"FNumber",
				"FNumber", "FileSource", "Flash", "FlashEnergy",
				"FlashpixVersion", "FocalLength", "FocalLengthIn35mmFilm",
				"FocalPlaneResolutionUnit", "FocalPlaneXResolution", "FocalPlaneYResolution",
				"GainControl", "ISOSpeedRatings", "ISOSpeedRatings", "ImageUniqueID",
				"LightSource", "MakerNote", "MaxApertureValue",
				"MeteringMode", "OECF", "PixelXDimension",
				"PixelYDimension", "RelatedSoundFile", "Saturation",
				"SceneCaptureType", "SceneType", "SensingMethod",
				"Sharpness", "ShutterSpeedValue", "SpatialFrequencyResponse",
				"SpectralSensitivity", "SubSecTime", "SubSecTimeDigitized",
				"SubSecTimeDigitized", "SubSecTimeOriginal", "SubSecTimeOriginal",
				"SubjectArea", "SubjectDistance", "SubjectDistanceRange",
				"SubjectLocation", "UserComment", "WhiteBalance",
				//GPS tags
				"GPSAltitude", "GPSAltitudeRef",
				"GPSAreaInformation", "GPSDOP", "GPSDateStamp",
				"GPSDestBearing", "GPSDestBearingRef",
				"GPSDestDistance", "GPSDestDistanceRef",
				"GPSDestLatitude", "GPSDestLatitudeRef",
				"GPSDestLongitude", "GPSDestLongitudeRef",
				"GPSDifferential", "GPSImgDirection",
				"GPSImgDirectionRef", "GPSLatitude",
				"GPSLatitudeRef", "GPSLongitude",
				"GPSLongitudeRef", "GPSMapDatum",
				"GPSMeasureMode", "GPSProcessingMethod",
				"GPSSatellites", "GPSSpeed",
				"GPSSpeedRef", "GPSStatus",
				"GPSTimeStamp", "GPSTrack",
				"GPSTrackRef", "GPSVersionID",
				//Interoperability tags
				"InteroperabilityIndex",
				//Thumbnail tags
				"ThumbnailImageLength", "ThumbnailImageWidth",
				//DNG tags
				"DefaultCropSize", "DNGVersion",
				"ImageLength", "ImageWidth",
				"NewSubfileType",
				"OffsetTime", "OffsetTimeDigitized", "OffsetTimeOriginal",
				"AspectFrame", "PreviewImageLength", "PreviewImageStart",
				"ThumbnailImage", "ISO", "JpgFromRaw",
				"SensorBottomBorder", "SensorLeftBorder", "SensorRightBorder",
				"SensorTopBorder", "SubfileType", "ThumbnailOrientation",
				"Xmp",
				"BodySerialNumber", "CameraOwnerName", "CameraOwnerName",
				"Gamma", "GPSHPositioningError", "ISOSpeed",
				"ISOSpeedLatitudeyyy", "ISOSpeedLatitudezzz", "LensMake",
				"LensModel", "LensSerialNumber", "LensSpecification",
				"PhotographicSensitivity", "RecommendedExposureIndex", "SensitivityType",
				"StandardOutputSensitivity"
		}));
	}
}
