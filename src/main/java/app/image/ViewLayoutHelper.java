/*
 * Applies layout attributes given as strings (gravity, margins, padding, sizes and screen
 * orientation) to Android views, and builds image buttons with pressed-state backgrounds. Gravity
 * strings are '|'-separated terms, parsed by the same loop in applyLayoutGravity, applyViewGravity
 * and parseGravity. Margins, padding and button sizes read their text values from an IXoneObject
 * or from parameters and convert them with Utils size parsers, using the version code and stack
 * size of the AppContext application object. createButtonSized reuses a button already in the
 * parent under the same id; otherwise it builds, sizes and backs the button via
 * applyPressedBackground before adding it. The visibility and lock checks use StringFilter when
 * the object implements it, and otherwise the PageSource.
 */
package app.image;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import app.util.LocalizationUtils;
import app.util.StringUtils;

import app.error.Throwables;

import app.core.StringFilter;
import app.core.Floatable;
import app.core.AppContext;

import app.page.PageSource;

public abstract class ViewLayoutHelper {


    /**
     * Terms that are not recognised are ignored. Parsed bits are ORed onto defaultVal and never
     * replace it. For "center|left", center becomes CENTER_VERTICAL because "left" is present,
     * then LEFT is added, and the result is ORed with defaultVal.
     */
    public static void applyLayoutGravity(ViewGroup.LayoutParams param, String gravTerm, int defaultVal){

        // Null params return without logging.
        if(param == null) return;

        int iGrav = 0;
        if(!TextUtils.isEmpty(gravTerm)) {
            // String.split takes a regex, so the pipe must be escaped; an unescaped "|" would
            // split between every character.
            String[] splitTerm = gravTerm.split("\\|");

            for (String split : splitTerm) {
                if (TextUtils.equals(split, "center")) {
                    // When other terms are present, center narrows to the axis the side term
                    // leaves free: left or right keeps only vertical centring, top or bottom only
                    // horizontal. If both kinds appear, left/right wins because it is checked
                    // first, so "center|left|top" gives CENTER_VERTICAL|LEFT|TOP.
                    if (splitTerm.length > 1) {
                        //There are more than 1 gravity terms, so we will check if the user wants to stick to one side
                        if (gravTerm.contains("left") || gravTerm.contains("right")) {
                            iGrav |= Gravity.CENTER_VERTICAL;
                        } else if (gravTerm.contains("top") || gravTerm.contains("bottom")) {
                            iGrav |= Gravity.CENTER_HORIZONTAL;
                        } else {
                            iGrav |= Gravity.CENTER;
                        }
                    } else {
                        iGrav |= Gravity.CENTER;
                    }
                } else if (TextUtils.equals(split, "left")) {
                    iGrav |= Gravity.LEFT;
                } else if (TextUtils.equals(split, "right")) {
                    iGrav |= Gravity.RIGHT;
                } else if (TextUtils.equals(split, "top")) {
                    iGrav |= Gravity.TOP;
                } else if (TextUtils.equals(split, "bottom")) {
                    iGrav |= Gravity.BOTTOM;
                }
            }
        }
        // When no term matched, defaultVal is applied unchanged.
        if(iGrav != 0) defaultVal |= iGrav;

        // Only FrameLayout and LinearLayout params are given a gravity here; any other type is
        // logged. The params object is changed in place, and this method does not call
        // setLayoutParams.
        if(param instanceof FrameLayout.LayoutParams){
            ((FrameLayout.LayoutParams) param).gravity = defaultVal;
        } else if(param instanceof LinearLayout.LayoutParams){
            ((LinearLayout.LayoutParams) param).gravity = defaultVal;
        } else {
            Utils.logLine("SampleRuntime", "applyGravityToLayout(): Unknown LayoutParams type " + param.getClass().getName() + ", cannot apply gravity to layout.");
        }

    }

