/*
 * A script-accessible button bound to one property of a data object, styled from attributes that
 * getProp reads for propName. createView and Refresh store the host, object, page source and size
 * limits. The first build runs refreshView and later calls go through reloadView. Both rebuild a
 * LabelStyle and the lock state, then apply margins, sound, layout size, text, background,
 * elevation and enabled state before passing the button to the host's openItem. setText,
 * setTextForecolor and click act directly on the main thread and post otherwise, while setBadge
 * and setButtonEnabled always go through TaskExecutors.
 */
package com.pelvera.android.framework.views;

import androidx.core.content.res.ResourcesCompat;

import app.editview.RoundOutlineProvider;

import app.style.LabelStyle;
import app.style.ViewStyler;

import androidx.core.widget.TextViewCompat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import androidx.annotation.Keep;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;
import androidx.appcompat.widget.AppCompatButton;

import app.error.ColorUtils;
import app.error.ImageUtils;
import app.error.Throwables;
import app.image.DrawableHelper;
import app.image.ViewLayoutHelper;
import app.javascript.ScriptUtils;
import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.ErrorReporter;
import app.core.Floatable;
import app.core.ListPagingView;
import app.core.ObjectBinding;
import app.core.ObjectPropertyListener;
import app.core.PropertyNamed;
import app.core.WebViewHost;
import app.task3.TaskExecutors;
import app.util.LocalizationUtils;
import app.util.StringUtils;

import com.pelvera.android.framework.Drawables;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.interfaces.IXoneViewInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.NativeObject;

import app.page.PageSource;

/**
 * Implements IXoneView for creation and refresh, ObjectPropertyListener for text updates,
 * Floatable for the floating flag and IXoneViewInfo for its binding.
 */
@ScriptAllowed
public class XOneButton extends AppCompatButton implements IXoneView, ObjectPropertyListener, Floatable, IXoneViewInfo {

    /**
     * Serves as the click, long-click and touch listener set by refreshView, and is told of each
     * build or reload through openItem. reloadView calls it with no null check, so a host must be
     * set before any reload.
     */
    public WebViewHost viewHost;

    public IXoneObject dataObject;

    /**
     * Set only at the end of a refreshView that had both a data object and a page source. Refresh
     * uses it to choose between createView and reloadView.
     */
    public boolean created;

    /**
     * Element name taken from the page source. It keys every getProp lookup, the view tag and the
     * wrapper tag.
     */
    public String propName;

    /**
     * Replaced by a fresh LabelStyle on every build and reload, and set to null first by
     * refreshView. applyLayoutSize, applyBackground, notifyPropertyChanged and applyElevation read
     * it, so they depend on a data object and page source being present.
     */
    public LabelStyle labelStyle;

    public PageSource pageSource;

    /**
     * Drawable resource that applyBackground uses when neither an image nor bgcolor is set.
     * refreshView resets it to the transparent button drawable on each build.
     */
    public int backgroundResId;

    /**
     * Limits passed on to size parsing, padding and margins. scaleX and scaleY go to
     * Utils.scaleByPercent for widths, heights and elevation, and only createView stores them.
     */
    public int minWidth, maxWidth, minHeight, maxHeight, scaleX, scaleY;

    /**
     * When true the button is disabled and not clickable. refreshView recomputes it from the
     * property's lock flag and externalEnabled, while reloadView keeps a true value and can only
     * add to it.
     */
    public boolean locked;

    /**
     * Created lazily by updateBadge on first use and reused by later badge updates.
     */
    public BadgeDrawable badgeDrawable;

    /**
     * When true, applyMargins and wrapInLinearLayout do nothing, and reloadView keeps the current
     * margins and padding.
     */
    public boolean floating;

    /**
     * Built lazily, so it keeps the propName and dataObject present at the first getXoneViewInfo
     * call.
     */
    public ObjectBinding viewInfo;

    /**
     * Last image loaded by applyBackground. addPressedState uses it as the not-pressed state or
     * adds it on its own.
     */
    public Drawable backgroundImage;

    /**
     * setExternalEnabled(false) locks the button on the next reload.
     */
    public boolean externalEnabled = true;

    /**
     * Set by loadSound from the sound attribute, null when the attribute is empty, and exposed
     * through getSound.
     */
    public File soundFile;

    /**
     * Width from the last applyLayoutSize, either parsed from the width attribute or derived from
     * the image proportions. applyIcons uses it as the fallback icon size.
     */
    public int resolvedWidth;

    /**
     * Only sets the shared id here; nothing is styled until createView or Refresh supplies a data
     * object.
     */
    public XOneButton(Context pContext) {
        super(pContext);
        init();
    }


    private void init() {
        // Every instance gets the same id, so the id does not tell buttons apart. It is the id the
        // click listeners (GroupFramePage, EditViewListener) look for.
        setId(ViewIds.actionButton);
    }

