package app.error;

import http.HttpClient;
import http.HttpMethod;
import http.HttpRequest;
import http.HttpResponse;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.exifinterface.media.ExifInterface;
import app.ui.view.ImageCache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.pelvera.android.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.IntBuffer;
import java.util.Locale;
import java.util.UUID;

import javax.microedition.khronos.opengles.GL10;

import lombok.SneakyThrows;

/**
 * Image related operations.
 */
public abstract class ImageUtils {

	/**
	 * Indexed by the EXIF orientation tag value. Index 3 gives 180, 6 gives 90 and 8 gives 270.
	 * Callers bounds-check the index and fall back to 0, and rotation values below 90 are never
	 * applied by resizeAndRotateFile or resizeAndRotateBytes.
	 */
	public static final int[] ORIENTATION_DEGREES = new int[] {
		0, 0, 1, 180, 2, 0, 90, 0, 270, 0, 0, 0, 0
	};

	@SneakyThrows
	public static File saveViewScreenshot(View view, String targetDir) {
		if (view == null) {
			throw new IllegalArgumentException("Empty view argument");
		}

		if (TextUtils.isEmpty(targetDir)) {
			throw new IllegalArgumentException("Empty target directory argument");
		}

		Bitmap result = captureView(view);

		if (result == null) {
			throw new IllegalStateException("Cannot obtain view screenshot");
		}

		// A random UUID name keeps repeated captures in one directory from overwriting each other.
		String resName = "capture_" + UUID.randomUUID().toString() + ".png";
		File resFile = new File(targetDir, resName);

		File parentDir = resFile.getParentFile();
		if ((parentDir != null) && !parentDir.exists() && !parentDir.mkdirs()) {
			throw new IOException("Cannot create parent directory " + parentDir.getAbsolutePath());
		}

		FileOutputStream out = new FileOutputStream(resFile);
		try {
			// PNG is lossless, so the quality value 100 is ignored.
			result.compress(CompressFormat.PNG, 100, out);
		} finally {
			// The captured bitmap is recycled even when compression fails; only the file is
			// returned.
			Utils.recycleBitmap(result);
			Utils.closeQuietly(out);
		}

		return resFile;
	}

	/**
	 * Check whenever specified file is image file.
	 * 
	 * @param file {@link File} instance to check.
	 * 
	 * @return Whenever file represents image.
	 */
	public static boolean isImageFile(File file) {
		/*
		 * First of all, check whenever file extension has corresponding entry in a system MIME
		 * table.
		 */
		String ext = Utils.getExtensionLower(file.getAbsolutePath());
		// The extension lookup avoids reading the file. Files without a known image extension fall
		// back to a bounds-only decode.
		if (!TextUtils.isEmpty(ext)) {
			MimeTypeMap map = MimeTypeMap.getSingleton();
			String type = map.getMimeTypeFromExtension(ext);
			if (!TextUtils.isEmpty(type) && type.contains("image")) {
				return true;
			}
		}

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(file.getAbsolutePath(), opts);

		// BitmapFactory leaves both bounds at -1 when the data cannot be decoded.
		return (opts.outWidth != -1) && (opts.outHeight != -1);
	}

	/**
	 * Check whenever image's size, defined by image's bounds, fits specified memory limit.
	 * 
	 * @param in
	 *            {@link InputStream} that points to image file.
	 * @param memLimitBytes
	 *            Memory limit in bytes.
	 * 
	 * @return
	 *         Whenever bitmap created for specified image stream won't exceed
	 *         memoryLimitBytes limit, assuming 2 bytes per pixel.
	 */
	public static boolean isWithinMemoryLimit(InputStream in, long memLimitBytes)
	{
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;

		BitmapFactory.decodeStream(in, null, opts);

		// Widened to long before multiplying, so large dimensions cannot overflow int. Example:
		// 1000x800 needs 1,600,000 bytes. On undecodable input both bounds are -1, so the product
		// is 2.
		return ((long) opts.outWidth * opts.outHeight * 2L) <= memLimitBytes;
	}