    @SuppressLint("RtlHardcoded")
    public static void applyViewGravity(View view, String gravity){
        if(view == null) return;
        // Unlike applyLayoutGravity there is no caller default; bits come only from the string.
        int iGrav = 0;
        if(!TextUtils.isEmpty(gravity)) {
            String[] splitTerm = gravity.split("\\|");
            for (String split : splitTerm) {
                if (TextUtils.equals(split, "center")) {
                    if (splitTerm.length > 1) {
                        //There are more than 1 gravity terms, so we will check if the user wants to stick to one side
                        if (gravity.contains("left") || gravity.contains("right")) {
                            iGrav |= Gravity.CENTER_VERTICAL;
                        } else if (gravity.contains("top") || gravity.contains("bottom")) {
                            iGrav |= Gravity.CENTER_HORIZONTAL;
                        } else {
                            iGrav |= Gravity.CENTER;
                        }
                    } else {
                        iGrav |= Gravity.CENTER;
                    }
                } else if (TextUtils.equals(split, "left")) {
                    iGrav |= Gravity.LEFT;
                } else if (TextUtils.equals(split, "right")) {
                    iGrav |= Gravity.RIGHT;
                } else if (TextUtils.equals(split, "top")) {
                    iGrav |= Gravity.TOP;
                } else if (TextUtils.equals(split, "bottom")) {
                    iGrav |= Gravity.BOTTOM;
                }
            }
        }
        // An empty or unrecognised gravity string becomes LEFT.
        if(iGrav == 0) iGrav = Gravity.LEFT;


        // Layout containers get content gravity. A FrameLayout instead has its own layout gravity
        // within its parent changed, and setLayoutParams is called so the change takes effect.
        // Button and EditText are TextView subclasses and take the TextView branch.
        if(view instanceof LinearLayout)
            ((LinearLayout) view).setGravity(iGrav);
        else if (view instanceof RelativeLayout)
            ((RelativeLayout)view).setGravity(iGrav);
        else if (view instanceof FrameLayout) {
            // A FrameLayout whose params are neither type is left unchanged, and nothing is
            // logged.
            ViewGroup.LayoutParams param = view.getLayoutParams();
            if (param instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) param).gravity = iGrav;
                view.setLayoutParams(param);
            } else if (param instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) param).gravity = iGrav;
                view.setLayoutParams(param);
            }
        } else if(view instanceof TextView)
            ((TextView) view).setGravity(iGrav);
            else if (view instanceof Spinner)
            ((Spinner)view).setGravity(iGrav);
        else
            Utils.logLine("SampleRuntime", "applyGravityToView(): Unknown view type " + view.getClass().getName() + ", cannot apply gravity to view.");
    }




    public static void applyMargins(View target, final IXoneObject itemToRender, String propertyToRender,
                                      int versionCode, int heightDefault,
                                      int widthPercentage, int heightPercentage, int lowPercentage, int highPercentage) {

        // A view reporting itself as floating keeps its current margins.
        if((target instanceof Floatable) && ((Floatable)target).isFloating() ) return;

        ViewGroup.LayoutParams paramL = target.getLayoutParams();
        // A view without layout params is skipped silently.
        if(paramL == null) return;
        if(paramL instanceof ViewGroup.MarginLayoutParams){
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)paramL;
            try{
                Context c = target.getContext().getApplicationContext();
                // The application context must be an AppContext; a failed cast is caught below
                // like any other error.
                AppContext appContext = ((AppContext)c);

                String strValue = itemToRender.FieldPropertyValue(propertyToRender, "lmargin");
                String strTmargin = itemToRender.FieldPropertyValue(propertyToRender, "tmargin");
                String strRmargin = itemToRender.FieldPropertyValue(propertyToRender, "rmargin");
                String strBmargin = itemToRender.FieldPropertyValue(propertyToRender, "bmargin");

                int vCode = appContext.getVersionCode();
                int stack = appContext.getStackSize();

                // setMargins takes left, top, right, bottom. Left and right use the app version
                // code, the versionCode argument, widthPercentage and lowPercentage. Top and
                // bottom use the stack size, heightDefault, heightPercentage and highPercentage.
                // Each parsed size is then passed through scaleByPercent.
                params.setMargins(
                        Utils.scaleByPercent(Utils.parseSizeScaled(c, strValue, vCode, versionCode, widthPercentage), lowPercentage),
                        Utils.scaleByPercent(Utils.parseSizeScaled(c, strTmargin, stack, heightDefault, heightPercentage), highPercentage),
                        Utils.scaleByPercent(Utils.parseSizeScaled(c, strRmargin, vCode, versionCode, widthPercentage), lowPercentage),
                        Utils.scaleByPercent(Utils.parseSizeScaled(c, strBmargin, stack, heightDefault, heightPercentage), highPercentage)
                );
            }
            catch (Exception ex) {
                // Any failure while reading properties or parsing sizes leaves the margins unset
                // and is rethrown.
                throw Throwables.propagate(ex);
            }
        }
        else Utils.logLine("SampleRuntime", "applyPaddingToView(): LayoutParams type " + paramL.getClass().getName() + " is not an instance of MarginLayoutParams, cannot apply margins");



    }


    public static void applyPressedBackground(final Context context, final IXoneObject item, final String propertyToRender, final String sourceProperty, int width, int height, final View button){
        //Default pressed behaviour
        int iPaddingSel = 4;
        Drawable defaultDrawable, selDrawable = null;
        AppContext appContext = ((AppContext)context.getApplicationContext());

        String sourceImage = item.FieldPropertyValue(propertyToRender, sourceProperty);
        // Only when sourceProperty is "img" does an empty value fall back to the "icon" property.
        if(TextUtils.isEmpty(sourceImage)) {

            if(sourceProperty.equals("img")){
                sourceImage = item.FieldPropertyValue(propertyToRender, "icon");
            }
        }
        // Two spellings are tried for the selected image: for sourceProperty "img", "img-sel"
        // first and then "imgsel".
        String selectedImage = item.FieldPropertyValue(propertyToRender, sourceProperty + "-sel");
        if(TextUtils.isEmpty(selectedImage)) {
            selectedImage = item.FieldPropertyValue(propertyToRender, sourceProperty + "sel");
        }

        boolean isOnline = appContext.isOnline();
        String currentPackage = appContext.getVersionName();
        String coreLanguage = appContext.getLanguage();

        // The image name is resolved against the version name and language, localized, and loaded
        // by loadIcon at the requested width and height.
        defaultDrawable = appContext.loadIcon(context, LocalizationUtils.localizeFilePath(context, Utils.resolvePath(currentPackage, coreLanguage, sourceImage, false, 2), isOnline), 0, width, height);

        // Without a default image the button's background is left as it was.
        if(defaultDrawable == null) return;

        StateListDrawable background = new StateListDrawable();
        // The unpressed entry is added first. A pressed entry follows only if one can be built;
        // without it, a pressed button matches no entry.
        background.addState(new int[]{-android.R.attr.state_pressed}, defaultDrawable);

        if(!TextUtils.isEmpty(selectedImage)) {
            // When both names are the same, the default drawable's current frame is reused rather
            // than loading the file twice.
            if(selectedImage.equals(sourceImage)) {
                selDrawable = defaultDrawable.getCurrent();
            }else{
                selDrawable = appContext.loadIcon(context, LocalizationUtils.localizeFilePath(context, Utils.resolvePath(currentPackage, coreLanguage, selectedImage, false, 2), isOnline), 0, width, height);
            }

            if(selDrawable != null)
                background.addState(new int[]{android.R.attr.state_pressed}, selDrawable);
        } else if (defaultDrawable instanceof BitmapDrawable) {
            Bitmap bmp = ((BitmapDrawable)defaultDrawable).getBitmap();
            if(bmp != null){
                // The new bitmap has the source's size and config. It is filled with a solid
                // colour, and the original, shrunk by 8 dp, is drawn at a 4 dp offset with alpha
                // 60 of 255, leaving a 4 dp frame on each side. At density 2, a 100x100 px bitmap
                // gets an 84x84 copy drawn at (8, 8): 8 + 84 + 8 = 100.
                selDrawable = new BitmapDrawable(context.getResources(), Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig()));
                Paint selPaint = new Paint();
                selPaint.setAlpha(60);

                android.graphics.Canvas selCanvas = new android.graphics.Canvas(((BitmapDrawable)selDrawable).getBitmap());
                selCanvas.drawColor(-7829368);
                selCanvas.drawARGB(0, 255, 255, 255); // this represents white color

                Bitmap bitmap = Bitmap.createScaledBitmap(bmp, bmp.getWidth() - (int) Utils.dpToPxCtx(context, 8), bmp.getHeight() - (int)Utils.dpToPxCtx(context, 8), true);

                selCanvas.drawBitmap(bitmap, (int) Utils.dpToPxCtx(context, iPaddingSel), Utils.dpToPxContext(context, iPaddingSel), selPaint);

                ((BitmapDrawable)selDrawable).invalidateSelf();
                background.addState(new int[]{android.R.attr.state_pressed}, selDrawable);
            }

        }
        // This replaces any existing background, including the backgroundRes set in
        // createButtonSized.
        button.setBackgroundDrawable(background);

    }


    public static ImageButton createButton(ViewGroup parent, Context context, IXoneObject item, View.OnClickListener clickListener,
                                           String propertyToRender, int buttonId, int backgroundRes,
                                           String propertyWidth, String propertyHeight, String propertySource, boolean isHidden, int versionCode, int heightRes, int widthPercentage, int heightPercentage){
        // Buttons made by createButton default to 28 dp square when no size is given.
        return createButtonSized(parent, context, item, clickListener, propertyToRender, buttonId, backgroundRes,
                propertyWidth, propertyHeight, propertySource, isHidden, versionCode, heightRes, widthPercentage, heightPercentage, 28);
    }

    public static ImageButton createButtonSized(ViewGroup parent, Context context, IXoneObject item, View.OnClickListener clickListener,
                                           String propertyToRender, int buttonId, int backgroundRes,
                                           String propertyWidth, String propertyHeight, String propertySource, boolean isHidden, int versionCode, int heightRes, int widthPercentage, int heightPercentage, int defaultSizeDP) {
        LinearLayout.LayoutParams params;
        // The lookup by id makes repeat calls cheap. An existing button only has its visibility
        // updated; its size, background and listener are not set again.
        ImageButton button =  (ImageButton) parent.findViewById(buttonId);

        if(button == null){
            button = new ImageButton(context);
            button.setBackgroundResource(backgroundRes);
            button.setId(buttonId);
            AppContext appContext = ((AppContext)context.getApplicationContext());
            int iWidth = -1;
            int iHeight = -1;



            //Configure width and height properties
            String strWidth = item.FieldPropertyValue(propertyToRender, propertyWidth);
            String strHeight = item.FieldPropertyValue(propertyToRender, propertyHeight);

            // With both sizes empty the button is a square of defaultSizeDP converted to pixels,
            // for example 28 dp at density 2 gives 56x56.
            if(TextUtils.isEmpty(strWidth) && TextUtils.isEmpty(strHeight) ){
                iWidth = (int)Utils.dpToPxCtx(context, defaultSizeDP);
                iHeight = iWidth;
            }
            else{
                Resources res = context.getResources();
                int vCode = appContext.getVersionCode();
                int stack  = appContext.getStackSize();

                // Width uses the version code and width percentage; height uses the stack size and
                // heightRes. If one parses to 0 or less it copies the other, so a single given
                // size yields a square; if both are 0 or less both stay as parsed.
                iWidth = Utils.parseSizeUnscaledRes(res, strWidth, vCode, versionCode, widthPercentage, -1);
                iHeight = Utils.parseSizeUnscaledRes(res, strHeight, stack, heightRes, heightPercentage, -1);

                if(iWidth <= 0) iWidth = iHeight;
                else if(iHeight <= 0) iHeight = iWidth;
            }



            // A newly constructed ImageButton normally has no layout params, so the else branch
            // creates LinearLayout params.
            params = (LinearLayout.LayoutParams) button.getLayoutParams();

            if(params != null ){
                params.width = iWidth;
                params.height = iHeight;
            }
            else params = new LinearLayout.LayoutParams(iWidth, iHeight);

            button.setLayoutParams(params);

            String sourceImage = item.FieldPropertyValue(propertyToRender, propertySource);

            // The pressed-state background is built only when the source image property has
            // non-blank text; otherwise backgroundRes stays.
            if(!StringUtils.isBlank(sourceImage))
                applyPressedBackground(context, item, propertyToRender, propertySource, params.width, params.height, button);

            // Gravity is set before addView, so it applies when the button joins the parent.
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            parent.addView(button, params);

            button.setOnClickListener(clickListener);
        }
        // Visibility is applied on every call, for new and reused buttons alike.
        if(!isHidden)
            button.setVisibility(View.VISIBLE);
        else
            button.setVisibility(View.GONE);

        return button;
    }


    /**
     * Uses the same term rules as applyLayoutGravity but returns the value. An empty string
     * returns defaultVal; "right" with defaultVal TOP returns RIGHT|TOP.
     */
    public static int parseGravity(String gravTerm, int defaultVal) {


        int iGrav = 0;
        if(!TextUtils.isEmpty(gravTerm)) {
            String[] splitTerm = gravTerm.split("\\|");

            for (String split : splitTerm) {
                if (TextUtils.equals(split, "center")) {
                    if (splitTerm.length > 1) {
                        //There are more than 1 gravity terms, so we will check if the user wants to stick to one side
                        if (gravTerm.contains("left") || gravTerm.contains("right")) {
                            iGrav |= Gravity.CENTER_VERTICAL;
                        } else if (gravTerm.contains("top") || gravTerm.contains("bottom")) {
                            iGrav |= Gravity.CENTER_HORIZONTAL;
                        } else {
                            iGrav |= Gravity.CENTER;
                        }
                    } else {
                        iGrav |= Gravity.CENTER;
                    }
                } else if (TextUtils.equals(split, "left")) {
                    iGrav |= Gravity.LEFT;
                } else if (TextUtils.equals(split, "right")) {
                    iGrav |= Gravity.RIGHT;
                } else if (TextUtils.equals(split, "top")) {
                    iGrav |= Gravity.TOP;
                } else if (TextUtils.equals(split, "bottom")) {
                    iGrav |= Gravity.BOTTOM;
                }
            }
        }
        return iGrav == 0? defaultVal : iGrav | defaultVal;
    }




    public static boolean isPropertyLocked(IXoneObject objectDefinition, PageSource pageObject, String propertyToRender) {
        try {
            // A true "locked" property wins outright; parseBoolean is given false as its fallback.
            if(StringUtils.parseBoolean(objectDefinition.FieldPropertyValue(propertyToRender, "locked"), false)) return true;

            if(objectDefinition instanceof StringFilter){
                // Otherwise a StringFilter decides by matching the property name; for other
                // objects the page's loaded state decides.
                return ((StringFilter)objectDefinition).matches(propertyToRender);
            } else {
                return pageObject.isLoaded();
            }

        }
        catch (Exception ex){ throw Throwables.propagate(ex);}

        }

    /**
     * The opposite of isPropertyVisible: true when the property is hidden.
     */
    public static boolean isPropertyHidden(IXoneObject objectDefinition, PageSource pageObject, String propertyName){
        return !isPropertyVisible(objectDefinition, pageObject, propertyName);
    }

    public static boolean isPropertyVisible(IXoneObject objectDefinition, PageSource pageObject, String propertyName){
        // An empty or null name throws before any lookup, so isPropertyHidden throws too.
        if(TextUtils.isEmpty(propertyName)) throw (new NullPointerException("Empty property name passed to isPropertyVisible()"));
        if(objectDefinition instanceof StringFilter){
            // A StringFilter decides per property; otherwise every property follows the page's
            // visibility.
            return ((StringFilter)objectDefinition).accepts(propertyName);

        } else {
            return pageObject.isVisible();
        }



    }




    public static void clearBitmapBackground(View view) {
        // Only BitmapDrawable backgrounds are removed; colour, gradient and other backgrounds
        // stay.
        if(view != null && (view.getBackground() != null && (view.getBackground() instanceof BitmapDrawable))){
            view.setBackgroundDrawable(null);
        }
    }


    public static void applyPadding(AppContext app, Context context, View itemView, String strPadLeft, String strPadTop, String strPadRight, String strPadBottom, int heightDefault, int widthPercentage, int lowPercentage, int highPercentage) {


        int versionCode = app.getVersionCode();
        int stack = app.getStackSize();
        // setPadding takes left, top, right, bottom. Left and right use the version code,
        // heightDefault and lowPercentage; top and bottom use the stack size, widthPercentage and
        // highPercentage. Each passes 0 as the last argument.
        itemView.setPadding(
                Utils.parseSizeWithDefault(context, strPadLeft, versionCode, heightDefault, lowPercentage, 0),
                Utils.parseSizeWithDefault(context, strPadTop, stack, widthPercentage, highPercentage, 0),
                Utils.parseSizeWithDefault(context, strPadRight, versionCode, heightDefault, lowPercentage, 0),
                Utils.parseSizeWithDefault(context, strPadBottom, stack, widthPercentage, highPercentage, 0));


    }

    public static void setRequestedOrientation(@Nullable Activity ActivityToOrient, int orient) {
        // A null activity is logged and the request is dropped.
        if (ActivityToOrient == null) {
            Utils.logLine("SampleRuntime", "setScreenOrientation(): Invoked with null activity parameter, ignoring request.");
            return;
        }
        ActivityToOrient.setRequestedOrientation(orient);
    }

    public static void setScreenOrientation(Activity ActivityToOrient, String orientValue) {
        if (TextUtils.isEmpty(orientValue)) {
            Utils.logLine("SampleRuntime", "setScreenOrientation(): Empty screen orientation, ignoring request.");
            return;
        }
        if (ActivityToOrient == null) {
            Utils.logLine("SampleRuntime", "setScreenOrientation(): Invoked with null activity parameter, ignoring request.");
            return;
        }

        // Only the exact, case-sensitive values "portrait", "landscape" and "sensor" are
        // recognised. Anything else, such as "Portrait", is logged and leaves the orientation
        // unchanged.
        switch (orientValue){
            case "portrait":
                setRequestedOrientation(ActivityToOrient, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;

            case "landscape":
                setRequestedOrientation(ActivityToOrient, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;

            case "sensor":
                setRequestedOrientation(ActivityToOrient, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;

            default:
                Utils.logLine("SampleRuntime", "setScreenOrientation(): Unknown screen orientation value " + orientValue + ", ignoring request.");

        }
    }
}