    /**
     * Works out width and height and writes them into the layout params, creating wrap-content
     * LinearLayout params if none exist. Without keep-aspect-ratio both sizes come from their
     * attributes. With it, a bitmap image supplies the proportions: the width attribute is used
     * when present, otherwise the height, and the other side is derived from the bitmap.
     */
    private void applyLayoutSize() {
        AppContext app = getApp();
        int width, height;
        ViewGroup.LayoutParams lParams = getLayoutParams();

        if (lParams == null) {
            lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            setLayoutParams(lParams);
        }

        String strWidth = getProp("width");
        String strHeight = getProp("height");

        if (!StringUtils.parseBoolean(getProp("keep-aspect-ratio"), false)) {
            resolvedWidth = width = parseWidthPx(strWidth);
            height = parseHeightPx(strHeight);
        } else if (TextUtils.isEmpty(strWidth) && TextUtils.isEmpty(strHeight)) {
            // keep-aspect-ratio needs at least one of width or height to scale from; with neither,
            // the build fails with this exception.
            throw new IllegalArgumentException("Attribute keep-aspect-ratio is set to true but no width or height attribute was defined");
        } else {

            // Loads the same image used as background so its bitmap proportions can be read;
            // loadDrawable sizes it from the current layout params.
            final Drawable d = loadDrawable(labelStyle.img, getLayoutParams());

            // A drawable that is not a bitmap has no pixel proportions to use, so both sides come
            // straight from the attributes.
            if (!(d instanceof BitmapDrawable)) {
                resolvedWidth = width = parseWidthPx(strWidth);
                height = parseHeightPx(strHeight);
            } else {
                Bitmap bmp = ((BitmapDrawable) d).getBitmap();

                //priorizar o width
                if (!TextUtils.isEmpty(strWidth)) {
                    // Width is given, so it is fixed and computeScaledSizeOf derives the height,
                    // with 0 passed for the side to compute. Without a bitmap the height attribute
                    // is parsed instead.
                    int w = resolvedWidth = width = parseWidthPx(strWidth);

                    if (bmp != null) {
                        ImageUtils.Size2 size2 = ImageUtils.computeScaledSizeOf(bmp, w, 0);
                        resolvedWidth = width = size2.getWidth();
                        height = size2.getHeight();
                    } else {
                        height = parseHeightPx(strHeight);
                    }
                } else {
                    // Only the height attribute drives this branch; the derived width also becomes
                    // resolvedWidth.
                    int h = height = parseHeightPx(strHeight);
                    if (bmp != null) {
                        ImageUtils.Size2 size2 = ImageUtils.computeScaledSizeOf(bmp, 0, h);
                        resolvedWidth = width = size2.getWidth();
                        height = size2.getHeight();
                    } else {
                        resolvedWidth = width = parseWidthPx(strWidth);
                    }
                }
            }
        }

        // A negative width leaves the layout width unchanged unless labelWidth is zero or more, in
        // which case the width is taken from the text size.
        if (width >= 0) {
            lParams.width = Utils.scaleByPercent(width, scaleX);
        } else if (labelStyle.labelWidth >= 0) {
            Rect rTest = Utils.measureTextBounds("M", Paint.Align.LEFT, getTextSize(), getTypeface());
            // Example: if "M" measures 10 px wide at the current text size and labelWidth is 5,
            // the width is (10 + 2) * 5 = 60 px before scaling, and ems becomes 4 because
            // labelWidth is above 2. A labelWidth of 2 or less is used as ems unchanged.
            int calcWidth = (rTest.width() + 2) * labelStyle.labelWidth;

            lParams.width = Utils.scaleByPercent(calcWidth, scaleX);
            if (labelStyle.labelWidth > 2) {
                setEms(labelStyle.labelWidth - 1);
            } else {
                setEms(labelStyle.labelWidth);
            }
        }

        if (height >= 0) {
            lParams.height = Utils.scaleByPercent(height, scaleY);
        }

        // width-to-text overrides any width computed above, so the button sizes to its text.
        if (StringUtils.parseBoolean(getProp("width-to-text"), false))
            lParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;

        // Padding is applied only when at least one size came out positive; a button without
        // explicit sizes keeps its current padding.
        if (width > 0 || height > 0) {
            ViewLayoutHelper.applyPadding(app, getContext(), this, labelStyle.lPadding, labelStyle.tPadding, labelStyle.rPadding, labelStyle.bPadding, minWidth, minHeight, maxWidth, maxHeight);
        }
    }

    /**
     * Full build run by createView. It first resets minimum sizes, background, caps, state
     * animator and elevation to a plain state. Then, if a data object and page source exist, it
     * styles the button, wires the listeners and marks it created. A hidden property makes it GONE
     * and returns before any of this, leaving created false.
     */
    private void refreshView() {
        if (ViewLayoutHelper.isPropertyHidden(dataObject, pageSource, propName)) {
            setVisibility(View.GONE);
            return;
        }

        // Zeroing the minimums keeps sizes from the default button style from holding the view
        // larger than the computed layout params.
        setMinimumHeight(0);
        setMinHeight(0);
        setMinimumWidth(0);
        setMinWidth(0);
        setGravity(Gravity.CENTER);

        setBackgroundDrawable(null);
        setBackgroundColor(Color.TRANSPARENT);
        setAllCaps(false);

        // The state list animator is cleared at every API level except Lollipop itself. Elevation
        // is then zeroed, so the button stays flat unless applyElevation sets a value.
        if ((Build.VERSION.SDK_INT) != Build.VERSION_CODES.LOLLIPOP) {
            setStateListAnimator(null);
        }
        setElevation(0);
        setBackgroundResourceId(Drawables.btn_transparent);
        // Cleared so that a missing data object or page source leaves no old style behind.
        labelStyle = null;

        if (dataObject != null && pageSource != null) {
            labelStyle = new LabelStyle(dataObject, pageSource, 1);

            // The property's lock flag comes first; if it is false, externalEnabled set to false
            // through setExternalEnabled locks the button instead.
            locked = ViewLayoutHelper.isPropertyLocked(dataObject, pageSource, propName);
            if(!locked) locked = !externalEnabled;

            // Wrapping comes before applyMargins, because applyMargins puts the margins on the
            // wrapper once isLabelWrapped reports true.
            if (labelStyle.labelWrap)
                wrapInLinearLayout();

            applyMargins();
            loadSound();
            // Size is settled before styling, background and icons, so those steps see the final
            // layout params and resolvedWidth.
            applyLayoutSize();

            boolean scaleFont = isFontScaled(dataObject);

            ViewStyler.applyButtonStyle(this, labelStyle, scaleFont);
            // Fills the text from the title or caption attribute now that labelStyle exists.
            notifyPropertyChanged(dataObject, propName);

            // applyBackground reads locked to decide on the disabled image, so the lock state must
            // be settled before this call.
            applyBackground();

            setEnabled(!locked);
            // Every button shares one id, so this propName tag is what tells them apart, and it
            // also forms part of the wrapper tag isLabelWrapped compares.
            setTag(propName);

            setOnClickListener(viewHost);
            setOnLongClickListener(viewHost);
            setOnTouchListener(viewHost);
            applyElevation();

            // Inside a ListPagingView host an unlocked button stays clickable but not focusable. A
            // locked button is made neither clickable nor focusable in any host.
            if (!(locked)) {
                if (viewHost instanceof ListPagingView) {
                    setClickable(true);
                    setFocusable(false);
                    setFocusableInTouchMode(false);
                }
            } else {
                setClickable(false);
                setFocusable(false);
                setFocusableInTouchMode(false);
            }

            applyIcons();

            // Setting the same params object again makes the view lay out with the sizes and
            // margins that were changed in place above.
            setLayoutParams(getLayoutParams());
            if (viewHost != null)
                viewHost.openItem(getContext(), this, dataObject, propName, false, getVisibility());

            created = true;
        }
    }

