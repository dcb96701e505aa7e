/*
 * Builds Android Drawables from colours, resource ids, URLs and image files. The gradient helpers
 * create GradientDrawable instances, and createStateDrawable puts three of them into a
 * StateListDrawable keyed on pressed and enabled state. loadImageDrawable chooses a loader by
 * source: an http(s) URL is fetched as a bitmap, and an existing local file is handled by its
 * extension (GIF, nine-patch PNG, SVG, Lottie JSON or .lottie, otherwise a plain bitmap). If
 * neither gives a drawable, a default resource is rescaled. Lottie files go through
 * loadComposition and then createLottieDrawable, which starts playback on the main thread.
 */
package app.image;

import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieResult;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;

import com.pelvera.android.utils.Utils;

import app.view.SvgDrawable;

import app.task3.TaskExecutors;

import app.util.LocalizationUtils;

import app.error.FileUtils;
import app.error.NinePatchUtils;
import app.error.ImageUtils;
import app.error.Throwables;

import app.gif.GifDrawable;
import app.gif.GifDecodeException;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public abstract class DrawableHelper {

    public static void applyGradientBackground(View view, int iStartColor, int iEndColor, int stroke) {
        // The colour array start, end, start makes the vertical gradient fade back to the start
        // colour at the bottom, so the top and bottom edges match.
        final GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{iStartColor, iEndColor, iStartColor});
        gd.setCornerRadii(new float[]{6, 6, 6, 6, 6, 6, 6, 6});
        gd.setCornerRadius(6);
        gd.setShape(GradientDrawable.RECTANGLE);
        // The stroke width is fixed at 1 pixel; the stroke parameter supplies only the border
        // colour.
        gd.setStroke(1, stroke);
        view.setBackgroundDrawable(gd);
    }



    public static void applyBorderBackground(int color, View vToColor){
        // Passes color as both the start colour and the stroke colour, with black as the middle
        // stop, giving a color-black-color vertical fade with a border in the same colour.
        applyGradientBackground(vToColor, color,  Color.BLACK, color);

    }


    @SuppressWarnings("deprecation")
    public static Drawable createGradientDrawable(final int[] colorsGradient, final int stroke, final int strokeColor, final float [] cornerRadius, final int shape){



        final GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorsGradient);
        gd.setCornerRadii(cornerRadius);
        gd.setAlpha(255);
        gd.setColorFilter(null);
        gd.setDither(true);

        // With a single-entry array, setColor switches the drawable to a solid fill of that colour
        // instead of a gradient.
        if(colorsGradient != null && colorsGradient.length == 1)
            gd.setColor(colorsGradient[0]);

        // Only a non-positive shape value forces a rectangle
        if(shape <= 0)
            gd.setShape(GradientDrawable.RECTANGLE);

        // The stroke argument is the border width in pixels and strokeColor is its colour.
        gd.setStroke(stroke, strokeColor);
        return gd;
    }


    @SuppressWarnings("deprecation")
    public static Drawable getDrawableById(Context context, int res) {
        return getDrawableFromResources(context.getResources(), res);
    }

    @SuppressWarnings("deprecation")
    public static Drawable getDrawableFromResources(Resources resources, int id) {


        // An id of 0 returns null without any Resources lookup.
        if(id != 0){

            return resources.getDrawable(id);

        }
        return null;

    }


    /**
     * A Lottie animation file: a zipped ".lottie" or a JSON one.
     */
    public static LottieResult<com.airbnb.lottie.LottieComposition> loadComposition(final String path) {
        try {
            // The extension check lower-cases with Locale.US, so "ANIM.LOTTIE" also takes the zip
            // branch; every other path, ".json" included, is parsed as JSON. The path is also
            // passed as the composition cache key.
            if (path.toLowerCase(Locale.US).endsWith(".lottie"))
                return LottieCompositionFactory.fromZipStreamSync(new java.util.zip.ZipInputStream(new java.io.FileInputStream(path)), path);

            return LottieCompositionFactory.fromJsonInputStreamSync(new java.io.FileInputStream(path), path);
        } catch (java.io.FileNotFoundException e) {
            // A missing file surfaces through Throwables.propagate, so callers get no LottieResult
            // for it.
            throw Throwables.propagate(e);
        }
    }

    public static LottieDrawable createLottieDrawable(final Context context, final String filePathProperty) {
        final LottieDrawable selectedAnimation = new LottieDrawable();
        selectedAnimation.enableMergePathsForKitKatAndAbove(true);
        selectedAnimation.setRepeatMode(1);
        // A repeat count of -1 is the animator's infinite value, so the animation keeps looping.
        selectedAnimation.setRepeatCount( -1);
        selectedAnimation.setCallback(new AnimationCallback(context));
        // The composition is read synchronously on the calling thread before playback starts.
        selectedAnimation.setComposition(loadComposition(filePathProperty).getValue());

        // On the main thread start is called directly; on any other thread it is handed to
        // TaskExecutors.runAndWait.
        if(Utils.isMainThread()){
            selectedAnimation.start();
        } else {
            TaskExecutors.runAndWait(selectedAnimation::start);
        }


        return selectedAnimation;
    }


    /**
     * A StateListDrawable uses the first entry whose state set matches, so order matters. A
     * disabled, unpressed view matches the first entry. Any pressed view, enabled or not, matches
     * the second. An enabled, unpressed view fails the first entry because it needs "not enabled",
     * and falls through to the third.
     */
    public static StateListDrawable createStateDrawable(int[] colorsGradient, int[] selectedGradient, int[] disabledGradient, final int stroke, final int strokeColor, final float[] cornerRadius, final int shape){
        StateListDrawable stateDrawable = new StateListDrawable();

        Drawable drawable = createGradientDrawable(disabledGradient, stroke, strokeColor, cornerRadius, shape);
        stateDrawable.addState(new int[]{-android.R.attr.state_enabled, -android.R.attr.state_pressed}, drawable);

        drawable = createGradientDrawable(selectedGradient, stroke, strokeColor, cornerRadius, shape);
        stateDrawable.addState(new int[]{android.R.attr.state_pressed}, drawable);

        drawable = createGradientDrawable(colorsGradient, stroke, strokeColor, cornerRadius, shape);
        stateDrawable.addState(new int[]{-android.R.attr.state_pressed}, drawable);

        return stateDrawable;
    }


    public static Drawable loadImageDrawable(Context context, String strCurrentPackage, String strIcon, int defaultIcon, int iRealWidth, int iRealHeight, int iCropStyle) {
        // Any crop style below 1 skips URL and file handling and returns the resource drawable
        // unscaled, or null for id 0.
        if (iCropStyle < 1)  return getDrawableById(context, defaultIcon);


        String currentPath;

        if (!TextUtils.isEmpty(strIcon)) {

            try {
                //Maybe this is an http fileName to load
                URL imageUrl = new URL(strIcon);
                // The "http" prefix test accepts both http and https. Other well-formed URLs, such
                // as file: ones, fall through to local path handling.
                if (imageUrl.getProtocol().startsWith("http"))
                    return new BitmapDrawable(ImageUtils.loadBitmapFromUrl(imageUrl, iRealWidth, iRealHeight));


            } catch (MalformedURLException mEx) {
                //Not a URL, see if it's a local fileName
            }

            // The icon is resolved against the package and then localized. Only an existing file
            // continues; otherwise control drops to the default resource below.
            currentPath = LocalizationUtils.localizeFilePath(context, FileUtils.resolvePath(strCurrentPackage, strIcon), false);
            if (FileUtils.fileExists(currentPath)) {
                String testIcon = currentPath.toLowerCase(Locale.US);
                // An IOException returns null at once and skips the default icon. A .gif matches
                // none of the later suffixes, so after a decode failure it reaches the final else
                // branch.
                if (testIcon.endsWith(".gif")) {

                    try {
                        // Create the GIF drawable.
                        return new GifDrawable(currentPath, iRealWidth, iRealHeight);

                    } catch (IOException io) {
                        io.printStackTrace();
                        return null;
                    } catch (GifDecodeException gdex) {
                        // Fall back to loading it as a plain bitmap
                        gdex.printStackTrace();
                    }
                }

                // ".9.png" is tested before the generic bitmap branch because such files also end
                // in ".png". The file is decoded at full size; iRealWidth and iRealHeight are not
                // used here.
                if (testIcon.endsWith(".9.png")) {

                    android.graphics.Bitmap bmp = BitmapFactory.decodeFile(currentPath);
                    return NinePatchUtils.createNinePatch(context.getResources(), bmp);
                } else if (testIcon.endsWith(".svg")) {
                    return new SvgDrawable(currentPath);
                } else if (testIcon.endsWith(".json") || testIcon.endsWith(".lottie")){
                    return createLottieDrawable(context, currentPath);
                } else {

                    android.graphics.Bitmap bmp = ImageUtils.loadBitmap(currentPath, iRealWidth, iRealHeight, false);

                    // A null bitmap leaves the branch, and the default resource below is tried.
                    if (bmp != null)
                        return new BitmapDrawable(context.getResources(), bmp);

                }

            }
        }

        // The default resource is used as a BitmapDrawable and rescaled from its bitmap.
        if (defaultIcon != 0) {

            BitmapDrawable drawable = (BitmapDrawable) context.getResources().getDrawable(defaultIcon);
            int iBitWidth = drawable.getBitmap().getWidth();
            int iBitHeight = drawable.getBitmap().getHeight();
            int iWidth, iHeight;

            //Create a scaled drawable from its bitmap with the requested parameters
            if (iRealWidth == 0 && iRealHeight > 0) {
                iWidth = (iBitWidth * iRealHeight) / iBitHeight;
                iHeight = iRealHeight;
            } else if (iRealWidth > 0 && iRealHeight == 0) {
                iWidth = iRealWidth;
                iHeight = (iBitHeight * iWidth) / iBitWidth;
            } else {
                iWidth = iBitWidth;
                iHeight = iBitHeight;
            }
            android.graphics.Bitmap bmp = android.graphics.Bitmap.createScaledBitmap(drawable.getBitmap(), iWidth, iHeight, false);
            // Built without Resources, unlike the local bitmap branch above.
            return new BitmapDrawable(bmp);
        }
        return null;
    }


    public static BitmapDrawable loadFileDrawable(Context context, String strPackage, String image, int defResource){
        String imageFile = FileUtils.resolvePath(strPackage, image);

        if(!TextUtils.isEmpty(imageFile)){
            // Only an existing regular file is loaded; a directory at that path falls through to
            // the default resource. Passing 0, 0 to loadCachedBitmap requests no target size.
            File toFind = new File(imageFile);
            if(toFind.exists() && toFind.isFile())
                return new BitmapDrawable(context.getApplicationContext().getResources(), ImageUtils.loadCachedBitmap(toFind, 0, 0, false));
        }
        // With no file and no default resource the result is null; otherwise the resource drawable
        // is returned unscaled.
        if(defResource == 0) return null;

        @SuppressWarnings("deprecation")
        BitmapDrawable drawable = (BitmapDrawable)context.getResources().getDrawable(defResource);
        return drawable;
    }

}