	/**
	 * Read Exif data from specified file.
	 * 
	 * @param file
	 *            {@link File} instance to read Exif data from. File must be
	 *            picture containing Exif data, otherwise result is
	 *            <code>null</code>.
	 * 
	 * @return {@link ExifInterface} instance read from given file with entries or
	 *         <code>null</code> if Exif data cannot be read.
	 */
	public static ExifInterface readExifFromFile(File file) {
		try {
			return new ExifInterface(file.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Read Exif data from specified byte array.
	 * 
	 * @param img
	 *            {@link byte[]} image buffer to read Exif data from. Image must
	 *            be valid stream containing Exif data, otherwise result is
	 *            <code>null</code>.
	 * 
	 * @return {@link ExifInterface} instance read from given byte array with entries
	 *         or <code>null</code> if Exif data cannot be read.
	 */
	public static ExifInterface readExifFromBytes(byte[] img) {
		ByteArrayInputStream buf = null;
		try {
			buf = new ByteArrayInputStream(img);
			return new ExifInterface(buf);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (buf != null) {
				Utils.closeQuietly(buf);
			}
		}
	}

	/**
	 * Recycle bitmap only when it is not null, or
	 * {@link Bitmap#isRecycled()} == false
	 * 
	 * @param bmp
	 *            {@link Bitmap} instance to recycle.
	 */
	public static void recycleBitmap(Bitmap bmp) {
		if ((bmp != null) && !bmp.isRecycled()) {
			bmp.recycle();
		}
	}

	/**
	 * Recycle specified array of bitmaps.
	 * <p>
	 * <code>bmp</code> array may contain <code>null</code> entries or bitmaps,
	 * which {@link Bitmap#isRecycled()} returns <code>true</code>. In case of
	 * one of these is detected, it will be simply skipped. For actually
	 * recycled bitmaps, array entries are replaced with <code>null</code>.
	 * </p>
	 * 
	 * @param bmp
	 *            {@link Bitmap} array to recycle.
	 */
	public static void recycleBitmaps(Bitmap ... bmp) {
		// Mutates the caller's array: only entries recycled here become null. Null and
		// already-recycled entries are left as they are.
		if ((bmp != null) && (bmp.length != 0)) {
			for (int i = 0; i < bmp.length; i++) {
				Bitmap b = bmp[i];
				if ((b != null) && !b.isRecycled()) {
					b.recycle();
					bmp[i] = null;
				}
			}
		}
	}

	/**
	 * Trim specified bitmap transparent borders and create an image of minimal
	 * size, containing no transparent borders.
	 * 
	 * @param bmp
	 *            {@link Bitmap} to trim.
	 */
	public static Bitmap trimTransparentBorders(Bitmap bmp) {
		// Bounds are found in order: left, then top, then right, then bottom. Each later scan
		// starts from the bounds already found, so it skips rows and columns known to be empty. If
		// every pixel is 0, no bound moves and the full area is used.
		int xMin = 0;
		int xMax = bmp.getWidth();
		int yMin = 0;
		int yMax = bmp.getHeight();
		// Holds every pixel at once, 4 bytes each: a 1000x1000 bitmap needs 4 MB here.
		int[] xPixels = new int[bmp.getWidth() * bmp.getHeight()];

		bmp.getPixels(xPixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());

		loop: for (int x = 0; x < bmp.getWidth(); x++) {
			for (int y = 0; y < bmp.getHeight(); y++) {
				// Only the exact value 0 counts as empty, so a pixel with alpha 0 but nonzero
				// colour bits is treated as visible.
				if (xPixels[x + (y * bmp.getWidth())] != 0) { // pixel is not
								// 100%
								// transparent
					xMin = x;
					break loop;
				}
			}
		}

		loop: for (int y = 0; y < bmp.getHeight(); y++) {
			for (int x = xMin; x < bmp.getWidth(); x++) {
				if (xPixels[x + (y * bmp.getWidth())] != 0) { // pixel is not
								// 100%
								// transparent
					yMin = y;
					break loop;
				}
			}
		}

		loop: for (int x = bmp.getWidth() - 1; x >= xMin; x--) {
			for (int y = bmp.getHeight() - 1; y >= yMin; y--) {
				if (xPixels[x + (y * bmp.getWidth())] != 0) { // pixel is not
								// 100%
								// transparent
					xMax = x + 1;
					break loop;
				}
			}
		}

		loop: for (int y = bmp.getHeight() - 1; y >= yMin; y--) {
			for (int x = bmp.getWidth() - 1; x >= xMin; x--) {
				if (xPixels[x + (y * bmp.getWidth())] != 0) { // pixel is not
								// 100%
								// transparent
					yMax = y + 1;
					break loop;
				}
			}
		}

		return Bitmap.createBitmap(bmp, xMin, yMin, xMax - xMin, yMax - yMin);
	}

	/**
	 * Resize image file, rotate it if needed and save the result as JPEG.
	 * 
	 * @param sourceFile Source image file.
	 * @param targetFile File to save resulting image to.
	 * @param degrees Rotation in degrees; values below 90 mean no rotation.
	 * @param targetWidth Target width, must be positive.
	 * @param targetHeight Target height, must be positive.
	 * @param jpegQuality JPEG compression quality.
	 */
	public static void resizeAndRotateFile(
			File sourceFile,
			File targetFile,
			int degrees,
			int targetWidth,
			int targetHeight,
			int jpegQuality)
	{
		/*
		 * Rotate, resize image and save it.
		 */

		if (targetWidth <= 0) {
			throw new IllegalArgumentException(
					"resizeAndRotateImage(): Width must not be <= 0");
		}

		if (targetHeight <= 0) {
			throw new IllegalArgumentException(
					"resizeAndRotateImage(): Height must not be <= 0");
		}

		Bitmap sourceBitmap
				= decodeScaledFile(sourceFile, targetWidth, targetHeight);
		if (sourceBitmap == null) {
			throw new NullPointerException(
					"resizeAndRotateImage(): Cannot obtain resized bitmap."
					+ "\nTarget width: " + targetWidth
					+ "\nTarget height: " + targetHeight);
		}
		try {
			Bitmap resultBitmap;
			// For degrees below 90 the decoded bitmap is saved as is. Otherwise a rotated copy is
			// made and the original recycled at once, to keep only one large bitmap alive.
			if (degrees >= 90) {
				resultBitmap = rotateBitmap(sourceBitmap, degrees);
				recycleBitmap(sourceBitmap);

			} else {
				resultBitmap = sourceBitmap;
			}

			try {
				saveBitmapAsJpeg(targetFile, resultBitmap, jpegQuality);
			} finally {
				recycleBitmap(resultBitmap);
				resultBitmap = null;
			}
		} finally {
			// recycleBitmap skips already-recycled bitmaps, so this repeat call is a no-op when
			// the bitmap was rotated or saved above.
			recycleBitmap(sourceBitmap);
			sourceBitmap = null;
		}
	}

	/**
	 * Rotate and resize image from byte and store output on file.
	 * 
	 * @param byte[] sourceImg
	 * 			Source image bytes.
	 * @param File targetFile
	 * 			Target output image filename.
	 * @param int degrees
	 * 			Image rotation in degrees
	 * @param int targetWidth
	 * 			Required destination image width
	 * @param int targetHeight
	 * 			Required destination image height
	 * @param int jpegQuality
	 * 			Required JPEG quality
	 */
	public static void resizeAndRotateBytes(
			byte[] sourceImg,
			File targetFile,
			int degrees,
			int targetWidth,
			int targetHeight,
			int jpegQuality)
	{
		/*
		 * Rotate, resize image and save it.
		 */

		if (targetWidth <= 0) {
			throw new IllegalArgumentException(
					"resizeAndRotateImage(): Width must not be <= 0");
		}

		if (targetHeight <= 0) {
			throw new IllegalArgumentException(
					"resizeAndRotateImage(): Height must not be <= 0");
		}

		Bitmap sourceBitmap
				= decodeScaledBytes(sourceImg, targetWidth, targetHeight);
		if (sourceBitmap == null) {
			throw new NullPointerException(
					"resizeAndRotateImage(): Cannot obtain resized bitmap."
					+ "\nTarget width: " + targetWidth
					+ "\nTarget height: " + targetHeight);
		}
		try {
			Bitmap resultBitmap;
			if (degrees >= 90) {
				resultBitmap = rotateBitmap(sourceBitmap, degrees);
				recycleBitmap(sourceBitmap);

			} else {
				resultBitmap = sourceBitmap;
			}

			try {
				saveBitmapAsJpeg(targetFile, resultBitmap, jpegQuality);
			} finally {
				recycleBitmap(resultBitmap);
				resultBitmap = null;
			}
		} finally {
			recycleBitmap(sourceBitmap);
			sourceBitmap = null;
		}
	}

	/**
	 * Decode bitmap from file, scaled to the exact requested size.
	 * 
	 * @param sourceFile java.io.File instance pointing to bitmap file that must
	 *                   be decoded.
	 * @param targetWidth Width of resulting bitmap.
	 * @param targetHeight Height of resulting bitmap.
	 *                   
	 * @return Bitmap of the requested size.
	 */
	public static Bitmap decodeScaledFile(File sourceFile,
		int targetWidth, int targetHeight)
	{
		// Two stages: a power-of-two subsample during decode keeps memory low, then an exact
		// filtered scale reaches the requested size. When the subsample already matches, no second
		// bitmap is made. The method never returns null, because the decode throws instead.
		Bitmap downsampledBitmap = decodeDownsampledFile(sourceFile, targetWidth, targetHeight);

		if ((downsampledBitmap.getWidth() == targetWidth)
				&& (downsampledBitmap.getHeight() == targetHeight))
		{
			return downsampledBitmap;
		}

		Bitmap scaledBitmap;
		try {
			scaledBitmap = Bitmap.createScaledBitmap(
					downsampledBitmap, targetWidth, targetHeight, true);
		} finally {
			// The intermediate bitmap is recycled even if scaling throws; only the scaled copy is
			// returned.
			recycleBitmap(downsampledBitmap);
			downsampledBitmap = null;
		}
		return scaledBitmap;
	}

	/**
	 * Decode bitmap from image buffer, scaled to the exact requested size.
	 * 
	 * @param sourceImg Image buffer that must be decoded.
	 * @param targetWidth Width of resulting bitmap.
	 * @param targetHeight Height of resulting bitmap.
	 *                   
	 * @return Bitmap of the requested size.
	 */
	public static Bitmap decodeScaledBytes(byte[] sourceImg,
			int targetWidth, int targetHeight)
	{
		Bitmap downsampledBitmap = decodeDownsampledBytes(sourceImg, targetWidth, targetHeight);

		if ((downsampledBitmap.getWidth() == targetWidth)
				&& (downsampledBitmap.getHeight() == targetHeight))
		{
			return downsampledBitmap;
		}

		Bitmap scaledBitmap;
		try {
			scaledBitmap = Bitmap.createScaledBitmap(
					downsampledBitmap, targetWidth, targetHeight, true);
		} finally {
			recycleBitmap(downsampledBitmap);
			downsampledBitmap = null;
		}
		return scaledBitmap;
	}

	/**
	 * Resize image by height, preserving aspect ratio.
	 * 
	 * @param source
	 *            {@link File} source image.
	 * @param output
	 *            {@link File} file to create and store resized image.
	 * @param targetHeight
	 *            Target image height.
	 * @param jpegQuality
	 * 			  JPEG compression quality. 0 is worst, 100 - best.
	 * 
	 * @return
	 *         Calculated image width, preserving initial width-to-height ration.
	 */
	public static int resizeFileByHeight(File source, File output, int targetHeight, int jpegQuality)
	{
		Size2 size = readImageSize(source);

		int width = size.getWidth();
		int height = size.getHeight();

		int rotation = 0;

		ExifInterface exif = readExifFromFile(source);
		if (exif != null) {
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			// A 90 or 270 turn swaps width and height, so the target is computed against the
			// displayed shape.
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90
					|| orientation == ExifInterface.ORIENTATION_ROTATE_270)
			{
				int swap = width;
				width = height;
				height = swap;

				size = new Size2(width, height);
			}

			if ((orientation > 0) && (orientation < ORIENTATION_DEGREES.length)) {
				rotation = ORIENTATION_DEGREES[orientation];
			}
		}

		size = computeSizeByHeight(width, height, targetHeight, rotation);

		width = size.getWidth();
		height = size.getHeight();

		Utils.logLine("XOneAndroidFramework",
				"resizeImageByHeight(), target width: " + width + ", target height: " + height);

		resizeAndRotateFile(source, output, rotation, width, height, jpegQuality);

		return width;
	}

	/**
	 * Resize image from byte by height, preserving aspect ratio.
	 * 
	 * @param byte[] sourceImg
	 * 			Source image buffer.
	 * @param File output
	 * 			Target output image filename
	 * @param int targetHeight
	 * 			Desired target image height
	 * @param int jpegQuality
	 * 			Desired JPEG quality (0-100)
	 */
	public static int resizeBytesByHeight(byte[] sourceImg, File output, int targetHeight, int jpegQuality)
	{
		Size2 size = readImageSizeFromBytes(sourceImg);

		int width = size.getWidth();
		int height = size.getHeight();

		int rotation = 0;

		ExifInterface exif = readExifFromBytes(sourceImg);
		if (exif != null) {
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			if (orientation == ExifInterface.ORIENTATION_ROTATE_90
					|| orientation == ExifInterface.ORIENTATION_ROTATE_270)
			{
				int swap = width;
				width = height;
				height = swap;

				size = new Size2(width, height);
			}

			if ((orientation > 0) && (orientation < ORIENTATION_DEGREES.length)) {
				rotation = ORIENTATION_DEGREES[orientation];
			}
		}

		size = computeSizeByHeight(width, height, targetHeight, rotation);

		width = size.getWidth();
		height = size.getHeight();

		Utils.logLine("XOneAndroidFramework",
				"resizeImageByHeight(), target width: " + width + ", target height: " + height);

		resizeAndRotateBytes(sourceImg, output, rotation, width, height, jpegQuality);

		return width;
	}

	/**
	 * Compress image file to specified size, changing JPEG compression quality
	 * setting, if necessary.
	 * <p>
	 * This method fully utilizes features stored in {@link BitmapFactory}'s
	 * {@link Options} class for efficient compression. It also utilizes the
	 * power of JPEG format for the purpose. On exit, <code>targetFile</code>
	 * contains resized image.
	 * </p>
	 * 
	 * @param sourceFile
	 *            {@link File} instance - source image to be compressed.
	 * @param targetFile
	 *            {@link File} instance - target image file, possibly the same
	 *            as <code>sourceFile</code>.
	 * @param maxSizeBytes
	 *            Max file size, <code>targetFile</code> must have after
	 *            resizing. If <code>file</code> exists and greater than this
	 *            parameter, it will be compressed.
	 *            <p>
	 *            The specified value of
	 *            <code>maxSizeBytes <= 0</code> will make this method simply
	 *            copy source image to target file.
	 */
	public static void compressFileToSize(
			File sourceFile, File targetFile, long maxSizeBytes)
	{
		// A source that already fits is copied unchanged, in whatever format it has. Only
		// oversized files get re-encoded as JPEG, starting at quality 90.
		if (sourceFile.length() <= maxSizeBytes) {
			Utils.copyFile(sourceFile, targetFile);
			return;
		}

		compressFileToSizeWithQuality(sourceFile, targetFile, maxSizeBytes, 90);
	}

	public static void compressFileToSizeWithQuality(
			File sourceFile, File targetFile, long maxSizeBytes, int jpegQuality)
	{
		if (sourceFile == null || targetFile == null) {
			return;
		}

		Bitmap resizedBitmap = null;
		FileInputStream imgIs = null;
		FileOutputStream imgFos = null;
		try {
			if (maxSizeBytes <= 0) {
				Utils.copyFile(sourceFile, targetFile);
				return;
			}

			// Quality starts at the caller's value and drops by 10 on each pass. Each pass
			// re-encodes as JPEG into sourceFile and recurses. Recursion ends once sourceFile's
			// length is within maxSizeBytes or quality 0 has been tried, when it is copied to
			// targetFile.
			imgIs = new FileInputStream(sourceFile);

			if (sourceFile.length() <= maxSizeBytes) {
				Utils.copyFile(sourceFile, targetFile);
				return;
			}

			Options opts = new Options();
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = 1;
			opts.inPurgeable = true;
			opts.inInputShareable = true;

			resizedBitmap = BitmapFactory.decodeStream(imgIs, null, opts);
			if (resizedBitmap == null) {
				throw new IOException("resizeImageBySize(): Cannot decode image input stream");
			}

			imgFos = new FileOutputStream(sourceFile);
			resizedBitmap.compress(CompressFormat.JPEG, jpegQuality, imgFos);

			recycleBitmap(resizedBitmap);
			resizedBitmap = null;

			// Streams are closed before recursing so the rewritten file is fully flushed before
			// its length is read again.
			Utils.closeAll(imgIs, imgFos);
			imgIs = null;
			imgFos = null;

			if (jpegQuality <= 0) {
				Utils.copyFile(sourceFile, targetFile);
			} else {
				compressFileToSizeWithQuality(sourceFile, targetFile, maxSizeBytes, Math.max(jpegQuality - 10, 0));
			}

		} catch (IOException e) { throw Throwables.propagate(e);
		} finally {
			recycleBitmap(resizedBitmap);
			Utils.closeAll(imgIs, imgFos);

			resizedBitmap = null;
			imgIs = null;
			imgFos = null;
		}
	}

	/**
	 * Compress image stream to specified file size and return it as file.
	 * 
	 * @param sourceFile
	 *            Source {@link InputStream} of image to compress.
	 * @param targetFile
	 *            Target {@link File} instance, representing compressed image.
	 *            The file will be overwritten.
	 * @param maxSizeBytes
	 *            Desired image byte size after compression.
	 *            <p>
	 *            The specified value of
	 *            <code>maxSizeBytes <= 0</code> will make this method simply
	 *            copy source image to target file, that is, no compression will
	 *            be applied at all.
	 */
	public static void compressStreamToSize(
			InputStream sourceFile, File targetFile, long maxSizeBytes)
			throws IOException
	{
		compressStreamToSizeWithQuality(sourceFile, targetFile, maxSizeBytes, 90);
	}

	public static void compressStreamToSizeWithQuality(
			InputStream sourceFile, File targetFile, long maxSizeBytes, int jpegQuality)
			throws IOException
	{
		if (sourceFile == null || targetFile == null) {
			return;
		}

		Bitmap resizedBitmap = null;
		try {
			if (maxSizeBytes <= 0) {
				Utils.copyStreamToFile(sourceFile, targetFile);
				return;
			}

			// Checks decoded pixel size at 2 bytes per pixel, not the encoded byte length. It
			// consumes the stream, hence the reset below.
			if (isWithinMemoryLimit(sourceFile, maxSizeBytes)) {
				sourceFile.reset();
				Utils.copyStreamToFile(sourceFile, targetFile);
				return;
			}

			Options opts = new Options();
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = 1;
			opts.inPurgeable = true;
			opts.inInputShareable = true;

			// Rewinds past the bounds-only decode, so the stream must support reset to its start.
			sourceFile.reset();
			resizedBitmap = BitmapFactory.decodeStream(sourceFile, null, opts);

			if (resizedBitmap == null) {
				throw new IOException("resizeImageBySize(): Cannot decode bitmap");
			}

			FileOutputStream fos = new FileOutputStream(targetFile);
			try {
				resizedBitmap.compress(CompressFormat.JPEG, jpegQuality, fos);
			} finally {
				Utils.closeQuietly(fos);
			}

			if ((targetFile.length() > maxSizeBytes) && (jpegQuality >= 10)) {
				sourceFile.reset();
				compressStreamToSizeWithQuality(sourceFile, targetFile, maxSizeBytes, (jpegQuality - 10));
			}

		} finally {
			recycleBitmap(resizedBitmap);
			resizedBitmap = null;
		}
	}

	/**
	 * Resize image by width, preserving aspect ratio.
	 * 
	 * @param input
	 *            {@link File} source image.
	 * @param output
	 *            {@link File} file to create and store resized image.
	 * @param width
	 *            Target image width.
	 * @param jpegQuality
	 *            JPEG compression quality. 0 is worst, 100 - best.
	 * 
	 * @return
	 *         Calculated image height, preserving initial width-to-height ratio.
	 */
	public static int resizeFileByWidth(File input, File output, int width, int jpegQuality) {
		Size2 size = readImageSize(input);

		int srcWidth = size.getWidth();
		int srcHeight = size.getHeight();

		int rotation = 0;

		ExifInterface exif = readExifFromFile(input);
		if (exif != null) {
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			if (orientation == ExifInterface.ORIENTATION_ROTATE_90
					|| orientation == ExifInterface.ORIENTATION_ROTATE_270)
			{
				int swap = srcWidth;
				srcWidth = srcHeight;
				srcHeight = swap;

				size = new Size2(srcWidth, srcHeight);
			}

			if ((orientation > 0) && (orientation < ORIENTATION_DEGREES.length)) {
				rotation = ORIENTATION_DEGREES[orientation];
			}
		}

		size = computeSizeByWidth(srcWidth, srcHeight, width, rotation);

		width = size.getWidth();
		int height = size.getHeight();

		Utils.logLine("XOneAndroidFramework",
				"resizeImageByWidth(), target width: " + width + ", target height: " + height);

		resizeAndRotateFile(input, output, rotation, width, height, jpegQuality);

		return height;
	}

	/**
	 * Resize image from byte by width, preserving aspect ratio.
	 * 
	 * @param byte[] sourceImg
	 * 			Source image buffer.
	 * @param File output
	 * 			Target output image filename
	 * @param int width
	 * 			Desired target image width
	 * @param int jpegQuality
	 * 			Desired JPEG quality (0-100)
	 */
	public static int resizeBytesByWidth(byte[] sourceImg, File output, int width, int jpegQuality) {
		Size2 size = readImageSizeFromBytes(sourceImg);

		int srcWidth = size.getWidth();
		int srcHeight = size.getHeight();

		int rotation = 0;

		ExifInterface exif = readExifFromBytes(sourceImg);
		if (exif != null) {
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			if (orientation == ExifInterface.ORIENTATION_ROTATE_90
					|| orientation == ExifInterface.ORIENTATION_ROTATE_270)
			{
				int swap = srcWidth;
				srcWidth = srcHeight;
				srcHeight = swap;

				size = new Size2(srcWidth, srcHeight);
			}

			if ((orientation > 0) && (orientation < ORIENTATION_DEGREES.length)) {
				rotation = ORIENTATION_DEGREES[orientation];
			}
		}

		size = computeSizeByWidth(srcWidth, srcHeight, width, rotation);

		width = size.getWidth();
		int height = size.getHeight();

		Utils.logLine("XOneAndroidFramework",
				"resizeImageByWidth(), target width: " + width + ", target height: " + height);

		resizeAndRotateBytes(sourceImg, output, rotation, width, height, jpegQuality);

		return height;
	}

	/**
	 * Resize image file to fit specified bounds.
	 * 
	 * @param input
	 *            Source image file.
	 * @param output
	 *            Resulting output image file.
	 * @param width
	 *            Max output width.
	 * @param height
	 *            Max output height.
	 * @param jpegQuality
	 *            JPEG compression quality. 0 is worst, 100 - best.
	 */
	public static void resizeFileToBounds(File input, File output, int width, int height, int jpegQuality) {
		int rotation = getFileRotation(input);

		Size2 size = sizeForRotation(width, height, rotation);

		width = size.getWidth();
		height = size.getHeight();

		Utils.logLine("XOneAndroidFramework",
				"resizeImageByWidthAndHeight():" +
				"\nTarget width: " + width +
				"\nTarget height: " + height +
				"\nOrientation: " + rotation);

		// The image is scaled to exactly these bounds; the aspect ratio is not preserved.
		resizeAndRotateFile(input, output, rotation, width, height, jpegQuality);
	}

	/**
	 * Resize image from byte to fit specified bounds.
	 * 
	 * @param byte[] sourceImg
	 * 			Source image buffer.
	 * @param File output
	 * 			Target output image filename
	 * @param int width
	 * 			Desired target image width
	 * @param int height
	 * 			Desired target image height
	 * @param int jpegQuality
	 * 			Target JPEG quality setting (0-100).
	 */
	public static void resizeBytesToBounds(byte[] sourceImg, File output, int width, int height, int jpegQuality) {
		int rotation = getBytesRotation(sourceImg);

		Size2 size = sizeForRotation(width, height, rotation);

		width = size.getWidth();
		height = size.getHeight();

		Utils.logLine("XOneAndroidFramework",
				"resizeImageByWidthAndHeight():" +
				"\nTarget width: " + width +
				"\nTarget height: " + height +
				"\nOrientation: " + rotation);

		resizeAndRotateBytes(sourceImg, output, rotation, width, height, jpegQuality);
	}

	/**
	 * Rotate bitmap by specified number of degrees.
	 * 
	 * @param bmp
	 *            {@link Bitmap} instance - source bitmap to perform rotation
	 *            on. This argument must be specified.
	 * @param degrees
	 *            Number of degrees of rotation.
	 * 
	 * @return
	 *         New bitmap containing result of rotation.
	 */
	public static Bitmap rotateBitmap(Bitmap bmp, int degrees) {
		// Setup matrix...
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);

		return Bitmap.createBitmap(
				bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
	}

	/**
	 * Rotate bitmap file "inline", without creating additional file.
	 * 
	 * @param bmpFile
	 *            {@link File} instance, containing bitmap data, which will be
	 *            rotated by specified number of degrees.
	 * @param degrees
	 *            Number of degrees to rotate bitmap in
	 *            <code>bmpFile</code> with.
	 */
	public static void rotateFileInPlace(File bmpFile, int degrees) {
		// Works in place because the whole file is decoded into memory before the output is
		// opened. The result is always JPEG, whatever the extension.
		rotateFile(bmpFile, bmpFile, degrees);
	}

	/**
	 * Rotate bitmap file to new file, without modifying source file.
	 * 
	 * @param bmpFile
	 *            {@link File} instance, containing bitmap data, which will be
	 *            rotated by specified number of degrees.
	 * @param dstFile
	 *            {@link File} instance, representing a new file specified
	 *            bitmap stream will be saved to, after being rotated by
	 *            specified number of degrees.
	 * @param degrees
	 *            Number of degrees to rotate bitmap in
	 *            <code>bmpFile</code> with.
	 */
	public static void rotateFile(File bmpFile, File dstFile, int degrees) {
		Bitmap bmp = BitmapFactory.decodeFile(bmpFile.getAbsolutePath());
		Bitmap rotatedBmp = null;

		try {
			rotatedBmp = rotateBitmap(bmp, degrees);
			saveBitmapAsJpeg(dstFile, rotatedBmp, 100);					// 100 = max possible quality

		} catch (Exception e) {
			// saveBitmapAsJpeg() throws FileNotFoundException without declaring it
			if (e instanceof FileNotFoundException) {
				throw Throwables.propagate(e);
			}
			throw e;
		} finally {
			Utils.recycleBitmap(bmp);
			Utils.recycleBitmap(rotatedBmp);
			bmp = rotatedBmp = null;
		}
	}

	/**
	 * Save bitmap as JPEG to specified file.
	 * 
	 * @param file {@link File} to save bitmap to.
	 * @param bmp {@link Bitmap} to save as JPEG to <code>file</code>.
	 * @param jpegQuality JPEG quality of compression.
	 */
	@SneakyThrows
	public static void saveBitmapAsJpeg(File file, Bitmap bmp, int jpegQuality) {
		FileOutputStream out = null;
		File outDir = file.getParentFile();
		if ((outDir != null) && !outDir.exists() && !outDir.mkdirs()) {
			throw new FileNotFoundException("saveBitmap(): Cannot create parent directory " + file.getAbsolutePath());
		}

		out = new FileOutputStream(file);
		try {
			bmp.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);
		} finally {
			Utils.closeQuietly(out);
		}
	}

	public static void setCacheEnabled(boolean enabled) {
		cache.setEnabled(enabled);
	}

	public static Bitmap drawableResToBitmap(Context context, int drawableResId) {
		Drawable drawable = AppCompatResources.getDrawable(context, drawableResId);
		if (drawable == null) {
			return null;
		}

		// Drawables without an intrinsic size report -1, which makes createBitmap throw.
		final Bitmap bm = Bitmap.createBitmap(
				drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return bm;
	}

	/**
	 * Capture GL surface to Bitmap object.
	 *
	 * @param glView GLSurfaceView instance to read content from. Surface will be saved to regular image.
	 * @param gl GL10 context.
	 * @return Surface bitmap or null on error.
	 */
	public static Bitmap captureGlSurface(GLSurfaceView glView, GL10 gl) {
		final int w = glView.getWidth();
		final int h = glView.getHeight();
		// glReadPixels writes RGBA bytes, so on a little-endian device each int reads as
		// 0xAABBGGRR. The loop swaps red and blue to get Android's ARGB and flips rows, because GL
		// row 0 is the bottom of the surface. For example, 0xFF0000FF becomes 0xFFFF0000, which is
		// opaque red.
		final int sz = w*h;
		final int[] dataArray = new int[sz];
		final int[] resultArray = new int[sz];

		final IntBuffer dataBuffer = IntBuffer.wrap(dataArray);
		dataBuffer.position(0);

		// The GL context must be current on the calling thread. A GLException here yields null
		// instead of a partial bitmap.
		try { gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, dataBuffer);
		} catch (GLException ex) { return null;
		}

		int pix, pb, pr, pg, pa;
		for (int i = 0; i < h; i++) {
			int srcRowStart, dstRowStart;
			srcRowStart = i*w;
			// dstRowStart is the mirrored row: with h = 480, source row 0 lands in row 479.
			dstRowStart = (h - i - 1) * w;

			for (int j = 0; j < w; j++) {
				pix = dataArray[srcRowStart + j];
				pb  = (pix >> 16) & 0xff;
				pr  = (pix << 16) & 0xff0000;
				pg  = (pix & 0xff00);
				pa  = (pix & 0xff000000);

				resultArray[dstRowStart + j] = pa | pb | pr | pg;
			}
		}

		return Bitmap.createBitmap(resultArray, w, h, Bitmap.Config.ARGB_8888);
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		return drawableToBitmapOfSize(drawable, 0, 0);
	}

	public static Options decodeBoundsFromFile(File file) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(file.getAbsolutePath(), opts);

		return opts;
	}