    /**
     * Resolves an image id to a path for the app version and language, localizes it for the online
     * state, and loads it sized to the given layout params. Returns null for an empty id or when
     * loading fails, logging the path only in debuggable builds. pLayoutParams must be non-null
     * whenever an id is given.
     */
    public static Drawable loadDrawable(final String pImageId, final ViewGroup.LayoutParams pLayoutParams) {
        final AppContext app = getApp();
        final Context context = (Context) app;

        if (TextUtils.isEmpty(pImageId)) {
            return null;
        }

        final String appVersion = app.getVersionName();
        final String appLanguage = app.getLanguage();
        final boolean isOnline = app.isOnline();

        final String resolvedPath = LocalizationUtils.localizeFilePath(context, Utils.resolveResourcePath(context, appVersion, appLanguage, pImageId, false, 2), isOnline);
        final Drawable d = app.loadIcon(context, resolvedPath, 0, pLayoutParams.width, pLayoutParams.height);

        if (d != null)
            return d;

        if (!Utils.isDebuggable(context)) {
            return null;
        }

        Utils.logDebug("XOneAndroidFramework", "Cannot load image file " + resolvedPath);
        return null;
    }

    /**
     * Gets the font scaling option.
     * <p>
     * Defines if the font size should be multiplied by the applied scale or not
     *
     * @param dataObject The data object
     * @return If font is marked as scalable or not
     */
    public static boolean isFontScaled(IXoneObject dataObject) {
        if (dataObject == null) return false;

        AppContext app = dataObject.getOwnerApp().getAndroidApp();
        IXoneCollection collection = dataObject.getOwnerCollection();

        // Without an owner collection the debug mode flag decides. With one, scale-fontsize is
        // parsed, with the debug mode value passed as its default.
        return collection == null ?
                app.isDebugMode() :
                StringUtils.parseBoolean(collection.CollPropertyValue("scale-fontsize"), app.isDebugMode());
    }

    /**
     * True only when the parent is a LinearLayout whose tag equals the wrapper marker followed by
     * this view's tag. wrapInLinearLayout uses propName for the wrapper and refreshView tags the
     * view with propName, so the two match once both steps have run.
     */
    public final boolean isLabelWrapped() {
        ViewParent parent = getParent();
        if (parent instanceof LinearLayout) {
            Object tag = ((LinearLayout) parent).getTag();
            return !(tag == null) && tag.equals("##labelwrap-button-hack##" + getTag());
        }

        return false;
    }

    /**
     * click() posts this from other threads, so an exception from a click handler is passed to
     * reportError instead of leaving the posted runnable.
     */
    public final void performClickSafe() {
        try {
            performClick();
        } catch (Exception pEx) {
            reportError(pEx);
        }
    }

    /**
     * Attaches a Material badge on the first call, wrapping the context in a MaterialComponents
     * theme because BadgeDrawable is created from such a theme; later calls reuse the badge. A
     * negative value clears the number so only a dot shows, while zero or more is shown as the
     * count. Always returns null.
     */
    public final Object updateBadge(boolean pVisibleBadge, int pBadgeValue, int pBadgeGravity, int pBadgeTextColor, int pBadgeColor, int pMaxCharacterCount) {
        BadgeDrawable drawable = getBadgeDrawable();
        if (drawable == null) {
            Context ctx = getContext();
            drawable = BadgeDrawable.create(new ContextThemeWrapper(ctx, com.google.android.material.R.style.Theme_MaterialComponents_Light));
            BadgeUtils.attachBadgeDrawable(drawable, this);
            setBadgeDrawable(drawable);
        }
        drawable.setVisible(pVisibleBadge);
        if (pBadgeValue >= 0) {
            drawable.setNumber(pBadgeValue);
        } else {
            drawable.clearNumber();
        }

        drawable.setBadgeGravity(pBadgeGravity);
        drawable.setBadgeTextColor(pBadgeTextColor);
        drawable.setBackgroundColor(pBadgeColor);
        drawable.setMaxCharacterCount(pMaxCharacterCount);
        return null;
    }

    @ScriptAllowed
    @Keep
    public XOneButton setBadge(Object... pArgs) {
        // Expects exactly one script object. visible defaults to false, value to 0, textColor to
        // white, backgroundColor to red and maxCharacters to 4. An argument that is not a
        // NativeObject fails the cast.
        Utils.checkArgsPresent("SetBadge", pArgs);
        Utils.checkArgCount("SetBadge", pArgs, 1);

        NativeObject config = (NativeObject) pArgs[0];
        boolean visibleBadge = ScriptUtils.getBoolean(config, "visible", false);
        int value = ScriptUtils.getIntOr(config, "value", 0);
        String align = ScriptUtils.getStringOr(config, "align", "top|right");
        String textColor = ScriptUtils.getStringOr(config, "textColor", "#FFFFFF");
        String backgroundColor = ScriptUtils.getStringOr(config, "backgroundColor", "#FF0000");
        int maxCharacterCount = ScriptUtils.getIntOr(config, "maxCharacters", 4);

        int badgeGravity;
        // Only these four underscore names are matched; every other value gives END|TOP placement.
        switch (align) {
            case "top_left":
                badgeGravity = Gravity.START | Gravity.TOP;
                break;
            case "bottom_left":
                badgeGravity = Gravity.START | Gravity.BOTTOM;
                break;
            case "top_right":
                badgeGravity = Gravity.END | Gravity.TOP;
                break;
            case "bottom_right":
                badgeGravity = Gravity.END | Gravity.BOTTOM;
                break;
            default:
                badgeGravity = Gravity.END | Gravity.TOP;
        }

        // White and red are the defaults passed to parseColor for the text and background colours.
        int badgeTextColor = StringUtils.parseColor(textColor, Color.WHITE);
        int badgeColor = StringUtils.parseColor(backgroundColor, Color.RED);

        // The values are held in effectively final locals so the runnable can apply them later
        // through the executor.
        TaskExecutors.submitRunnable(() -> updateBadge(visibleBadge,value,badgeGravity,badgeTextColor,badgeColor,maxCharacterCount));
        return this;
    }

    /**
     * Runnable target for setButtonEnabled; it changes only the view state, not locked.
     */
    public final void setEnabledSafe(boolean pEnabled) {
        setEnabled(pEnabled);
    }

    @ScriptAllowed
    @Keep
    public XOneButton setButtonEnabled(Object... pArgs) {
        // Needs exactly one Boolean argument, and runAndWait blocks the script until the state is
        // applied. locked is not changed, so the next build or reload resets the enabled state
        // from locked.
        Utils.checkArgCount("SetButtonEnabled", pArgs, 1);
        boolean newEnabledState = ((Boolean) pArgs[0]).booleanValue();
        TaskExecutors.runAndWait(() -> setEnabledSafe(newEnabledState));
        return this;
    }

    /**
     * Runnable target posted by setTextForecolor when it is called off the main thread.
     */
    public final void setTextColorSafe(int pColor) {
        setTextColor(pColor);
    }

    /**
     * Adds the background entry for an image. When imgSel is non-empty and differs from the image
     * id, a StateListDrawable shows backgroundImage when not pressed and the loaded pressed image
     * when pressed. Otherwise backgroundImage alone is added if it loaded. Nothing is added for an
     * empty image id. backgroundImage must be loaded before this call.
     */
    public final void addPressedState(List<Drawable> pStateList, LabelStyle labelStyle, final String pImageId, final ViewGroup.LayoutParams pLayoutParams) {
        if (!(TextUtils.isEmpty(pImageId))) {
            String imgPressed = labelStyle.imgSel;
            if (!TextUtils.isEmpty(imgPressed) && !pImageId.equals(imgPressed)) {
                Context context = getApplicationContext();
                AppContext app = getApp();

                StateListDrawable d = new StateListDrawable();
                // The not-pressed entry goes first; StateListDrawable uses the first entry whose
                // states match.
                d.addState(new int[]{-android.R.attr.state_pressed}, backgroundImage);

                if (!TextUtils.isEmpty(imgPressed)) {
                    String appVersion = app.getVersionName();
                    String appLanguage = app.getLanguage();

                    imgPressed = Utils.resolveResourcePath((Context) app, appVersion, appLanguage, imgPressed, false, 2);
                    imgPressed = LocalizationUtils.localizeFilePath(context, imgPressed, app.isOnline());

                    Drawable pressed = app.loadIcon(context, imgPressed, 0, pLayoutParams.width, pLayoutParams.height);
                    if (pressed != null) {
                        d.addState(new int[]{android.R.attr.state_pressed}, pressed);
                    }
                }

                pStateList.add(d);

            } else if (this.backgroundImage != null) {
                pStateList.add(this.backgroundImage);
            }
        }
    }