	public static Bitmap drawableToBitmapOfSize(Drawable drawable, int width, int height) {
		if (drawable == null)
			return null;

		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			Bitmap drawableBitmap = bitmapDrawable.getBitmap();
			// Returns a mutable copy, so the caller may recycle it without touching the drawable's
			// own bitmap. Width and height are ignored in this case.
			return drawableBitmap.copy(drawableBitmap.getConfig(), true);
		}

		// Falls back to the given size only when the intrinsic size is not positive.
		// Bitmap.createBitmap throws if either final size is 0 or less, as with drawableToBitmap's
		// 0, 0.
		final Bitmap bm = Bitmap.createBitmap(
				(drawable.getIntrinsicWidth() > 0)? drawable.getIntrinsicWidth() : width,
				(drawable.getIntrinsicHeight() > 0)? drawable.getIntrinsicHeight() : height,
				Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return bm;
	}

	public static Options decodeBoundsFromPath(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(path, opts);

		return opts;
	}

	public static Options decodeBoundsFromBytes(byte[] image) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;

		BitmapFactory.decodeByteArray(image, 0, image.length, opts);

		return opts;
	}

	public static int getBitmapByteCount(Bitmap bitmap) {
		// Null and recycled bitmaps count as 0 bytes.
		if ((bitmap == null) || bitmap.isRecycled()) {
			return 0;
		}

		return bitmap.getAllocationByteCount();
	}

	/**
	 * opts must already hold outWidth and outHeight from a bounds-only decode. It is modified in
	 * place.
	 */
	public static Bitmap decodeWithOptionsBytes(Options opts, byte[] image, int reqWidth, int reqHeight) {
		opts.inSampleSize = calculateInSampleSize(opts.outWidth, opts.outHeight, reqWidth, reqHeight);
		opts.inJustDecodeBounds = false;

		Bitmap bm = BitmapFactory.decodeByteArray(image, 0, image.length, opts);
		if (bm == null) {
			throw new IllegalArgumentException("getDownsampledBitmap(): Cannot decode input image buffer");
		}

		return bm;
	}

	public static Bitmap decodeDownsampledFile(File file, int reqWidth, int reqHeight) {
		// The bounds pass reads only the header, so the sample size is known before any pixels are
		// allocated.
		BitmapFactory.Options opts = ImageUtils.decodeBoundsFromFile(file);

		opts.inSampleSize = ImageUtils.calculateInSampleSize(opts.outWidth, opts.outHeight, reqWidth, reqHeight);
		opts.inJustDecodeBounds = false;

		Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
		if (bm == null) {
			throw new IllegalArgumentException("getDownsampledBitmap(): Cannot decode input image file");
		}

		return bm;
	}

	public static Bitmap decodeDownsampledBytes(byte[] image, int reqWidth, int reqHeight) {
		Options opts = decodeBoundsFromBytes(image);
		return ImageUtils.decodeWithOptionsBytes(opts, image, reqWidth, reqHeight);
	}

	/**
	 * Returns the largest power of two that keeps both sampled dimensions at or above the
	 * requested ones, or 1 when the source already fits. Example: 4000x3000 with 1000x750
	 * requested gives 4, decoding to exactly 1000x750. Both requested sizes should be positive.
	 */
	public static int calculateInSampleSize(int srcWidth, int srcHeight, int reqWidth, int reqHeight) {
		int result = 1;

		if ((srcHeight > reqHeight) || (srcWidth > reqWidth)) {
			final int halfHeight = srcHeight / 2;
			final int halfWidth = srcWidth / 2;

			while ((halfHeight / result >= reqHeight) && (halfWidth / result >= reqWidth)) {
				result *= 2;
			}

		}

		return result;
	}

	public static int calculateSampleSizeFor(final Options opts, int reqWidth, int reqHeight) {
		return ImageUtils.calculateInSampleSize(opts.outWidth, opts.outHeight, reqWidth, reqHeight);
	}

	@SneakyThrows
	public static Size2 readImageSize(File file) {
		FileInputStream in = new FileInputStream(file);
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;

			BitmapFactory.decodeStream(in, null, opts);

			return new Size2(opts.outWidth, opts.outHeight);
		} finally {
			Utils.closeQuietly(in);
		}
	}

	public static Size2 readImageSizeFromBytes(byte[] byteBuf) {
		ByteArrayInputStream in = new ByteArrayInputStream(byteBuf);
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;

			BitmapFactory.decodeStream(in, null, opts);

			return new Size2(opts.outWidth, opts.outHeight);
		} finally {
			Utils.closeQuietly(in);
		}
	}

	public static Bitmap loadCachedBitmap(File file, int reqWidth, int reqHeight, boolean originalSize) {
		Bitmap bm = cache.getFile(file, reqWidth, reqHeight);
		if (bm != null) {
			return bm;
		}

		// Both sizes negative means no resize was requested.
		if (reqWidth<0 && reqHeight<0) originalSize=true;

		/*
		 * If no resize was requested, just decode file and return it.
		 */
		if (originalSize) {
			bm = BitmapFactory.decodeFile(file.getAbsolutePath());
			if (bm == null) {
				return null;
			}

			cache.putFile(file, reqWidth, reqHeight, bm);
			return bm;
		}

		/*
		 * Both dimensions requested, pass call to the method that handles this case and return.
		 */
		if ((reqWidth > 0) && (reqHeight > 0)) {
			bm = decodeScaledFile(file, reqWidth, reqHeight);
			if (bm == null) {
				return null;
			}

			cache.putFile(file, reqWidth, reqHeight, bm);
			return bm;
		}

		/*
		 * Missing size dimension, calculate aspect ration based on dimension set, then
		 * recalculate missing dimension.
		 */
		int computedWidth = 0;
		int computedHeight = 0;

		float xRatio = 1;
		float yRatio = 1;

		BitmapFactory.Options opts = decodeBoundsFromFile(file);

		// Only one dimension was given; the other follows the source aspect ratio. Example: a
		// 2000x1000 source with width 500 requested becomes 500x250.
		if (reqHeight > reqWidth) {
			yRatio = (float)reqHeight / (float)opts.outHeight;

			computedHeight = reqHeight;
			computedWidth = (int)(opts.outWidth * yRatio);

		} else {
			xRatio = (float)reqWidth / (float)opts.outWidth;

			computedWidth = reqWidth;
			computedHeight = (int)(opts.outHeight * xRatio);
		}

		// Truncation of tiny ratios can give 0. The unused ratio is still 1, so this falls back
		// toward the source dimension.
		if (computedWidth <= 0) {
			computedWidth = (int)(opts.outWidth * yRatio);
			if (computedWidth <= 0) {
				computedWidth = opts.outWidth;
			}
		}

		if (computedHeight <= 0) {
			computedHeight = (int)(opts.outHeight * xRatio);
			if (computedHeight <= 0) {
				computedHeight = opts.outHeight;
			}
		}

		bm = decodeScaledFile(file, computedWidth, computedHeight);
		// The cache key uses the caller's original request, not the computed size, so the same
		// call hits the cache next time.
		cache.putFile(file, reqWidth, reqHeight, bm);
		return bm;
	}

	public static Bitmap loadBitmap(String path, int reqWidth, int reqHeight, boolean originalSize) {
		return loadCachedBitmap(new File(path), reqWidth, reqHeight, originalSize);
	}

	public static Bitmap loadBitmapFromUrl(URL url, int reqWidth, int reqHeight) {
		String urlString = url.toExternalForm();

		// Cached per URL and requested size, so different sizes of one URL are separate entries.
		Bitmap bm = cache.getUrl(url, reqWidth, reqHeight);
		if (bm != null) return bm;

		HttpClient client = HttpClient.getInstance();

		final HttpRequest request = new HttpRequest.HttpRequestBuilder()
			.method(HttpMethod.Get)
			.url(urlString)
			.build();

		final HttpResponse<byte[]> httpResponse = client.run(request, null, connection -> {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			try (InputStream in = HttpClient.body(connection)) { if (in != null) client.copy(in, out, connection); }
			return out.toByteArray(); });

		// The cast throws ClassCastException unless the client stored the body as a byte array.
		byte[] imageBuffer;
		try { imageBuffer = httpResponse.get(); } catch (Exception e) { throw Throwables.propagate(e); }

		// An empty body returns null and caches nothing.
		if (imageBuffer.length == 0) return null;

		bm = decodeScaledBytes(imageBuffer, reqWidth, reqHeight);
		if (bm == null) return null;

		cache.putUrl(url, reqWidth, reqHeight, bm);
		return bm;
	}

	/**
	 * The larger destination dimension drives the ratio, and the other destination value is
	 * replaced. Example: source 400x300 with destination 200x100 gives 200x150. Non-positive
	 * results fall back to the source dimensions.
	 */
	public static Size2 computeScaledSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
		float xRatio = 1;
		float yRatio = 1;

		int width = dstWidth;
		int height = dstHeight;

		if (height > width) {
			yRatio = (float)height / (float)srcHeight;

			width = (int)(srcWidth * yRatio);

		} else {
			xRatio = (float)width / (float)srcWidth;

			height = (int)(srcHeight * xRatio);
		}

		if (width <= 0) {
			width = (int)(srcWidth * yRatio);
		}

		if (height <= 0) {
			height = (int)(srcHeight * xRatio);
		}

		width = (width > 0)? width : srcWidth;
		height = (height > 0)? height : srcHeight;

		return new Size2(width, height);
	}

	public static Size2 computeScaledSizeOf(Bitmap src, int dstWidth, int dstHeight) {
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();

		return computeScaledSize(srcWidth, srcHeight, dstWidth, dstHeight);
	}

	/**
	 * The caller passes the size already swapped to displayed orientation. The result is in stored
	 * (pre-rotation) orientation because rotation happens after the resize. Example: a 4000x3000
	 * file with ROTATE_90 arrives as 3000x4000; with a target of 600 the result is 600x450. It is
	 * resized to that, then rotated to 450x600, so the displayed height is 600.
	 */
	public static Size2 computeSizeByHeight(int srcWidth, int srcHeight, int targetHeight, int rotation) {
		int width, height;

		if (rotation == 90 || rotation == 270) {
			// Multiply before dividing so integer division keeps precision; srcHeight must be
			// non-zero.
			height = srcWidth * targetHeight / srcHeight;
			width = targetHeight;
		} else {
			width = srcWidth * targetHeight / srcHeight;
			height = targetHeight;
		}

		return new Size2(width, height);
	}

	/**
	 * Same convention as computeSizeByHeight. Example: a displayed 3000x4000 with a target width
	 * of 600 and rotation 90 gives 800x600 stored, which becomes 600x800 after rotation.
	 */
	public static Size2 computeSizeByWidth(int srcWidth, int srcHeight, int targetWidth, int rotation) {
		int width, height;

		if (rotation == 90 || rotation == 270) {
			width = srcHeight * targetWidth / srcWidth;
			height = targetWidth;
		} else {
			width = targetWidth;
			height = srcHeight * targetWidth / srcWidth;
		}

		return new Size2(width, height);
	}

	public static int getExifRotation(ExifInterface exif) {
		int orientation = exif.getAttributeInt(
				ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

		if ((orientation > 0) && (orientation < ORIENTATION_DEGREES.length)) {
			return ORIENTATION_DEGREES[orientation];
		}

		return 0;
	}

	public static int getFileRotation(File file) {
		final ExifInterface exif = ImageUtils.readExifFromFile(file);
		if (exif == null) {
			return 0;
		}

		return ImageUtils.getExifRotation(exif);
	}

	public static int getBytesRotation(byte[] bytes) {
		final ExifInterface exif = ImageUtils.readExifFromBytes(bytes);
		if (exif == null) {
			return 0;
		}

		return ImageUtils.getExifRotation(exif);
	}

	/**
	 * Bounds given in displayed orientation are swapped to stored orientation for 90 and 270
	 * before resizing.
	 */
	public static Size2 sizeForRotation(int width, int height, int rotation) {
		if (rotation == 90 || rotation == 270) {
			return new Size2(height, width);
		}

		return new Size2(width, height);
	}

	public static CompressFormat compressFormatForFile(File input) {
		final String name = input.getName();
		final int lastDotIdx = name.lastIndexOf(".");
		if (lastDotIdx == -1) {
			return CompressFormat.PNG;
		}

		// The substring keeps the dot, so matching is on ".jpg" and similar, case-insensitive.
		// Missing or unknown extensions give PNG.
		final String ext = name.substring(lastDotIdx).trim();
		if (TextUtils.isEmpty(ext)) {
			return CompressFormat.PNG;
		}

		final String formatExt = ext.toLowerCase(Locale.US);
		if (formatExt.endsWith(".jpg") || formatExt.endsWith(".jpeg")) {
			return CompressFormat.JPEG;
		}

		if (formatExt.endsWith(".png")) {
			return CompressFormat.PNG;
		}

		if (formatExt.endsWith(".webp")) {
			return CompressFormat.WEBP;
		}

		return CompressFormat.PNG;
	}

	public static Bitmap captureView(View view) {
		if (view == null) {
			throw new IllegalArgumentException("Empty view argument");
		}

		// The view's drawing-cache setting is restored in the outer finally, whatever happens
		// during capture.
		final boolean drawingCacheEnabled = view.isDrawingCacheEnabled();

		try {
			if (!drawingCacheEnabled) {
				view.setDrawingCacheEnabled(true);
			}

			view.buildDrawingCache();
			final Bitmap cache = view.getDrawingCache();

			try {
				// Returns an immutable copy.
				return cache.copy(cache.getConfig(), false);
			} finally {
				if (!drawingCacheEnabled) {
					recycleBitmap(cache);
				}
			}
		} finally {
			if (!drawingCacheEnabled) {
				view.setDrawingCacheEnabled(false);
			}
		}
	};

	/**
	 * Immutable width and height pair.
	 */
	public static class Size2 {
		public final int width;
		public final int height;

		public Size2(int w, int h) {
			width = w;
			height = h;
		}

		/**
		 * @return The height of image represented by this object.
		 */
		public int getHeight()
		{
			return height;
		}

		/**
		 * @return The width of image represented by this object.
		 */
		public int getWidth()
		{
			return width;
		}
	};

	/**
	 * Shared by all callers of this class. It is created during class initialisation, before any
	 * static method can use it.
	 */
	public static final ImageCache cache = new BitmapMemoryCache();
}