    /**
     * Refresh path after the first build. It rebuilds the style and lock state and reapplies
     * margins, sound, size, text, background, elevation and enabled state. It does not re-wrap,
     * reset the background, rewire listeners or reapply icons.
     */
    public final void reloadView() {
        if (this.dataObject != null && this.pageSource != null) {
            this.propName = pageSource.getElement().getName();
            this.labelStyle = new LabelStyle(dataObject, pageSource, 1);

            // visible is true when the property is hidden. In that case a non-floating view with
            // margin params gets zero margins and padding, and the same flag is passed to
            // openItem.
            boolean visible = ViewLayoutHelper.isPropertyHidden(this.dataObject, this.pageSource, this.propName);

            // A locked view stays locked here: externalEnabled and the property lock can only set
            // locked, never clear it.
            if (!this.locked) this.locked = !this.externalEnabled;
            if (!(this.locked))
                this.locked = ViewLayoutHelper.isPropertyLocked(this.dataObject, this.pageSource, this.propName);

            boolean scaleFont = isFontScaled(this.dataObject);
            ViewStyler.applyButtonStyle(this, labelStyle, scaleFont);
            applyMargins();
            loadSound();
            applyLayoutSize();

            notifyPropertyChanged(this.dataObject, this.propName);

            applyBackground();

            ViewGroup.LayoutParams lp = getLayoutParams();

            applyElevation();

            setEnabled(!this.locked);
            setClickable(!this.locked);

            if (visible && lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) lp;
                if (!isFloating()) {
                    marginLayoutParams.setMargins(0, 0, 0, 0);
                    setPadding(0, 0, 0, 0);
                }
            }

            setLayoutParams(lp);

            this.viewHost.openItem(getContext(), this, this.dataObject, this.propName, visible, getVisibility());
        }
    }

    /**
     * Clears soundFile when no sound attribute is set. Otherwise it resolves a lower-case path for
     * the app version and language, and throws a file-not-found error when no path results, which
     * aborts the build or reload.
     */
    public final void loadSound() {
        String soundFileName = getProp("sound");
        if (TextUtils.isEmpty(soundFileName)) {
            soundFile = null;
            return;
        }

        xoneApp app = xoneApp.getInstance();
        String appVersion = app.getVersionName();
        String appLanguage = app.getLanguage();

        String soundPath = Utils.resolveLowerCasePathOfType(appVersion, appLanguage, soundFileName, 1);
        if (TextUtils.isEmpty(soundPath))
            throw Throwables.throwFileNotFound("Cannot find sound file " + soundFileName);

        soundFile = new File(soundPath);
    }

    /**
     * Stores the host, object, page source, lock value and limits, then builds the view on the
     * first call and reloads it afterwards. pSmallFont becomes the initial locked value. The
     * scales reach the fields only through createView, so reloads keep the scales of the first
     * build.
     */
    @Override
    public void Refresh(Context pContext, AppContext pApp, WebViewHost pHost, IXoneObject pObject, PageSource pPageSource, Boolean pSmallFont, PropertyNamed pStyle, int pMinWidth, int pMinHeight, int pMaxWidth, int pMaxHeight, int pInnerElements, List pSelectedObjects, int pScaleX, int pScaleY) {
        viewHost = pHost;
        dataObject = pObject;
        pageSource = pPageSource;
        locked = pSmallFont;
        // A style that is not a LabelStyle is ignored; refreshView and reloadView build their own
        // LabelStyle in either case.
        if (pStyle instanceof LabelStyle) labelStyle = (LabelStyle) pStyle;
        minWidth = pMinWidth;
        minHeight = pMinHeight;
        maxWidth = pMaxWidth;
        maxHeight = pMaxHeight;

        if (!created)
            createView(getContext(),
                    xoneApp.getInstance(),
                    pHost, pObject,
                    pPageSource,
                    false,
                    false,
                    false,
                    pSmallFont,
                    pStyle,
                    pMinWidth,
                    pMinHeight,
                    pMaxWidth,
                    pMaxHeight,
                    pInnerElements,
                    pSelectedObjects,
                    pScaleX,
                    pScaleY);
        else
            reloadView();

    }

    /**
     * Sets the text from the title attribute, or from caption when title is empty. A labelWidth of
     * zero or less means the button shows no label, so the text is cleared. When text-spanned is
     * "HTML" the text is parsed as HTML and recentred. Any failure is rethrown through
     * Throwables.propagate.
     */
    @Override
    public void notifyPropertyChanged(IXoneObject pObject, String pPropName) {
        try {
            if (labelStyle.labelWidth <= 0) {
                setText((CharSequence) null);
                return;
            }

            String strText = pObject.FieldPropertyValue(pPropName, "title");

            if (TextUtils.isEmpty(strText)) {
                strText = pObject.FieldPropertyValue(pPropName, "caption");
            }

            String textSpanned = pObject.FieldPropertyValue(pPropName, "text-spanned");

            if ("HTML".equals(textSpanned)) {
                setText(Html.fromHtml(strText));
                setGravity(Gravity.CENTER);
                return;
            }

            setText(strText);

        } catch (Exception pEx) {
            throw Throwables.propagate(pEx);
        }
    }

    /**
     * Unlike Refresh, this stores the scales. propName is read from the page source element, so
     * pPageSource must be non-null here.
     */
    @Override
    public void createView(Context pContext, AppContext pApp, WebViewHost pHost, IXoneObject pObject, PageSource pPageSource, Boolean pCheck, Boolean pCreateBackground, Boolean pUseDesign, Boolean pSmallFont, PropertyNamed pStyle, int pMinWidth, int pMinHeight, int pMaxWidth, int pMaxHeight, int pInnerElements, List pSelectedObjects, int pScaleX, int pScaleY) {
        viewHost = pHost;
        dataObject = pObject;
        pageSource = pPageSource;
        locked = pSmallFont;
        if (pStyle instanceof LabelStyle) labelStyle = (LabelStyle) pStyle;
        minWidth = pMinWidth;
        minHeight = pMinHeight;
        maxWidth = pMaxWidth;
        maxHeight = pMaxHeight;
        scaleX = pScaleX;
        scaleY = pScaleY;

        propName = pageSource.getElement().getName();

        refreshView();
    }

    @Override
    public boolean isFloating() {
        return floating;
    }

    public BadgeDrawable getBadgeDrawable() {
        return badgeDrawable;
    }

    @Override
    public PropertyNamed getCssItem() {
        return labelStyle;
    }

    @Override
    public IXoneObject getDataObject() {
        return dataObject;
    }

    @Override
    public String getPropName() {
        return propName;
    }

    public File getSound() {
        return soundFile;
    }

    @Override
    public ObjectBinding getXoneViewInfo() {
        if (viewInfo == null)
            viewInfo = new ObjectBinding("prop", propName, dataObject);

        return viewInfo;
    }

    /**
     * Used for width attributes and the aspect-ratio path, bounded by minWidth and maxWidth.
     */
    public final int parseWidthPx(String widthDef) {
        xoneApp app = xoneApp.getInstance();
        int version = app.getVersionCode();

        return Utils.parseSizeRes(getResources(), widthDef, version, minWidth, maxWidth, -1);
    }

    /**
     * Differs from width parsing in its second argument, the app stack size instead of the version
     * code, and in using the height limits.
     */
    public final int parseHeightPx(String heightDef) {
        xoneApp app = xoneApp.getInstance();
        int stacks = app.getStackSize();

        return Utils.parseSizeRes(getResources(), heightDef, stacks, minHeight, maxHeight, -1);
    }

    /**
     * Loads up to four compound icons from icon-left, icon-top, icon-right and icon-bottom, all at
     * one square size. icon-size is parsed with resolvedWidth as the fallback, then converted from
     * dp to px. Returns early when no icon is set, leaving any earlier icons in place. In
     * right-to-left layouts, relative placement makes left the start side and right the end side.
     */
    public final void applyIcons() {
        String iconLeft = getProp("icon-left");
        String iconTop = getProp("icon-top");
        String iconRight = getProp("icon-right");
        String iconBottom = getProp("icon-bottom");

        if (TextUtils.isEmpty(iconLeft) && TextUtils.isEmpty(iconTop) && TextUtils.isEmpty(iconRight) && TextUtils.isEmpty(iconBottom))
            return;

        AppContext app = getApp();
        Resources res = getContext().getResources();
        int version = app.getVersionCode();

        int fallback = resolvedWidth;
        int iconSize = (int) Utils.dpToPxRes(res,
                Utils.parseSizeRes(res, getProp("icon-size"), version, fallback, maxWidth, -1));

        Drawable left = loadIconDrawable(iconLeft, iconSize);
        Drawable top = loadIconDrawable(iconTop, iconSize);
        Drawable right = loadIconDrawable(iconRight, iconSize);
        Drawable bottom = loadIconDrawable(iconBottom, iconSize);

        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(this, left, top, right, bottom);
    }

    /**
     * Resolves the path the same way as loadDrawable, but loads a square of pSize and logs
     * nothing; returns null for an empty id.
     */
    public final Drawable loadIconDrawable(final String pImageId, final int pSize) {
        if (TextUtils.isEmpty(pImageId)) return null;

        AppContext app = getApp();
        Context ctx = (Context) app;
        String appVersion = app.getVersionName();
        String appLanguage = app.getLanguage();

        int size = pSize;

        String resolvedPath = LocalizationUtils.localizeFilePath(ctx,
                Utils.resolveResourcePath(ctx, appVersion, appLanguage, pImageId, false, 2), app.isOnline());

        return app.loadIcon(ctx, resolvedPath, 0, size, size);
    }

    @Override
    public boolean isCreated() {
        return created;
    }

    public void setBadgeDrawable(BadgeDrawable pDrawable) {
        this.badgeDrawable = pDrawable;
    }

    public void setBackgroundResourceId(int backgroundResId) {
        this.backgroundResId = backgroundResId;
    }

    @Override
    public void setFloating(boolean pFloating) {
        floating = pFloating;
    }

    @Override
    public void setExternalEnabled(boolean pEnabled) {
        this.externalEnabled = pEnabled;
    }

    /**
     * Adds the theme's selectableItemBackground for touch feedback, and the TypedArray is recycled
     * even when reading it fails.
     */
    public final void addRippleBackground(List<Drawable> pBackgrounds){
        TypedArray attrs = getContext().getTheme().obtainStyledAttributes(
                new int[] { android.R.attr.selectableItemBackground });
        try {
            Drawable selectableItemBackground = attrs.getDrawable( 0 );
            if( selectableItemBackground != null ) {
                pBackgrounds.add(selectableItemBackground);
            }
        } finally {
            attrs.recycle();
        }
    }

    /**
     * True if any single corner radius or the shared radius is positive; zero or negative values
     * count as square.
     */
    public final boolean hasRoundedCorners(){
        return  (labelStyle.borderCornerRadiusTopLeft > 0) ||
                (labelStyle.borderCornerRadiusTopRight > 0) ||
                (labelStyle.borderCornerRadiusBottomLeft > 0) ||
                (labelStyle.borderCornerRadiusBottomRight > 0) ||
                (labelStyle.borderCornerRadius > 0);
    }

    /**
     * Collects background layers in order: the rounded shape, then the image or colour background,
     * then the ripple. It then sets no background, the single layer, or a LayerDrawable of all of
     * them. Text colours are set only when the button shows a label. The background source is
     * img-disabled on a locked button, else labelStyle.img, else bgcolor with its pressed and
     * disabled variants, else backgroundResId.
     */
    public final void applyBackground() {
        final ViewGroup.LayoutParams lParams = getLayoutParams();

        final String imgDisabled = getProp("img-disabled");
        final boolean isRippleEnabled = StringUtils.parseBoolean(getProp("ripple-effect"), true);

        String imgName = labelStyle.img;

        if (this.labelStyle.labelWidth > 0) {
            applyTextColors();
        }

        List<Drawable> backgrounds = new ArrayList<>();

        if(hasRoundedCorners()) {
            // Clipping to the outline makes the image and ripple layers follow the rounded corners
            // too. The outline and this gradient use only the shared radius.
            setOutlineProvider(new RoundOutlineProvider(labelStyle.borderCornerRadius));
            setClipToOutline(true);
            float[] radius = {labelStyle.borderCornerRadius, labelStyle.borderCornerRadius, labelStyle.borderCornerRadius, labelStyle.borderCornerRadius, labelStyle.borderCornerRadius, labelStyle.borderCornerRadius, labelStyle.borderCornerRadius, labelStyle.borderCornerRadius};
            backgrounds.add(DrawableHelper.createGradientDrawable(null, labelStyle.borderWidth, 0, radius, labelStyle.borderCornerRadius));
        }

        // The disabled image is used only for a locked button with img-disabled set, and the image
        // itself comes from labelStyle.imgDisabled.
        if (!TextUtils.isEmpty(imgDisabled) && locked) {
            final String imageId = labelStyle.imgDisabled;

            backgroundImage = loadDrawable(imageId, lParams);
            addPressedState(backgrounds, labelStyle, labelStyle.imgDisabled, lParams);
        } else if (!TextUtils.isEmpty(imgName)) {
            backgroundImage = loadDrawable(imgName, lParams);
            addPressedState(backgrounds, labelStyle, imgName, lParams);
        } else {
            String backgroundColor = ViewStyler.firstPrefixedPropertyValue(dataObject, propName, "", "bgcolor");
            String pressedColor = ViewStyler.firstPrefixedPropertyValue(dataObject, propName, "", "bgcolor-pressed");
            String disabledColor = ViewStyler.firstPrefixedPropertyValue(dataObject, propName, "", "bgcolor-disabled");

            if(TextUtils.isEmpty(backgroundColor)){
                setClickable(true);
                Drawable drawable =  ResourcesCompat.getDrawable(getResources(), backgroundResId,null);
                if (drawable != null)
                    backgrounds.add(drawable);
            } else {
                setClickable(true);
                int[] solidColors = ColorUtils.parseColorsCounted(backgroundColor,1);
                // A single fully transparent colour gives a plain transparent layer without border
                // or corners.
                if(solidColors.length == 1 && solidColors[0] == Color.TRANSPARENT)
                    backgrounds.add(new ColorDrawable(Color.TRANSPARENT));
                else {
                    float[] corners;

                    // Only blank labels get corners. The shared radius is used when it is not -1;
                    // otherwise come the per-corner radii in top-left, top-right, bottom-right,
                    // bottom-left order, two values each. Buttons with a label get square corners.
                    if(ViewStyler.isBlankLabel(labelStyle) && labelStyle.borderCornerRadius != -1) {
                        corners = new float[]{labelStyle.borderCornerRadius, labelStyle.borderCornerRadius, labelStyle.borderCornerRadius, labelStyle.borderCornerRadius, labelStyle.borderCornerRadius, labelStyle.borderCornerRadius, labelStyle.borderCornerRadius, labelStyle.borderCornerRadius};
                    } else if(ViewStyler.isBlankLabel(labelStyle) && hasRoundedCorners()) {
                        corners = new float[]{labelStyle.borderCornerRadiusTopLeft, labelStyle.borderCornerRadiusTopLeft, labelStyle.borderCornerRadiusTopRight, labelStyle.borderCornerRadiusTopRight, labelStyle.borderCornerRadiusBottomRight, labelStyle.borderCornerRadiusBottomRight, labelStyle.borderCornerRadiusBottomLeft, labelStyle.borderCornerRadiusBottomLeft};
                    } else {
                        corners = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
                    }


                    // Pressed and disabled colours fall back to the normal pair when their
                    // attributes are empty.
                    int[] normalColors = ColorUtils.parseColorPair(backgroundColor);
                    int[] pressedColors = normalColors;
                    if(!TextUtils.isEmpty(pressedColor))
                        pressedColors = ColorUtils.parseColorPair(pressedColor);

                    int[] disabledColors = normalColors;

                    if(!TextUtils.isEmpty(disabledColor))
                        disabledColors = ColorUtils.parseColorPair(disabledColor);

                    // The first solid background colour is the default passed for the border
                    // colour.
                    int borderColor = ColorUtils.parseColor(labelStyle.borderColor, solidColors[0]);
                    backgrounds.add(DrawableHelper.createStateDrawable(normalColors,pressedColors,disabledColors, labelStyle.borderWidth, borderColor, corners, labelStyle.borderCornerRadius));
                }
            }
        }

        // ripple-effect defaults to true, so the ripple is added unless it is turned off
        // explicitly. As the last layer it draws above the others.
        if(isRippleEnabled)
            addRippleBackground(backgrounds);

        Drawable resultDrawable = null;

        if(backgrounds.size() == 0)
            resultDrawable = null;
        else if(backgrounds.size() == 1)
            resultDrawable = backgrounds.get(0);
        else
            resultDrawable = new LayerDrawable(backgrounds.toArray(new Drawable[0]));

        setBackgroundDrawable(resultDrawable);
    }

    /**
     * Takes zero or one argument, and a missing argument gives the null default passed to
     * safeToString. Off the main thread the text is posted through a weak reference, so a queued
     * update does not keep a discarded button alive.
     */
    @ScriptAllowed
    @Keep
    public XOneButton setText(Object... pArgs) {
        Utils.checkArgRange("SetText", pArgs, 0, 1);

        String strText = StringUtils.safeToString(Utils.getArgOr(pArgs, 0, null), null);

        if (Utils.isMainThread()) {
            setText(strText);
            return this;
        }

        WeakReference<android.widget.TextView> btn = new WeakReference<>(this);
        post(() -> Utils.setWeakText(btn, strText));

        return this;
    }

    @ScriptAllowed
    @Keep
    public XOneButton setTextForecolor(Object... pArgs) {
        // Accepts a colour string parsed by Color.parseColor, which throws on an unknown format,
        // or a number used as the colour int. Null and any other type are rejected.
        Utils.checkArgCount("SetTextForecolor", pArgs, 1);

        Object colorValue = Utils.getArgOr(pArgs, 0, null);

        if(colorValue == null){
            throw new IllegalArgumentException("SetTextForecolor" + "(): Color value cannot be null");
        }

        int textColor;

        if(colorValue instanceof CharSequence){
            textColor = Color.parseColor(colorValue.toString());
        } else if(colorValue instanceof Number){
            textColor = ((Number) colorValue).intValue();
        } else {
            throw new IllegalArgumentException("SetTextForecolor" + "(): Unknown argument of type " + colorValue.getClass().getSimpleName());
        }


        if (Utils.isMainThread()) {
            setTextColor(textColor);
            return this;
        }

        post(() -> setTextColorSafe(textColor));
        return this;
    }

    /**
     * Runs performClick directly on the main thread. From other threads the click is posted, and
     * failures are reported rather than thrown.
     */
    @ScriptAllowed
    @Keep
    public XOneButton click() {
        if (Utils.isMainThread()) {
            performClick();
            return this;
        }

        post(() -> performClickSafe());
        return this;
    }

    /**
     * Mirrors the visibility onto the wrapper LinearLayout, so hiding a wrapped button also hides
     * the wrapper that takes its place in the parent.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (isLabelWrapped()) {
            ((ViewGroup) getParent()).setVisibility(visibility);
        }
    }

    /**
     * On ACTION_DOWN the grandparent is checked. Inside an EditFramePage, a touch it reports as
     * transparent returns false, so the button does not consume it. Other events and hosts get the
     * default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ViewParent parent = getParent().getParent();
            if (parent instanceof EditFramePage) {
                return !((EditFramePage) parent).isTransparentTouch(event) && super.onTouchEvent(event);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Floating buttons keep their margins. A wrapped button gets its margins on the wrapper, which
     * is the view placed in the parent layout.
     */
    public final void applyMargins() {
        if (isFloating())
            return;
        else if (this.isLabelWrapped())
            ViewLayoutHelper.applyMargins((View) this.getParent(), this.dataObject, this.propName, this.minWidth, this.minHeight, this.maxWidth, this.maxHeight, this.scaleX, this.scaleY);
        else
            ViewLayoutHelper.applyMargins(this, this.dataObject, this.propName, this.minWidth, this.minHeight, this.maxWidth, this.maxHeight, this.scaleX, this.scaleY);
    }

    // Moves the button into a tagged LinearLayout that takes its place and layout params in the parent
    public final void wrapInLinearLayout() {
        // Nothing happens without a ViewGroup parent or when the button is floating. The wrapper
        // takes the button's old index and layout params, and the button sits inside it at
        // wrap-content size.
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            if (!isFloating()) {
                ViewGroup.LayoutParams lp = getLayoutParams();
                // The index is read before removal so the wrapper is inserted at the position the
                // button had.
                int index = group.indexOfChild(this);
                group.removeView(this);
                LinearLayout wrapper = new LinearLayout(getContext());
                wrapper.addView(this, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                wrapper.setTag("##labelwrap-button-hack##" + propName);
                group.addView(wrapper, index, lp);
            }
        }
    }


    /**
     * A button that is not clickable, such as a locked one, reports the click as handled without
     * firing listeners, and this also applies to script click() calls.
     */
    @Override
    public boolean performClick() {
        if(!isClickable())
            return true;

        return super.performClick();
    }

    /**
     * Only a positive scaled elevation is applied. It also adds 20 px to the top margin and the
     * elevation plus 10 px to the bottom margin. For example, a scaled elevation of 8 adds 20 to
     * the top margin and 18 to the bottom margin.
     */
    public final void applyElevation() {

        if (!TextUtils.isEmpty(labelStyle.elevation)) {
            Context context = getContext();
            int version = getApp().getVersionCode();
            int elevation = Utils.parseSizeScaled(context, labelStyle.elevation, version, minWidth, maxWidth);
            int scaledElevation = Utils.scaleByPercent(elevation, scaleX);

            if (scaledElevation > 0) {
                setElevation(scaledElevation);

                ViewGroup.LayoutParams lp = getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams margins = ((ViewGroup.MarginLayoutParams) lp);
                    margins.setMargins(margins.leftMargin, margins.topMargin + 20, margins.rightMargin, margins.bottomMargin + scaledElevation + 10);
                }
            }
        }
    }

    /**
     * Builds a ColorStateList, which uses the first matching entry in the order pressed, enabled,
     * disabled. foreColor defaults to black, and the pressed and disabled colours default to it.
     * For example, a red foreColor with no other colours set gives red in all three states.
     */
    public final void applyTextColors() {
        int textPrimary = StringUtils.parseColor(labelStyle.foreColor, Color.BLACK);
        int textDisabled = StringUtils.parseColor(labelStyle.foreColorDisabled, textPrimary);
        int textSecondary = StringUtils.parseColor(labelStyle.foreColorPressed, textPrimary);

        int[] colors = new int[]{textSecondary, textPrimary, textDisabled};
        int[][] states = new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{android.R.attr.state_enabled,}, new int[]{-(android.R.attr.state_enabled)}};
        setTextColor(new ColorStateList(states, colors));
    }

    /**
     * Reads one attribute of this button's property from the data object, so dataObject and
     * propName must be set. Exceptions are rethrown through Throwables.propagate.
     */
    public final String getProp(String pPropName){
        try {
            return dataObject.FieldPropertyValue(this.propName, pPropName);
        } catch (Exception pEx) {
            throw Throwables.propagate(pEx);
        }
    }

    /**
     * Looks for an ActivityHost2 in the context itself or one ContextThemeWrapper layer below it,
     * and returns null otherwise.
     */
    private ActivityHost2 getActivity(){
        Context context = getContext();
        if (context instanceof ActivityHost2) {
            return (ActivityHost2) context;
        }
        if (context instanceof ContextThemeWrapper) {
            context = ((ContextThemeWrapper) context).getBaseContext();
        }
        if (context instanceof ActivityHost2) {
            return (ActivityHost2) context;
        }
        return null;
    }

    private static AppContext getApp(){
        return xoneApp.getInstance();
    }

    private Context getApplicationContext(){
        return getContext().getApplicationContext();
    }

    /**
     * Ignores a null error. Otherwise it logs through the app's getFragmentManager result cast to
     * ActivityHost2, and prints the stack trace when that result is null.
     */
    public void reportError(Throwable pError) {
        if (pError == null) return;

        ErrorReporter host = (ActivityHost2) xoneApp.getInstance().getFragmentManager();
        if (host != null)
            host.logError(pError);
        else
            pError.printStackTrace();
    }
}
